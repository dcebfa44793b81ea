/*
 * Stateless helpers for the message screens. colorOf maps a markup colour code to an entry of a
 * ThemePalettes palette. alertCommand picks an ErrorCommand from an SDK alert's subsystem and
 * code. parseMessage turns the XML of an inbox message into a ScreenConfig whose ButtonLabels hold
 * the texts, the variables and the format codes. The three do not call each other and keep no
 * state; in the documented example, the format attributes that parseMessage stores are codes of
 * the kind colorOf reads.
 */
package com.selrira.midapp.astdemo.util;

import com.selrira.midapp.astdemo.gui.errors.ConnectionLostError;
import com.selrira.midapp.astdemo.gui.errors.ErrorCommand;
import com.selrira.midapp.astdemo.gui.errors.LibNbIncorrectError;
import com.selrira.midapp.astdemo.gui.errors.NoSmartCardError;
import com.selrira.midapp.astdemo.gui.errors.PinBlockedError;
import com.selrira.midapp.astdemo.gui.errors.PukBlockedError;
import com.selrira.midapp.astdemo.gui.errors.RestartAppError;
import com.selrira.midapp.astdemo.gui.errors.RetryAlertError;
import com.selrira.midapp.astdemo.gui.errors.SoftwarePinBlockedError;
import com.selrira.midapp.astdemo.gui.errors.UnknownHardwareVersionError;
import com.selrira.midapp.astdemo.gui.errors.XmlParsingError;
import com.selrira.midapp.astdemo.model.ScreenConfig;
import com.selrira.midapp.astdemo.state.ThemePalettes;

import app.bridge.model.ProductType;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's message helpers: colour codes of the message markup, the parser of the messages that the inbox stores, and the commands that answer the SDK's alerts.
 */
public final class MessageMarkup {

    private MessageMarkup() {
    }

    /**
     * Colour of a markup colour code: "\cX" (text colour, darkPalette) or "\CX" (background
     * colour, lightPalette), X a hex digit, optionally followed by ";". Anything else gives 0,
     * which no palette entry has.
     */
    public static int colorOf(String code) {
        // Rejects null, codes shorter than three characters, a missing leading backslash and
        // anything after the third character other than exactly one ";". For example, "\c7;;" and
        // "\c7x" both give 0.
        if (code == null || code.length() < 3 || code.charAt(0) != '\\'
                || (code.length() > 3 && !code.substring(3).equals(";"))) {
            return 0;
        }
        // Character.digit accepts 0-9, a-f and A-F, so index lies in 0..15 and "g" gives -1. Each
        // palette therefore needs at least 16 entries. For example, "\cA" gives index 10 and so
        // darkPalette[10].
        int index = Character.digit(code.charAt(2), 16);
        if (index < 0) {
            return 0;
        }
        if (code.charAt(1) == 'c') {
            return ThemePalettes.darkPalette[index];
        }
        if (code.charAt(1) == 'C') {
            return ThemePalettes.lightPalette[index];
        }
        // Any other letter after the backslash, such as in "\x7", gives 0.
        return 0;
    }

    /**
     * The command for an alert of the SDK that handler.ErrorCode lists (subsystem sub, code
     * error), with its text already looked up:
     * <ul>
     * <li>connection to the token lost (5 or 35, 13010..13023): ConnectionLostError;</li>
     * <li>no smart card (35-13024): NoSmartCardError; XML parsing (5-13003): XmlParsingError;
     * unknown hardware version (500-52): UnknownHardwareVersionError;</li>
     * <li>PUK blocked (401-18): PukBlockedError; token PIN retries exceeded (401-17):
     * PinBlockedError; retries exceeded (500-30, 500-33): PinBlockedError for the token,
     * SoftwarePinBlockedError for the virtual device;</li>
     * <li>native model (17): LibNbIncorrectError;</li>
     * <li>the server or the connection to it (1, 6, 7, 31, 32, and 2 with code 1575, 1588, 1702 or
     * 2000): RetryAlertError;</li>
     * <li>anything else: RestartAppError.</li>
     * </ul>
     */
    public static ErrorCommand alertCommand(int sub, int error, String text, ProductType product) {
        // The checks run in this order and the first match wins, so the specific codes of
        // subsystems 5 and 35 are tested before any rule that covers a whole subsystem. For
        // example, 35-13015 gives ConnectionLostError and 35-13024 gives NoSmartCardError.
        if ((sub == 5 || sub == 35) && error >= 13010 && error <= 13023) {
            // ConnectionLostError, PukBlockedError and PinBlockedError are built without the text;
            // every other command receives it.
            return new ConnectionLostError(sub, error);
        }
        if (sub == 35 && error == 13024) {
            return new NoSmartCardError(sub, error, text);
        }
        if (sub == 5 && error == 13003) {
            return new XmlParsingError(sub, error, text);
        }
        if (sub == 500 && error == 52) {
            return new UnknownHardwareVersionError(sub, error, text);
        }
        if (sub == 401 && error == 18) {
            return new PukBlockedError(sub, error);
        }
        // Exhausted retries are the same condition for both product types, and only the product
        // chooses the command. For example, 500-30 with MIDENTITY gives PinBlockedError, and with
        // any other product, null included, it gives SoftwarePinBlockedError.
        if ((sub == 401 && error == 17) || (sub == 500 && (error == 30 || error == 33))) {
            if (product == ProductType.MIDENTITY) {
                return new PinBlockedError(sub, error);
            }
            return new SoftwarePinBlockedError(sub, error, text);
        }
        // Matches subsystem 17 for every error code.
        if (sub == 17) {
            return new LibNbIncorrectError(sub, error, text);
        }
        // Subsystem 2 counts as a server problem only for the four listed codes. For example,
        // 2-1575 gives RetryAlertError, while 2-1576 falls through to RestartAppError.
        if (sub == 1 || sub == 6 || sub == 7 || sub == 31 || sub == 32
                || (sub == 2 && (error == 1575 || error == 1588 || error == 1702 || error == 2000))) {
            return new RetryAlertError(sub, error, text);
        }
        // All combinations not listed above, unknown subsystems included, end in RestartAppError.
        return new RestartAppError(sub, error, text);
    }

    /**
     * Parses a message that is to be kept in the inbox; the names follow the columns it is stored
     * in:
     * <pre>
     * &lt;secMsg msgClass="Transaction" msgType="Payment" msgIcon="payment.png"&gt;
     *     &lt;shortMsg&gt;Payment of %%amount%% EUR&lt;/shortMsg&gt;
     *     &lt;msgInfo&gt;to %%account%%&lt;/msgInfo&gt;
     *     &lt;msgText&gt;\b;Transfer\b; %%amount%% EUR to %%account%%&lt;/msgText&gt;
     *     &lt;var name="amount"&gt;10.00&lt;/var&gt;
     *     &lt;format bgTitle="\c7" frmTitle="\C0" lbButton1="Accept" lbButton2="Deny" .../&gt;
     * &lt;/secMsg&gt;
     * </pre>
     * msgClass is "Transaction" or "DisplayMessage". Format attributes left out stay empty (the
     * store then sets its default colours). Returns null for any text that is not such a message.
     */
    public static ScreenConfig parseMessage(String text) {
        // A quick pre-check: null, and text that does not start with "<" after trimming, is never
        // handed to the parser.
        if (text == null || !text.trim().startsWith("<")) {
            return null;
        }
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references stay as nodes instead of being expanded. The resolver below
            // answers every external entity or DTD request with empty input, so external
            // references resolve to empty text instead of being loaded.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));
            // Parse errors reach the catch, because DefaultHandler rethrows fatal errors.
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            root = builder.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            // Malformed XML returns null just as non-XML text does, so callers cannot tell the two
            // cases apart.
            return null;
        }
        // Well-formed XML with any other root element, such as <msg>, is rejected as well.
        if (!root.getTagName().equals("secMsg")) {
            return null;
        }

        ScreenConfig config = new ScreenConfig();
        ScreenConfig.ButtonLabels labels = config.labels;
        // getAttribute returns an empty string for an absent attribute, so a missing msgClass,
        // msgType or msgIcon leaves an empty value, never null.
        labels.setMessageClass(root.getAttribute("msgClass"));
        labels.setTitle(root.getAttribute("msgType"));
        labels.setText(root.getAttribute("msgIcon"));
        // The texts are stored as written, placeholders included. In the example, shortMsg stores
        // "Payment of %%amount%% EUR" without substituting amount.
        labels.setCurrencyTemplate(child(root, "shortMsg"));
        labels.setAccountTemplate(child(root, "msgInfo"));
        labels.setAmountTemplate(child(root, "msgText"));

        // getElementsByTagName searches the whole subtree in document order, so nested var
        // elements count too. Each value is stored untrimmed under its name attribute; in the
        // example, "amount" maps to "10.00".
        NodeList vars = root.getElementsByTagName("var");
        for (int i = 0; i < vars.getLength(); i++) {
            Element var = (Element) vars.item(i);
            labels.getFreeVariables().put(var.getAttribute("name"), var.getTextContent());
        }

        NodeList formats = root.getElementsByTagName("format");
        // Only the first format element is read. Without one, the format fields keep whatever the
        // new ScreenConfig started with.
        if (formats.getLength() > 0) {
            Element format = (Element) formats.item(0);
            labels.setBgTitle(format.getAttribute("bgTitle"));
            labels.setBgMain(format.getAttribute("bgMain"));
            labels.setFrmTitle(format.getAttribute("frmTitle"));
            labels.setBgMsg(format.getAttribute("bgMsg"));
            labels.setFrmMsg(format.getAttribute("frmMsg"));
            labels.setBgButton1(format.getAttribute("bgButton1"));
            labels.setFrmButton1(format.getAttribute("frmButton1"));
            labels.setBgButton2(format.getAttribute("bgButton2"));
            labels.setFrmButton2(format.getAttribute("frmButton2"));
            // Unlike the colour attributes, the button labels are set only when present, so an
            // absent lbButton1 keeps the label ScreenConfig starts with instead of becoming empty.
            if (format.hasAttribute("lbButton1")) {
                labels.setLbButton1(format.getAttribute("lbButton1"));
            }
            if (format.hasAttribute("lbButton2")) {
                labels.setLbButton2(format.getAttribute("lbButton2"));
            }
        }
        return config;
    }

    /**
     * Returns the text of the first element with this tag anywhere below root, so a nested element
     * of the same name is taken if it comes first in document order. A missing element gives an
     * empty string.
     */
    private static String child(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }
}
