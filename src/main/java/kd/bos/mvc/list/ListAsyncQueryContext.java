/*
 * What the list page saves in the page cache of pageId so that SumGroupTask can run a sum later:
 * the query builder, entity type and filters under a task id, and the task id registered for each
 * control's plain sum or group-by.
 */
package kd.bos.mvc.list;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

class ListAsyncQueryContext {
    private PageCache pageCache;

    ListAsyncQueryContext(String pageId) {
        this.pageCache = new PageCache(pageId);
    }

    void cacheQueryContext(String taskId, QueryBuilder queryBuilder, MainEntityType entityType, QFilter[] filters) {
        pageCache.put("queryBuilder_" + taskId, SerializationUtils.toJsonString(queryBuilder));
        pageCache.put("entityType_" + taskId, SerializationUtils.toJsonString(entityType));
        pageCache.put("qFilters_" + taskId, SerializationUtils.toJsonString(filters));
    }

    QueryBuilder getQueryBuilder(String taskId) {
        return get("queryBuilder_" + taskId, QueryBuilder.class);
    }

    MainEntityType getEntityType(String taskId) {
        return get("entityType_" + taskId, MainEntityType.class);
    }

    QFilter[] getQFilters(String taskId) {
        return get("qFilters_" + taskId, QFilter[].class);
    }

    private <T> T get(String key, Class<T> type) {
        String json = pageCache.get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }

    void remove(String taskId) {
        pageCache.remove("queryBuilder_" + taskId);
        pageCache.remove("entityType_" + taskId);
        pageCache.remove("qFilters_" + taskId);
    }

    void cacheSumTask(String controlKey, String taskId) {
        pageCache.put("sumTask_" + controlKey, taskId);
    }

    String getSumTask(String controlKey) {
        return pageCache.get("sumTask_" + controlKey);
    }

    void cacheGroupByTask(String controlKey, String groupBy, String taskId) {
        pageCache.put("groupByTask_" + controlKey + "_" + groupBy, taskId);
    }

    String getGroupbyTask(String controlKey, String groupBy) {
        return pageCache.get("groupByTask_" + controlKey + "_" + groupBy);
    }
}
