/*
 * Runs a scheduled job that computes list totals or grouped totals for one control outside the
 * request thread. It loads the query builder, entity type and filters saved under its task id in
 * ListAsyncQueryContext, runs SumQuery, caches the results in the page cache and pushes them to
 * the client through BillListAsyncSumCommander. Before and after the query it checks that the task
 * id registered for the control is still its own and silently stops when a newer task has replaced
 * it. On completion it removes its saved context and overwrites the registration with an empty
 * string.
 */
package kd.bos.mvc.list;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.schedule.executor.AbstractTask;

public class SumGroupTask extends AbstractTask {
    private Log logger = LogFactory.getLog(SumGroupTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        final String rootPageId = (String) map.get("rootPageId");
        final String pageId = (String) map.get("pageId");
        final String controlKey = (String) map.get("controlKey");
        final ListAsyncQueryContext listAsyncQueryContext = new ListAsyncQueryContext(pageId);
        final QueryBuilder queryBuilder = listAsyncQueryContext.getQueryBuilder(this.taskId);
        // The cache is built before the expiry check because the timeout path below needs it; its
        // group-by sum fields come from the stored query builder.
        final SummaryResultsCache summaryResultsCache = new SummaryResultsCache(new PageCache(pageId), controlKey, queryBuilder.getGroupBySumFields());
        if (checkExpired(pageId, controlKey, listAsyncQueryContext, queryBuilder, logger)) {
            return;
        }
        MainEntityType entityType = listAsyncQueryContext.getEntityType(this.taskId);
        // A missing entity type ends the task without notifying the client and without removing
        // the stored task context.
        if (entityType != null) {
            queryBuilder.setEntityType(entityType);
        } else {
            logger.info(String.format("SumGroupTaskError:entityType is null,may be page is released,rootPageId:%s,pageId:%s,controlKey:%s"
                    , rootPageId, pageId, controlKey));
            return;
        }
        queryBuilder.setFilters(listAsyncQueryContext.getQFilters(this.taskId));
        String appId = (String) map.get("appId");
        BillListAsyncSumCommander billListAsyncSumCommander = new BillListAsyncSumCommander(rootPageId, pageId,
                queryBuilder.getGroupBySumFields(), appId, entityType);
        try {
            List<SummaryResult> summaryResults = SumQuery.getSummaryResults(queryBuilder);
            logger.info("after getSummaryResults:" + summaryResults.toString());
            // The query can run long, and a newer request may have registered another task
            // meanwhile; results are then dropped without caching or sending.
            if (checkExpired(pageId, controlKey, listAsyncQueryContext, queryBuilder, logger)) {
                logger.info("task  expired ,so return after getSummaryResults");
                return;
            }
            logger.info("begin to cache results");
            // The group-by cache is used only when there is a group-by and at least one group-by
            // sum field; a group-by with no sum fields falls back to plain summary caching.
            if (StringUtils.isNotBlank(queryBuilder.getGroupBy()) && queryBuilder.getGroupBySumFields() != null && !queryBuilder.getGroupBySumFields().isEmpty()) {
                summaryResultsCache.cacheGroupByAsyncResult(summaryResults);
            } else {
                summaryResultsCache.cacheSummaryResults(summaryResults);
            }
            logger.info("begin to send normal");
            billListAsyncSumCommander.sendNormal(summaryResults, summaryResultsCache.getPageSyncSummaryResults(), controlKey);
        } catch (KDException e) {
            // On a SQL read/write timeout the cache supplies fallback results for the query sum
            // fields, which are sent with a timeout message. Any other KDException is rethrown, so
            // the cleanup below is skipped for it.
            if (e.getErrorCode() == BosErrorCode.sQLRWTimeOut) {
                logger.info("begin to send timeout");
                billListAsyncSumCommander.sendTimeOut(summaryResultsCache.cacheAsyncTimeoutResult(queryBuilder.getQuerySumFields()), controlKey);
            } else {
                throw e;
            }
        }
        // Cleanup runs only after a normal or timeout send, never after an expired or
        // missing-entity return. Because the registration is overwritten, this task id no longer
        // matches for the control.
        listAsyncQueryContext.remove(this.taskId);
        if (StringUtils.isNotBlank(queryBuilder.getGroupBy())) {
            listAsyncQueryContext.cacheGroupByTask(controlKey, queryBuilder.getGroupBy(), "");
        } else {
            listAsyncQueryContext.cacheSumTask(controlKey, "");
        }
    }

    // The task is stale when the task id registered for the control (group-by or plain sum) is no longer this one.
    private boolean checkExpired(String pageId, String controlKey, ListAsyncQueryContext listAsyncQueryContext, QueryBuilder queryBuilder, Log logger) {
        // A group-by query is matched against the group-by registration for that group-by value,
        // while a plain sum is matched against the sum registration. A mismatch, including an
        // empty registration, marks the task as expired.
        if ((StringUtils.isNotBlank(queryBuilder.getGroupBy()) && !this.taskId.equals(listAsyncQueryContext.getGroupbyTask(controlKey, queryBuilder.getGroupBy())))
                || (StringUtils.isBlank(queryBuilder.getGroupBy()) && !this.taskId.equals(listAsyncQueryContext.getSumTask(controlKey)))) {
            logger.info(String.format("SumGroupTaskError:task has expired,taskId:%s,queryBuilder:%s,pageId:%s,controlKey:%s", this.taskId,
                    queryBuilder, pageId, controlKey));
            return true;
        }
        return false;
    }
}
