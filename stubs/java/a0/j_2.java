/*
 * Stand-in for an emoji-loading helper (obfuscated name) that only androidx.activity.DispatchTask names:
 * maps a font file, reads its metadata, and is the callback told of a load's outcome.
 */
package a0;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public abstract class j_2 {
    /** The font file mapped read-only, or null when it cannot be opened. */
    public static MappedByteBuffer B(Context context, Uri uri) {
        try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (file == null) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException e) {
            return null;
        }
    }

    // The metadata of the font; the stand-in keeps the raw bytes.
    public static Object J(MappedByteBuffer buffer) {
        return buffer;
    }

    /** Told the loaded emoji metadata. */
    public abstract void E(Object metadata);

    /** Told why the load failed. */
    public abstract void D(Throwable error);
}
