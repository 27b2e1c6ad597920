// Stand-in for the phone's video decoder behind MediaMetadataRetriever, which Robolectric serves only
// from what the host registered: setDataSource of an existing file gives it width and height
// metadata (64 x 48, small enough for the frame call ThumbnailUtils makes), a duration of 2 s, and a
// frame at its middle whose pixels are the file's first bytes (so two files give two pictures).
// Nothing is decoded; a missing file gets nothing. The start uses it with
// @Config(shadows = VideoDecoderStandIn.class).
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class VideoDecoderStandIn extends ShadowMediaMetadataRetriever {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;
    private static final long DURATION_MS = 2000;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        File file = new File(path);
        if (file.isFile()) {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(WIDTH));
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(HEIGHT));
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(DURATION_MS));
            addFrame(path, DURATION_MS * 1000 / 2, frame(file));
        }
        super.setDataSource(path);
    }

    /** A frame whose pixels are the file's bytes, three (red, green, blue) a pixel, repeated. */
    private static Bitmap frame(File file) {
        byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            bytes = in.readNBytes(WIDTH * HEIGHT * 3);
        } catch (IOException e) {
            bytes = new byte[0];
        }
        int n = bytes.length;
        int[] pixels = new int[WIDTH * HEIGHT];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = n == 0 ? Color.BLACK : Color.rgb(bytes[3 * i % n] & 255,
                    bytes[(3 * i + 1) % n] & 255, bytes[(3 * i + 2) % n] & 255);
        }
        return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
