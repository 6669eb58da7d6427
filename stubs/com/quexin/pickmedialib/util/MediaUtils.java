// Stand-in for the pick-media library's media helper: ask the media scanner to index a file.
package com.quexin.pickmedialib.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public final class MediaUtils {

    private MediaUtils() {
    }

    /** Scans the file so it shows in the gallery; a null path is ignored. */
    public static void refreshGallery(Context ctx, String path) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(ctx.getApplicationContext(), new String[]{path}, null, null);
    }
}
