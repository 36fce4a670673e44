// Stand-in for ActiveAndroid (not served by any registry here): opens the app's SQLite database
// through Android's own SQLite and exposes its transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
	private static SQLiteDatabase sDatabase;

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		if (sDatabase == null || !sDatabase.isOpen())
			sDatabase = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
		Model.resetTables();
	}

	static SQLiteDatabase getDatabase() {
		return sDatabase;
	}

	public static void beginTransaction() {
		sDatabase.beginTransaction();
	}

	public static void setTransactionSuccessful() {
		sDatabase.setTransactionSuccessful();
	}

	public static void endTransaction() {
		sDatabase.endTransaction();
	}
}
