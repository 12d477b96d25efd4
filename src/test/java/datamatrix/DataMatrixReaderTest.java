/*
 * Checks DataMatrixReader on symbols that ZXing's DataMatrixWriter encodes and image() turns into
 * pixels. One test decodes with the PURE_BARCODE hint, one relies on detection in a larger image
 * with a wider margin, and one expects NotFoundException on a blank image. Each test checks the
 * decoded text; the detection test also checks the result points.
 */
package datamatrix;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;
import java.util.Map;
import org.junit.Test;

public class DataMatrixReaderTest {

    private static final String TEXT = "vless://dorvara?id=42";

    /** The matrix drawn with each module scale x scale pixels inside a white margin. */
    private static BinaryBitmap image(BitMatrix m, int scale, int margin) {
        // Each side is the module count times scale plus the margin on both ends; for example, 10
        // modules at scale 3 with margin 6 give 42 pixels.
        int w = m.getWidth() * scale + 2 * margin, h = m.getHeight() * scale + 2 * margin;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Integer division truncates toward zero, so a margin pixel such as x = margin - 1
                // at scale 3 still maps to module 0; the x >= margin and y >= margin checks are
                // what keep the margin white.
                int mx = (x - margin) / scale, my = (y - margin) / scale;
                boolean black = x >= margin && y >= margin && mx < m.getWidth() && my < m.getHeight()
                        && m.get(mx, my);
                px[y * w + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
    }

    private static BitMatrix symbol() {
        // A requested width and height of 0 leave the matrix at one cell per module, so image()
        // alone sets the pixel scale.
        return new DataMatrixWriter().encode(TEXT, BarcodeFormat.DATA_MATRIX, 0, 0);
    }

    @Test
    public void pureSymbolDecodes() throws Exception {
        // PURE_BARCODE tells the reader that the image holds only the symbol on a plain margin, so
        // it skips the search for the symbol.
        Result r = new DataMatrixReader().decode(image(symbol(), 3, 6), Map.of(DecodeHintType.PURE_BARCODE, true));
        assertEquals(TEXT, r.getText());
        assertEquals(BarcodeFormat.DATA_MATRIX, r.getBarcodeFormat());
    }

    @Test
    public void detectorFindsScaledSymbol() throws Exception {
        // No hints here, so the reader has to find the symbol inside a 30-pixel margin at 6 pixels
        // per module.
        Result r = new DataMatrixReader().decode(image(symbol(), 6, 30));
        assertEquals(TEXT, r.getText());
        // The detector path is expected to report four points for the symbol.
        assertEquals(4, r.getResultPoints().length);
    }

    @Test(expected = NotFoundException.class)
    public void blankImageIsNotFound() throws Exception {
        // A new 20x20 BitMatrix has no set cells, so the rendered image is all white and holds
        // nothing to find.
        new DataMatrixReader().decode(image(new BitMatrix(20, 20), 4, 10));
    }
}
