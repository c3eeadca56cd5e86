/*
 * Binds values that may be null to SQLite statement parameters, writing SQL NULL for null.
 */
package org.geometerplus.android.util;

import java.util.Date;

import android.database.sqlite.SQLiteStatement;

public abstract class SQLiteUtil {
	public static void bindString(SQLiteStatement statement, int index, String value) {
		if (value != null) {
			statement.bindString(index, value);
		} else {
			statement.bindNull(index);
		}
	}

	/**
	 * Binds the time in milliseconds.
	 */
	public static void bindDate(SQLiteStatement statement, int index, Date value) {
		if (value != null) {
			// For example, a Date one second after the epoch is bound as 1000.
			statement.bindLong(index, value.getTime());
		} else {
			statement.bindNull(index);
		}
	}
}
