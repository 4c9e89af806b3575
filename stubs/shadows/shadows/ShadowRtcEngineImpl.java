package shadows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import io.agora.rtc.internal.RtcEngineMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native side of Agora's RtcEngine (io.agora.rtc:full-sdk 3.4.0, served; its
 * native media engine has no build for this host). Robolectric instruments io.agora.rtc, so the
 * SDK's JNI methods answer their defaults (0 = ERR_OK); this shadow skips loading the native
 * libraries and stands in for the engine's channel: joining and leaving report
 * onJoinChannelSuccess, onUserJoined, onUserOffline and onLeaveChannel through the SDK's own event
 * path (RtcEngineImpl.onEvent with the messages the native side marshals), on the engine's own
 * thread. Who else is in a channel comes from the backend the app.api.url setting names
 * (/api/rtc/join, members, leave), so two users whom the backend puts in one channel see each other.
 * Mute and speakerphone are only recorded. No audio is carried.
 */
@Implements(className = "io.agora.rtc.internal.RtcEngineImpl", isInAndroidSdk = false)
public class ShadowRtcEngineImpl {
    private static final int EVT_JOIN = 13001, EVT_LEAVE = 13006, EVT_OFFLINE = 13008, EVT_JOINED = 13013;
    private static final ScheduledExecutorService ENGINE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "agora-engine");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private Object engine;
    private String channel;
    private int uid;
    private long joinedAt;
    private final Set<Integer> peers = new LinkedHashSet<>();
    private ScheduledFuture<?> poll;
    public boolean muted;
    public boolean speakerphone;

    @Implementation
    protected static void loadNativeLibrary() {
    }

    @Implementation
    protected long nativeObjectInit(Object engine, String a, String b, String c, String d, String e, String f, String g) {
        // This is a fixed handle, and the app id and other arguments are ignored, where the real
        // engine builds its native instance from them.
        return 1; // a handle
    }

    @Implementation
    protected int nativeJoinChannel(long handle, byte[] b, String token, String channel, String info, int uid, Object options) {
        ENGINE.execute(() -> {
            this.channel = channel;
            this.uid = uid;
            joinedAt = System.currentTimeMillis();
            peers.clear();
            JSONArray members = backend("rtc/join", "channel", channel, "uid", uid, "token", token);
            RtcEngineMessage.PMediaResJoinMedia m = new RtcEngineMessage.PMediaResJoinMedia();
            m.pushString16(channel);
            m.pushInt(uid);
            m.pushInt(elapsed());
            m.pushBool(true);
            event(EVT_JOIN, m.marshall());
            update(members);
            poll = ENGINE.scheduleWithFixedDelay(() -> update(backend("rtc/members", "channel", channel, "uid", uid)),
                    500, 500, TimeUnit.MILLISECONDS);
        });
        return 0;
    }

    @Implementation
    protected int nativeLeaveChannel(long handle) {
        ENGINE.execute(() -> {
            if (channel == null) return;
            poll.cancel(false);
            backend("rtc/leave", "channel", channel, "uid", uid);
            channel = null;
            peers.clear();
            RtcEngineMessage.PMediaResRtcStats m = new RtcEngineMessage.PMediaResRtcStats();
            m.pushInt(elapsed() / 1000); // totalDuration (s), then the other counters: none
            for (int i = 0; i < 6; i++) m.pushInt(0);
            for (int i = 0; i < 9; i++) m.pushShort((short) 0);
            for (int i = 0; i < 7; i++) m.pushInt(0);
            event(EVT_LEAVE, m.marshall());
        });
        return 0;
    }

    @Implementation
    protected int nativeSetEnableSpeakerphone(long handle, boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    @Implementation
    protected boolean nativeIsSpeakerphoneEnabled(long handle) {
        return speakerphone;
    }

    @Implementation
    protected int nativeSetParameters(long handle, String parameters) {
        // Only rtc.audio.mute_me is read. Every other parameter is dropped but still answers 0,
        // where the real engine acts on it.
        if (parameters.contains("\"rtc.audio.mute_me\"")) {
            muted = parameters.contains("\"rtc.audio.mute_me\":true");
        }
        return 0;
    }

    /** Reports the peers that came and went since the last look (null: the backend can't be asked). */
    private void update(JSONArray members) {
        if (members == null || channel == null) return;
        Set<Integer> now = new LinkedHashSet<>();
        for (int i = 0; i < members.length(); i++) {
            int m = members.optInt(i);
            if (m != uid) now.add(m);
        }
        for (int p : new LinkedHashSet<>(peers)) {
            if (!now.contains(p)) {
                peers.remove(p);
                RtcEngineMessage.PMediaResUserOfflineEvent m = new RtcEngineMessage.PMediaResUserOfflineEvent();
                m.pushInt(p);
                m.pushInt(0); // USER_OFFLINE_QUIT
                event(EVT_OFFLINE, m.marshall());
            }
        }
        for (int p : now) {
            if (peers.add(p)) {
                RtcEngineMessage.PMediaResUserJoinedEvent m = new RtcEngineMessage.PMediaResUserJoinedEvent();
                m.pushInt(p);
                m.pushInt(elapsed());
                event(EVT_JOINED, m.marshall());
            }
        }
    }

    private int elapsed() {
        return (int) (System.currentTimeMillis() - joinedAt);
    }

    private void event(int type, byte[] data) {
        ReflectionHelpers.callInstanceMethod(engine, "onEvent",
                ClassParameter.from(int.class, type), ClassParameter.from(byte[].class, data));
    }

    /** Posts the fields to the backend; the uids in the channel, or null. */
    private static JSONArray backend(String api, Object... fields) {
        String base = System.getProperty("app.api.url");
        if (base == null) return null;
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/" + api + "/").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return answer.optInt("result", -1) == 0 ? answer.optJSONArray("data") : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
