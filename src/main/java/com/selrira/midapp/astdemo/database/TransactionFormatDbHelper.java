package com.selrira.midapp.astdemo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrira.midapp.astdemo.model.TransactionRecord;
import com.selrira.midapp.astdemo.util.Logger;

/**
 * Helper class for database handling
 */
public class TransactionFormatDbHelper extends SQLiteOpenHelper {

    boolean initialized = false;

    /**
     * SQL statement to create a transaction format table
     */
    private final String createTableSql = "CREATE TABLE IF NOT EXISTS "
            + "msgClassTransactionFormat" + "(" + "fkSecMsgID" +
            " INTEGER UNIQUE NOT NULL, " + "bgTitle" + " TEXT, " +
            "bgMain" + " TEXT, " + "frmTitle" + " TEXT, " + "bgMsg" +
            " TEXT, " + "frmMsg" + " TEXT, " + "bgButton1" + " TEXT, " +
            "frmButton1" + " TEXT, " + "lbButton1" + " TEXT, " + "bgButton2"
            + " TEXT, " + "frmButton2" + " TEXT, " + "lbButton2" + " TEXT, " +
            "FOREIGN KEY(" + "fkSecMsgID" + ") REFERENCES " + "secMsgData" +
            "(" + "msgID" + ")" + "ON DELETE CASCADE)";

    public TransactionFormatDbHelper(Context context) {
        // Same file name and version as SecMsgDbHelper, so both helpers share one database file.
        // onCreate runs only for whichever helper creates the file first, which is why onOpen also
        // creates this table.
        super(context, "mIdDatabase", null, 1);
    }

    /**
     * Converts a Cursor at a certain position into a Transaction record
     *
     * @param c Cursor
     * @return a transaction record object if the row contains valid data
     * else returns null
     */
    private TransactionRecord cursorToFormat(Cursor c) {
        // Any exception ends the conversion of the whole row, for example a null or non-numeric
        // fkSecMsgID. The caller then gets null instead of a partly filled record.
        try {
            TransactionRecord format = new TransactionRecord();
            for (int i = 0; i < c.getColumnCount(); i++) {
                String name = c.getColumnName(i);
                // Every column is read as text. Columns not named below are skipped.
                String value = c.getString(c.getColumnIndex(name));
                if (name.equals("fkSecMsgID")) {
                    format.setId(Integer.parseInt(value));
                } else if (name.equals("bgTitle")) {
                    format.setTitle(value);
                } else if (name.equals("bgMain")) {
                    format.setKind(value);
                } else if (name.equals("frmTitle")) {
                    format.setAccount(value);
                } else if (name.equals("bgMsg")) {
                    format.setAmount(value);
                } else if (name.equals("frmMsg")) {
                    format.setCurrency(value);
                } else if (name.equals("bgButton1")) {
                    format.setReference(value);
                } else if (name.equals("frmButton1")) {
                    format.setStatus(value);
                } else if (name.equals("lbButton1")) {
                    format.setDate(value);
                } else if (name.equals("bgButton2")) {
                    format.setMerchant(value);
                } else if (name.equals("frmButton2")) {
                    format.setMessage(value);
                } else if (name.equals("lbButton2")) {
                    format.setNote(value);
                }
            }
            return format;
        } catch (Exception ex) {
            Logger.logWithException(3,"Error cursor to transaction format", ex);
            return null;
        }
    }

    /**
     * Called when no database exists to create one/the appropriate table.
     * Create the transaction format table
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }

        try {
            // IF NOT EXISTS lets the same statement run again from onOpen without failing when the
            // table is already there.
            db.execSQL(createTableSql);
        } catch (Exception ex) {
            Logger.logWithException(3,"Error on create transaction format", ex);
        }


    }

    /**
     * Called when the database has been opened. Enables foreign keys and
     * creates the transaction format table on the first open
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (initialized) {
            return;
        }

        initialized = true;

        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
        try {
            db.execSQL(createTableSql);
        } catch (Exception ex) {
            Logger.logWithException(3,"Error on open transaction format", ex);
        }
    }

    /**
     * Called when the database needs to be upgraded
     * Drops old table if it exists and creates a new one with the given
     * schema version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // All stored formats are discarded, and the table is then rebuilt by onCreate.
            db.execSQL("DROP TABLE IF EXISTS "
                    + "msgClassTransactionFormat");
            onCreate(db);
        } catch (Exception ex) {
            Logger.logWithException(3,"Error on upgrade transaction format", ex);
        }
    }

    /**
     * Get a Transaction format by fkSecMsgId
     *
     * @param fkSecMsgId The id of the secure message. Does not have to exist.
     * @return The format, an empty object if the id does not exist, or null
     * on error
     */
    public TransactionRecord getFormat(int fkSecMsgId) {
        // open database
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Returned unchanged when no row matches the id.
            TransactionRecord data = new TransactionRecord();
            // execute raw query
            Cursor c = db.rawQuery("SELECT * FROM "
                    + "msgClassTransactionFormat"
                    + " WHERE " + "fkSecMsgID" + "=" + fkSecMsgId, null);
            // converts cursor position to item if possible
            if (c.moveToFirst()) {
                // Becomes null if the row fails to convert.
                data = cursorToFormat(c);
            }
            c.close();
            // close database
            db.close();
            return data;
        } catch (Exception e) {
            Logger.logWithException(3,"Error get row with id transaction format", e);
            db.close();
            return null;
        }

    }

}
