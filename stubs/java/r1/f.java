/*
 * Stand-in for a barcode-scanner helper (obfuscated name) that only androidx.activity.DispatchTask names.
 */
package r1;

import com.journeyapps.barcodescanner.BarcodeView;

public final class f {
    private f() {
    }

    // Redraws the scanner view.
    public static void a(BarcodeView view) {
        view.invalidate();
    }
}
