// Stand-in for the platform's sum query: SQL over JDBC, on H2 in memory unless sumquery.url is set,
// with the timeout in seconds of sumquery.timeout.
package kd.bos.list.query.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class SumQuery {
    public static List<SummaryResult> getSummaryResults(QueryBuilder queryBuilder) {
        String groupBy = queryBuilder.getGroupBy();
        List<String> fields = queryBuilder.getGroupBySumFields();
        boolean grouped = StringUtils.isNotBlank(groupBy) && fields != null && !fields.isEmpty();
        fields = grouped ? fields : queryBuilder.getQuerySumFields();
        QFilter[] filters = queryBuilder.getFilters() == null ? new QFilter[0] : queryBuilder.getFilters();
        String sql = "SELECT SUM(" + String.join("), SUM(", fields) + (grouped ? "), " + groupBy : ")") + " FROM " + queryBuilder.getEntityType().getName();
        for (int i = 0; i < filters.length; i++) {
            sql += (i == 0 ? " WHERE " : " AND ") + filters[i].getProperty() + " " + filters[i].getCp() + " ?";
        }
        try (Connection connection = DriverManager.getConnection(System.getProperty("sumquery.url", "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1"));
             PreparedStatement statement = connection.prepareStatement(sql + (grouped ? " GROUP BY " + groupBy : ""))) {
            for (int i = 0; i < filters.length; i++) {
                statement.setObject(i + 1, filters[i].getValue());
            }
            statement.setQueryTimeout(Integer.getInteger("sumquery.timeout", 0));
            List<SummaryResult> results = new ArrayList<>();
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                for (int i = 0; i < fields.size(); i++) {
                    results.add(new SummaryResult(fields.get(i), rs.getBigDecimal(i + 1), grouped ? rs.getObject(fields.size() + 1) : null));
                }
            }
            return results;
        } catch (SQLTimeoutException e) {
            throw new KDException(BosErrorCode.sQLRWTimeOut, e);
        } catch (SQLException e) {
            throw new KDException(BosErrorCode.sQLError, e);
        }
    }
}
