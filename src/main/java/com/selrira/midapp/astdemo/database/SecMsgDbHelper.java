package com.selrira.midapp.astdemo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.model.SessionData.ActivityKind;
import com.selrira.midapp.astdemo.model.SessionData.RequestStatus;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for database handling
 */
public class SecMsgDbHelper extends SQLiteOpenHelper {

    boolean initialized = false;

    /**
     * SQL statement to create the SecMsgData table
     */
    private final String createTableSql = "CREATE TABLE IF NOT EXISTS "
            + "secMsgData" + "(" + "msgID" +
            " INTEGER PRIMARY KEY," + "msgClass" +
            " TEXT," + "msgType" + " TEXT," + "shortMsg" +
            " TEXT," + "msgInfo" + " TEXT," + "msgText" + " TEXT," +
            "msgDate" + " DATETIME" + "," + "msgState" + " INTEGER" + "," +
            "msgIcon" + " TEXT" + ")";

    public SecMsgDbHelper(Context context) {
        // Shares the database file with TransactionFormatDbHelper, whose table references msgID in
        // secMsgData.
        super(context, "mIdDatabase", null, 1);
    }

    /**
     * Adds a Sec Msg Data to the database
     *
     * @param secMsgData Sec Msg Data
     * @return returns boolean to determine the result of the function (true if
     * succeeded else false)
     */
    public boolean addMessage(SessionData secMsgData) {

        // gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues initialValues = new ContentValues();
            // Each getter maps to one column: result to msgClass, name to msgType, token to
            // shortMsg, sessionId to msgInfo, label to msgText, caption to msgDate, screen to
            // msgState and url to msgIcon. cursorToMessage reverses this mapping, so the two must
            // change together.
            initialValues.put("msgClass", secMsgData.getResult().getValue());
            initialValues.put("msgType", secMsgData.getName());
            initialValues.put("shortMsg",secMsgData.getToken());
            initialValues.put("msgInfo", secMsgData.getSessionId());
            initialValues.put("msgText", secMsgData.getLabel());
            initialValues.put("msgDate", secMsgData.getCaption());
            initialValues.put("msgState",
                    secMsgData.getScreen().getValue());
            initialValues.put("msgIcon", secMsgData.getUrl());
            // inserting Row
            db.insert("secMsgData", null, initialValues);
            db.close(); // Closing database connection
            return true;
        } catch (Exception e) {
            // if any error occurs
            Logger.logWithException(3,"Error add row SecMsgData", e);
            db.close();
            return false;
        }
    }

    /**
     * List of all Sec Msg Data
     *
     * @return All messages from the database
     */
    public List<SessionData> getAllMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            List<SessionData> itemList = new ArrayList<SessionData>();

            // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
            String selectQuery = "SELECT * " + "FROM " + "secMsgData";

            addMessages(db.rawQuery(selectQuery, null), itemList);
            // The connection is closed after every call, and the next call reopens it through
            // getWritableDatabase.
            db.close();
            return itemList;
        } catch (Exception e) {
            Logger.logWithException(3,"Error get all SecMsgData", e);
            db.close();
            return null;
        }
    }

    /**
     * Adds the cursor's rows to itemList and closes the cursor. Rows that fail to convert are left
     * out of the list instead of being added as null.
     */
    private void addMessages(Cursor cursor, List<SessionData> itemList) {
        try {
            if (cursor.moveToFirst()) {
                do {
                    SessionData dataItem = cursorToMessage(cursor);
                    if (dataItem != null) {
                        itemList.add(dataItem);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * returns the last known message ID (or -1 if not message has been added
     * yet)
     *
     * @return ID of the last known or -1
     */
    public int getLastId() {
        try {
            // Takes the id of the last row returned, which has no ORDER BY. An empty list makes
            // get(-1) throw, and a null list on error throws as well. Both cases are caught and
            // give -1.
            List<SessionData> messageList = getAllMessages();
            // returns the last Message ID or -1 (no Messages available)
            return (messageList.get(messageList.size() - 1)).getCode();
        } catch (Exception e) {
            Logger.logWithException(3,"Error get current id SecMsgData", e);
            return -1;
        }
    }

    /**
     * Called when no database exists to create one/the appropriate table.
     * Create the SecMsg Data table
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(createTableSql);
        } catch (Exception e) {
            Logger.logWithException(3,"Error on create SecMsgData", e);
        }
    }

    /**
     * Called when the database has been opened. Enables foreign keys on every
     * open and creates the SecMsg Data table on the first open
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Needed so that deleting a secMsgData row cascades to its msgClassTransactionFormat
            // row on this connection.
            db.execSQL("PRAGMA foreign_keys=ON;");
        }

        if (initialized) {
            return;
        }

        initialized = true;

        try {
            db.execSQL(createTableSql);
        } catch (Exception e) {
            Logger.logWithException(3,"Error on open SecMsgData", e);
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
            db.execSQL("DROP TABLE IF EXISTS " + "secMsgData");
            onCreate(db);
        } catch (Exception e) {
            Logger.logWithException(3,"Error on upgrade SecMsgData", e);
        }
    }

    /**
     * Get a message for a certain message ID
     *
     * @param msgId The id of the message. Does not have to exist.
     * @return The message, or an empty object if the id does not exist
     */
    public SessionData getMessage(int msgId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            SessionData data = new SessionData();
            // msgId is an int, so concatenating it can only put a number into the SQL.
            Cursor c = db.rawQuery("SELECT * FROM "
                    + "secMsgData"
                    + " WHERE " + "msgID" + "=" + msgId, null);

            try {
                if (c.moveToFirst()) {
                    // Becomes null if the row fails to convert, and stays an empty SessionData when no
                    // row matches.
                    data = cursorToMessage(c);
                }
            } finally {
                c.close();
            }
            db.close();
            return data;
        } catch (Exception e) {
            Logger.logWithException(3,"Error get row with id SecMsgData", e);
            db.close();
            return null;
        }
    }

    /**
     * Converts a Cursor at a certain position into a SecMsgData object
     *
     * @param c Cursor
     * @return a SecMsgData object if the row contains valid data else returns
     * null
     */
    private SessionData cursorToMessage(Cursor c) {
        try {
            SessionData secMsgData = new SessionData();
            for (int i = 0; i < c.getColumnCount(); i++) {
                String name = c.getColumnName(i);
                // getString returns integer columns such as msgID and msgState in their text form,
                // which the parseInt calls below rely on.
                String value = c.getString(c.getColumnIndex(name));
                if (name.equals("msgID")) {
                    secMsgData.setCode(Integer.parseInt(value));
                } else if (name.equals("msgClass")) {
                    // A msgClass value equal to neither kind leaves result unset on the returned
                    // object.
                    if (value.equals(ActivityKind.DISPLAY_MESSAGE.getValue())) {
                        secMsgData.setResult(ActivityKind.DISPLAY_MESSAGE);
                    } else if (value.equals(ActivityKind.TRANSACTION.getValue())) {
                        secMsgData.setResult(ActivityKind.TRANSACTION);
                    }
                } else if (name.equals("msgType")) {
                    secMsgData.setName(value);
                } else if (name.equals("shortMsg")) {
                    secMsgData.setToken(value);
                } else if (name.equals("msgInfo")) {
                    secMsgData.setSessionId(value);
                } else if (name.equals("msgText")) {
                    secMsgData.setLabel(value);
                } else if (name.equals("msgDate")) {
                    secMsgData.setCaption(value);
                } else if (name.equals("msgState")) {
                    // Stored codes map as 0 NEW, 10 TIMEOUT, 20 DENIED and 30 ACCEPTED, and any
                    // other number leaves screen unset. A null msgState throws, so the whole row
                    // converts to null.
                    switch (Integer.parseInt(value)) {
                        case 0:
                            secMsgData.setScreen(RequestStatus.NEW);
                            break;
                        case 10:
                            secMsgData.setScreen(RequestStatus.TIMEOUT);
                            break;
                        case 20:
                            secMsgData.setScreen(RequestStatus.DENIED);
                            break;
                        case 30:
                            secMsgData.setScreen(RequestStatus.ACCEPTED);
                            break;
                    }
                } else if (name.equals("msgIcon")) {
                    secMsgData.setUrl(value);
                }
            }
            return secMsgData;
        } catch (Exception ex) {
            Logger.logWithException(3,"Error cursor to SecMsgData", ex);
            return null;
        }
    }

    /**
     * Delete Message by Id
     * @param msgId The id of the SecMsgData
     * @return boolean to determine the result of the function (true if
     * succeeded else false)
     */
    public boolean deleteMessage(int msgId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // deletes the SecMsgData with msgId
            db.delete("secMsgData", "msgID" + "=" + msgId, null);
            db.close();
            return true;
        } catch (Exception e) {
            Logger.logWithException(3,"Error delete row with id SecMsgData", e);
            db.close();
            return false;
        }
    }

    /**
     * List of all Sec Msg Data by Kind of Message (DisplayMessage or
     * Transaction)
     *
     * @param msgClass Kind of message to search for
     * @return All messages with message class "msgClass" from the database
     */
    public List<SessionData> getMessagesByClass(ActivityKind msgClass) {
        List<SessionData> itemList = new ArrayList<SessionData>();
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String selectQuery = "";
            // The kind is compared case-insensitively, and each query accepts both the lower-case
            // and the capitalised spelling of the stored class. A kind matching neither branch
            // leaves the query empty.
            if (msgClass.getValue().equalsIgnoreCase(
                    ActivityKind.DISPLAY_MESSAGE.getValue())) {
                selectQuery = "SELECT * " + "FROM " + "secMsgData"
                        + " WHERE " + "msgClass" + "= 'displayMessage'  OR "
                        + "msgClass" + "= 'DisplayMessage' ";
            } else if (msgClass.getValue().equalsIgnoreCase(
                    ActivityKind.TRANSACTION.getValue())) {
                selectQuery = "SELECT * " + "FROM " + "secMsgData"
                        + " WHERE " + "msgClass" + "= 'transaction'  OR "
                        + "msgClass" + "= 'Transaction' ";
            }
            addMessages(db.rawQuery(selectQuery, null), itemList);
            db.close();
            return itemList;
        } catch (Exception e) {
          Logger.logWithException(3,"Error get all with msg class SecMsgData", e);
            db.close();
            return null;
        }
    }

    /**
     * Search Secure Message by text, message class
     *
     * @param searchText Search Text
     * @param msgClass   Kind of message
     * @return List of secure messages that match the condition
     */
    public List<SessionData> searchMessages(String searchText, ActivityKind msgClass) {
        List<SessionData> itemList = new ArrayList<>();
        String selectQuery = "";
        // the search text is bound as a parameter instead of being put into the SQL
        String pattern = "%" + searchText + "%";
        String[] selectionArgs = null;
        // A null msgClass searches messages of every class.
        if (msgClass == null) {
            selectQuery = "SELECT * " + "FROM " + "secMsgData" + " WHERE "
                    + "shortMsg" + " LIKE ?" + " OR "
                    + "msgInfo" + " LIKE ?" + " OR "
                    + "msgDate" + " LIKE ?" + " OR "
                    + "msgText" + " LIKE ?";
            selectionArgs = new String[]{pattern, pattern, pattern, pattern};
        } else if (msgClass == ActivityKind.DISPLAY_MESSAGE) {
            selectQuery = "SELECT * " + "FROM " + "secMsgData" + " WHERE "
                    + " (" + "shortMsg" + " LIKE ?"
                    + " OR " + "msgInfo" + " LIKE ?"
                    + " OR " + "msgDate" + " LIKE ?"
                    + " OR " + "msgText" + " LIKE ?)" + " AND "
                    + "msgClass" + "='" + ActivityKind.DISPLAY_MESSAGE.getValue() + "'";
            selectionArgs = new String[]{pattern, pattern, pattern, pattern};
        } else if (msgClass == ActivityKind.TRANSACTION) {
            selectQuery = "SELECT * " + "FROM " + "secMsgData" + " WHERE "
                    + " (" + "shortMsg" + " LIKE ?"
                    + " OR " + "msgInfo" + " LIKE ?"
                    + " OR " + "msgDate" + " LIKE ?"
                    + " OR " + "msgText" + " LIKE ?)" + " AND "
                    + "msgClass" + "='" + ActivityKind.TRANSACTION.getValue() + "'";
            selectionArgs = new String[]{pattern, pattern, pattern, pattern};
        }
        // Opened only after the query is built, so building the query never needs a connection.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            addMessages(db.rawQuery(selectQuery, selectionArgs), itemList);
            db.close();
            return itemList;
        } catch (Exception ex) {
            Logger.logWithException(3,"Error search SecMsgData", ex);
            db.close();
            // Unlike the other list methods, this returns the rows collected so far, possibly
            // none, instead of null when an error occurs.
            return itemList;
        }
    }

}
