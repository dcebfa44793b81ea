package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ZBar's image scanner. ZBar's Java classes need its native library (zbarjni), which is
 * built for Android only and cannot be loaded here; this class keeps the members the app calls and
 * hands the decoding of QR codes in grey frames on to ZXing.
 */
public class ImageScanner {

    private boolean qrEnabled = true;
    private List<Symbol> results = Collections.emptyList();

    /**
     * Symbol NONE (0) with ENABLE applies to every symbol type; densities only tune speed and are
     * left to ZXing.
     */
    public void setConfig(int symbol, int config, int value) {
        // All other settings are ignored, densities included, though ZBar uses them as the spacing
        // of its scan lines.
        if (config == Config.ENABLE && (symbol == Symbol.NONE || symbol == Symbol.QRCODE)) {
            qrEnabled = value != 0;
        }
    }

    /** Returns how many symbols the frame holds. */
    public int scanImage(Image image) {
        results = new ArrayList<>();
        if (qrEnabled && "Y800".equals(image.format) && image.data != null
                && image.data.length >= image.width * image.height) {
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width,
                        image.height, 0, 0, image.width, image.height, false);
                // At most one QR code per frame is found, where ZBar reports every symbol of every
                // enabled type.
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                results.add(new Symbol(text));
            } catch (ReaderException e) {
                // no readable code in this frame
            }
        }
        return results.size();
    }

    public List<Symbol> getResults() {
        return results;
    }
}
