/*
 * Shows a message screen. The text comes from the message store in inbox mode with the hardware
 * locked, and otherwise from the launching intent's bundle; the title follows the bundle's
 * MESSAGE_TYPE. onResume inflates the layout, loads messageText and calls onWindowFocusChanged,
 * which parses inline backslash tags into spans on messageView and posts a delayed pass that
 * inserts hyphens at wrapped line ends. The activity stays in the shared activity stack for its
 * lifetime, swallows the back key, and closes only through the accept button, which finishes it
 * and lets the flow controller run its queue.
 */
package com.selrira.midapp.astdemo.gui.displaymessage;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.database.MessageStore;
import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Display Message Activity
 */
public class DisplayMessageActivity extends Activity {

    /**
     * Shared application state holding the activity stack, the saved states and the hardware-lock
     * and update flags that this screen reads and sets.
     */
    private AppState appState;

    private AppFlowController uiController;

    /**
     * Its useInbox and certificatePolicy values decide where the text is loaded from and whether
     * the read-only notification appears.
     */
    private ConfigHolder appConfig;

    /**
     * Raw tagged text, null until onResume loads it; each render starts again from this string, so
     * hyphens inserted by an earlier render are never parsed again.
     */
    private String messageText;

    /**
     * Looked up again on every onResume because setContentView replaces the view tree; the delayed
     * hyphen pass reads this field when it runs.
     */
    private TextView messageView;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the activity; it delays the hyphen pass so the TextView has a layout to measure.
     */
    private Handler hyphenHandler = new Handler();

    /**
     * Constructor
     */
    public DisplayMessageActivity() {
        this.appState = AppState.INSTANCE;
        this.uiController = AppFlowController.INSTANCE;
        this.appConfig = ConfigHolder.INSTANCE;
    }

    /**
     * When the screen's configuration changes such as orientation.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole screen for the new configuration; onResume already calls
        // onWindowFocusChanged, so the next line parses again and cancels the hyphen pass that
        // onResume had just posted.
        onResume();
        onWindowFocusChanged(true);
    }

    /**
     * onCreate method of android
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Display Message", null);

        // Added here and removed in onDestroy, so the stack holds this activity for its whole
        // lifetime.
        appState.activityStack.add(this);

        // In inbox mode with the hardware locked, opening the screen marks the stored current
        // message ACCEPTED before it is shown.
        if(appConfig.useInbox && appState.hardwareLocked) {
            MessageStore.updateCurrentMessageState(SessionData.RequestStatus.ACCEPTED, getApplicationContext());
        }

        // Only builds whose device_type string is SMARTPHONE are locked to portrait; other device
        // types may rotate.
        if(getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * onDestroy method of android
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        appState.activityStack.remove(this);
    }

    /**
     * When user clicks a key.
     * @return true for the back key
     */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returning true consumes the event, so the accept button is the only way to close this
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Ignore Back-Key
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onResume method of android
     */
    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Display Message", null);
        // GENERAL INIT
        appState.updateRequired = true;
        // These shared flags are set on every resume, including the direct calls from
        // onConfigurationChanged.
        MainActivity.uiActive = false;

        try {//get/ set all views of elements
            setContentView(R.layout.display_message);
            messageView = (TextView) findViewById(R.id.text);
            ((Button) findViewById(R.id.btn_accept)).setOnClickListener(acceptClickListener);
            // The read-only notification appears only when the policy is both and at least one
            // saved state exists.
            if(appConfig.certificatePolicy == CertificatePolicy.both) {
                if(!appState.savedStates.isEmpty()){uiController.showReadOnlyNotification(this);}
            }

            Bundle bundle = this.getIntent().getBundleExtra("BUNDLE");

            // MESSAGE_TYPE is still read from the bundle in both branches, so a missing bundle or
            // type throws and is caught below, leaving no title.
            if(appConfig.useInbox && appState.hardwareLocked) {
                // Get current Message from Database
                messageText = MessageStore.loadCurrentMessage(this).getLabel();
            } else {
                // Get Text from bundle
                messageText = bundle.getString("DISPLAY_DATA");

            }

            String messageType = bundle.getString("MESSAGE_TYPE");

            String displayTitle;

            // Any type other than INFO or WARNING, whether ERROR or an unknown string, gets the
            // error title.
            if(messageType.equals("INFO")){
                displayTitle = this.getString(R.string.msg_info);
            }else if(messageType.equals("WARNING")){
                displayTitle = this.getString(R.string.msg_warning);
            }else{
                displayTitle = this.getString(R.string.msg_error);
            }

            AppUtils.setViewText(this, R.id.display_message_title, displayTitle);

            // A null messageText makes this call return without setting the text.
            this.onWindowFocusChanged(true);

        } catch (Exception e) {
            // Any failure here, such as a missing view, is logged at level 3 and leaves the screen
            // partly built rather than closing it.
            Logger.logWithException(3,
                    "on resume failed SW display message.", e);
        }
    }

    /**
     * Handle Info commands
     * @param hasFocus
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        // Tag positions are collected in the coordinates of each replacement stage, shifted to
        // their offsets in the final text, and then turned into spans; an unknown hex digit or a
        // short palette would throw here, outside onResume's catch when the call comes from a real
        // focus change.
        super.onWindowFocusChanged(hasFocus);
        if (messageText == null) {
            return;
        }
        // Style tags are \c, \C or \s followed by one hex digit and a semicolon, or the
        // argument-free \b; and \i;, where the backslash is literal in the text.
        String patternAll = "\\\\{1}[c,C,s]{1}[0123456789ABCDEF]{1};{1}|\\\\{1}[b,i]{1};{1}";
        Pattern pattern = Pattern.compile(patternAll);
        // Pattern for Variable
        String patternVar = "\\\\{1}[v]{1}[0123456789ABCDEF]{1};{1}";
        Pattern patternV = Pattern.compile(patternVar);
        String parsedPrompt = messageText;
        // Map for Tag Start Positions
        TreeMap<Integer, String> tagPosMap = new TreeMap<>();
        Matcher v, tag;
        // A literal \n; becomes a real newline and \; is dropped before any matching, so every
        // offset is measured on the cleaned text.
        if(parsedPrompt.contains("\\n;"))
            parsedPrompt = parsedPrompt.replace("\\n;", "\n");
        if(parsedPrompt.contains("\\;"))
            parsedPrompt = parsedPrompt.replace("\\;", "");
        int startVar, endVar, startTag, endTag, offset = 0;

        v = patternV.matcher(parsedPrompt);
        while (v.find()) {
            // Each \vX; is four characters and becomes two newlines, so every earlier variable tag
            // shifts later ones left by 2. Example: in "ab\v1;cd\v2;" the second tag starts at 8
            // and is stored at 6, which is where its newlines sit in "ab\n\ncd\n\n".
            startVar = v.start() - offset;
            endVar = v.end();
            // getVarPositon
            String positionVar = parsedPrompt.substring(startVar + offset, endVar);
            tagPosMap.put(startVar, positionVar);
            offset += 2;
        }
        // replaceAll resets the matcher and turns each variable tag into two newlines, which stay
        // in the final text as a gap.
        String replacedV = v.replaceAll("\n\n");

        tag = pattern.matcher(replacedV);

        // Style tag positions are taken directly in replacedV, the same coordinates as the stored
        // variable positions, so one TreeMap orders all tags by position.
        while (tag.find()) {
            startTag = tag.start();
            endTag = tag.end();

            String positionTag = replacedV.substring(startTag, endTag);
            tagPosMap.put(startTag, positionTag);
        }
        String replacedAll = tag.replaceAll("");

        ArrayList<Integer> positionTags = new ArrayList<>();
        ArrayList<String> replacedTags = new ArrayList<>();

        int offset3 = 0;
        // Tags are walked in position order, subtracting the lengths of earlier style tags because
        // replaceAll removes them; variable tags subtract nothing because their newlines remain.
        // Example: in "\b;x\v1;" bold maps to 0 and the variable to 4 - 3 = 1, the index of its
        // newlines in "x\n\n".
        for (Map.Entry<Integer, String> entry : tagPosMap.entrySet()) {
            positionTags.add(entry.getKey() - offset3);
            replacedTags.add(entry.getValue());
            if (!entry.getValue().startsWith("\\v")) {
                offset3 += entry.getValue().length();
            }
        }

        SpannableString spanString = new SpannableString(replacedAll);
        // Set font size
        int fontSize = ThemePalettes.fontSizes[0];
        // The base size from fontSizes[0] covers the whole text, and \s tags add later size spans
        // on top.
        spanString.setSpan(new AbsoluteSizeSpan(fontSize, true), 0, replacedAll.length(), 0);

        // Set tags
        for (int i = 0; i < positionTags.size(); i++) {
            // Italic
            if (replacedTags.get(i).equals("\\i;")) {
                // An italic run ends at the next \b; or \i;, or at the end of the text if neither
                // follows; only a closing \i; is marked CLOSED so it opens nothing, while a \b;
                // that ends the run still opens bold when the loop reaches it.
                int end;
                end = spanString.length();
                // End of italic text return position
                for (int j = i + 1; j < replacedTags.size(); j++) {
                    // Check if bold or italic
                    if (replacedTags.get(j).equals("\\b;") || replacedTags.get(j).equals("\\i;")) {
                        end = positionTags.get(j);
                        // mark the closing tag as consumed
                        if (replacedTags.get(j).equals("\\i;")) {
                            replacedTags.set(j, "CLOSED");
                        }
                        break;
                    }
                }
                spanString.setSpan(new StyleSpan(Typeface.ITALIC), positionTags.get(i), end, 0);
            } else if (replacedTags.get(i).equals("\\b;")) {   // Bold
                // Bold works the same way as italic: a following \i; ends the bold run and starts
                // italic at that point.
                int end;
                end = spanString.length();
                // End of bold text return position
                for (int j = i + 1; j < replacedTags.size(); j++) {
                    // Check if bold or italic
                    if (replacedTags.get(j).equals("\\b;") || replacedTags.get(j).equals("\\i;")) {
                        end = positionTags.get(j);
                        // mark the closing tag as consumed
                        if (replacedTags.get(j).equals("\\b;")) {
                            replacedTags.set(j, "CLOSED");
                        }
                        break;
                    }
                }
                spanString.setSpan(new StyleSpan(Typeface.BOLD), positionTags.get(i), end, 0);
            } else if (replacedTags.get(i).startsWith("\\s")) {    //Size
                String fSize = replacedTags.get(i);
                int pos = fSize.indexOf("\\");
                int firstSemicolon = fSize.indexOf(";");
                // Takes the single hex digit between the tag letter and the semicolon; for example
                // \sA; gives A, and Integer.decode("0xA") = 10 indexes fontSizes.
                fSize = fSize.substring(pos + 2, firstSemicolon);
                int number = Integer.decode("0x" + fSize);
                int size = ThemePalettes.fontSizes[number];
                // Size, foreground and background spans all run to the end of the text, so a later
                // tag of the same kind takes over from its own position onward.
                spanString.setSpan(new AbsoluteSizeSpan(size, true), positionTags.get(i), replacedAll.length(), 0);
            } else if (replacedTags.get(i).startsWith("\\c")) {    // Font Color
                String c = replacedTags.get(i);
                int pos = c.indexOf("\\");
                int firstSemicolon = c.indexOf(";");
                c = c.substring(pos + 2, firstSemicolon);
                int number = Integer.decode("0x" + c);
                // Foreground colours index darkPalette and backgrounds index lightPalette, using
                // the same hex-digit decoding.
                int color = ThemePalettes.darkPalette[number];
                spanString.setSpan(new ForegroundColorSpan(color), positionTags.get(i), replacedAll.length(), 0);
            } else if (replacedTags.get(i).startsWith("\\C")) {   // Background Color
                String cBack = replacedTags.get(i);
                int pos = cBack.indexOf("\\");
                int firstSemicolon = cBack.indexOf(";");
                cBack = cBack.substring(pos + 2, firstSemicolon);
                int number = Integer.decode("0x" + cBack);
                int color = ThemePalettes.lightPalette[number];
                spanString.setSpan(new BackgroundColorSpan(color), positionTags.get(i), replacedAll.length(), 0);
            } else if (replacedTags.get(i).startsWith("\\v")) {    // Variable
                String varTag = replacedTags.get(i);
                int posA = positionTags.get(i);

                int pos = varTag.indexOf("\\");
                int firstSemicolon = varTag.indexOf(";");
                varTag = varTag.substring(pos + 2, firstSemicolon);
                int number = Integer.decode("0x" + varTag);
                int spacing = ThemePalettes.spacingDp[number];
                // Only the two inserted newlines get the spacingDp size, so the variable tag sets
                // the height of the blank gap it becomes.
                spanString.setSpan(new AbsoluteSizeSpan(spacing, true), posA, posA + 2, 0);
            }
        }

        // A mutable builder is kept so the delayed runnable can insert hyphens without losing the
        // spans.
        SpannableStringBuilder builder = new SpannableStringBuilder(spanString);

        messageView.setText(builder);
        //Add Hyphen to Message
        int delayTime = 100;
        // Cancels any hyphen pass still pending from an earlier call, so only the newest builder
        // is hyphenated.
        hyphenHandler.removeCallbacksAndMessages(null);
        hyphenHandler.postDelayed(new Runnable() {

            public void run() {
                String s = messageView.getText().toString();
                ArrayList<String> lines = new ArrayList<>();

                int startChar = 0;
                // Splits the displayed text into its laid-out lines, using each line's end offset
                // from the layout.
                for (int j = 0; j < messageView.getLineCount(); j++) {
                    int endChar = messageView.getLayout().getLineEnd(j);
                    lines.add(s.substring(startChar, endChar));
                    startChar = endChar;
                }
                int position = 0;
                // A hyphen goes two characters before the end of each non-last line that ends in a
                // word character; position adds each line's length plus every hyphen already
                // inserted, so later insertions land correctly in the grown builder.
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).length() > 0) {
                        String lastChar = "" + lines.get(i).charAt(lines.get(i).length() - 1);
                        position += lines.get(i).length();
                        if (lastChar.matches("\\w")) {       // not last line, and is word character
                            if (i != lines.size() - 1)
                                builder.insert(position++ - 2, "-", 0, 1);
                        }
                    }

                }
                messageView.setText(builder);

                // Repeats the same split and insertion on the text as it now stands, so lines that
                // wrapped differently after the first insertions are checked again.
                String s2 = messageView.getText().toString();
                ArrayList<String> lines2 = new ArrayList<>();

                int startChar2 = 0;
                for (int k = 0; k < messageView.getLineCount(); k++) {
                    int endChar2 = messageView.getLayout().getLineEnd(k);
                    lines2.add(s2.substring(startChar2, endChar2));
                    startChar2 = endChar2;
                }
                int position2 = 0;
                for (int i = 0; i < lines2.size(); i++) {
                    if (lines2.get(i).length() > 0) {
                        String lastChar = "" + lines2.get(i).charAt(lines2.get(i).length() - 1);
                        position2 += lines2.get(i).length();
                        if (lastChar.matches("\\w")) {       // not last line, and is word character
                            if (i != lines2.size() - 1)
                                builder.insert(position2++ - 2, "-", 0, 1);
                        }
                    }

                }
                messageView.setText(builder);
            }
        }, delayTime);
    }

    /**
     * ClickListener of OK button
     */
    private View.OnClickListener acceptClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Removes whatever AppUtils.getTopActivity returns from the stack, closes this screen,
            // and then lets the flow controller process its queue.
            appState.activityStack.remove(AppUtils.getTopActivity());
            finish();
            uiController.runQueue();
        }
    };

}
