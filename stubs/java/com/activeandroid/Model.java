// Stand-in for ActiveAndroid's Model: a row of the table named by @Table, whose columns are the
// @Column fields. The table is created from the annotations on first use.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Model {
	private static final Set<Class<?>> sCreated = new HashSet<Class<?>>();

	private Long mRowId;

	static synchronized void resetTables() {
		sCreated.clear();
	}

	public final void save() {
		SQLiteDatabase db = tableFor(getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(getClass())) {
				String column = field.getAnnotation(Column.class).name();
				Object value = field.get(this);
				if (value == null)
					values.putNull(column);
				else if (value instanceof Boolean)
					values.put(column, ((Boolean) value) ? 1 : 0);
				else if (value instanceof Number && !(value instanceof Double || value instanceof Float))
					values.put(column, ((Number) value).longValue());
				else if (value instanceof Number)
					values.put(column, ((Number) value).doubleValue());
				else
					values.put(column, value.toString());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		String table = tableName(getClass());
		// ActiveAndroid's save inserts only when the model has no id, otherwise just updates, and
		// returns the id; this stub returns nothing and inserts a new row whenever the update
		// matches none.
		if (mRowId != null && db.update(table, values, "Id=?", new String[] { mRowId.toString() }) > 0)
			return;
		mRowId = db.insert(table, null, values);
	}

	static String tableName(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	static List<Field> columns(Class<?> type) {
		List<Field> result = new ArrayList<Field>();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass())
			for (Field field : c.getDeclaredFields())
				if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					result.add(field);
				}
		return result;
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class || type == char.class || type == Character.class)
			return "TEXT";
		if (type == double.class || type == Double.class || type == float.class || type == Float.class)
			return "REAL";
		return "INTEGER";
	}

	static synchronized SQLiteDatabase tableFor(Class<?> type) {
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		if (sCreated.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type)
					+ " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : columns(type)) {
				Column column = field.getAnnotation(Column.class);
				sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
				if (column.unique())
					sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
			}
			db.execSQL(sql.append(')').toString());
		}
		return db;
	}

	void load(Cursor cursor) throws ReflectiveOperationException {
		mRowId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
		for (Field field : columns(getClass())) {
			int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
			if (index < 0)
				continue;
			// Fields of other types, such as enums or Model references, are left unchanged here,
			// while ActiveAndroid also loads those.
			Class<?> type = field.getType();
			if (cursor.isNull(index)) {
				if (!type.isPrimitive())
					field.set(this, null);
			} else if (type == String.class)
				field.set(this, cursor.getString(index));
			else if (type == long.class || type == Long.class)
				field.set(this, cursor.getLong(index));
			else if (type == int.class || type == Integer.class)
				field.set(this, cursor.getInt(index));
			else if (type == boolean.class || type == Boolean.class)
				field.set(this, cursor.getInt(index) != 0);
			else if (type == double.class || type == Double.class)
				field.set(this, cursor.getDouble(index));
			else if (type == float.class || type == Float.class)
				field.set(this, cursor.getFloat(index));
		}
	}
}
