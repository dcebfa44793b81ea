/*
 * Shows the outcome of a finished transaction request as a framed screen, with the request
 * arriving in the launching intent under "MESSAGE". Colours come from the transaction's format
 * record, and a status line is chosen by the request's status ordinal. The activity sits on the
 * shared AppState activity stack from onCreate until back or destroy, and the app restarts when
 * paused with the screen off. onResume does all view work and sets messageText before calling
 * buildStyledText, which turns the label's inline markup into spans. A request still in NEW status
 * is not rendered; an alert appears instead.
 */
package com.selrira.midapp.astdemo.messenger.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.database.FreeVariablesDbHelper;
import com.selrira.midapp.astdemo.database.TransactionFormatDbHelper;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.model.TransactionRecord;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.midapp.astdemo.util.MessageMarkup;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.graphics.Typeface.BOLD;
import static android.graphics.Typeface.ITALIC;

public class InboxTransactionActivity extends Activity {
    private AppState appState = AppState.INSTANCE;
    /**
     * Label text with markup, assigned in onResume right before buildStyledText reads it.
     */
    private String messageText;
    private AppFlowController sessionManager=AppFlowController.INSTANCE;

    /**
     * Message read from the intent in onResume; that method is its only user.
     */
    SessionData message;

    @Override
    public void onBackPressed() {
        // Leaves the shared stack before finishing, and onDestroy removes it again for exits that
        // bypass back.
        appState.activityStack.remove(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState.activityStack.add(this);

        // Portrait lock applies only when the device_type resource is SMARTPHONE.
        if (this.getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appState.activityStack.remove(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        onBackPressed();
        // Every menu item is handled as back, and true reports the event consumed.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // With the screen off, state is saved and the app restarted rather than resuming this
        // screen.
        if (!powerManager.isScreenOn()) {
            AppUtils.saveState();
            sessionManager.restartApp();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Signals the rest of the app that a refresh is due and a UI is in front.
        appState.updateRequired=true;
        MainActivity.uiActive = true;

        try {
            //get the intent of this activity in order to receive the message
            Intent intent = getIntent();
            // Null when the extra is absent; the following dereference then throws into the catch,
            // which only logs.
            message = (SessionData) intent.getSerializableExtra("MESSAGE");

            //db operations
            FreeVariablesDbHelper dbFreeVariables = new FreeVariablesDbHelper(this);
            dbFreeVariables.getFreeVariable(message.getCode(), "amount");
            TransactionRecord transaction;

            // Any status other than NEW is rendered as a finished transaction, while NEW falls
            // through to the alert branch.
            if (message.getScreen() != SessionData.RequestStatus.NEW) {

                // The layout is set only in this branch, so in the NEW case the alert appears over
                // an activity with no content view.
                setContentView(R.layout.transaction_over);
                messageText = message.getLabel();

                LinearLayout table_layout = (LinearLayout) findViewById(R.id.transaction_over_mainContainer);

                TextView title_tv = (TextView) findViewById(R.id.transaction_over_title);
                RelativeLayout bordered_table_top = (RelativeLayout) findViewById(R.id.transaction_over_frame_title);

                TextView description_tv = (TextView) findViewById(R.id.transaction_over_description);
                TextView text_view = (TextView) findViewById(R.id.transaction_over_text);
                ScrollView scroll_layout = (ScrollView) findViewById(R.id.transaction_over_scrollView);

                RelativeLayout bordered_table_bottom = (RelativeLayout) findViewById(R.id.transaction_over_frame_text);
                TextView bottom_text = (TextView) findViewById(R.id.transaction_over_bottomText);

                //db operations
                TransactionFormatDbHelper dbTransactionFormat = new TransactionFormatDbHelper(this);
                // The format record, keyed by message code, supplies colour markup for each part
                // of the screen.
                transaction = dbTransactionFormat.getFormat(message.getCode());

                //get the fetched data separated from each other
               int mainBgColor = MessageMarkup.colorOf(transaction.getKind());
               // With the line above and those below, the mapping is: kind colours the page,
               // account the title stroke, title the title fill, note the text frame stroke and
               // amount the text fill. Reference and merchant colour the status line in cases 3
               // and 2.
               int titleFrameColor = MessageMarkup.colorOf(transaction.getAccount());
               int titleBgColor = MessageMarkup.colorOf(transaction.getTitle());
               int descriptionBgColor = MessageMarkup.colorOf(transaction.getNote());
               int textViewBgColor = MessageMarkup.colorOf(transaction.getAmount());
               int merchant_bgColor = MessageMarkup.colorOf(transaction.getReference());
               int order_color = MessageMarkup.colorOf(transaction.getMerchant());

                //set background color of the main
                table_layout.setBackgroundColor(mainBgColor);

                //set title text
                title_tv.setText(message.getName());

                //define frame color and roundness/border
                bordered_table_top.setBackgroundResource(R.drawable.frame);
                GradientDrawable gd = (GradientDrawable) bordered_table_top.getBackground();
                gd.setStroke(5, titleFrameColor);
                // Frames here get both a stroke and a fill, so titleBgColor shows as the title
                // frame's fill.
                gd.setColor(titleBgColor);

                //description text
                description_tv.setText(message.getCaption());

                //define parent layouts color
                text_view.setText(buildStyledText());
                // The same textViewBgColor fills both the scroll view and the frame set up below.
                scroll_layout.setBackgroundColor(textViewBgColor);

                //define frame for description bg and border color
                bordered_table_bottom.setBackgroundResource(R.drawable.frame);
                GradientDrawable msgDrawable = (GradientDrawable) bordered_table_bottom.getBackground();
                msgDrawable.setStroke(5, descriptionBgColor);
                msgDrawable.setColor(textViewBgColor);


            // Branches on the enum position of the status, so reordering the enum constants
            // changes which text appears. Ordinal 3 shows the response date, 2 the note, and 1 a
            // timeout denial in red. Any other ordinal leaves the layout's bottom text untouched.
            switch (message.getScreen().ordinal()){
                case 3: {
                    bottom_text.setText(getString(R.string.received_on)+" "+message.getCaption()+"\n"+getString(R.string.your_response)+" "+transaction.getDate());
                    // In this case the status colour derives from the reference field.
                    bottom_text.setTextColor(merchant_bgColor);

                    break;
                }
                case 2: {
                    bottom_text.setText(getString(R.string.received_on)+" "+message.getCaption()+"\n"+getString(R.string.your_response)+" "+transaction.getNote());
                    bottom_text.setTextColor(order_color);

                    break;
                }
                case 1: {
                    bottom_text.setText(getString(R.string.received_on)+" "+message.getCaption()+"\n"+getString(R.string.denied_timeout));
                    bottom_text.setTextColor(Color.RED);
                    break;
                }

            }
            // The Up button and notification sync happen only for rendered transactions. Under the
            // both policy the notification is shown while saved states exist and hidden otherwise.
            getActionBar().setDisplayHomeAsUpEnabled(true);

                if(ConfigHolder.INSTANCE.certificatePolicy == CertificatePolicy.both){
                    if (!AppState.INSTANCE.savedStates.isEmpty()) {
                        sessionManager.showNotification(this);
                    }else{
                        sessionManager.hideNotification();
                    }
                }
            }

            else {
                // NEW is not expected here, so a fixed-text alert reports it; the null listener
                // means Ok just dismisses it.
                AlertDialog.Builder showAlert = new AlertDialog.Builder(this);
                showAlert.setMessage("msgState is NEW - cannot be -> error in setting msgState while transaction is ending ?!");
                showAlert.setPositiveButton("Ok", null);
                showAlert.show();
            }

        } catch (Exception e) {
            // Any setup failure is logged at level 3 under the app prefix and otherwise ignored.
            Logger.logWithException(3, appState.logPrefix, e);
        }

    }



    //CREATES A SPANNABLE STRING IN ORDER TO PROVIDE CUSTOM STYLED TEXT INSIDE A TEXTVIEW//


    private SpannableString buildStyledText() {

        // Three passes over the label. First, each \vX; becomes two newlines. Next, every other
        // command is recorded and stripped. Then the recorded positions anchor spans. X is one hex
        // digit indexing a ThemePalettes table: \s is size, \c is foreground from darkPalette and
        // \C is background from lightPalette, while \b; and \i; switch bold and italic.
        String commandRegex = "\\\\{1}[c,C,s]{1}[0123456789ABCDEF]{1};{1}|\\\\{1}[b,i]{1};{1}";
        Pattern commandPattern = Pattern.compile(commandRegex);
        String verticalCommandRegex = "\\\\{1}[v]{1}[0123456789ABCDEF]{1};{1}";
        Pattern verticalCommandPattern = Pattern.compile(verticalCommandRegex);
        // Running shrinkage from vertical replacement: four characters become two, so each earlier
        // match subtracts 2.
        int lengthIfVertical = 0;

        String input = messageText;

        //the TreeMap stores all the indexes of styled text and their styling command (in order of appearance)
        TreeMap<Integer, String> startCommandsMap = new TreeMap<Integer, String>();

        // A literal backslash, n and semicolon is turned into a line break before matching starts.
        if (input.contains("\\n;")){ // catch no-separator case
            input = input.replace("\\n;", "\n");
        }

        // A bare backslash-semicolon is removed.
        if (input.contains("\\;"))
            input = input.replace("\\;", "");

        Matcher verticalMatcher = verticalCommandPattern.matcher(input);

        while (verticalMatcher.find()) {

            int verticalStartIndex = verticalMatcher.start();
            int verticalEndIndex = verticalMatcher.end();
            // Example: ab\v3;cd\v1;e yields matches at 2 and 8, stored as 2 and 6, the spots where
            // the newline pairs sit after replacement.
            int start = verticalStartIndex - lengthIfVertical;
            String verticalStartCommand = input.substring(verticalStartIndex, verticalEndIndex);

            startCommandsMap.put(start, verticalStartCommand);
            lengthIfVertical += 2;
        }
        // Every vertical command is rewritten, consistent with the positions recorded above.
        input = verticalMatcher.replaceAll("\n\n");  //replace vertical characters with newline

        Matcher matcher = commandPattern.matcher(input);

        //the following loop stores the indexes of the styled text start commands:
        while (matcher.find()) {

            int startIndex = matcher.start();
            int endIndex = matcher.end();

            String startCommand = input.substring(startIndex, endIndex);
            // These positions are taken after vertical replacement but before stripping, and the
            // TreeMap orders them together with the vertical entries.
            startCommandsMap.put(startIndex, startCommand);
        }
        input = matcher.replaceAll(""); //remove the styling commands


        ArrayList<Integer> positions = new ArrayList<Integer>();
        ArrayList<String> commands = new ArrayList<String>();
        int lengthIf = 0;

        //convert the TreeMap to ArrayLists in order to access elements through indexing:
        for (Map.Entry<Integer, String> entry : startCommandsMap.entrySet()) {

            // Each position is reduced by the length of all earlier style commands, which are gone
            // from the final text. Vertical entries add nothing because their newlines remain.
            // Example: \b;Hi\b; x gives commands at 0 and 5, which become 0 and 2 in "Hi x".
            positions.add(entry.getKey() - lengthIf);
            commands.add(entry.getValue());

            if (!entry.getValue().startsWith("\\v")) {
                lengthIf += entry.getValue().length();
            }
            //positions and commands are now streamlined with input
        }

        //create a new SpannableString object and pass the string to its constructor

        //default font size:  (first in fontSizes array)
        SpannableString ss = new SpannableString(input);
        // fontSizes[0] is the base size over the whole text, and \s commands add size spans from
        // their position on.
        ss.setSpan(new AbsoluteSizeSpan(ThemePalettes.fontSizes[0], true), 0, input.length(), 0); // set size

        for(int counter = 0; counter<positions.size(); counter++){

            // Italic ends at the next \b; or \i;, or at the end of the text when neither follows.
            // A matching \i; is overwritten with CLOSED so it is not taken as a new opener. A \b;
            // stays and begins bold there.
            if (commands.get(counter).equals("\\i;")){                   //\i = italic activ
                int additionalEndIndex = ss.length();        // in case the \i; function syntax wasn't closed
                for(int closing=counter+1; closing<commands.size(); closing++){
                    if(commands.get(closing).equals("\\b;")||commands.get(closing).equals("\\i;")){
                        additionalEndIndex = positions.get(closing);
                        if(commands.get(closing).equals("\\i;")){
                            commands.set(closing,"CLOSED");
                        }
                        break;
                    }
                }
                ss.setSpan(new StyleSpan(ITALIC), positions.get(counter), additionalEndIndex, 0);
            } else if (commands.get(counter).equals("\\b;")){                //\b = bold activ
                // Same scheme for bold: \i; ends it and opens italic, while a matching \b; is
                // consumed as CLOSED.
                int additionalEndIndex = ss.length();        // in case the \b; function syntax wasn't closed
                for(int closing=counter+1; closing<commands.size(); closing++){
                    if(commands.get(closing).equals("\\b;")||commands.get(closing).equals("\\i;")){
                        additionalEndIndex = positions.get(closing);
                        if(commands.get(closing).equals("\\b;")){
                            commands.set(closing,"CLOSED");
                        }
                        break;
                    }
                }
                ss.setSpan(new StyleSpan(BOLD), positions.get(counter), additionalEndIndex, 0);
            } else if (commands.get(counter).startsWith("\\s")) {            //SET FONT
                String s = commands.get(counter);
                // The character after the command letter is a hex digit, so parsing in base 16
                // selects table entry 0 to 15.
                int fontSize = ThemePalettes.fontSizes[Integer.parseInt(s.substring(2, 3), 16)];
                // These spans extend to the end of the text, and later commands of the same kind
                // stack new spans over the remainder.
                ss.setSpan(new AbsoluteSizeSpan(fontSize, true), positions.get(counter), input.length(), 0);

            } else if (commands.get(counter).startsWith("\\c")) {            //SET TEXT COLOR:
                String s = commands.get(counter);
                int c = ThemePalettes.darkPalette[Integer.parseInt(s.substring(2, 3), 16)];
                ss.setSpan(new ForegroundColorSpan(c), positions.get(counter), input.length(), 0);

            } else if (commands.get(counter).startsWith("\\C")) {            //SET BACKGROUND COLOR:
                String s = commands.get(counter);
                int c = ThemePalettes.lightPalette[Integer.parseInt(s.substring(2, 3), 16)];
                ss.setSpan(new BackgroundColorSpan(c), positions.get(counter), input.length(), 0);

            } else if (commands.get(counter).startsWith("\\v")) {            // SET VERTICAL SPACING
                String s = commands.get(counter);
                int c = ThemePalettes.spacingDp[Integer.parseInt(s.substring(2, 3), 16)];
                int start = positions.get(counter);
                // Only the two replacement newlines get this size, which sets the height of the
                // blank gap.
                ss.setSpan(new AbsoluteSizeSpan(c, true), start, start + 2, 0);
            }

        }//end of for


        return ss;

    }//buildStyledText()


}//end of InboxTransactionActivity class
