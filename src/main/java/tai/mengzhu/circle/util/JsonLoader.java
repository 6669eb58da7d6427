/*
 * Reads a whole asset into memory in 8 KiB chunks and decodes it as UTF-8. Any read failure
 * becomes an unchecked IllegalStateException that names the asset.
 */
package tai.mengzhu.circle.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import tai.mengzhu.circle.App;

/**
 * Reads a JSON file from the assets.
 */
public class JsonLoader {
    public static String load(String assetName) {
        try (InputStream in = App.getContext().getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps multi-byte characters intact even when they are split
            // across buffer boundaries.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read asset " + assetName, e);
        }
    }
}
