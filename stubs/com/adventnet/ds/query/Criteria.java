// Stand-in for the query framework's criteria: a SQL condition with ? placeholders and its values.
// Comparators: 0 equal, 1 not equal, 8 in (an array), 9 not in (an array).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Criteria {

    final String sql;
    final List<Object> values = new ArrayList<>();

    public Criteria(Column column, Object value, int comparator) {
        String operator = switch (comparator) {
            case 1 -> " <> ";
            case 8 -> " IN ";
            case 9 -> " NOT IN ";
            default -> " = ";
        };
        if (value instanceof Object[] array) {
            values.addAll(Arrays.asList(array));
            sql = column.sql + operator + "(" + String.join(", ", Collections.nCopies(array.length, "?")) + ")";
        } else {
            values.add(value);
            sql = column.sql + operator + "?";
        }
    }

    private Criteria(Criteria left, Criteria right) {
        sql = "(" + left.sql + ") AND (" + right.sql + ")";
        values.addAll(left.values);
        values.addAll(right.values);
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, criteria);
    }

    static String where(Criteria criteria) {
        return criteria == null ? "" : " WHERE " + criteria.sql;
    }
}
