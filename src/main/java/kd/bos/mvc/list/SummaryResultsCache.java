/*
 * A list control's sum results in the page cache: the full (async) results, the grouped results
 * per group-by sum fields, and the page-level results the list page computed itself. On a
 * timeout it falls back to the full results cached earlier.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.list.SummaryResult;
import kd.bos.mvc.cache.PageCache;

class SummaryResultsCache {
    private PageCache pageCache;
    private String controlKey;
    private List<String> groupBySumFields;

    SummaryResultsCache(PageCache pageCache, String controlKey, List<String> groupBySumFields) {
        this.pageCache = pageCache;
        this.controlKey = controlKey;
        this.groupBySumFields = groupBySumFields;
    }

    void cacheSummaryResults(List<SummaryResult> results) {
        pageCache.put("summaryResults_" + controlKey, SerializationUtils.toJsonString(results));
    }

    void cacheGroupByAsyncResult(List<SummaryResult> results) {
        pageCache.put("groupByResults_" + controlKey + "_" + String.join(",", groupBySumFields), SerializationUtils.toJsonString(results));
    }

    void cachePageSyncSummaryResults(List<SummaryResult> results) {
        pageCache.put("pageSyncResults_" + controlKey, SerializationUtils.toJsonString(results));
    }

    List<SummaryResult> getPageSyncSummaryResults() {
        return get("pageSyncResults_" + controlKey);
    }

    List<SummaryResult> cacheAsyncTimeoutResult(List<String> querySumFields) {
        List<SummaryResult> cached = get("summaryResults_" + controlKey);
        List<SummaryResult> results = new ArrayList<>();
        for (String field : querySumFields) {
            results.add(cached.stream().filter(r -> field.equals(r.getFieldKey())).findFirst()
                    .orElseGet(() -> new SummaryResult(field, null, null)));
        }
        cacheSummaryResults(results);
        return results;
    }

    private List<SummaryResult> get(String key) {
        String json = pageCache.get(key);
        return json == null ? new ArrayList<>() : Arrays.asList(SerializationUtils.fromJsonString(json, SummaryResult[].class));
    }
}
