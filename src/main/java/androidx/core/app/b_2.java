package androidx.core.app;

import com.selrira.midapp.astdemo.model.ScreenConfig;
import com.selrira.midapp.astdemo.state.ThemePalettes;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's message helpers, filed under androidx.core.app: colour codes of the message markup
 * and the parser of the messages that the inbox stores.
 */
public final class b_2 {

    private b_2() {
    }

    /**
     * Colour of a markup colour code: "\cX" (text colour, darkPalette) or "\CX" (background
     * colour, lightPalette), X a hex digit, optionally followed by ";". Anything else gives 0,
     * which no palette entry has.
     */
    public static int e(String code) {
        if (code == null || code.length() < 3 || code.charAt(0) != '\\'
                || (code.length() > 3 && !code.substring(3).equals(";"))) {
            return 0;
        }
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
        return 0;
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
    public static ScreenConfig d(String text) {
        if (text == null || !text.trim().startsWith("<")) {
            return null;
        }
        Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            root = builder.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
        if (!root.getTagName().equals("secMsg")) {
            return null;
        }

        ScreenConfig config = new ScreenConfig();
        ScreenConfig.ButtonLabels labels = config.labels;
        labels.setMessageClass(root.getAttribute("msgClass"));
        labels.setTitle(root.getAttribute("msgType"));
        labels.setText(root.getAttribute("msgIcon"));
        labels.setCurrencyTemplate(child(root, "shortMsg"));
        labels.setAccountTemplate(child(root, "msgInfo"));
        labels.setAmountTemplate(child(root, "msgText"));

        NodeList vars = root.getElementsByTagName("var");
        for (int i = 0; i < vars.getLength(); i++) {
            Element var = (Element) vars.item(i);
            labels.getFreeVariables().put(var.getAttribute("name"), var.getTextContent());
        }

        NodeList formats = root.getElementsByTagName("format");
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
            if (format.hasAttribute("lbButton1")) {
                labels.setLbButton1(format.getAttribute("lbButton1"));
            }
            if (format.hasAttribute("lbButton2")) {
                labels.setLbButton2(format.getAttribute("lbButton2"));
            }
        }
        return config;
    }

    private static String child(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }
}
