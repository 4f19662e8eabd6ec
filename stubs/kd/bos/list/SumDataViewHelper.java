// Stand-in for the platform's sum view builder: one row per readable result with its sum, the page sum
// of the same field and, when grouped, the group's value.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.SummaryResult;

public class SumDataViewHelper {
    public static List<Map<String, Object>> assembleSumResults(List<SummaryResult> results, List<SummaryResult> pageResults,
            List<String> groupBySumFields, Set<String> canNotReadFields, MainEntityType entityType) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (SummaryResult result : results) {
            if (!canNotReadFields.contains(result.getFieldKey())) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("fieldKey", result.getFieldKey());
                row.put("sum", result.getSum());
                pageResults.stream().filter(p -> p.getFieldKey().equals(result.getFieldKey())).findFirst()
                        .ifPresent(p -> row.put("pageSum", p.getSum()));
                row.put("groupValue", result.getGroupValue());
                rows.add(row);
            }
        }
        return rows;
    }
}
