/*
 * Stores name/value pairs belonging to a secMsgData message in the freeVariables table of the
 * shared "mIdDatabase" file, and looks up one pair by message id and key. MessageStore inserts one
 * row per entry using the column-name fields. getFreeVariable maps a row onto ResultInfo, with the
 * id as code, the key as message and the value as detail. The table is also created in onOpen, so
 * it exists even when another helper created the file.
 */
package com.selrira.midapp.astdemo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrira.midapp.astdemo.model.ResultInfo;
import com.selrira.midapp.astdemo.util.Logger;

public class FreeVariablesDbHelper extends SQLiteOpenHelper {
	boolean opened = false;

	public final String FREE_VARIABLES_TABLE_NAME = "freeVariables";

	public final String COLUMN_NAME_SECMSG_ID = "fkSecMsgID";
	public final String COLUMN_NAME_KEY = "key";
	public final String COLUMN_NAME_VALUE = "value";

	/**
	 * There is no unique constraint, so a message may have many rows, repeated keys included; rows
	 * are deleted along with their message through the cascade.
	 */
	private final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ FREE_VARIABLES_TABLE_NAME + "(" + COLUMN_NAME_SECMSG_ID
			+ " INTEGER NOT NULL, " + COLUMN_NAME_KEY + " TEXT, "
			+ COLUMN_NAME_VALUE + " TEXT, FOREIGN KEY(" + COLUMN_NAME_SECMSG_ID
			+ ") REFERENCES " + "secMsgData" + "("
			+ "msgID" + ")ON DELETE CASCADE)";

	public FreeVariablesDbHelper(Context context) {
		super(context, "mIdDatabase", null, 1);
	}

	private ResultInfo cursorToFreeVariables(Cursor cursor) {
		try {
			ResultInfo ri = new ResultInfo();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String colName = cursor.getColumnName(i);
				String value = cursor.getString(cursor.getColumnIndex(colName));

				// A non-numeric id makes parseInt throw, and the method then logs and returns
				// null.
				if (colName.equals(COLUMN_NAME_SECMSG_ID))
					ri.setCode(Integer.parseInt(value));
				else if (colName.equals(COLUMN_NAME_KEY))
					ri.setMessage(value);
				else if (colName.equals(COLUMN_NAME_VALUE))
					ri.setDetail(value);
			}
			return ri;
		} catch (Exception e) {
			Logger.logWithException(3,
					"Error cursor to free variables", e);
			return null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Enables foreign key support
		if (!sqLiteDatabase.isReadOnly()) {
			sqLiteDatabase.execSQL("PRAGMA foreign_keys=ON;");
		}

		try {
			sqLiteDatabase.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			Logger.logWithException(3,
					"Error on create free variables", e);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (opened) {
			return;
		} else {
			opened = true;
			if (!db.isReadOnly()) {
				// Enable foreign key constraints
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
			try {
				// This covers the case where the file was first created through a different
				// helper, whose onCreate did not make this table.
				db.execSQL(CREATE_TABLE);
			} catch (Exception e) {
				Logger.logWithException(3,
						"Error on open free variables", e);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		try {
			// Only this table is dropped and rebuilt, so all stored variables are lost on upgrade.
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "
					+ FREE_VARIABLES_TABLE_NAME);
			onCreate(sqLiteDatabase);
		} catch (Exception e) {
			Logger.logWithException(3,
					"Error on upgrade free variables", e);
		}
	}

	/**
	 * The id is concatenated into the SQL while the key is bound as a parameter; a null varName
	 * binds the text "null". Only the first matching row is read. No match gives an empty
	 * ResultInfo, an error gives null, and the database is closed either way.
	 */
	public ResultInfo getFreeVariable(int id, String varName) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();

		try {
			ResultInfo ri = new ResultInfo();
			Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
					+ FREE_VARIABLES_TABLE_NAME + " WHERE "
					+ COLUMN_NAME_SECMSG_ID + "=" + id + " AND "
					+ COLUMN_NAME_KEY + "=?", new String[] { String.valueOf(varName) });
			if (cursor.moveToFirst()) {
				ri = cursorToFreeVariables(cursor);
			}
			cursor.close();

			// Close the database
			sqLiteDatabase.close();
			return ri;
		} catch (Exception e) {
			Logger.logWithException(3,
					"Error get row with id and key - free variables", e);
			sqLiteDatabase.close();
			return null;
		}
	}
}
