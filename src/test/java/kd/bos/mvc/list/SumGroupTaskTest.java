/*
 * These tests check what SumGroupTask pushes, read from standard output because the push stub
 * prints there, and what it leaves in page1's cache. Every test first calls listPage to store its
 * query and register its own task id under sumctl, because all tasks share page1's cache and one
 * registration per control. @BeforeAll relies on main to create t_bill, so main has to run before
 * any test.
 */
package kd.bos.mvc.list;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.SummaryResult;
import kd.bos.exception.KDException;
import kd.bos.mvc.cache.PageCache;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SumGroupTaskTest {
    private static final MainEntityType BILL = new MainEntityType("t_bill");

    @BeforeAll
    static void createTables() throws Exception {
        SumGroupTaskExample.main(new String[0]);
        // This opens the same named in-memory database that main kept alive. The ten-billion-row
        // view is large enough for summing it to exceed the one-second timeout that one test sets.
        DriverManager.getConnection("jdbc:h2:mem:bos").createStatement()
                .execute("CREATE VIEW t_big AS SELECT X amount, X quantity FROM SYSTEM_RANGE(1, 10000000000)");
    }

    /**
     * Standard output is swapped only around the scheduler call and restored in finally, even when
     * the task throws, as it does for the broken task.
     */
    private static String pushed(String taskId) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            SumGroupTaskExample.scheduler(taskId);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void plainTotals() {
        ListAsyncQueryContext context = SumGroupTaskExample.listPage("plain", BILL, null, null);
        String message = pushed("plain");
        // Only amount appears because quantity is unreadable. The sum of 430.50 is 100 + 250.5 +
        // 80 at the column's two-digit scale, and pageSum is listPage's fixed 350.5. The trailing
        // \s* absorbs println's line break.
        assertTrue(message.matches("root1 \\[\\{\"p\":\\[\\{\"pageId\":\"page1\",\"actions\":\\[\\{\"p\":\\[\\{\"args\":"
                + "\\[\\[\\{\"fieldKey\":\"amount\",\"sum\":430.50,\"pageSum\":350.5}]],\"key\":\"sumctl\",\"methodname\":\"setFieldSumData\"}],"
                + "\"a\":\"InvokeControlMethod\"}]}],\"a\":\"sendDynamicFormAction\"}]\\s*"), message);
        // After a successful run the task's query context is gone, and the plain-sum registration
        // is set to an empty string, not removed.
        assertNull(context.getQueryBuilder("plain"));
        assertEquals("", context.getSumTask("sumctl"));
    }

    @Test
    void groupedTotals() {
        ListAsyncQueryContext context = SumGroupTaskExample.listPage("grouped", BILL, "org", Arrays.asList("amount"));
        // The north sum is 100 + 250.5 = 350.50. South is 80.00 because its row of 20 fails amount
        // > 50.
        assertTrue(pushed("grouped").contains("[[{\"fieldKey\":\"amount\",\"sum\":350.50,\"pageSum\":350.5,\"groupValue\":\"north\"},"
                + "{\"fieldKey\":\"amount\",\"sum\":80.00,\"pageSum\":350.5,\"groupValue\":\"south\"}]]"));
        assertEquals("", context.getGroupbyTask("sumctl", "org"));
    }

    @Test
    void timeoutSendsFallbackAndNotice() {
        SumGroupTaskExample.listPage("slow", new MainEntityType("t_big"), null, null);
        // The SumQuery stub reads this as the statement timeout in seconds. It is cleared in
        // finally so later tests run without a limit.
        System.setProperty("sumquery.timeout", "1");
        try {
            String message = pushed("slow");
            // On a timeout the task is expected to send a setFieldSumData with the amount field
            // first, then a showMessage notice.
            assertTrue(message.matches(".*\"args\":\\[\\[\\{\"fieldKey\":\"amount\".*setFieldSumData.*\"a\":\"showMessage\".*\\s*"), message);
            assertTrue(message.contains("\"msg\":\"合计查询超时\""), message);
        } finally {
            System.clearProperty("sumquery.timeout");
        }
    }

    @Test
    void staleOrBrokenTaskSendsNothingAndKeepsItsContext() {
        ListAsyncQueryContext context = SumGroupTaskExample.listPage("replaced", BILL, null, null);
        // Registering another id makes "replaced" stale, so its run pushes nothing.
        context.cacheSumTask("sumctl", "newer");
        assertEquals("", pushed("replaced"));
        // A null entity type serializes to JSON null and reads back as null, so this task also
        // pushes nothing.
        SumGroupTaskExample.listPage("released", null, null, null);
        assertEquals("", pushed("released"));
        // The t_missing table does not exist, so the SQL error reaches the test as a KDException.
        SumGroupTaskExample.listPage("broken", new MainEntityType("t_missing"), null, null);
        assertThrows(KDException.class, () -> pushed("broken"));
        for (String taskId : new String[] {"replaced", "released", "broken"}) {
            assertNotNull(context.getQueryBuilder(taskId));
        }
        // The failed run leaves its registration in place instead of resetting it.
        assertEquals("broken", context.getSumTask("sumctl"));
    }

    @Test
    void timeoutFallbackKeepsAnEarlierSum() {
        // Using page2 keeps this cache apart from page1's entries.
        SummaryResultsCache cache = new SummaryResultsCache(new PageCache("page2"), "sumctl", null);
        cache.cacheSummaryResults(Arrays.asList(new SummaryResult("amount", BigDecimal.TEN, null)));
        // Results follow the requested field order. Amount keeps the earlier 10, and quantity,
        // having no earlier entry, gets a null sum.
        List<SummaryResult> results = cache.cacheAsyncTimeoutResult(Arrays.asList("amount", "quantity"));
        assertEquals(BigDecimal.TEN, results.get(0).getSum());
        assertNull(results.get(1).getSum());
    }
}
