/*
 * Shows a transaction text for the user to accept or deny and hands the choice to the registered
 * transaction handler. onResume picks the text: the current stored message's label in inbox mode
 * with a session, displayData otherwise. It then builds either a customized layout colored from
 * the TransactionRecord for the session code or the plain layout, and wires both buttons to one
 * listener. buildStyledText turns inline backslash commands into size, color, bold, italic and
 * spacing spans, and onWindowFocusChanged shows that text and, after a short delay, inserts
 * hyphens at word-character line ends. In inbox mode a request still NEW can be recorded as DENIED
 * on pause with the screen off or on stop when isAppOnTop() is false.
 */
package com.selrira.midapp.astdemo.gui.transaction;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bridge.model.ConfirmationType;
import app.bridge.model.DialogResult;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.database.MessageStore;
import com.selrira.midapp.astdemo.database.TransactionFormatDbHelper;
import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.model.TransactionRecord;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.MessageMarkup;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransactionActivity extends Activity {

    private AppState             appState          = AppState.INSTANCE;
    private AppFlowController    transactionHelper = AppFlowController.INSTANCE;
    private ConfigHolder         appConfig         = ConfigHolder.INSTANCE;
    /**
     * Cleared by the back key and by the first button press; while true, every focus change
     * restyles and re-hyphenates the text.
     */
    private boolean              formatEnabled     = true;
    /**
     * Raw text with inline commands, set in onResume; buildStyledText reads it, so it must be set
     * before any focus change triggers formatting.
     */
    private String               transactionText;
    /**
     * Looked up again on every resume because setContentView replaces the view tree.
     */
    private TextView             textView;
    /**
     * Hyphenation runs are posted here; clearing all callbacks before each post leaves at most one
     * pending run.
     */
    private Handler              hyphenHandler     = new Handler();

    /**
     * onResume rebuilds the layout and already requests formatting once; the explicit focus call
     * repeats it, and its handler reset drops the run posted by the first request.
     */
    @Override
    public final void onConfigurationChanged ( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        onResume();
        onWindowFocusChanged( true );
    }

    @Override
    protected final void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Logger.logWithException( 2, "onCreate Transaction", null);
        // Remove EnterPinActivity if activated
        if ( AppUtils.findActivityByName( "EnterPinActivity" ) != null ) {
            AppUtils.findActivityByName( "EnterPinActivity" ).finish();
            AppUtils.removeActivity( AppUtils.findActivityByName( "EnterPinActivity" ) );
        }

        // Registered after the PIN activity is gone and removed in onDestroy, so the stack holds
        // this screen only while it exists.
        appState.activityStack.add( this );
        // Only a device_type resource equal to SMARTPHONE locks portrait.
        if ( TransactionActivity.this.getResources().getString( R.string.device_type ).equals( "SMARTPHONE" ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
    }

    @Override
    public final void onDestroy () {
        super.onDestroy();
        appState.activityStack.remove( this );
    }

    @Override
    public final boolean onKeyDown ( final int keyCode, final KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            Logger.logWithException( 1, "" + appState.logPrefix
                    + "onKeyDown: we are in WEB, ignore if appWebView is not null", null);
            // Formatting stops here even when no deny button is found, so later focus changes no
            // longer rewrite the text.
            formatEnabled = false;
            // Deny is clicked only when confirmationType equals the CONFIRMATION_REQUIRED code;
            // otherwise back is simply swallowed.
            Button button = ( appState.confirmationType == ConfirmationType.CONFIRMATION_REQUIRED.getCode() ? (Button) findViewById( R.id.btn_deny )
                    : null );
            if ( button != null ) {
                button.performClick();
            }
            // Back is consumed in every case, so it never closes this screen directly.
            return true;
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * A NEW request is marked DENIED only when the screen is already off at pause time, in inbox
     * mode, with hardwareLocked set and a session present; a pause with the screen on changes
     * nothing.
     */
    @Override
    public final void onPause () {
        PowerManager pm = (PowerManager) getSystemService( POWER_SERVICE );

        if ( !pm.isScreenOn() ) {
            if ( appConfig.useInbox && appState.hardwareLocked && appState.sessionInfo != null ) {
                if ( appState.sessionInfo.getScreen() == SessionData.RequestStatus.NEW ) {
                    MessageStore.updateMessageState( appState.sessionInfo.getCode(), SessionData.RequestStatus.DENIED,
                            this );
                }
            }
        }

        super.onPause();
    }

    @Override
    public final void onResume () {
        super.onResume();
        Logger.logWithException( 2, "onResume Transaction", null);
        // Shared flags reset on every resume, including the one forced by a configuration change.
        appState.updateRequired = true;

        MainActivity.uiActive = false;
        try {
            // Reactivation mode shows the label of the current stored message; otherwise the
            // transaction text kept in displayData is the text.
            if ( appConfig.useInbox && appState.sessionInfo != null ) {
                transactionText = MessageStore.loadCurrentMessage( this ).getLabel();
            } else {
                transactionText = appState.displayData;
            }

            // The same inbox-and-session condition that chose the text also chooses the customized
            // layout, so the stored message label is always shown with the record's styling.
            if ( appConfig.useInbox && appState.sessionInfo != null ) {
                setContentView( R.layout.transaction_customized );

                LinearLayout mainLayout = (LinearLayout) findViewById( R.id.transaction_customized_mainLayout );
                TextView title = (TextView) findViewById( R.id.transaction_customized_title );
                RelativeLayout frameTitle = (RelativeLayout) findViewById( R.id.transaction_customized_frame_title );
                TextView text = (TextView) findViewById( R.id.text );
                RelativeLayout frameText = (RelativeLayout) findViewById( R.id.transaction_customized_frame_text );
                Button accept = (Button) findViewById( R.id.btn_accept );
                Button deny = (Button) findViewById( R.id.btn_deny );
                RelativeLayout frameAccept = (RelativeLayout) findViewById( R.id.transaction_customized_frame_button_accept );
                RelativeLayout frameDeny = (RelativeLayout) findViewById( R.id.transaction_customized_frame_button_deny );
                LinearLayout progressbarContainer = (LinearLayout) findViewById( R.id.transaction_customized_progressbarContainer );

                // get session data
                SessionData sessionData = appState.sessionInfo;

                int code = sessionData.getCode();

                // get db record
                TransactionFormatDbHelper transactionFormatDbHelper = new TransactionFormatDbHelper( this );
                // Each record field is used by its place in this mapping: getKind, getAccount,
                // getTitle, getCurrency, getAmount, getStatus and getMessage go through
                // MessageMarkup.colorOf, getDate and getNote become the button labels, and
                // getReference and getMerchant become button style strings.
                TransactionRecord tfdb = transactionFormatDbHelper.getFormat( code );

                // The zero defaults are all overwritten below, so every value comes from the
                // record.
                int backgroundColor = 0;
                int iconcolor = 0;
                int headerBackgroundColor = 0;
                int headerTextBoxBackgroundColor = 0;
                int headerTextBoxTextColor = 0;
                String footerButtonAccept = null;
                int footerButtonAcceptBackgroundColor = 0;
                String footerButtonDeny = null;
                int footerButtonDenyBackgroundColor = 0;

                backgroundColor = MessageMarkup.colorOf( tfdb.getKind() );
                iconcolor = MessageMarkup.colorOf( tfdb.getAccount() );
                headerBackgroundColor = MessageMarkup.colorOf( tfdb.getTitle() );
                headerTextBoxBackgroundColor = MessageMarkup.colorOf( tfdb.getCurrency() );
                headerTextBoxTextColor = MessageMarkup.colorOf( tfdb.getAmount() );
                footerButtonAccept = tfdb.getDate();
                footerButtonAcceptBackgroundColor = MessageMarkup.colorOf( tfdb.getStatus() );
                String mButtonAcceptStyle = tfdb.getReference();
                footerButtonDeny = tfdb.getNote();
                footerButtonDenyBackgroundColor = MessageMarkup.colorOf( tfdb.getMessage() );
                String mButtonDenyStyle = tfdb.getMerchant();

                // set colors of elements
                mainLayout.setBackgroundColor( backgroundColor );

                // set values of elements
                title.setText( sessionData.getName() );

                // set shape of title frame
                frameTitle.setBackgroundResource( R.drawable.frame );
                // The cast relies on R.drawable.frame yielding a GradientDrawable; the frame gets
                // a 5 px stroke in iconcolor and a fill of headerBackgroundColor.
                GradientDrawable mTitleFrameShape = (GradientDrawable) frameTitle.getBackground();
                mTitleFrameShape.setStroke( 5, iconcolor );
                mTitleFrameShape.setColor( headerBackgroundColor );

                // set colors of txt viewElement
                text.setBackgroundColor( headerTextBoxTextColor );

                // set shape of text frame
                frameText.setBackgroundResource( R.drawable.frame );
                GradientDrawable mTextFrameShape = (GradientDrawable) frameText.getBackground();
                mTextFrameShape.setStroke( 5, headerTextBoxBackgroundColor );
                mTextFrameShape.setColor( headerTextBoxTextColor );

                progressbarContainer.setBackgroundColor( backgroundColor );

                // set colors of btn-accept Element
                accept.setBackgroundResource( getButtonBackground( mButtonAcceptStyle ) );
                accept.setText( footerButtonAccept );

                // set shape of accept button frame
                frameAccept.setBackgroundResource( R.drawable.frame );
                GradientDrawable mAcceptFrameShape = (GradientDrawable) frameAccept.getBackground();
                mAcceptFrameShape.setStroke( 5, footerButtonAcceptBackgroundColor );
                // Both button frames are filled with the page background, so accept and deny
                // differ only in stroke color and button drawable.
                mAcceptFrameShape.setColor( backgroundColor );

                // set colors of btn-deny Element
                deny.setBackgroundResource( getButtonBackground( mButtonDenyStyle ) );
                deny.setText( footerButtonDeny );

                // set shape of deny button frame
                frameDeny.setBackgroundResource( R.drawable.frame );
                GradientDrawable mDenyFrameShape = (GradientDrawable) frameDeny.getBackground();
                mDenyFrameShape.setStroke( 5, footerButtonDenyBackgroundColor );
                mDenyFrameShape.setColor( backgroundColor );

            } else {
                setContentView( R.layout.transaction );
            }
            // These lookups run for either layout, so both layouts must define R.id.text,
            // btn_accept and btn_deny; a missing view throws and lands in the catch below.
            textView = (TextView) findViewById( R.id.text );
            Button accept = (Button) findViewById( R.id.btn_accept );
            Button deny = (Button) findViewById( R.id.btn_deny );
            // One listener serves both buttons and tells them apart by view id.
            accept.setOnClickListener( buttonListener );
            deny.setOnClickListener( buttonListener );
            // show progress text
            String progressText = String.format( AppUtils.getTopActivity().getResources().getString(
                    R.string.dlg_trn_progress_text ), appState.startTime );
            AppUtils.setViewText( AppUtils.getTopActivity(), R.id.progress_text, progressText );
            // check for color and text styling
            onWindowFocusChanged( true );
            if ( appConfig.certificatePolicy == CertificatePolicy.both && !appState.savedStates.isEmpty() ) {
                transactionHelper.showReadOnlyNotification( this );
            }
        } catch ( Exception e ) {
            // Any failure while building the screen is logged at level 3 and swallowed; a null
            // style string in the record ends up here too, because getButtonBackground calls
            // length() on it.
            Logger.logWithException( 3, "on resume failed SW transaction.", e );
        }

    }

    @Override
    protected void onStop() {
        // All five conditions must hold before the NEW request is recorded as DENIED; the finally
        // block runs super.onStop even if the store update throws.
        try {
            if ( !isAppOnTop()
                    && appConfig.useInbox
                    && appState.hardwareLocked
                    && appState.sessionInfo != null
                    && appState.sessionInfo.getScreen() == SessionData.RequestStatus.NEW ) {

                MessageStore.updateMessageState( appState.sessionInfo.getCode(), SessionData.RequestStatus.DENIED,
                        this );
            }
        } finally {
            super.onStop();
        }
    }

    /**
     * Acts on a choice only while both buttons are still enabled and disables both at once, so a
     * second tap only logs a message.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick ( final View v ) {

            try {
                if ( findViewById( R.id.btn_accept ).isEnabled() && findViewById( R.id.btn_deny ).isEnabled() ) {
                    findViewById( R.id.btn_deny ).setEnabled( false );
                    findViewById( R.id.btn_accept ).setEnabled( false );

                    formatEnabled = false;
                    // CANCEL is the default, so deny and any other id send CANCEL; only accept
                    // yields OK.
                    DialogResult result = DialogResult.CANCEL;
                    switch ( v.getId() ) {
                    case R.id.btn_accept:
                        result = DialogResult.OK;
                        // In inbox mode with a session, the choice is written to the in-memory
                        // session and to the MessageStore before the handler is called.
                        if ( appConfig.useInbox && appState.sessionInfo != null ) {
                            appState.sessionInfo.setScreen( SessionData.RequestStatus.ACCEPTED );
                            MessageStore.updateMessageState( appState.sessionInfo.getCode(),
                                    SessionData.RequestStatus.ACCEPTED, TransactionActivity.this );
                        }
                        break;
                    case R.id.btn_deny:
                        if ( appConfig.useInbox && appState.sessionInfo != null ) {
                            appState.sessionInfo.setScreen( SessionData.RequestStatus.DENIED );
                            MessageStore.updateMessageState( appState.sessionInfo.getCode(),
                                    SessionData.RequestStatus.DENIED, TransactionActivity.this );
                        }
                        break;
                    default:
                        break;
                    }

                    // text-formatting changes text
                    if ( appConfig.useInbox ) {
                        // In reactivation mode the result goes out with displayData instead of
                        // the displayed text, and no text comparison is made.
                        HandlerRegistry.getInstance().getTransactionHandler().doTransaction( result, appState.displayData );
                    } else {
                        // The shown text and a freshly built styled text are compared with all
                        // hyphens removed, so hyphens added by the layout pass do not count. Any
                        // other difference replaces the result with CANCEL and shows a toast, but
                        // the handler is still called.
                        if ( !textView.getText().toString().replace( "-", "" ).equals( buildStyledText().toString().replace( "-", "" ) ) ) {
                            Toast.makeText( getApplicationContext(),
                                    getString( R.string.err_wrong_transaction_text ), Toast.LENGTH_LONG ).show();
                            result = DialogResult.CANCEL;
                        }
                        // The raw transactionText, commands included, is sent rather than the
                        // displayed text.
                        HandlerRegistry.getInstance().getTransactionHandler().doTransaction( result, transactionText );
                    }

                    // The connecting dialog's cancel button restarts the app through the flow
                    // controller.
                    ProgressDialogs.showConnectingDialog( R.string.sending_transaction, R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick ( final DialogInterface dialog, final int which ) {
                                    transactionHelper.restartApp();
                                }
                            }, true, 0 );

                } else {
                    // Reached on taps after the first, because the buttons are already disabled.
                    Logger.logWithException( 1, "" + appState.logPrefix
                            + "button transaction clicked again" , null);
                }
            } catch ( Exception e ) {
                Logger.logWithException( 3, "button listener failed SW transaction.", e );
            } finally {
                // The VIRTUALDEVICE timer is cancelled after every click, including repeated taps
                // and clicks whose handling threw.
                HandlerRegistry.getInstance().getTransactionHandler().cancelTimer( ProductType.VIRTUALDEVICE );
            }
        }
    };

    /**
     * Runs on every focus change, gained or lost, while formatEnabled holds; hasFocus itself is
     * never checked.
     */
    @Override
    public void onWindowFocusChanged ( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
        if (formatEnabled ) {
            // The builder keeps buildStyledText's spans; it is shown at once and then edited in
            // place by the delayed hyphenation run.
            final SpannableStringBuilder stringBuilder = new SpannableStringBuilder( buildStyledText() );
            textView.setText( stringBuilder );

           hyphenHandler.removeCallbacksAndMessages(null);
           // The 100 ms delay lets the TextView lay out the new text, so getLineCount and
           // getLayout describe it when the run reads them.
           hyphenHandler.postDelayed( new Runnable() {
               @Override
                public void run() {
                   String current = textView.getText().toString();

                   ArrayList<String> lines = new ArrayList<String>();
                   int startIndex = 0;
                   // Splits the displayed text into its laid-out lines using each line's end
                   // offset.
                   for (int i = 0; i < textView.getLineCount(); i++) {
                       int endIndex = textView.getLayout().getLineEnd(i);
                       lines.add(current.substring(startIndex, endIndex));
                       startIndex = endIndex;
                   }

                   // A hyphen is inserted when a non-final line ends in a word character. Its
                   // position is the line's end in the builder (the line lengths plus the hyphens
                   // already inserted) minus two. For example, a first line "abcde" followed by
                   // another line gives offset 5 and a hyphen at index 3, yielding "abc-de".
                   int offset = 0;
                   for (int i = 0; i < lines.size(); i++) {
                       if (lines.get(i).length() > 0) {
                           String lastChar = lines.get(i).charAt(lines.get(i).length() - 1) + "";
                           offset += lines.get(i).length();
                           // The last line never gets a hyphen, and neither does a line ending in
                           // a space, punctuation or newline; the post-increment moves later
                           // positions right by one for each hyphen added.
                           if (lastChar.matches("\\w") && i != lines.size() - 1)
                           stringBuilder.insert(offset++ - 2, "-",0,1);
                       }
                   }
                   textView.setText( stringBuilder );

                   // The pass repeats on the text as laid out after the first insertions, adding
                   // any further hyphens to the same builder.
                   current = textView.getText().toString();

                   lines = new ArrayList<String>();
                   startIndex = 0;
                   for (int i = 0; i < textView.getLineCount(); i++) {
                       int endIndex = textView.getLayout().getLineEnd(i);
                       lines.add(current.substring(startIndex, endIndex));
                       startIndex = endIndex;
                   }

                   offset = 0;
                   for (int i = 0; i < lines.size(); i++) {
                       if (lines.get(i).length() > 0) {
                           String lastChar = lines.get(i).charAt(lines.get(i).length() - 1) + "";
                           offset += lines.get(i).length();
                           if (lastChar.matches("\\w") && i != lines.size() - 1)
                               stringBuilder.insert(offset++ - 2, "-",0,1);
                       }
                   }

                   textView.setText( stringBuilder );
               }
           }, 100);
        }
    }

    /**
     * Parses transactionText into a SpannableString. Escapes are normalized first, spacing
     * commands then become two newlines, and the remaining commands are stripped. Each command's
     * position is mapped to the cleaned text before its span is applied.
     */
    private SpannableString buildStyledText() {
        String textString;
        // Matches four-character \cX;, \CX; and \sX; commands, where X is one hex digit from 0-9
        // or A-F, and the three-character \b; and \i; commands.
        String mRegexColorPalette = "\\\\{1}[c,C,s]{1}[0123456789ABCDEF]{1};{1}|\\\\{1}[b,i]{1};{1}";
        Pattern paletteCmdPattern = Pattern.compile( mRegexColorPalette );
        Matcher match;
        // The TreeMap keeps commands ordered by position, so the shift computed below accumulates
        // in text order.
        TreeMap<Integer, String> styleCmdIndices = new TreeMap<Integer, String>();
        ArrayList<Integer> styleCmdKeys = new ArrayList<Integer>();
        ArrayList<String> styleCmdValues = new ArrayList<String>();
        int shift =0;
        int newlineshift = 0;

        textString = transactionText;
        // A literal backslash-n-semicolon becomes a real newline and backslash-semicolon is
        // dropped before any command position is taken.
        if ( textString.contains("\\n;")) {
        textString = textString.replace("\\n;", "\n");
        }
        if ( textString.contains("\\;")) {
            textString = textString.replace("\\;", "");
        }

        String mRegexNewlinePalette = "\\\\{1}[v]{1}[0123456789ABCDEF]{1};{1}";
        Pattern newlineCmdPattern = Pattern.compile( mRegexNewlinePalette );
        Matcher matchNewline = newlineCmdPattern.matcher( textString );

        // each 4 character spacing command is replaced by two newlines
        while (matchNewline.find()) {
            // Each earlier spacing command shrinks from four characters to two, so positions are
            // pulled back by 2 per prior match; commands at 10 and 20 are stored at 10 and 18.
            int start =  matchNewline.start() - newlineshift;
            String mCmdString = textString.substring( matchNewline.start(), matchNewline.end());
                styleCmdIndices.put( start, mCmdString);
            newlineshift += 2;
        }

        // replaceAll substitutes every match, so the text is shorter by two characters per spacing
        // command, matching the stored keys.
        textString = matchNewline.replaceAll("\n\n" );

        // Style commands are found in the text after newline replacement, so their positions share
        // coordinates with the stored \v keys.
        match = paletteCmdPattern.matcher( textString );
        while (match.find()) {
            String result = textString.substring( match.start(), match.end());
            styleCmdIndices.put( match.start(), result );
        }

        textString = match.replaceAll("" );

        // Each key is moved back by the total length of all earlier stripped style commands; \v
        // entries add nothing because their change was already applied. For example, \b;ab\b;
        // gives keys 0 and 5, shifted to 0 and 2, so bold spans "ab".
        for (Map.Entry<Integer, String> entry : styleCmdIndices.entrySet()) {
            styleCmdKeys.add( entry.getKey() - shift );
            styleCmdValues.add( entry.getValue() );
            if ( !( (String) entry.getValue() ).startsWith( "\\v" ) ) {
                shift = shift + ( (String) entry.getValue() ).length();
            }
        }

        SpannableString styledString = new SpannableString(textString );
        // A base size from fontSizes[0] covers the whole text; size commands layer over it from
        // their own position on.
        AbsoluteSizeSpan percentSizeSpan = new AbsoluteSizeSpan( ThemePalettes.fontSizes[0],true );
        styledString.setSpan( percentSizeSpan, 0, textString.length(), 0 );
        // Commands are applied in position order; an entry set to CLOSED matches no branch and is
        // skipped.
        for (int x = 0; x < styleCmdKeys.size(); x++) {
            // An italic run ends at the next \b; or \i; or at the text end, but only a following
            // \i; is consumed as its closer. A \b; there still opens its own bold run, so
            // \i;a\b;b\b; gives italic over "a" and bold over "b".
            if ( styleCmdValues.get( x ).equals( "\\i;" ) ) {
                int endPos  = styledString.length();
                for (int y = x + 1; y < styleCmdValues.size(); y++) {
                    if ( styleCmdValues.get( y ).equals( "\\b;" ) || styleCmdValues.get( y ).equals( "\\i;" ) ) {
                        endPos  = styleCmdKeys.get( y );
                        // mark the closing tag of the same property as 'CLOSED' so it will not be handled twice
                        if (styleCmdValues.get( y ).equals( "\\i;" )) {
                            styleCmdValues.set( y, "CLOSED" );
                        }
                        break;
                    }
                }
                StyleSpan boldi = new StyleSpan(Typeface.ITALIC );
                styledString.setSpan( boldi, styleCmdKeys.get( x ), endPos, 0 );
            } else if( styleCmdValues.get( x ).equals( "\\b;" ) ) {
                int endPos  = styledString.length();
                // look for the next bold or italic tag
                for (int y = x + 1; y < styleCmdValues.size(); y++) {
                    if ( styleCmdValues.get( y ).equals( "\\b;" ) || styleCmdValues.get( y ).equals( "\\i;" ) ) {
                        endPos  = styleCmdKeys.get( y );
                        // mark the closing tag of the same property as 'CLOSED' so it will not be handled twice
                        if (styleCmdValues.get( y ).equals( "\\b;" )) {
                            styleCmdValues.set( y, "CLOSED" );
                        }
                        break;
                    }
                }
                StyleSpan bold = new StyleSpan(Typeface.BOLD );
                styledString.setSpan( bold, styleCmdKeys.get( x ), endPos, 0 );
            } else if( styleCmdValues.get( x ).startsWith( "\\s" ) ) {
                // Size and color commands run to the end of the text, and a later command of the
                // same kind takes over from its own position on. The index read by
                // Character.digit must lie within the ThemePalettes table used.
                String sizeHex = styleCmdValues.get( x );
                // Character.digit with radix 16 turns the command's third character into 0-15, so
                // \sA; selects index 10.
                final int i = Character.digit( sizeHex.charAt( 2 ), 16 );
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan( ThemePalettes.fontSizes[i],true );
                styledString.setSpan( sizeSpan, styleCmdKeys.get( x ), textString.length(), 0 );
            } else if( styleCmdValues.get( x ).startsWith( "\\c" ) ) {
                String sizeHex = styleCmdValues.get( x );
                final int i = Character.digit( sizeHex.charAt( 2 ), 16 );
                // Lowercase \c sets the text color from darkPalette, and uppercase \C sets the
                // background color from lightPalette.
                ForegroundColorSpan sizeColor = new ForegroundColorSpan(ThemePalettes.darkPalette[i] );
                styledString.setSpan( sizeColor, styleCmdKeys.get( x ), textString.length(), 0 );
            } else if( styleCmdValues.get( x ).startsWith( "\\C" ) ) {
                String sizeHex = styleCmdValues.get( x );
                final int i = Character.digit( sizeHex.charAt( 2 ), 16 );
                BackgroundColorSpan sizeColor = new BackgroundColorSpan(ThemePalettes.lightPalette[i] );
                styledString.setSpan( sizeColor, styleCmdKeys.get( x ), textString.length(), 0 );
            } else if( styleCmdValues.get( x ).startsWith( "\\v" ) ) {
                String sizeHex = styleCmdValues.get( x );
                final int i = Character.digit( sizeHex.charAt( 2 ), 16 );
                int newLine = styleCmdKeys.get( x );
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan( ThemePalettes.spacingDp[i],true );
                // The spacing span covers exactly the two inserted newlines, so spacingDp sets the
                // height of the gap rather than the size of any visible text.
                styledString.setSpan( sizeSpan, newLine, newLine + 2, 0 );
            }
        }
        return styledString;
    }

    /**
     * Maps a style string such as \c3; to a button drawable by substring checks. Only strings of
     * exactly four characters are examined, and within each group the first listed digit found
     * wins. The \C group is checked after \c, so a match there overrides. Anything else, such as a
     * lowercase hex letter or a different length, keeps button_bigca.
     */
    private static int getButtonBackground ( final String mButtonAcceptStyle ) {
        int mButtonAcceptColor = R.drawable.button_bigca;
        if ( mButtonAcceptStyle.length() == 4 ) {
            if ( mButtonAcceptStyle.contains( "\\c" ) ) {
                if ( mButtonAcceptStyle.contains( "c0" ) ) {
                    mButtonAcceptColor = R.drawable.button_c0;
                } else if ( mButtonAcceptStyle.contains( "c1" ) ) {
                    mButtonAcceptColor = R.drawable.button_c1;
                } else if ( mButtonAcceptStyle.contains( "c2" ) ) {
                    mButtonAcceptColor = R.drawable.button_c2;
                } else if ( mButtonAcceptStyle.contains( "c3" ) ) {
                    mButtonAcceptColor = R.drawable.button_c3;
                } else if ( mButtonAcceptStyle.contains( "c4" ) ) {
                    mButtonAcceptColor = R.drawable.button_c4;
                } else if ( mButtonAcceptStyle.contains( "c5" ) ) {
                    mButtonAcceptColor = R.drawable.button_c5;
                } else if ( mButtonAcceptStyle.contains( "c6" ) ) {
                    mButtonAcceptColor = R.drawable.button_c6;
                } else if ( mButtonAcceptStyle.contains( "c7" ) ) {
                    mButtonAcceptColor = R.drawable.button_c7;
                } else if ( mButtonAcceptStyle.contains( "c8" ) ) {
                    mButtonAcceptColor = R.drawable.button_c8;
                } else if ( mButtonAcceptStyle.contains( "c9" ) ) {
                    mButtonAcceptColor = R.drawable.button_c9;
                } else if ( mButtonAcceptStyle.contains( "cA" ) ) {
                    mButtonAcceptColor = R.drawable.button_ca;
                } else if ( mButtonAcceptStyle.contains( "cB" ) ) {
                    mButtonAcceptColor = R.drawable.button_cb;
                } else if ( mButtonAcceptStyle.contains( "cC" ) ) {
                    mButtonAcceptColor = R.drawable.button_cc;
                } else if ( mButtonAcceptStyle.contains( "cD" ) ) {
                    mButtonAcceptColor = R.drawable.button_cd;
                } else if ( mButtonAcceptStyle.contains( "cE" ) ) {
                    mButtonAcceptColor = R.drawable.button_ce;
                } else if ( mButtonAcceptStyle.contains( "cF" ) ) {
                    mButtonAcceptColor = R.drawable.button_cf;
                }
            }
            if ( mButtonAcceptStyle.contains( "\\C" ) ) {
                if ( mButtonAcceptStyle.contains( "C0" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigc0;
                } else if ( mButtonAcceptStyle.contains( "C1" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigc1;
                } else if ( mButtonAcceptStyle.contains( "C2" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigc2;
                } else if ( mButtonAcceptStyle.contains( "C3" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigc3;
                } else if ( mButtonAcceptStyle.contains( "C4" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigc4;
                } else if ( mButtonAcceptStyle.contains( "C5" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigc5;
                } else if ( mButtonAcceptStyle.contains( "C6" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigc6;
                } else if ( mButtonAcceptStyle.contains( "C7" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigc7;
                } else if ( mButtonAcceptStyle.contains( "C8" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigc8;
                } else if ( mButtonAcceptStyle.contains( "C9" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigc9;
                } else if ( mButtonAcceptStyle.contains( "CA" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigca;
                } else if ( mButtonAcceptStyle.contains( "CB" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigcb;
                } else if ( mButtonAcceptStyle.contains( "CC" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigcc;
                } else if ( mButtonAcceptStyle.contains( "CD" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigcd;
                } else if ( mButtonAcceptStyle.contains( "CE" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigce;
                } else if ( mButtonAcceptStyle.contains( "CF" ) ) {
                    mButtonAcceptColor = R.drawable.button_bigcf;
                }
            }
        }
        return mButtonAcceptColor;
    }

}
