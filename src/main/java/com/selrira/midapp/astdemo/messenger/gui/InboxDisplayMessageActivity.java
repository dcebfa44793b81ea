/*
 * Shows one inbox message as a framed screen. The message arrives in the launching intent under
 * "MESSAGE", its colours come from a per-message format record, and its body is rendered from
 * inline style markup. onCreate pushes the activity onto the shared AppState activity stack, and
 * onBackPressed and onDestroy pull it off again. All view work happens in onResume, which marks a
 * NEW message as ACCEPTED, looks up the colours, fills the views and sets messageText before
 * calling buildStyledText to parse it. onPause restarts the app when the screen has gone off.
 */
package com.selrira.midapp.astdemo.messenger.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.database.DisplayMessageFormatDbHelper;
import com.selrira.midapp.astdemo.database.MessageStore;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.model.TransactionDetails;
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

/**
 * Read-only view: back, Up and view clicks all lead to the same exit path, and the accept button
 * is hidden.
 */
public class InboxDisplayMessageActivity extends Activity implements View.OnClickListener {
    private AppState appState = AppState.INSTANCE;
    /**
     * Raw label of the displayed message, markup included. onResume assigns it just before
     * buildStyledText reads it, so buildStyledText must not run earlier.
     */
    private String messageText;
    private AppFlowController sessionManager=AppFlowController.INSTANCE;

    @Override
    public void onBackPressed() {
        // Leaves the shared stack before finishing. onDestroy repeats the removal to cover exits
        // that skip back.
        appState.activityStack.remove(this);

        finish();

    }

    @Override
    public void onClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState.activityStack.add(this);
        // Only devices whose device_type resource reads SMARTPHONE are locked to portrait; others
        // keep the default orientation.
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
        // Every menu item, not just Home, acts as back, and returning true marks the event
        // handled.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A pause caused by the screen turning off saves app state and restarts the app instead of
        // letting this screen resume later.
        if (!powerManager.isScreenOn()) {
            AppUtils.saveState();
            sessionManager.restartApp();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the rest of the app that a refresh is due and that a UI is in front.
        appState.updateRequired=true;
        MainActivity.uiActive = true;
        try {
            // The layout is re-inflated on each resume, so every view is looked up and styled
            // afresh.
            setContentView(R.layout.display_message_over);

            //get the intent of this activity in order to receive the message
            Intent intent = getIntent();
            // A missing extra gives null here. The next dereference then throws into the catch,
            // leaving only the bare layout.
            SessionData message = (SessionData) intent.getSerializableExtra("MESSAGE");

            // Opening a NEW message is what moves it to ACCEPTED in the store; the in-memory
            // object keeps its old status.
            if (message.getScreen() == SessionData.RequestStatus.NEW) {
                MessageStore.updateMessageState(message.getCode(), SessionData.RequestStatus.ACCEPTED, this);
            }

            messageText = message.getLabel();

            LinearLayout mainContainer = (LinearLayout) findViewById(R.id.display_message_over_mainContainer);
            RelativeLayout title_frame = (RelativeLayout) findViewById(R.id.display_message_over_frame_title);
            TextView title = (TextView) findViewById(R.id.display_message_over_title);
            TextView description = (TextView) findViewById(R.id.display_message_over_description);
            RelativeLayout text_frame = (RelativeLayout) findViewById(R.id.display_message_over_frame_text);
            TextView msg=(TextView)findViewById(R.id.display_message_over_text);
            ScrollView msgScrollView=(ScrollView)findViewById(R.id.display_message_over_srollView);
            Button accept_button = (Button) findViewById(R.id.display_message_over_button_accepted);
            TextView bottom_text = (TextView) findViewById(R.id.display_message_over_bottomText);

            //db operations
            DisplayMessageFormatDbHelper dbDisplayMessageFormat = new DisplayMessageFormatDbHelper(this);
            // The format record is keyed by message code, and each of its fields is read as colour
            // markup.
            TransactionDetails transactionDetails = dbDisplayMessageFormat.getDisplayMessageFormat(message.getCode());


            //get the fetched data separated from each other
            int bgColor = MessageMarkup.colorOf(transactionDetails.getType());
            // With the line above, MessageMarkup.colorOf maps each field to one colour: type for
            // the page, description for the title frame stroke, name for the title fill, currency
            // for the text frame stroke and amount for the text fill.
            int frameColor = MessageMarkup.colorOf(transactionDetails.getDescription());
            int titleColor = MessageMarkup.colorOf(transactionDetails.getName());
            int msgFrameColor = MessageMarkup.colorOf(transactionDetails.getCurrency());
            int msgTextColor = MessageMarkup.colorOf(transactionDetails.getAmount());

            mainContainer.setBackgroundColor(bgColor);

            title_frame.setBackgroundResource(R.drawable.frame);
            // The frame drawable is cast to GradientDrawable so a 5-pixel stroke can be set in the
            // looked-up colour; any other drawable type would throw into the catch.
            GradientDrawable gd = (GradientDrawable)title_frame.getBackground();
            gd.setStroke(5, frameColor);

            title.setBackgroundColor(titleColor);
            title.setText(message.getName());

            description.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            description.setText(message.getCaption());

            text_frame.setBackgroundResource(R.drawable.frame);
            GradientDrawable gd1 = (GradientDrawable)text_frame.getBackground();
            gd1.setStroke(5, msgFrameColor);

            // Body text comes from buildStyledText, and the same colour fills both the TextView
            // and its ScrollView.
            msg.setText(buildStyledText());
            msg.setBackgroundColor(msgTextColor);
            msgScrollView.setBackgroundColor(msgTextColor);

            // The caption serves both as the description above and as the received-on stamp here.
            bottom_text.setText(getString(R.string.received_on)+" "+message.getCaption());

            accept_button.setVisibility(View.INVISIBLE);

            getActionBar().setDisplayHomeAsUpEnabled(true);

            // The notification is synced only under the both certificate policy: shown while saved
            // states exist, hidden when there are none.
            if(ConfigHolder.INSTANCE.certificatePolicy == CertificatePolicy.both){
                if (!AppState.INSTANCE.savedStates.isEmpty()) {
                    sessionManager.showNotification(this);
                }else{
                    sessionManager.hideNotification();
                }
            }
        } catch (Exception e) {
            // Any setup failure is logged at level 3 with the app prefix and swallowed, leaving
            // whatever views were already set.
            Logger.logWithException(3, appState.logPrefix, e);
        }
    }


    //CREATES A SPANNABLE STRING IN ORDER TO PROVIDE CUSTOM STYLED TEXT INSIDE A TEXTVIEW//


    private SpannableString buildStyledText() {

            // Parses markup in three passes. First, vertical commands \vX; become two newlines.
            // Then all other commands are stripped. Finally, each command's position in the final
            // text anchors a span. X is one hex digit indexing a ThemePalettes table: \c is
            // foreground from darkPalette, \C is background from lightPalette, \s is size from
            // fontSizes, and \b; and \i; switch bold and italic.
            String commandRegex = "\\\\{1}[c,C,s]{1}[0123456789ABCDEF]{1};{1}|\\\\{1}[b,i]{1};{1}";
            Pattern commandPattern = Pattern.compile(commandRegex);
            String verticalCommandRegex = "\\\\{1}[v]{1}[0123456789ABCDEF]{1};{1}";
            Pattern verticalCommandPattern = Pattern.compile(verticalCommandRegex);
            // Each \vX; is four characters but becomes two, so every earlier match shortens the
            // text by 2. This running offset turns match positions into positions after
            // replacement.
            int lengthIfVertical = 0;

            String input = messageText;

            //the TreeMap stores all the indexes of styled text and their styling command (in order of appearance)
            TreeMap<Integer, String> startCommandsMap = new TreeMap<Integer, String>();

            // A literal backslash, n and semicolon becomes a real line break before any command is
            // matched.
            if (input.contains("\\n;")){ // catch no-separator case
            input = input.replace("\\n;", "\n");
            }

            // A bare backslash-semicolon is dropped entirely.
            if (input.contains("\\;"))   // catch unprecedented separator
            input = input.replace("\\;", "");

            Matcher verticalMatcher = verticalCommandPattern.matcher(input);

            while (verticalMatcher.find()) {

            int verticalStartIndex = verticalMatcher.start();
            int verticalEndIndex = verticalMatcher.end();
            // Example: in ab\v3;cd\v1;e the matches start at 2 and 8 and are stored as 2 and 6,
            // which is where each pair of newlines lands in the replaced text.
            int start = verticalStartIndex - lengthIfVertical;
            String verticalStartCommand = input.substring(verticalStartIndex, verticalEndIndex);

            startCommandsMap.put(start, verticalStartCommand);
            lengthIfVertical += 2;
            }
            // Rewrites every vertical command, matching what the loop above recorded.
            input = verticalMatcher.replaceAll("\n\n");  //replace vertical characters with newline

            Matcher matcher = commandPattern.matcher(input);

            //the following loop stores the indexes of the styled text start commands:
            while (matcher.find()) {

            int startIndex = matcher.start();
            int endIndex = matcher.end();

            String startCommand = input.substring(startIndex, endIndex);
                // Keys here are positions after vertical replacement but before stripping. The
                // TreeMap keeps them sorted together with the vertical entries.
                startCommandsMap.put(startIndex, startCommand);
             }
            input = matcher.replaceAll(""); //remove the styling commands


            ArrayList<Integer> positions = new ArrayList<Integer>();
            ArrayList<String> commands = new ArrayList<String>();
            int lengthIf = 0;

            //convert the TreeMap to ArrayLists in order to access elements through indexing:
            for (Map.Entry<Integer, String> entry : startCommandsMap.entrySet()) {

            // Subtracting the length of all earlier style commands gives the index in the stripped
            // text. Vertical entries add nothing because their two newlines stay. Example:
            // \b;Hi\b; x has commands at 0 and 5, giving positions 0 and 2 in "Hi x".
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
            // The base size for the whole text is fontSizes[0]; \s commands add further size spans
            // from their own position.
            ss.setSpan(new AbsoluteSizeSpan(ThemePalettes.fontSizes[0], true), 0, input.length(), 0); // set size

        for(int counter = 0; counter<positions.size(); counter++){

            // Italic runs to the next \b; or \i;, or to the end of the text if neither follows. A
            // following \i; becomes CLOSED so the loop does not reopen italic there. A following
            // \b; is left as is and starts bold at the same spot, so \i;a\b;b gives italic a and
            // bold b.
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
                // Mirror of the italic case: a following \i; ends bold but then opens italic,
                // while a following \b; is consumed as CLOSED.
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
                // substring(2, 3) is the hex digit, and parsing it in base 16 yields an index from
                // 0 to 15.
                int fontSize = ThemePalettes.fontSizes[Integer.parseInt(s.substring(2, 3), 16)];
                // Size, colour and background spans run from their command to the end of the text,
                // so a later command of the same kind adds another span over the remainder.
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
                // The span covers only the two newlines that replaced the command, so the spacing
                // value sets the size of that blank gap.
                ss.setSpan(new AbsoluteSizeSpan(c, true), start, start + 2, 0);
            }

        }//end of for


        return ss;

    }//buildStyledText()


}//end of InboxDisplayMessageActivity class
