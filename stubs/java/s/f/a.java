/*
 * Stand-in for a typeface helper (obfuscated name) that only androidx.activity.DispatchTask names: builds
 * a Typeface from fetched font files.
 */
package s.f;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class a {
    private a() {
    }

    /** A Typeface in the given style from the first font, or null when it cannot be built. */
    public static Typeface m(Context context, w.h_2[] fonts, int style) {
        // Typeface.Builder on a descriptor needs API 26.
        if (fonts.length == 0 || Build.VERSION.SDK_INT < 26) {
            return null;
        }
        try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(fonts[0].a, "r")) {
            if (file == null) {
                return null;
            }
            Typeface typeface = new Typeface.Builder(file.getFileDescriptor()).build();
            return typeface == null || style == Typeface.NORMAL ? typeface : Typeface.create(typeface, style);
        } catch (IOException e) {
            return null;
        }
    }
}
