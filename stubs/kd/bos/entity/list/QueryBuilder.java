// Stand-in for the platform's list query: entity type, filters, group-by and the sum fields.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private MainEntityType entityType;
    private QFilter[] filters;
    private String groupBy;
    private List<String> groupBySumFields;
    private List<String> querySumFields;

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public List<String> getGroupBySumFields() {
        return groupBySumFields;
    }

    public void setGroupBySumFields(List<String> groupBySumFields) {
        this.groupBySumFields = groupBySumFields;
    }

    public List<String> getQuerySumFields() {
        return querySumFields;
    }

    public void setQuerySumFields(List<String> querySumFields) {
        this.querySumFields = querySumFields;
    }
}
