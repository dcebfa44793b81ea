/*
 * Turns a marked-up message text into database rows and changes the state of stored messages.
 * insertMessage parses the text with MessageMarkup and adds a secMsgData row. It then adds the
 * free variables and a display or transaction format row. Those later steps find their message
 * through getLastId, so they must run after the secMsgData row is added. %%name%% placeholders in
 * the amount, currency and account templates are filled from the message's free variables before
 * storing.
 */
package com.selrira.midapp.astdemo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selrira.midapp.astdemo.model.ResultInfo;
import com.selrira.midapp.astdemo.model.ScreenConfig;
import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.model.SessionData.ActivityKind;
import com.selrira.midapp.astdemo.model.SessionData.RequestStatus;
import com.selrira.midapp.astdemo.model.TransactionDetails;
import com.selrira.midapp.astdemo.model.TransactionRecord;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.midapp.astdemo.util.MessageMarkup;

import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageStore {

	/**
	 * The message whose id getLastId returns is treated as the current one.
	 */
	public static SessionData loadCurrentMessage(Context context) {
		SecMsgDbHelper db = new SecMsgDbHelper(context);
		return db.getMessage(db.getLastId());
	}

	/**
	 * Mutates se.labels. Where MessageMarkup.colorOf returns 0 for a field, a default is set: background fields
	 * get one value and foreground fields another. The format row then stores the resulting
	 * labels.
	 */
	private static void insertDisplayMessageFormat(ScreenConfig se, Context context) {

		SecMsgDbHelper db = new SecMsgDbHelper(context);
		// The format row is linked to whichever message getLastId reports, so this must run right
		// after storeNewMessage adds the message.
		int id = db.getLastId();
		String bgTitle = se.labels
				.getBgTitle();
		String bgMain = se.labels
				.getBgMain();
		String frmTitle = se.labels
				.getFrmTitle();
		String bgMsg = se.labels.getBgMsg();
		String frmMsg = se.labels.getFrmMsg();
		String bgButton1 = se.labels.getBgButton1();
		String frmButton1 = se.labels
				.getFrmButton1();
		if (MessageMarkup.colorOf(bgTitle) == 0)
			se.labels.setBgTitle("\\cF");
		if (MessageMarkup.colorOf(bgMain) == 0)
			se.labels.setBgMain("\\cF");
		if (MessageMarkup.colorOf(frmTitle) == 0)
			se.labels.setFrmTitle("\\CF");
		if (MessageMarkup.colorOf(bgMsg) == 0)
			se.labels.setBgMsg("\\cF");
		if (MessageMarkup.colorOf(frmMsg) == 0)
			se.labels.setFrmMsg("\\CF");
		if (MessageMarkup.colorOf(bgButton1) == 0)
			se.labels.setBgButton1("\\cF");
		if (MessageMarkup.colorOf(frmButton1) == 0)
			se.labels.setFrmButton1("\\CF");
		// Built after the defaults are applied, so the stored row holds any replaced values
		// alongside the unchanged lbButton1 label.
		TransactionDetails dmf = new TransactionDetails(id, se.labels
				.getBgTitle(), se.labels.getBgMain(), se.labels
				.getFrmTitle(), se.labels.getBgMsg(), se.labels
				.getFrmMsg(), se.labels.getBgButton1(), se.labels
				.getFrmButton1(), se.labels.getLbButton1());

		DisplayMessageFormatDbHelper dbDMF = new DisplayMessageFormatDbHelper(
				context);
		SQLiteDatabase sqLiteDatabase = dbDMF.getWritableDatabase();

		try {
			ContentValues values = new ContentValues();
			values.put(dbDMF.COLUMN_NAME_SECMSG_ID,
					dmf.getCode());
			values.put(dbDMF.COLUMN_NAME_BG_TITLE,
					dmf.getName());
			values.put(dbDMF.COLUMN_NAME_BG_MAIN,
					dmf.getType());
			values.put(dbDMF.COLUMN_NAME_FRM_TITLE,
					dmf.getDescription());
			values.put(dbDMF.COLUMN_NAME_BG_MSG,
					dmf.getAmount());
			values.put(dbDMF.COLUMN_NAME_FRM_MSG,
					dmf.getCurrency());
			values.put(dbDMF.COLUMN_NAME_BG_BTN1,
					dmf.getReference());
			values.put(dbDMF.COLUMN_NAME_FRM_BTN1,
					dmf.getStatus());
			values.put(dbDMF.COLUMN_NAME_LB_BTN1,
					dmf.getNote());
			sqLiteDatabase
					.insert(dbDMF.DISPLAY_MESSAGE_FORMAT_TABLE_NAME,
							null, values);
			sqLiteDatabase.close();
		} catch (Exception e2) {
			Logger.logWithException(3,
					"Error add row display message format", e2);
			sqLiteDatabase.close();
		}
	}

	/**
	 * Applies the same default filling as insertDisplayMessageFormat, extended to the second
	 * button's background and foreground. It then writes one msgClassTransactionFormat row for the
	 * latest message.
	 */
	private static void insertTransactionFormat(ScreenConfig se, Context context) {

		SecMsgDbHelper db = new SecMsgDbHelper(context);
		int id = db.getLastId();
		String bgTitle = se.labels
				.getBgTitle();
		String bgMain = se.labels
				.getBgMain();
		String frmTitle = se.labels
				.getFrmTitle();
		String bgMsg = se.labels.getBgMsg();
		String frmMsg = se.labels.getFrmMsg();
		String bgButton1 = se.labels.getBgButton1();
		String frmButton1 = se.labels
				.getFrmButton1();
		String bgButton2 = se.labels.getBgButton2();
		String frmButton2 = se.labels.getFrmButton2();
		if (MessageMarkup.colorOf(bgTitle) == 0)
			se.labels.setBgTitle("\\cF");
		if (MessageMarkup.colorOf(bgMain) == 0)
			se.labels.setBgMain("\\cF");
		if (MessageMarkup.colorOf(frmTitle) == 0)
			se.labels.setFrmTitle("\\CF");
		if (MessageMarkup.colorOf(bgMsg) == 0)
			se.labels.setBgMsg("\\cF");
		if (MessageMarkup.colorOf(frmMsg) == 0)
			se.labels.setFrmMsg("\\CF");
		if (MessageMarkup.colorOf(bgButton1) == 0)
			se.labels.setBgButton1("\\cF");
		if (MessageMarkup.colorOf(frmButton1) == 0)
			se.labels.setFrmButton1("\\CF");
		if (MessageMarkup.colorOf(bgButton2) == 0)
			se.labels.setBgButton2("\\cF");
		if (MessageMarkup.colorOf(frmButton2) == 0)
			se.labels.setFrmButton2("\\CF");
		TransactionRecord trf = new TransactionRecord(id, se.labels
				.getBgTitle(), se.labels.getBgMain(), se.labels
				.getLbButton2(), se.labels.getBgMsg(), se.labels
				.getFrmMsg(), se.labels.getBgButton1(), se.labels
				.getFrmButton1(), se.labels.getLbButton1(), se.labels.getBgButton2(),
				se.labels.getFrmButton2(), se.labels.getFrmTitle());

		TransactionFormatDbHelper dbDMF = new TransactionFormatDbHelper(context);
		SQLiteDatabase sqLiteDatabase = dbDMF.getWritableDatabase();

		try {
			ContentValues values = new ContentValues();
			// Literal column names for msgClassTransactionFormat. The record keeps frmTitle in
			// account and lbButton2 in note, as TransactionFormatDbHelper reads them back.
			values.put("fkSecMsgID", trf.getId());
			values.put("bgTitle", trf.getTitle());
			values.put("bgMain", trf.getKind());
			values.put("frmTitle", trf.getAccount());
			values.put("bgMsg", trf.getAmount());
			values.put("frmMsg", trf.getCurrency());
			values.put("bgButton1", trf.getReference());
			values.put("frmButton1", trf.getStatus());
			values.put("lbButton1", trf.getDate());
			values.put("bgButton2", trf.getMerchant());
			values.put("frmButton2", trf.getMessage());
			values.put("lbButton2", trf.getNote());
			sqLiteDatabase.insert(
					"msgClassTransactionFormat", null, values);
			sqLiteDatabase.close();
		} catch (Exception e2) {
			Logger.logWithException(3,
					"Error add row transaction format", e2);
			sqLiteDatabase.close();
		}
	}

	private static boolean storeNewMessage(ScreenConfig se, Context context) {

		// The timestamp uses the DateUtils pattern, so formatElapsed can parse it back later.
		String date = DateUtils.formatNow();
		String amount_pos = replacePlaceholders(
				se.labels.getAmountTemplate(), se.labels.getFreeVariables());
		String currency_pos = replacePlaceholders(
				se.labels.getCurrencyTemplate(), se.labels.getFreeVariables());
		String account_pos = replacePlaceholders(
				se.labels.getAccountTemplate(), se.labels.getFreeVariables());

		// Message classes are compared ignoring case. A display message starts as NEW and a
		// transaction as DENIED; any other class returns false with nothing stored.
		if (se.labels.getMessageClass().equalsIgnoreCase(
				ActivityKind.DISPLAY_MESSAGE.getValue())) {
			SessionData message = new SessionData(
					ActivityKind.DISPLAY_MESSAGE, se.labels.getTitle(),
					currency_pos, amount_pos, date,
					RequestStatus.NEW, se.labels.getText(),
					account_pos);
			SecMsgDbHelper db = new SecMsgDbHelper(context);
			db.addMessage(message);
		} else {
			if (se.labels.getMessageClass().equalsIgnoreCase(
					ActivityKind.TRANSACTION.getValue())) {
				SessionData message = new SessionData(
						ActivityKind.TRANSACTION, se.labels.getTitle(),
						currency_pos, amount_pos, date,
						RequestStatus.DENIED, se.labels.getText(),
						account_pos);
				SecMsgDbHelper db = new SecMsgDbHelper(context);
				db.addMessage(message);
			} else {
				return false;
			}

		}

		return true;
	}

	private static void insertFreeVariables(ScreenConfig se, Context context) {
		// Get id variable
		SecMsgDbHelper db = new SecMsgDbHelper(context);
		int id = db.getLastId();

		// Insert free variables to database
		Vector<ResultInfo> vector = new Vector<ResultInfo>();
		// Entries are first copied into ResultInfo objects tagged with the latest message id, then
		// inserted in a second pass.
		Object[] o = se.labels.getFreeVariables().entrySet().toArray();
		int len = o.length;
		for (int i = 0; i < len; i++) {
			Map.Entry en = (Map.Entry) o[i];
			ResultInfo ri = new ResultInfo(id, (String) en.getKey(),
					(String) en.getValue());
			vector.add(ri);
		}

		FreeVariablesDbHelper dbS = new FreeVariablesDbHelper(context);

		for (int i = 0; i < vector.size(); i++) {
			ResultInfo ri = vector.elementAt(i);
			// Each row gets its own writable handle, closed after the insert, so a failed insert
			// is logged and the remaining entries are still tried.
			SQLiteDatabase sqLiteDatabase = dbS.getWritableDatabase();

			try {
				ContentValues values = new ContentValues();
				values.put(dbS.COLUMN_NAME_SECMSG_ID, ri.getCode());
				values.put(dbS.COLUMN_NAME_KEY, ri.getMessage());
				values.put(dbS.COLUMN_NAME_VALUE, ri.getDetail());
				sqLiteDatabase.insert(dbS.FREE_VARIABLES_TABLE_NAME, null,
						values);
				sqLiteDatabase.close();
			} catch (Exception e2) {
				Logger.logWithException(3,
						"Error add row to free variables", e2);
				sqLiteDatabase.close();
			}
		}
	}

	/**
	 * Returns false when parsing yields null, when the class is neither display message nor
	 * transaction, or when any step throws. Rows written before a later failure stay in the
	 * database.
	 */
	public static boolean insertMessage(String text, Context context) {
		ScreenConfig se = null;
		try {
			se = MessageMarkup.parseMessage(text);
			// A null parse is turned into an exception so it takes the same logging and
			// false-return path.
			if (se == null)
				throw new Exception();

			if (!storeNewMessage(se, context)) {
				return false;
			}

			insertFreeVariables(se, context);

			// storeNewMessage already rejected other classes, so exactly one of these two format
			// inserts runs here.
			if (se.labels.getMessageClass().equalsIgnoreCase(ActivityKind.DISPLAY_MESSAGE.getValue())) {
				insertDisplayMessageFormat(se, context);
			} else {
				if (se.labels.getMessageClass().equalsIgnoreCase(ActivityKind.TRANSACTION.getValue())) {
					insertTransactionFormat(se, context);
				}
			}

			return true;
		} catch (Exception e) {
			Logger.logWithException(3,
					"Error insert message into database", null);
			return false;
		}
	}

	/**
	 * Scans for %%...%% tokens and replaces only those whose inner name is a key in the map.
	 * Unknown tokens stay in place because copyStartIndex is not moved past them. For example,
	 * "Pay %%amt%% %%x%%" with {amt=10} becomes "Pay 10 %%x%%".
	 */
	private static String replacePlaceholders(String value,
			Map<String, String> placeholders) {
		StringBuilder result = new StringBuilder();
		Pattern pattern = Pattern.compile(("%%[^%]*%%"));
		String scanValue = value;
		Matcher matcher = pattern.matcher(scanValue);
		int copyStartIndex = 0;

		while (matcher.find()) {
			String placeholder = matcher.group();
			int subStartIndex = matcher.start();
			int subEndIndex = matcher.end();

			if (placeholders.containsKey(placeholder.replace("%%", ""))) {
				result.append(value.substring(copyStartIndex, subStartIndex));
				result.append(placeholders.get(placeholder.replace("%%", "")));
				copyStartIndex = subEndIndex;
			}
		}

		// Copies the rest of the string after the last replaced token, or the whole string when
		// nothing was replaced.
		result.append(value.substring(copyStartIndex, value.length()));

		return result.toString();
	}

	/**
	 * Writes the state's value into msgState of the secMsgData row with this msgID; an id with no
	 * row updates nothing.
	 */
	public static void updateMessageState(int id, RequestStatus state,
			Context context) {
		SecMsgDbHelper mDb = new SecMsgDbHelper(context);
		SQLiteDatabase sqLiteDatabase = mDb.getWritableDatabase();

		try {
			ContentValues values = new ContentValues();
			values.put("msgState", state.getValue());
			sqLiteDatabase.update("secMsgData", values,
					"msgID = " + id, null);
		} catch (Exception e2) {
			Logger.logWithException(3,
					"Error set msg state with id SecMsgData", e2);
			sqLiteDatabase.close();
		}
	}

	public static void updateCurrentMessageState(RequestStatus state,
			Context context) {
		SecMsgDbHelper mDb = new SecMsgDbHelper(context);
		SQLiteDatabase sqLiteDatabase = mDb.getWritableDatabase();

		try {
			// getLastId is called after the handle was obtained, so the handle is checked and
			// reopened if it is no longer open before the update.
			int id = mDb.getLastId();
			ContentValues values = new ContentValues();
			values.put("msgState", state.getValue());
			if (!sqLiteDatabase.isOpen()) {
				sqLiteDatabase = mDb.getWritableDatabase();
			}
			sqLiteDatabase.update("secMsgData", values,
					"msgID = " + id, null);
		} catch (Exception e2) {
			Logger.logWithException(3,
					"Error set msg state SecMsgData", e2);
			sqLiteDatabase.close();
		}
	}
}
