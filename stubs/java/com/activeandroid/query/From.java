// Stand-in for ActiveAndroid, written for this app: a SELECT on one model's table with an optional where clause.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public final class From<T extends Model> {

    private final Class<T> table;
    private String where = "";
    private Object[] args = new Object[0];

    From(Class<T> table) {
        this.table = table;
    }

    public From<T> where(String clause, Object... args) {
        this.where = " WHERE " + clause;
        this.args = args;
        return this;
    }

    public List<T> execute() {
        return ActiveAndroid.query(table, "SELECT * FROM " + ActiveAndroid.tableName(table) + where, args);
    }

    /** The first matching row, or null. */
    public T executeSingle() {
        List<T> rows = ActiveAndroid.query(table, "SELECT * FROM " + ActiveAndroid.tableName(table) + where + " LIMIT 1", args);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
