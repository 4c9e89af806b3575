package shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the native decoder of gif-drawable (pl.droidsonroids.gif, served; its native library
 * has no build for this host). Robolectric instruments pl.droidsonroids.gif (robolectric.properties);
 * this shadow decodes a GIF opened from a file descriptor (a resource) with the JDK's ImageIO and
 * hands its size and frames to the library's Java side, which runs as it is.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Gif> OPEN = new ConcurrentHashMap<>();

    private static final class Gif {
        final List<BufferedImage> frames = new ArrayList<>();
        int width;
        int height;
        int index;
    }

    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginal) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        in.getChannel().position(offset);
        Gif gif = new Gif();
        try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(stream);
            for (int i = 0; i < reader.getNumImages(true); i++) {
                // Frames are kept as stored, not composed over earlier ones as gif-drawable does.
                BufferedImage frame = reader.read(i);
                gif.width = Math.max(gif.width, frame.getWidth());
                gif.height = Math.max(gif.height, frame.getHeight());
                gif.frames.add(frame);
            }
        }
        long ptr = NEXT.getAndIncrement();
        OPEN.put(ptr, gif);
        return ptr;
    }

    @Implementation
    protected static int getWidth(long ptr) {
        return OPEN.get(ptr).width;
    }

    @Implementation
    protected static int getHeight(long ptr) {
        return OPEN.get(ptr).height;
    }

    @Implementation
    protected static int getNumberOfFrames(long ptr) {
        return OPEN.get(ptr).frames.size();
    }

    /** Draws the next frame; returns the delay to the one after, or -1 when a still image is done. */
    @Implementation
    protected static long renderFrame(long ptr, Bitmap buffer) {
        Gif gif = OPEN.get(ptr);
        BufferedImage frame = gif.frames.get(gif.index);
        int w = Math.min(buffer.getWidth(), frame.getWidth());
        int h = Math.min(buffer.getHeight(), frame.getHeight());
        buffer.setPixels(frame.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        gif.index = (gif.index + 1) % gif.frames.size();
        // Each frame waits a fixed 100 ms, unlike gif-drawable, which uses the file's own frame
        // delays.
        return gif.frames.size() > 1 ? 100 : -1;
    }

    @Implementation
    protected static void free(long ptr) {
        OPEN.remove(ptr);
    }
}
