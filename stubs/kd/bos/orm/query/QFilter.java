// Stand-in for the platform's query filter: a property, a compare operator such as = or >, and a value.
package kd.bos.orm.query;

public class QFilter {
    private String property;
    private String cp;
    private Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCp() {
        return cp;
    }

    public Object getValue() {
        return value;
    }
}
