// Stand-in for ActiveAndroid, written for this app: base class of the stored models (one table per class, row id in "id").
package com.activeandroid;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {

    Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts the row, or replaces it when it already has an id. */
    public final Long save() {
        List<Field> fields = columns(getClass());
        StringBuilder names = new StringBuilder("id");
        StringBuilder marks = new StringBuilder("?");
        for (Field field : fields) {
            names.append(", ").append(field.getName());
            marks.append(", ?");
        }
        SQLiteStatement statement = ActiveAndroid.getDatabase(getClass()).compileStatement("INSERT OR REPLACE INTO "
                + ActiveAndroid.tableName(getClass()) + " (" + names + ") VALUES (" + marks + ")");
        try {
            DatabaseUtils.bindObjectToProgram(statement, 1, id);
            for (int i = 0; i < fields.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 2, fields.get(i).get(this));
            }
            id = statement.executeInsert();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            statement.close();
        }
        return id;
    }

    public final void delete() {
        ActiveAndroid.execSQL(getClass(), "DELETE FROM " + ActiveAndroid.tableName(getClass()) + " WHERE id=?", id);
    }

    /** The columns of a model: the non-static fields its classes below Model declare. */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
