/*
 * Stores SDK message XML through MessageStore.insertMessage and reads it back through the helpers
 * for messages, variables and formats, all keyed by the message's code. The first test follows a
 * transaction through variable substitution, format defaults and a state update. The second test
 * covers what is refused, lookup by class and text, and deletion cascading to the format. An
 * activity on AppState's stack is needed while the tests run and is removed afterwards.
 */
package com.selrira.midapp.astdemo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.model.SessionData.ActivityKind;
import com.selrira.midapp.astdemo.model.SessionData.RequestStatus;
import com.selrira.midapp.astdemo.model.TransactionDetails;
import com.selrira.midapp.astdemo.model.TransactionRecord;
import com.selrira.midapp.astdemo.state.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The inbox: messages stored from the SDK's text in "mIdDatabase", found again with their formats. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    /**
     * Two variables fill the %%name%% placeholders, while %%unknown%% has no var element. The
     * format attributes mix valid colour codes with "junk".
     */
    private static final String TRANSACTION = "<secMsg msgClass=\"Transaction\" msgType=\"Payment\" msgIcon=\"pay.png\">"
            + "<shortMsg>Pay %%amount%% EUR</shortMsg><msgInfo>to %%account%%</msgInfo>"
            + "<msgText>\\b;Transfer\\b; %%amount%% EUR to %%account%% %%unknown%%</msgText>"
            + "<var name=\"amount\">10.00</var><var name=\"account\">DE02 1203</var>"
            + "<format bgTitle=\"\\c7\" frmTitle=\"\\C1\" bgMsg=\"\\c2;\" frmMsg=\"junk\" lbButton1=\"Yes\" lbButton2=\"No\"/>"
            + "</secMsg>";

    /**
     * A display message with no variables and no format element, so its format reads back with
     * default values.
     */
    private static final String MESSAGE = "<secMsg msgClass=\"DisplayMessage\" msgType=\"Warning\" msgIcon=\"warn.png\">"
            + "<shortMsg>Maintenance</shortMsg><msgInfo>tonight</msgInfo><msgText>Service pauses at 22:00</msgText>"
            + "</secMsg>";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppState.INSTANCE.activityStack.add(activity);
    }

    @After
    public void tearDown() {
        AppState.INSTANCE.activityStack.clear();
    }

    @Test
    public void transactionIsStoredWithItsVariablesAndFormat() {
        assertTrue(MessageStore.insertMessage(TRANSACTION, activity));

        // Reads back the message just inserted. The asserts below show where each XML part lands:
        // msgType in name, shortMsg in token, msgInfo in sessionId, msgText in label and msgIcon
        // in url.
        SessionData stored = MessageStore.loadCurrentMessage(activity);
        assertEquals(ActivityKind.TRANSACTION, stored.getResult());
        assertEquals("Payment", stored.getName());
        assertEquals("Pay 10.00 EUR", stored.getToken());
        assertEquals("to DE02 1203", stored.getSessionId());
        // Substitution leaves the \b; markup untouched and keeps a placeholder that has no
        // variable.
        assertEquals("\\b;Transfer\\b; 10.00 EUR to DE02 1203 %%unknown%%", stored.getLabel());
        assertEquals("pay.png", stored.getUrl());
        // A newly stored transaction reads back as DENIED, while a new display message reads back
        // as NEW.
        assertEquals(RequestStatus.DENIED, stored.getScreen());
        // Variables are stored in their own table under the message's code, before substitution is
        // applied to the text.
        assertEquals("10.00", new FreeVariablesDbHelper(activity).getFreeVariable(stored.getCode(), "amount").getDetail());

        // read back under the names the transaction screen uses: account is the title frame, note
        // the deny button's label; colours that do not parse get the defaults
        TransactionRecord format = new TransactionFormatDbHelper(activity).getFormat(stored.getCode());
        assertEquals(stored.getCode(), format.getId());
        assertEquals("\\c7", format.getTitle());
        assertEquals("\\C1", format.getAccount());
        // A valid colour keeps its trailing semicolon exactly as given.
        assertEquals("\\c2;", format.getAmount());
        // These are the defaults the test expects where the XML gives no valid colour.
        assertEquals("\\CF", format.getCurrency());
        assertEquals("\\cF", format.getKind());
        assertEquals("Yes", format.getDate());
        assertEquals("No", format.getNote());

        // The state change is read back through SecMsgDbHelper directly, not through MessageStore.
        MessageStore.updateMessageState(stored.getCode(), RequestStatus.ACCEPTED, activity);
        assertEquals(RequestStatus.ACCEPTED, new SecMsgDbHelper(activity).getMessage(stored.getCode()).getScreen());
    }

    @Test
    public void messagesAreFoundByClassAndTextAndPlainTextIsNotStored() {
        assertTrue(MessageStore.insertMessage(MESSAGE, activity));
        assertTrue(MessageStore.insertMessage(TRANSACTION, activity));
        // Plain text is refused, and so is a secMsg whose msgClass is not a known one; neither
        // adds a row.
        assertFalse(MessageStore.insertMessage("\\b;Pay\\b; 10 EUR", activity));
        assertFalse(MessageStore.insertMessage("<secMsg msgClass=\"Letter\"/>", activity));

        SecMsgDbHelper db = new SecMsgDbHelper(activity);
        assertEquals(2, db.getAllMessages().size());
        List<SessionData> messages = db.getMessagesByClass(ActivityKind.DISPLAY_MESSAGE);
        assertEquals(1, messages.size());
        SessionData message = messages.get(0);
        assertEquals(RequestStatus.NEW, message.getScreen());
        // A null class searches every message; with a class given, only messages of that class can
        // match.
        assertEquals(1, db.searchMessages("pauses", null).size());
        assertEquals(0, db.searchMessages("pauses", ActivityKind.TRANSACTION).size());
        // The search sees the substituted text, so the variable's value "10.00" is found.
        assertEquals(1, db.searchMessages("10.00", ActivityKind.TRANSACTION).size());

        TransactionDetails format = new DisplayMessageFormatDbHelper(activity).getDisplayMessageFormat(message.getCode());
        // With no format element, the display message's format holds the defaults, including the
        // button label "Label Button1".
        assertEquals("\\cF", format.getName());
        assertEquals("\\CF", format.getDescription());
        assertEquals("Label Button1", format.getNote());

        assertTrue(db.deleteMessage(message.getCode()));
        assertEquals(1, db.getAllMessages().size());
        // the delete runs on a later connection of the same helper and still removes the format
        assertNull(new DisplayMessageFormatDbHelper(activity).getDisplayMessageFormat(message.getCode()).getName());
    }
}
