/*
 * Stores and reads one display-format row per message in the msgClassDisplayMessageFormat table of
 * the shared "mIdDatabase" file. Each row is tied by fkSecMsgID to a secMsgData message and is
 * removed with it through the cascading foreign key. MessageStore inserts rows using the public
 * column-name fields, and getDisplayMessageFormat reads a row back, mapping its columns onto
 * TransactionDetails fields. The table is created in onOpen as well as in onCreate, because other
 * helpers open the same database file.
 */
package com.selrira.midapp.astdemo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrira.midapp.astdemo.model.TransactionDetails;
import com.selrira.midapp.astdemo.util.Logger;

public class DisplayMessageFormatDbHelper extends SQLiteOpenHelper {
	boolean opened = false;

	public final String DISPLAY_MESSAGE_FORMAT_TABLE_NAME = "msgClassDisplayMessageFormat";

	public final String COLUMN_NAME_SECMSG_ID = "fkSecMsgID";
	public final String COLUMN_NAME_BG_TITLE = "bgTitle";
	public final String COLUMN_NAME_BG_MAIN = "bgMain";
	public final String COLUMN_NAME_FRM_TITLE = "frmTitle";
	public final String COLUMN_NAME_BG_MSG = "bgMsg";
	public final String COLUMN_NAME_FRM_MSG = "frmMsg";
	public final String COLUMN_NAME_BG_BTN1 = "bgButton1";
	public final String COLUMN_NAME_FRM_BTN1 = "frmButton1";
	public final String COLUMN_NAME_LB_BTN1 = "lbButton1";

	/**
	 * The UNIQUE id allows at most one format row per message, and ON DELETE CASCADE removes the
	 * row when its secMsgData message is deleted, provided foreign keys are on.
	 */
	private final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DISPLAY_MESSAGE_FORMAT_TABLE_NAME + "(" + COLUMN_NAME_SECMSG_ID
			+ " INTEGER UNIQUE NOT NULL, " + COLUMN_NAME_BG_TITLE + " TEXT, "
			+ COLUMN_NAME_BG_MAIN + " TEXT, " + COLUMN_NAME_FRM_TITLE
			+ " TEXT, " + COLUMN_NAME_BG_MSG + " TEXT, " + COLUMN_NAME_FRM_MSG
			+ " TEXT, " + COLUMN_NAME_BG_BTN1 + " TEXT, "
			+ COLUMN_NAME_FRM_BTN1 + " TEXT, " + COLUMN_NAME_LB_BTN1
			+ " TEXT, FOREIGN KEY(" + COLUMN_NAME_SECMSG_ID + ") REFERENCES "
			+ "secMsgData" + "("
			+ "msgID" + ")ON DELETE CASCADE)";

	public DisplayMessageFormatDbHelper(Context context) {
		// Same file name and version as the other helpers; SQLiteOpenHelper calls onCreate only on
		// the helper that first creates the file.
		super(context, "mIdDatabase", null, 1);
	}

	/**
	 * Maps each column of the current row by name: fkSecMsgID to code, bgTitle to name, bgMain to
	 * type, frmTitle to description, bgMsg to amount, frmMsg to currency, bgButton1 to reference,
	 * frmButton1 to status and lbButton1 to note. An id that parseInt cannot read makes the method
	 * log and return null.
	 */
	private TransactionDetails cursorToDisplayMessageFormat(Cursor cursor) {
		try {
			TransactionDetails dmf = new TransactionDetails();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String colName = cursor.getColumnName(i);
				String value = cursor.getString(cursor.getColumnIndex(colName));

				if (colName.equals(COLUMN_NAME_SECMSG_ID))
					dmf.setCode(Integer.parseInt(value));
				else if (colName.equals(COLUMN_NAME_BG_TITLE))
					dmf.setName(value);
				else if (colName.equals(COLUMN_NAME_BG_MAIN))
					dmf.setType(value);
				else if (colName.equals(COLUMN_NAME_FRM_TITLE))
					dmf.setDescription(value);
				else if (colName.equals(COLUMN_NAME_BG_MSG))
					dmf.setAmount(value);
				else if (colName.equals(COLUMN_NAME_FRM_MSG))
					dmf.setCurrency(value);
				else if (colName.equals(COLUMN_NAME_BG_BTN1))
					dmf.setReference(value);
				else if (colName.equals(COLUMN_NAME_FRM_BTN1))
					dmf.setStatus(value);
				else if (colName.equals(COLUMN_NAME_LB_BTN1))
					dmf.setNote(value);
			}
			return dmf;
		} catch (Exception e) {
			Logger.logWithException(3,
					"Error cursor to display message format", e);
			return null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Enables foreign key support
		if (!sqLiteDatabase.isReadOnly()) {
			// Foreign-key enforcement must be on for the ON DELETE CASCADE clause to take effect.
			sqLiteDatabase.execSQL("PRAGMA foreign_keys=ON;");
		}

		try {
			sqLiteDatabase.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			Logger.logWithException(3,
					"Error on create display message format", e);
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
				// When another helper created the database file, this table would otherwise not
				// exist; IF NOT EXISTS makes repeating the statement harmless.
				db.execSQL(CREATE_TABLE);
			} catch (Exception e) {
				Logger.logWithException(3,
						"Error on open display message format", e);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		try {
			// Drops only this table, so its rows are lost and onCreate rebuilds it empty.
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "
					+ DISPLAY_MESSAGE_FORMAT_TABLE_NAME);
			onCreate(sqLiteDatabase);
		} catch (Exception e) {
			Logger.logWithException(3,
					"Error on upgrade display message format", e);
		}
	}

	/**
	 * Returns an empty TransactionDetails when no row has this id, and the mapped row when one
	 * does (null if mapping failed). Any error also gives null. The database is closed on every
	 * path.
	 */
	public TransactionDetails getDisplayMessageFormat(int id) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();

		try {
			TransactionDetails dmf = new TransactionDetails();
			Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
					+ DISPLAY_MESSAGE_FORMAT_TABLE_NAME + " WHERE "
					+ COLUMN_NAME_SECMSG_ID + "=" + id, null);
			if (cursor.moveToFirst()) {
				dmf = cursorToDisplayMessageFormat(cursor);
			}
			cursor.close();

			// Close the database
			sqLiteDatabase.close();
			return dmf;
		} catch (Exception e) {
			Logger.logWithException(3,
					"Error get row with id display message format", e);
			sqLiteDatabase.close();
			return null;
		}
	}
}
