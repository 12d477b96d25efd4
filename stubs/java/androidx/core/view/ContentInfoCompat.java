/*
 * Stand-in for the AndroidX content payload: the clip, where it came from, an optional link and
 * extras, as handed to a view that receives content (see ViewCompat).
 */
package androidx.core.view;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

public final class ContentInfoCompat {
    final ClipData clip;
    final int source;
    final Uri linkUri;
    final Bundle extras;

    private ContentInfoCompat(Builder builder) {
        clip = builder.clip;
        source = builder.source;
        linkUri = builder.linkUri;
        extras = builder.extras;
    }

    public static final class Builder {
        private final ClipData clip;
        private final int source;
        private Uri linkUri;
        private Bundle extras;

        public Builder(ClipData clip, int source) {
            this.clip = clip;
            this.source = source;
        }

        public Builder setLinkUri(Uri linkUri) {
            this.linkUri = linkUri;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public ContentInfoCompat build() {
            return new ContentInfoCompat(this);
        }
    }
}
