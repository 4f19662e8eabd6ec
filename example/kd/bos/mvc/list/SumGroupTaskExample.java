/*
 * Starts the program: plays the list page, which saves the query and registers the task, and the
 * scheduler, which runs SumGroupTask; once for plain totals, once grouped by org.
 */
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.list.ListFieldPermissionHelper;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

public class SumGroupTaskExample {
    public static void main(String[] args) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after this connection closes, so
        // the task's later connections and the tests still see t_bill.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1")) {
            // With the filter amount > 50 from listPage, the plain amount total is 100 + 250.5 +
            // 80 = 430.5. Grouped by org it is north 350.5 and south 80, because the south row of
            // 20 is dropped.
            connection.createStatement().execute("CREATE TABLE t_bill(org VARCHAR(20), amount DECIMAL(12, 2), quantity INT);"
                    + "INSERT INTO t_bill VALUES ('north', 100, 1), ('north', 250.5, 2), ('south', 80, 3), ('south', 20, 4)");
        }
        // A null groupBy makes listPage register task1 as the control's plain-sum task.
        listPage("task1", new MainEntityType("t_bill"), null, null);
        scheduler("task1");
        // This run sums only amount, per org value.
        listPage("task2", new MainEntityType("t_bill"), "org", Arrays.asList("amount"));
        scheduler("task2");
    }

    // The list page's part: sums over the rows with amount > 50; quantity can't be read by the user.
    static ListAsyncQueryContext listPage(String taskId, MainEntityType entityType, String groupBy, List<String> groupBySumFields) {
        // The builder carries only the sum and group-by settings. The entity type and filters are
        // stored beside it in the page cache under the same task id.
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.setQuerySumFields(Arrays.asList("amount", "quantity"));
        queryBuilder.setGroupBy(groupBy);
        queryBuilder.setGroupBySumFields(groupBySumFields);
        // The PageCache stub shares one map per page id. This context, the cache built below and
        // the scheduler's pageId "page1" all reach the same entries.
        ListAsyncQueryContext context = new ListAsyncQueryContext("page1");
        context.cacheQueryContext(taskId, queryBuilder, entityType, new QFilter[] {new QFilter("amount", ">", 50)});
        // Registering the task id under the control marks it as that control's current task. The
        // test shows that a task whose id is no longer registered sends nothing.
        if (groupBy == null) {
            context.cacheSumTask("sumctl", taskId);
        } else {
            context.cacheGroupByTask("sumctl", groupBy, taskId);
        }
        PageCache pageCache = new PageCache("page1");
        // The page sum is the fixed value 350.5, not computed from the rows, so the tests can
        // expect it unchanged in every pushed row.
        new SummaryResultsCache(pageCache, "sumctl", groupBySumFields)
                .cachePageSyncSummaryResults(Arrays.asList(new SummaryResult("amount", new BigDecimal("350.5"), null)));
        // Marking quantity unreadable on page1 keeps it out of the pushed rows, although it is
        // summed.
        pageCache.put(ListFieldPermissionHelper.CAN_NOT_READ_FIELDS, "quantity");
        // The context is returned so the tests can check what the task left in the page cache.
        return context;
    }

    static void scheduler(String taskId) {
        SumGroupTask task = new SumGroupTask();
        // The task id has to be set before execute; it picks which cached query and registration
        // the task uses.
        task.setTaskId(taskId);
        // The message is pushed to rootPageId, root1, and names pageId and controlKey inside it.
        // Those two must match the keys listPage used.
        task.execute(new RequestContext(), Map.of("rootPageId", "root1", "pageId", "page1", "controlKey", "sumctl", "appId", "app1"));
    }
}
