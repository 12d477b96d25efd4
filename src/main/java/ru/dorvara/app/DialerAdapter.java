package ru.dorvara.app;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;
import android.view.inputmethod.InputConnection;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import libXray.DialerController;

// The target is either the VPN service used to protect sockets or a view receiving IME content.
public final class DialerAdapter implements DialerController {
    /**
     * 0 and any other value both treat the target as XrayVpnService when protecting sockets.
     */
    public final int kind;
    public final Object target;

    public DialerAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Forwards content committed by an input method to the target view.
    public boolean commitContent(InputContentInfoCompat inputContentInfo,
                                 int flags,
                                 Bundle opts) {
        // Throws ClassCastException unless the target is a View.
        View view = (View) this.target;
        // On API 25 and above, a requested read permission on the content URI must be granted
        // before the content is passed on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                && (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfo.requestPermission();
            } catch (Exception exc) {
                Log.w("InputConnectionCompat",
                        "Can't insert content from IME; requestPermission() failed", exc);
                return false;
            }

            Object platformContentInfo = inputContentInfo.unwrap();
            // Copies the extras so the caller's Bundle is not changed.
            opts = opts == null ? new Bundle() : new Bundle(opts);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", (Parcelable) platformContentInfo);
        }

        ClipData clip = new ClipData(
                inputContentInfo.getDescription(),
                new ClipData.Item(inputContentInfo.getContentUri()));

        ContentInfoCompat payload = new ContentInfoCompat.Builder(clip, ContentInfo.SOURCE_INPUT_METHOD)
                .setLinkUri(inputContentInfo.getLinkUri())
                .setExtras(opts)
                .build();

        // Reports success only when the view consumed all the content and nothing remains.
        return ViewCompat.performReceiveContent(view, payload) == null;
    }

    @Override
    public boolean protectFd(long fd) {
        return switch (kind) {
            case 0 -> {
                // The long descriptor is narrowed to int for VpnService.protect.
                yield ((XrayVpnService) target).protect((int) fd);
            }
            default -> {
                yield ((XrayVpnService) target).protect((int) fd);
            }
        };
    }
}
