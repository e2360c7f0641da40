// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers: only what they use.
package com.lidroid.xutils.db.sqlite;

/** One condition "column op ?" for DbUtils; the value goes in as an SQL parameter. */
public class WhereBuilder {
    public final String sql;
    public final String[] args;

    private WhereBuilder(String sql, String[] args) {
        this.sql = sql;
        this.args = args;
    }

    /** op is an SQL comparison; "==" is taken as "=". Stray spaces around the column name are dropped. */
    public static WhereBuilder b(String columnName, String op, Object value) {
        String o = "==".equals(op.trim()) ? "=" : op.trim();
        if (value instanceof Boolean) value = (Boolean) value ? 1 : 0;
        return new WhereBuilder("\"" + columnName.trim() + "\" " + o + " ?", new String[]{String.valueOf(value)});
    }
}
