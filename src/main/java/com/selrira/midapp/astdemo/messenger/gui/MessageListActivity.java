/*
 * Lists the messages kept by SecMsgDbHelper in the reverse of the order the helper returns them,
 * and lets the user open, delete, filter by kind and text-search them. onResume rebuilds the whole
 * screen from the database each time the activity resumes. The filter dialog and the long-click
 * delete both reload the list, and onTextChanged narrows it by search text. Every path that
 * changes the list sets the adapter and visibleMessages together, because the click handlers index
 * into visibleMessages by adapter position. filterType holds the kind chosen in the filter dialog
 * and is passed to searches, while toggleSearch and the filter handler move the list below
 * whichever of the filter info text and the search bar is showing.
 */
package com.selrira.midapp.astdemo.messenger.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.database.SecMsgDbHelper;
import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.main.MessageSignActivity;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.gui.offline.OtpActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for list clicks, long clicks, search text and the filter
 * dialog, so the onClick here serves only the dialog built in showFilterDialog; the delete dialog
 * uses its own anonymous listener.
 */
public class MessageListActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TextWatcher, DialogInterface.OnClickListener {

    /**
     * Rows the adapter currently shows; item clicks and the delete confirmation look up entries
     * here by position, so this must be replaced whenever a new adapter is set.
     */
    private List<SessionData> visibleMessages;
    /**
     * The list under the current kind filter with no search text applied; onTextChanged falls back
     * to it when the search field becomes empty.
     */
    private List<SessionData> allMessages;
    private ListView listView;
    private EditText searchEditText;
    private LinearLayout searchLayout;
    private RadioGroup filterGroup;
    private TextView infoText;
    private TextView filterInfoText;
    /**
     * Row position captured on long click and read later, when the delete is confirmed.
     */
    private int selectedPosition;
    /**
     * Full reversed list built by onResume and reloadHandler.
     */
    private List<SessionData> messages;
    private AppState state = AppState.INSTANCE;
    private AppFlowController session = AppFlowController.INSTANCE;
    /**
     * Index of the radio button to pre-check in the filter dialog: 0 for display messages, 1 for
     * transactions, anything else for all. It starts at 2, so the first dialog opens with all
     * checked.
     */
    private int filterIndex = 2;
    private boolean searchVisible = false;

    /**
     * Kind chosen in the filter dialog, or null for no kind filter; it is passed to searchMessages
     * and tells toggleSearch whether the filter info text is on screen.
     */
    SessionData.ActivityKind filterType = null;


    /**
     * Flips the search bar between shown and hidden and rebuilds the RelativeLayout params so the
     * list sits under whatever is visible. With no kind filter the list goes below the search bar,
     * or gets no rule when search is hidden. With a filter the search bar is stacked below the
     * filter info text, and the list goes below the search bar, or below the info text when search
     * is hidden.
     */
    private void toggleSearch() {
        if (filterType == null) {
            if (!searchVisible) {
                searchLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, searchLayout.getId());
                listView.setLayoutParams(lp);
                searchVisible = true;
            } else {
                // INVISIBLE keeps the search bar's space in the layout; fresh params with no BELOW
                // rule put the list back at the top of the RelativeLayout.
                searchLayout.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                listView.setLayoutParams(lp);
                searchVisible = false;
            }
        } else {
            if (!searchVisible) {
                searchLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.BELOW, filterInfoText.getId());
                searchLayout.setLayoutParams(lp2);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, searchLayout.getId());
                listView.setLayoutParams(lp);
                searchVisible = true;
            } else {
                searchLayout.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                searchLayout.setLayoutParams(lp2);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, filterInfoText.getId());
                listView.setLayoutParams(lp);
                searchVisible = false;
            }
        }

    }

    /**
     * Builds the filter dialog in code. Its three radio buttons come in the fixed order display
     * message, transaction, all, and onClick relies on that order when it turns the checked
     * child's index into filterIndex.
     */
    private void showFilterDialog() {
        TextView t = new TextView(this);
        t.setTextSize(18);
        t.setText(getString(R.string.Filter) + ":");
        RadioButton messageItem = new RadioButton(this);
        messageItem.setText(R.string.filter_messages_display_message);

        RadioButton transactionItem = new RadioButton(this);
        transactionItem.setText(R.string.filter_messages_transaction);

        RadioButton allItem = new RadioButton(this);
        allItem.setText(R.string.filter_messages_all);

        filterGroup = new RadioGroup(this);
        filterGroup.addView(messageItem);
        filterGroup.addView(transactionItem);
        filterGroup.addView(allItem);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);
        layout.addView(t);
        layout.addView(filterGroup);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.apply, this);
        builder.setNegativeButton(R.string.cancel, this);
        builder.setView(layout);
        builder.show();

        // The stored choice is pre-selected after show(). For example, after choosing transactions
        // (index 1), the next dialog opens with that button checked.
        if (filterIndex == 0) {
            messageItem.setChecked(true);
        } else if (filterIndex == 1) {
            transactionItem.setChecked(true);
        } else {
            allItem.setChecked(true);
        }
    }


    /**
     * The handler is created as a field while the activity is constructed, so it is bound to that
     * thread's looper. reload() posts to it, and the rebuild runs later in handleMessage on that
     * thread.
     */
    @SuppressLint("HandlerLeak")
    Handler reloadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                infoText.setVisibility(View.INVISIBLE);
                List<SessionData> localMessages = new SecMsgDbHelper(MessageListActivity.this).getAllMessages();
                messages = new ArrayList<>();
                // Copies in reverse: i walks down from the last index while iCount counts the
                // copies. With [A, B, C] from the database, i goes 2, 1, 0 and messages becomes
                // [C, B, A]; an empty result gives an empty list.
                for (int i = localMessages.size() - 1, iCount = 0; iCount < localMessages.size(); i--, iCount++) {
                    messages.add(localMessages.get(i));
                }
                listView.setAdapter(new MessageListAdapter(MessageListActivity.this, messages));
                // Both fields point at the same list, so clearing the search later shows this full
                // list again.
                visibleMessages = messages;
                allMessages = messages;
                searchLayout.setVisibility(View.INVISIBLE);
                searchVisible = false;
                filterInfoText.setVisibility(View.INVISIBLE);
                filterInfoText.setText("");
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                listView.setLayoutParams(lp);
                // filterIndex is left as it was, so the next filter dialog still pre-checks the
                // last choice.
                filterType = null;
            } catch (Exception ex) {
                Logger.logWithException(3, "Error reload_ MessageListActivity : " + ex.getMessage(), ex);
            }
        }
    };

    /**
     * Returns as soon as the message is queued; the list changes only when reloadHandler handles
     * it.
     */
    public void reload() {
        reloadHandler.sendEmptyMessage(0);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            return;
        } else {
            int btnID = -1;
            boolean b = true;
            RadioButton rb = null;
            // Stops at the first checked child; if none is checked, b stays true and nothing
            // changes.
            for (int i = 0; i < filterGroup.getChildCount(); i++) {
                rb = (RadioButton) filterGroup.getChildAt(i);
                if (rb.isChecked()) {
                    btnID = i;
                    filterIndex = btnID;
                    b = false;
                    break;
                }
            }
            if (b) {
                return;
            }

            List<SessionData> localMessages = null;

            // The comparison with getString works because showFilterDialog set each label from
            // these same resources.
            if (rb.getText().toString().equalsIgnoreCase(getString(R.string.filter_messages_display_message))) {
                localMessages = new SecMsgDbHelper(this).getMessagesByClass(SessionData.ActivityKind.DISPLAY_MESSAGE);
                filterType = SessionData.ActivityKind.DISPLAY_MESSAGE;
            } else if (rb.getText().toString().equalsIgnoreCase(getString(R.string.filter_messages_transaction))) {
                localMessages = new SecMsgDbHelper(this).getMessagesByClass(SessionData.ActivityKind.TRANSACTION);
                filterType = SessionData.ActivityKind.TRANSACTION;
            } else if (rb.getText().toString().equalsIgnoreCase(getString(R.string.filter_messages_all))) {
                localMessages = new SecMsgDbHelper(this).getAllMessages();
                filterType = null;
            } else {
                return;
            }

            if (localMessages == null) {
                return;
            }

            List<SessionData> messageList = new ArrayList<>();
            // Same reversal as in reloadHandler, so [A, B] from the helper becomes [B, A].
            for (int i = localMessages.size() - 1, iCount = 0; iCount < localMessages.size(); i--, iCount++) {
                messageList.add(localMessages.get(i));
            }

            listView.setAdapter(new MessageListAdapter(this, messageList));
            visibleMessages = messageList;
            // Both lists now hold only the chosen kind, so clearing the search returns to the
            // filtered list rather than to all messages.
            allMessages = messageList;

            EditText t = (EditText) findViewById(R.id.messageList_editText_search);
            // Clearing any earlier search text sends an empty string through onTextChanged. That
            // branch sets the adapter to allMessages, which is the list just built.
            t.setText("");

            // When the search bar is hidden, the list is placed directly below the filter info
            // text if a kind filter is active, or given no rule if all messages are shown. When
            // the search bar is showing, only the search bar is moved below the info text, and the
            // list keeps its rule below the search bar.
            if (!searchVisible) {
                if (filterType == SessionData.ActivityKind.DISPLAY_MESSAGE) {
                    filterInfoText.setVisibility(View.VISIBLE);
                    // The label is the filter prefix resource followed by the kind name, joined
                    // with no separator in code.
                    String info = getString(R.string.Filter_Info) + getString(R.string.Display_Message);
                    filterInfoText.setText(info);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.BELOW, filterInfoText.getId());
                    listView.setLayoutParams(lp);
                } else if (filterType == SessionData.ActivityKind.TRANSACTION) {
                    filterInfoText.setVisibility(View.VISIBLE);
                    String info = getString(R.string.Filter_Info) + getString(R.string.Transaction);
                    filterInfoText.setText(info);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.BELOW, filterInfoText.getId());
                    listView.setLayoutParams(lp);
                } else {
                    filterInfoText.setVisibility(View.INVISIBLE);
                    filterInfoText.setText("");
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    listView.setLayoutParams(lp);
                }
            } else {
                if (filterType == SessionData.ActivityKind.DISPLAY_MESSAGE) {
                    filterInfoText.setVisibility(View.VISIBLE);
                    String info = getString(R.string.Filter_Info) + getString(R.string.Display_Message);
                    filterInfoText.setText(info);

                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    lp2.addRule(RelativeLayout.BELOW, filterInfoText.getId());
                    searchLayout.setLayoutParams(lp2);
                } else if (filterType == SessionData.ActivityKind.TRANSACTION) {
                    filterInfoText.setVisibility(View.VISIBLE);
                    String info = getString(R.string.Filter_Info) + getString(R.string.Transaction);
                    filterInfoText.setText(info);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    lp2.addRule(RelativeLayout.BELOW, filterInfoText.getId());
                    searchLayout.setLayoutParams(lp2);
                } else {
                    filterInfoText.setVisibility(View.INVISIBLE);
                    filterInfoText.setText("");
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    searchLayout.setLayoutParams(lp2);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the activity in the shared activity stack; onDestroy removes it again.
        state.activityStack.add(this);

        // Locks portrait only when the device_type resource reads SMARTPHONE; other builds keep
        // the default orientation.
        if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        try {
            // Inflate the menu; this adds items to the action bar if it is
            // present.
            getMenuInflater().inflate(R.menu.session_menu, menu);
        } catch (Exception ex) {
            Logger.logWithException(3, state.logPrefix, ex);
        }
        // Returns true even if inflation threw, so the menu is still shown.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        state.activityStack.remove(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Save current position for later (after reload) scrolling
        state.lastListPosition = listView.getFirstVisiblePosition();
        SessionData msg = visibleMessages.get(position);
        if (msg.getResult() == SessionData.ActivityKind.TRANSACTION) {
            Intent intent = new Intent(this, InboxTransactionActivity.class);
            intent.putExtra("MESSAGE", msg);
            startActivity(intent);
        } else if (msg.getResult() == SessionData.ActivityKind.DISPLAY_MESSAGE) {
            Intent intent = new Intent(this, InboxDisplayMessageActivity.class);
            intent.putExtra("MESSAGE", msg);
            startActivity(intent);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
        selectedPosition = position;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    return;
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    SessionData msg = visibleMessages.get(selectedPosition);
                    try {
                        // The message is deleted by its code, not by its list position.
                        new SecMsgDbHelper(MessageListActivity.this).deleteMessage(msg.getCode());
                    } catch (Exception ex) {
                        Logger.logWithException(3, "Error delete message from database", ex);
                    }

                    // The reload runs even if the delete threw, and it resets any filter and
                    // search back to all messages.
                    reload();

                    return;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.Delete_Message_Question);
        builder.setPositiveButton(R.string.ok, dialogClickListener);
        builder.setNegativeButton(R.string.cancel, dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        try {
            int id = item.getItemId();
            switch (id) {
                case R.id.item_web_view:
                    this.finish();
                    break;
                case R.id.item_qr_login:
                    session.startActivityOfClass(this, QrLoginActivity.class);
                    this.finish();
                    break;
                case R.id.item_search:
                    toggleSearch();
                    break;
                case R.id.item_filter:
                    showFilterDialog();
                    break;
                case R.id.item_deactivate:
                    // Logs out through the flow controller without finishing this activity here.
                    session.logout();
                    break;
                case R.id.item_message_sign:
                    session.startActivityOfClass(this, MessageSignActivity.class);
                    this.finish();
                    break;
                case R.id.item_otp:
                    session.startActivityOfClass(this, OtpActivity.class);
                    this.finish();
                    break;
            }
        } catch (Exception ex) {
            Logger.logWithException(3, state.logPrefix, ex);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            AppUtils.saveState();
            session.restartApp();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try {
            MenuItem search = menu.findItem(R.id.item_search);
            MenuItem filter = menu.findItem(R.id.item_filter);
            search.setVisible(true);
            filter.setVisible(true);
            MenuItem logout = menu.findItem(R.id.item_logout);
            MenuItem changePin = menu.findItem(R.id.item_changepin);
            MenuItem deactivate = menu.findItem(R.id.item_deactivate);
            MenuItem reload = menu.findItem(R.id.item_reload);
            MenuItem forgotPin = menu.findItem(R.id.item_forgot_pin);
            MenuItem recoverPo = menu.findItem(R.id.item_forgot_activation);
            MenuItem newUser = menu.findItem(R.id.item_new_user);
            MenuItem reacivate = menu.findItem(R.id.item_reactivate);
            MenuItem web = menu.findItem(R.id.item_web_view);
            MenuItem messageSign = menu.findItem(R.id.item_message_sign);
            MenuItem qr = menu.findItem(R.id.item_qr_login);
            MenuItem info = menu.findItem(R.id.item_info);
            MenuItem settings = menu.findItem(R.id.item_settings);
            MenuItem otp = menu.findItem(R.id.item_otp);

            deactivate.setVisible(false);
            changePin.setVisible(false);
            info.setVisible(false);
            settings.setVisible(false);

            logout.setVisible(false);
            reload.setVisible(false);
            newUser.setVisible(false);
            recoverPo.setVisible(false);
            forgotPin.setVisible(false);
            reacivate.setVisible(false);

        } catch (Exception ex) {
            Logger.logWithException(3, state.logPrefix, ex);
        }

        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        state.updateRequired = true;
        MainActivity.uiActive = true;

        try {
            List<SessionData> localMessages = new SecMsgDbHelper(this).getAllMessages();
            messages = new ArrayList<>();
            for (int i = localMessages.size() - 1, iCount = 0; iCount < localMessages.size(); i--, iCount++) {
                messages.add(localMessages.get(i));
            }

            // setContentView runs after the query but before any findViewById, since every view
            // reference is looked up again in the new layout.
            setContentView(R.layout.activity_message_list);

            listView = (ListView) findViewById(R.id.messageList_listView_messages);
            listView.setAdapter(new MessageListAdapter(this, messages));
            visibleMessages = messages;
            allMessages = messages;
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            // Restore last scroll position
            listView.setSelection(state.lastListPosition);

            searchLayout = (LinearLayout) findViewById(R.id.messageList_linearLayout_search);
            searchLayout.setVisibility(View.INVISIBLE);
            searchVisible = false;
            searchEditText = (EditText) findViewById(R.id.messageList_editText_search);
            searchEditText.addTextChangedListener(this);

            infoText = (TextView) findViewById(R.id.messageList_infoText);
            // infoText stays visible with the no-messages text only when the database returned
            // nothing.
            if (messages.isEmpty()) {
                infoText.setText(R.string.No_Messages);
            } else {
                infoText.setVisibility(View.INVISIBLE);
            }

            filterInfoText = (TextView) findViewById(R.id.messageList_filterInfoText);
            filterInfoText.setTextSize(12);
            filterInfoText.setTextColor(Color.BLACK);
            filterInfoText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            filterInfoText.setBackgroundColor(Color.WHITE);
            filterInfoText.setVisibility(View.INVISIBLE);

            // Resets the search bar params with no BELOW rule, matching the cleared filterType
            // below.
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            searchLayout.setLayoutParams(lp2);
            filterInfoText.setVisibility(View.INVISIBLE);
            filterType = null;

            setupNavigation(this, R.string.menu_message_list);

            // Shows the app notification while saved states exist, and hides it otherwise.
            if (!state.savedStates.isEmpty()) {
                session.showNotification(this);
            } else {
                session.hideNotification();
            }
        } catch (Exception ex) {
            Logger.logWithException(3, state.logPrefix, ex);
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.toString().isEmpty()) {
            listView.setAdapter(new MessageListAdapter(MessageListActivity.this, allMessages));
            visibleMessages = allMessages;
            return;
        }
        List<SessionData> sessions = new SecMsgDbHelper(this).searchMessages(s.toString(), filterType);
        ArrayList<SessionData> messageList = new ArrayList<>();
        for (int i = sessions.size() - 1, iCount = 0; iCount < sessions.size(); i--, iCount++) {
            messageList.add(sessions.get(i));
        }
        listView.setAdapter(new MessageListAdapter(MessageListActivity.this, messageList));
        visibleMessages = messageList;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
