// Part of the ActiveAndroid stand-in: lets the query package read a model's table.
package com.activeandroid;

import android.database.Cursor;

public final class ModelAccess {
	private ModelAccess() {
	}

	public static Cursor query(Class<? extends Model> type, String where, String[] args, String orderBy) {
		return Model.tableFor(type).query(Model.tableName(type), null, where, args, null, null, orderBy);
	}

	public static void load(Model model, Cursor cursor) throws ReflectiveOperationException {
		model.load(cursor);
	}
}
