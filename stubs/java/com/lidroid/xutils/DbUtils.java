// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers: only what they use.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Beans kept in an SQLite database: one table per bean class (its name with '.' as '_'), one column per
 * field that is neither static nor transient, the @Id field an autoincrement key. Values go in as
 * parameters.
 */
public class DbUtils {
    private final SQLiteDatabase db;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    /** Inserts the bean and sets its @Id field to the new row's id. */
    public void saveBindingId(Object entity) throws DbException {
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field f : columns(entity.getClass())) {
                // Only a field annotated with @Id becomes the key in this stub, whereas xUtils
                // also takes a field named id or _id as the key.
                if (f.isAnnotationPresent(Id.class)) { idField = f; continue; }
                Object v = f.get(entity);
                // Floats and doubles go in truncated by longValue into INTEGER columns in this
                // stub, unlike xUtils, which stores them as REAL.
                if (v == null) values.putNull(f.getName());
                else if (v instanceof Boolean) values.put(f.getName(), (Boolean) v ? 1 : 0);
                else if (v instanceof Number) values.put(f.getName(), ((Number) v).longValue());
                else values.put(f.getName(), v.toString());
            }
            long rowId = db.insertOrThrow(table(entity.getClass()), null, values);
            if (idField != null) {
                if (idField.getType() == long.class || idField.getType() == Long.class) idField.set(entity, rowId);
                else idField.set(entity, (int) rowId);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** The first row the selector matches, as a bean, or null. */
    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        try {
            String sql = "SELECT * FROM " + table(selector.entityType)
                    + (selector.where == null ? "" : " WHERE " + selector.where.sql) + " LIMIT 1";
            Cursor c = db.rawQuery(sql, selector.where == null ? null : selector.where.args);
            try {
                if (!c.moveToFirst()) return null;
                Object entity = newInstance(selector.entityType);
                for (Field f : columns(selector.entityType)) {
                    int i = c.getColumnIndex(f.getName());
                    if (i < 0 || c.isNull(i)) continue;
                    Class<?> t = f.getType();
                    // Only int, long, boolean and String fields are read back in this stub; any
                    // other field keeps its default, whereas xUtils converts more types.
                    if (t == int.class || t == Integer.class) f.set(entity, c.getInt(i));
                    else if (t == long.class || t == Long.class) f.set(entity, c.getLong(i));
                    else if (t == boolean.class || t == Boolean.class) f.set(entity, c.getInt(i) != 0);
                    else if (t == String.class) f.set(entity, c.getString(i));
                }
                return (T) entity;
            } finally {
                c.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        try {
            db.delete(table(entityType), whereBuilder.sql, whereBuilder.args);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** The bean's table name, created on first use. */
    private String table(Class<?> type) {
        String name = "\"" + type.getName().replace('.', '_') + "\"";
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
        String sep = "";
        for (Field f : columns(type)) {
            Class<?> t = f.getType();
            sql.append(sep).append('"').append(f.getName()).append('"');
            if (f.isAnnotationPresent(Id.class)) sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            else if (t == String.class) sql.append(" TEXT");
            else sql.append(" INTEGER");
            sep = ", ";
        }
        db.execSQL(sql.append(')').toString());
        return name;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (f.isSynthetic() || Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }

    private static Object newInstance(Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }
}
