// Stand-in for ActiveAndroid, written for this app: an UPDATE on one model's table (set, optional where).
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Update {

    private final Class<? extends Model> table;
    private String set;
    private Object[] setArgs = new Object[0];
    private String where = "";
    private Object[] whereArgs = new Object[0];

    public Update(Class<? extends Model> table) {
        this.table = table;
    }

    public Update set(String set, Object... args) {
        this.set = set;
        this.setArgs = args;
        return this;
    }

    public Update where(String clause, Object... args) {
        this.where = " WHERE " + clause;
        this.whereArgs = args;
        return this;
    }

    public void execute() {
        Object[] args = new Object[setArgs.length + whereArgs.length];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        System.arraycopy(whereArgs, 0, args, setArgs.length, whereArgs.length);
        ActiveAndroid.execSQL(table, "UPDATE " + ActiveAndroid.tableName(table) + " SET " + set + where, args);
    }
}
