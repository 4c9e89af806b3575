/*
 * Records analytics events as JSON lines in an events.json file in the app's files directory and
 * later uploads them as one JSON array. Callers build an event with newEvent, add fields and call
 * send, which attaches device details and posts the JSON to a handler on a single background
 * thread; that thread appends it to the file. requestUpload posts a second kind of message, which
 * reads and empties the file, sends the batch through ApiRequests.MiscApi.checkStatus, and writes
 * the lines back when that call does not return 0. A static lock serializes file reads and
 * appends.
 */
package app.account;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lorrelix.social.xjfad.base.BaseApp;

import app.device.Clock;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.downtime.ApiRequests;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EventReporter {

    /**
     * Shared by appendLines and readLines so an append cannot interleave with the read-then-clear
     * of the event file, including calls made from threads other than the handler thread.
     */
    public static final Object lock = new Object();
    public static EventReporter instance;
    /**
     * Runs on the "event-io" thread. Message 1 carries one event JSON string to append and message
     * 2 triggers an upload; because both go through one looper, they execute strictly in posting
     * order.
     */
    public final Handler handler;

    public EventReporter() {
        HandlerThread handlerThread = new HandlerThread("event-io");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    String json = (String) msg.obj;
                    appendEvent(json);
                } else if (msg.what == 2) {
                    uploadEvents();
                }
            }
        };
    }

    /**
     * Creates the reporter, and with it the background thread, on the first call; later calls
     * return the same object.
     */
    public static EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    /**
     * Appends each non-empty string as its own line, opening the file in append mode so existing
     * lines stay. Null or empty lists return before the file is touched, and I/O errors are logged
     * and swallowed.
     */
    public final void appendLines(List<String> eventList) {
        if (eventList == null || eventList.size() <= 0) return;
        synchronized (lock) {
            BufferedWriter bw = null;
            try {
                File file = getEventFile();
                bw = new BufferedWriter(new FileWriter(file, true));
                for (String event : eventList) {
                    if (TextUtils.isEmpty(event)) continue;
                    bw.append(event).append("\n");
                }
            } catch (Exception e) {
                Log.w("EventReporter", "append lines failed", e);
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    /**
     * Wraps a single event so it goes through the same locked append path.
     */
    public final void appendEvent(String event) {
        if (TextUtils.isEmpty(event)) return;
        appendLines(Collections.singletonList(event));
    }

    /**
     * A FileWriter opened without the append flag truncates the file, so this empties it. It takes
     * no lock itself; readLines calls it while holding the lock.
     */
    public final void clearFile() {
        try (FileWriter fileWriter = new FileWriter(getEventFile())) {
            fileWriter.write("");
            fileWriter.flush();
        } catch (Exception e) {
            Log.w("EventReporter", "clean file failed", e);
        }
    }

    /**
     * Returns every non-empty line and then empties the file, so stored events are handed out
     * once; a missing file yields an empty list.
     */
    public final List<String> readLines() {
        List<String> eventList;
        synchronized (lock) {
            eventList = new ArrayList<>();
            BufferedReader br = null;
            try {
                File file = getEventFile();
                if (!file.exists()) return eventList;
                br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    if (!TextUtils.isEmpty(line)) eventList.add(line);
                }
            } catch (Exception e) {
                Log.w("EventReporter", "clear lines failed", e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception ignore) {
                    }
                }
                // Runs in finally, so the file is emptied after every read attempt. uploadEvents
                // writes the lines back when the send result is not 0.
                clearFile();
            }
        }
        return eventList;
    }

    /**
     * Joins already-serialized JSON objects with commas inside brackets, without re-parsing them.
     * For example, the lines {"event":"a"} and {"event":"b"} become [{"event":"a"},{"event":"b"}].
     * A null or empty list gives "", which makes uploadEvents stop.
     */
    public final String toJsonArray(List<String> eventList) {
        if (eventList == null || eventList.size() <= 0) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < eventList.size(); i++) {
            String json = eventList.get(i);
            sb.append(json);
            if (i != eventList.size() - 1) sb.append(",");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Starts a builder for the named event; a null or empty name throws IllegalStateException.
     */
    public EventBuilder newEvent(String event) {
        if (TextUtils.isEmpty(event)) throw new IllegalStateException("event can't be empty");
        return new EventBuilder(event);
    }

    /**
     * Only queues the upload; the read, the send and any re-append happen later on the handler
     * thread.
     */
    public void requestUpload() {
        handler.sendEmptyMessage(2);
    }

    /**
     * Returns the file even when creation fails. A freshly created file is emptied once, and that
     * nested clearFile call finds the file already exists, so getEventFile does not recurse.
     */
    public final File getEventFile() {
        File fileDir = CommonUtils.getFilesDirectory(BaseApp.instance);
        File file = new File(fileDir, "events.json");
        try {
            if (!file.exists()) {
                if (!file.createNewFile())
                    Log.d("EventReporter", "create events file failed");
                else clearFile();
            }
        } catch (IOException e) {
            Log.d("EventReporter", "create events file failed", e);
        }
        return file;
    }

    /**
     * Because readLines has already emptied the file, an empty list means nothing is sent. When
     * checkStatus returns anything other than 0, the same lines go back into the file for the next
     * upload.
     */
    public final void uploadEvents() {
        List<String> eventList = readLines();
        String json = toJsonArray(eventList);
        if (TextUtils.isEmpty(json)) return;

        if (ApiRequests.MiscApi.checkStatus(json) == 0) return;
        appendLines(eventList);
    }


    /**
     * A non-static inner class, so send can post to the enclosing reporter's handler. Every put
     * swallows JSON errors, so a rejected key or value just leaves that field out.
     */
    public class EventBuilder {
        public final JSONObject data;

        public EventBuilder(String event) {
            data = new JSONObject();
            try {
                data.put("event", event);
            } catch (Exception ignore) {
            }
        }

        /**
         * Adds user id, network type and connectivity, device model, OS release, MAC address,
         * locale country, local IP and a timestamp. An exception from any put skips the remaining
         * fields but keeps those already added.
         */
        public final void addDeviceInfo() {
            try {
                data.put("uid", AccountManager.getInstance().getUserId());
                data.put("net_type", CommonUtils.getNetworkType2(BaseApp.instance));
                data.put("net_status", DeviceUtils.isNetworkConnected(BaseApp.instance));
                data.put("device", Build.MODEL);
                data.put("system", Build.VERSION.RELEASE);
                data.put("mac", CommonUtils.getMacAddress(BaseApp.instance));
                data.put("region", Locale.getDefault().getCountry());
                data.put("ip", CommonUtils.getLocalIp(BaseApp.instance));
                data.put("timestamp", Clock.now());
            } catch (Exception ignore) {
            }
        }

        /**
         * Returns this so fields can be chained before send.
         */
        public EventBuilder putInt(String key, int value) {
            try {
                data.put(key, value);
            } catch (Exception ignore) {
            }
            return this;
        }

        public EventBuilder putBoolean(String key, boolean value) {
            try {
                data.put(key, value);
            } catch (Exception ignore) {
            }
            return this;
        }

        /**
         * Device fields are added at send time, so the timestamp reflects when the event is
         * queued. Any exception here is swallowed and the event is not posted.
         */
        public void send() {
            try {
                addDeviceInfo();
                String json = data.toString();
                handler.sendMessage(Message.obtain(handler, 1, json));
            } catch (Exception e) {
            }
        }

    }
}
