// Stand-in for ActiveAndroid, written for this app: a DELETE on one model's table with an optional where clause.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Delete {

    private Class<? extends Model> table;
    private String where = "";
    private Object[] args = new Object[0];

    public Delete from(Class<? extends Model> table) {
        this.table = table;
        return this;
    }

    public Delete where(String clause, Object... args) {
        this.where = " WHERE " + clause;
        this.args = args;
        return this;
    }

    public void execute() {
        ActiveAndroid.execSQL(table, "DELETE FROM " + ActiveAndroid.tableName(table) + where, args);
    }
}
