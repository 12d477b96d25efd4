/*
 * Stand-in for a font-fetch result (obfuscated name) that only androidx.activity.DispatchTask names: the
 * font file's URI and a result code (0 = found).
 */
package w;

import android.net.Uri;

public final class h_2 {
    public final Uri a;
    public final int e;

    public h_2(Uri a, int e) {
        this.a = a;
        this.e = e;
    }
}
