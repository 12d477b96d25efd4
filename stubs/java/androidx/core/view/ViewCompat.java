/*
 * Stand-in for the AndroidX view helpers: a thin wrapper over the platform's
 * View.performReceiveContent (API 31 and later).
 */
package androidx.core.view;

import android.os.Build;
import android.view.ContentInfo;
import android.view.View;

public final class ViewCompat {
    private ViewCompat() {
    }

    /** Offers the payload to the view; returns what the view did not take, or null if it took all. */
    public static ContentInfoCompat performReceiveContent(View view, ContentInfoCompat payload) {
        if (Build.VERSION.SDK_INT < 31) {
            // Before API 31 a view has no content receiver: nothing is taken.
            return payload;
        }
        ContentInfo offered = new ContentInfo.Builder(payload.clip, payload.source)
                .setLinkUri(payload.linkUri)
                .setExtras(payload.extras)
                .build();
        ContentInfo remaining = view.performReceiveContent(offered);
        if (remaining == null) {
            return null;
        }
        if (remaining == offered) {
            return payload;
        }
        return new ContentInfoCompat.Builder(remaining.getClip(), remaining.getSource())
                .setLinkUri(remaining.getLinkUri())
                .setExtras(remaining.getExtras())
                .build();
    }
}
