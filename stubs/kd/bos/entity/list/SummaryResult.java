// Stand-in for the platform's sum result: a field's key, its sum (null when none) and, when grouped, the group's value.
package kd.bos.entity.list;

import java.math.BigDecimal;

public class SummaryResult {
    private String fieldKey;
    private BigDecimal sum;
    private Object groupValue;

    public SummaryResult(String fieldKey, BigDecimal sum, Object groupValue) {
        this.fieldKey = fieldKey;
        this.sum = sum;
        this.groupValue = groupValue;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public Object getGroupValue() {
        return groupValue;
    }
}
