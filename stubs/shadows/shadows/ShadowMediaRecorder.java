package shadows;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the microphone (a device part): Robolectric's MediaRecorder keeps only its settings,
 * so this shadow also does what the recorder does with time. It reports the maximum duration
 * reached (MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) to the info listener as the recorder does,
 * and at stop() writes the output file as a plain MPEG-4 file whose header (ftyp, moov/mvhd) gives
 * the length recorded; it holds no sound. The host's media player reads the length from it.
 */
@Implements(MediaRecorder.class)
public class ShadowMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder {
    @RealObject
    private MediaRecorder recorder;
    private long startedAt = -1;
    private boolean maxReached;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.elapsedRealtime();
        maxReached = false;
        long started = startedAt;
        if (getMaxDuration() > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (startedAt != started || getInfoListener() == null) return;
                maxReached = true;
                getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            }, getMaxDuration());
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (startedAt < 0) throw new IllegalStateException("stop called before start");
        long millis = maxReached ? getMaxDuration() : SystemClock.elapsedRealtime() - startedAt;
        startedAt = -1;
        if (getOutputPath() == null) return;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            // Always writes MPEG-4, whatever output format was set, unlike the real recorder,
            // which follows setOutputFormat.
            out.write(mpeg4(millis));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** An MPEG-4 audio file's boxes that give its length: ftyp, then moov holding mvhd (version 0). */
    static byte[] mpeg4(long millis) {
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 108);
        b.putInt(24).put("ftypM4A ".getBytes()).putInt(0).put("M4A isom".getBytes());
        b.putInt(8 + 108).put("moov".getBytes());
        b.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0);
        b.putInt(1000).putInt((int) millis); // time scale (units a second), duration
        b.putInt(0x00010000).putShort((short) 0x0100); // rate 1.0, volume 1.0
        b.position(b.position() + 10);
        for (int m : new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) b.putInt(m);
        b.position(b.position() + 24);
        b.putInt(2); // next track id
        return b.array();
    }
}
