/*
 * Stand-in for the barcode scanner view of zxing-android-embedded (its AAR's classes need the
 * library's resources, which the build does not process): a plain View; only r1.f names it.
 */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.view.View;

public class BarcodeView extends View {
    public BarcodeView(Context context) {
        super(context);
    }
}
