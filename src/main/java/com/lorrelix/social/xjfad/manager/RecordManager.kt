/*
 * Takes one short voice clip through recording, replay and upload, always writing to the
 * outputFile given at construction. A private State machine (DEFAULT, RECORDING, COMPLETED,
 * PLAYING) gates most public actions, and each change is pushed to observers through the LiveData
 * from getState(). startRecording moves DEFAULT to RECORDING, stopRecording lands on COMPLETED or
 * back on DEFAULT, startPlayback moves COMPLETED to PLAYING and onPlaybackComplete returns it. The
 * recorder, player and a progress ValueAnimator live in fields and are released or cancelled on
 * each transition, while setDefaultState tears all of them down.
 */
package com.lorrelix.social.xjfad.manager

import android.animation.ValueAnimator
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.animation.LinearInterpolator
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.device.CommonUtils
import app.device.DeviceUtils
import app.downtime.ApiRequests
import app.net.model.AttractionInfo
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer
import app.ui.lifecycle.WeakTriConsumer
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseApp
import java.io.File
import kotlin.math.roundToInt

class RecordManager(private val outputFile: File) {
    /**
     * Exposed read-only, but setState casts it back to MutableLiveData, so init must keep building
     * it as one.
     */
    private val stateLiveData: LiveData<State>

    private var recordStartTime: Long = 0
    private var recordStopTime: Long = 0
    private var playbackStartTime: Long = 0
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    private var animator: ValueAnimator? = null
    /**
     * Mirror of the latest LiveData value, read synchronously by the guards; setState keeps both
     * equal.
     */
    private var state = State.DEFAULT

    init {
        stateLiveData = MutableLiveData(state)
    }

    /**
     * Uses LiveData setValue, which is only allowed on the main thread, so every caller must run
     * there.
     */
    private fun setState(state: State) {
        this.state = state
        (stateLiveData as MutableLiveData<State>).value = state
    }

    fun getState(): LiveData<State> = stateLiveData

    /**
     * Meaningful once stopRecording has stamped recordStopTime; Long division truncates, e.g.
     * 17800 - 10000 = 7800 ms gives 7.
     */
    val recordingSeconds get() = ((recordStopTime - recordStartTime) / 1000).toInt()

    val playbackSeconds get() = ((SystemClock.elapsedRealtime() - playbackStartTime) / 1000.0f).toInt()

    /**
     * Rounds the time left under the 15000 ms cap, e.g. 4400 ms elapsed gives 10600 / 1000 = 10.6,
     * which rounds to 11; outside RECORDING it reports the full 15.
     */
    val remainingSeconds get() = if (state == State.RECORDING) ((15000 - (SystemClock.elapsedRealtime() - recordStartTime)) / 1000.0f).roundToInt() else 15

    /**
     * Full reset used by the error paths: frees the recorder and player, zeroes all timestamps and
     * stops the animator.
     */
    fun setDefaultState() {
        releaseRecorder()
        releasePlayer()
        recordStartTime = 0
        recordStopTime = 0
        playbackStartTime = 0
        cancelAnimator()
        setState(RecordManager.State.DEFAULT)
    }

    /**
     * Only acts from PLAYING or COMPLETED; onPlaybackComplete stops any playback before the state
     * drops to DEFAULT.
     */
    fun clearRecording() {
        if (state == RecordManager.State.PLAYING || state == RecordManager.State.COMPLETED) {
            recordStartTime = 0
            recordStopTime = 0
            onPlaybackComplete()
            setState(RecordManager.State.DEFAULT)
        }
    }

    /**
     * Two chained requests: uploadAvatar sends the file and yields a string, which fetchRecord
     * then sends with recordingSeconds and userId. The callback receives -1 when there is no
     * finished clip or the upload fails, the raw fetchRecord code (possibly null) on its failure,
     * and 0 on success.
     */
    fun uploadRecording(userId: Int, callback: WeakConsumer<Int>, showSuccessToast: Boolean) {
        if (state != RecordManager.State.COMPLETED && state != RecordManager.State.PLAYING) {
            callback.accept(-1)
        } else {
            onPlaybackComplete()
            ApiRequests.ContactApi.uploadAvatar(outputFile.absolutePath, object : WeakBiConsumer<Int, String> {
                override fun accept(integer: Int?, s: String?) {
                    // A null code, a nonzero code or an empty returned string all count as upload
                    // failure.
                    if (integer == null || integer != 0 || TextUtils.isEmpty(s)) {
                        callback.accept(-1)
                        DeviceUtils.showShortToast(BaseApp.context, 2131886859)
                        return
                    }
                    ApiRequests.ContactApi.fetchRecord(s, recordingSeconds, userId, object : WeakTriConsumer<Int, String, AttractionInfo> {
                        override fun accept(integer: Int?, message: String?, attractionInfo: AttractionInfo?) {
                            if (integer == null || integer != 0) {
                                // Code 20086 shows the server message through showRemainingTime
                                // instead of the generic toast.
                                if (integer == null || integer != 20086) {
                                    DeviceUtils.showShortToast(BaseApp.context, 2131886796)
                                } else {
                                    CommonUtils.showRemainingTime(message)
                                }
                                callback.accept(integer)
                                return
                            }
                            if (showSuccessToast) {
                                DeviceUtils.showShortToast(BaseApp.context, R.string.record_success)
                            }
                            callback.accept(0)
                        }
                    })
                }
            })
        }
    }

    /**
     * Only replays from COMPLETED, so a call while already PLAYING is ignored.
     */
    fun startPlayback() {
        if (state != RecordManager.State.COMPLETED) {
            return
        }
        releasePlayer()
        val player = MediaPlayer()
        configureAudioStream(player)

        try {
            player.setDataSource(outputFile.absolutePath)
            player.prepare()
            player.setOnCompletionListener { onPlaybackComplete() }
        } catch (e: Exception) {
            DeviceUtils.showShortToast(BaseApp.context, R.string.tips_playfail)
            return
        }

        player.start()
        playbackStartTime = SystemClock.elapsedRealtime()
        setState(RecordManager.State.PLAYING)
        startProgressAnimation()
        this.player = player
    }

    /**
     * On API 21 and later the music stream is set through AudioAttributes; older versions use
     * setAudioStreamType.
     */
    fun configureAudioStream(player: MediaPlayer) {
        if (Build.VERSION.SDK_INT >= 21) {
            val audioAttributes = AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()
            player.setAudioAttributes(audioAttributes)
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
    }

    /**
     * Also catches exceptions thrown outside startRecording's own try, such as those from the
     * recorder setters.
     */
    fun startRecordingSafely() {
        try {
            startRecording()
        } catch (e: Exception) {
            setDefaultState()
            DeviceUtils.showShortToast(BaseApp.context, 2131886730)
        }

    }

    fun startRecording() {
        if (state != RecordManager.State.DEFAULT) {
            return
        }
        if (!CommonUtils.createFileIfMissing(outputFile)) {
            DeviceUtils.showShortToast(BaseApp.context, R.string.sdcard_full)
            return
        }
        releasePlayer()
        releaseRecorder()
        val recorder = MediaRecorder()
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // 8 kHz stereo AAC in MPEG-4, capped at 15000 ms, the same limit used by remainingSeconds
        // and the animator.
        recorder.setAudioSamplingRate(8000)
        recorder.setOutputFile(outputFile.absolutePath)
        recorder.setMaxDuration(15000)
        recorder.setAudioChannels(2)
        recorder.setOnErrorListener { mr, what, extra ->
            setDefaultState()
            DeviceUtils.showShortToast(BaseApp.context, 2131886730)
        }
        // Hitting the cap ends recording through stopRecording; a full 15 s clip always reaches
        // COMPLETED.
        recorder.setOnInfoListener { mr, what, extra ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                stopRecording()
            }
        }
        try {
            recorder.prepare()
            recorder.start()
            recordStopTime = 0
            recordStartTime = SystemClock.elapsedRealtime()
            setState(RecordManager.State.RECORDING)
            startProgressAnimation()
        } catch (e: Exception) {
            setDefaultState()
            DeviceUtils.showShortToast(BaseApp.context, 2131886730)
        }

        this.recorder = recorder
    }

    fun startProgressAnimation() {
        // Runs linearly over 15000 ms to match the recording cap; its 0..600 values are never
        // read, only its frame ticks matter.
        val animator: ValueAnimator? = ValueAnimator.ofInt(0, 600)
        if (animator != null) {
            animator.duration = 15000
            animator.interpolator = LinearInterpolator()
            // re-emits the current state so observers refresh the progress
            animator.addUpdateListener { setState(state) }
            animator.start()
        }
        this.animator = animator
    }

    /**
     * Does nothing unless PLAYING, so calls from the completion listener, clearRecording and
     * uploadRecording cannot repeat the transition.
     */
    fun onPlaybackComplete() {
        if (state != RecordManager.State.PLAYING) {
            return
        }
        releasePlayer()
        cancelAnimator()
        setState(RecordManager.State.COMPLETED)
    }

    fun releasePlayer() {
        try {
            if (player != null) {
                player!!.stop()
                player!!.release()
                player = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopRecording() {
        if (state != RecordManager.State.RECORDING) {
            return
        }
        releaseRecorder()
        cancelAnimator()
        // Stamped after the recorder is released; e.g. start 10000 and stop 12500 gives 2500 ms,
        // under 3000, so DEFAULT, while stop 13000 gives COMPLETED.
        recordStopTime = SystemClock.elapsedRealtime()
        // recordings shorter than 3 seconds are discarded
        setState(if (recordStopTime - recordStartTime < 3000) RecordManager.State.DEFAULT else RecordManager.State.COMPLETED)
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when stopped before valid data exists; it is
     * caught and printed here.
     */
    fun releaseRecorder() {
        try {
            if (recorder != null) {
                recorder!!.stop()
                recorder!!.release()
                recorder = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancelAnimator() {
        if (animator != null) {
            animator!!.cancel()
        }
    }

    /**
     * DEFAULT means no usable clip; COMPLETED means a clip of at least 3 s is on disk.
     */
    enum class State {
        DEFAULT,
        RECORDING,
        COMPLETED,
        PLAYING
    }
}
