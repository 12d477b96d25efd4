/*
 * Stand-in for the AndroidX wrapper of content an input method commits: a thin wrapper over the
 * platform's InputContentInfo (API 25 and later), holding the values itself on API 24.
 */
package androidx.core.view.inputmethod;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoCompat {
    private final Uri contentUri;
    private final ClipDescription description;
    private final Uri linkUri;
    // The platform InputContentInfo on API 25 and later, else null.
    private final Object platform;

    public InputContentInfoCompat(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.contentUri = contentUri;
        this.description = description;
        this.linkUri = linkUri;
        this.platform = Build.VERSION.SDK_INT >= 25 ? new InputContentInfo(contentUri, description, linkUri) : null;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public ClipDescription getDescription() {
        return description;
    }

    public Uri getLinkUri() {
        return linkUri;
    }

    /** Asks for temporary read access to the content URI; there is none to ask for before API 25. */
    public void requestPermission() {
        if (platform != null) {
            ((InputContentInfo) platform).requestPermission();
        }
    }

    /** The platform InputContentInfo, or null before API 25. */
    public Object unwrap() {
        return platform;
    }
}
