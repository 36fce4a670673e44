// Stand-in for ActiveAndroid's query builder: SELECT * FROM a model's table, with a WHERE clause
// whose values are bound as parameters, and an ORDER BY.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.ModelAccess;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class Select {
	public From from(Class<? extends Model> type) {
		return new From(type);
	}

	public static final class From {
		private final Class<? extends Model> mType;
		private String mWhere;
		private String[] mArgs;
		private String mOrderBy;

		From(Class<? extends Model> type) {
			mType = type;
		}

		public From where(String clause, Object... args) {
			mWhere = clause;
			mArgs = new String[args.length];
			for (int i = 0; i < args.length; i++)
				mArgs[i] = String.valueOf(args[i]);
			return this;
		}

		public From orderBy(String orderBy) {
			mOrderBy = orderBy;
			return this;
		}

		@SuppressWarnings("unchecked")
		public <T extends Model> List<T> execute() {
			List<T> result = new ArrayList<T>();
			Cursor cursor = ModelAccess.query(mType, mWhere, mArgs, mOrderBy);
			try {
				Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
				constructor.setAccessible(true);
				while (cursor.moveToNext()) {
					// This stub builds a new instance for each row on every call, while
					// ActiveAndroid hands back its cached object for a row it has already loaded.
					Model model = constructor.newInstance();
					ModelAccess.load(model, cursor);
					result.add((T) model);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			} finally {
				cursor.close();
			}
			return result;
		}

		public <T extends Model> T executeSingle() {
			List<T> all = execute();
			return all.isEmpty() ? null : all.get(0);
		}
	}
}
