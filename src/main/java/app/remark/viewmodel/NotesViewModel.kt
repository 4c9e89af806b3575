package app.remark.viewmodel

import androidx.lifecycle.LiveData

import com.lorrelix.social.xjfad.bean.State

import app.account.SensorsTracker
import app.downtime.ApiRequests
import app.net.model.CompleteState
import app.net.model.EmptyState
import app.net.model.FailedState
import app.net.model.LoadingState
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer

import d.p.p
import d.p.t

import j.d_2

/**
 * Uses explicit load and save state machines so that repeated calls don't start duplicate
 * requests.
 */
class NotesViewModel(val uid: Int) : t() {

    private var requestCall: d_2<*>? = null
    private var notesCall: d_2<*>? = null

    private val _loadState = p<State>(EmptyState)
    private val _saveState = p<State>(EmptyState)
    private val notesData = p<String>("")


    val notes: LiveData<String> = notesData

    val loadState: LiveData<State> = _loadState

    val saveState: LiveData<State> = _saveState

    /**
     * Pending callbacks are cancelled when the model is cleared, so they don't update state
     * afterwards.
     */
    override fun d() {
        super.d()
        requestCall?.cancel()
        notesCall?.cancel()
    }

    fun canSubmitNotes(notes: String): Boolean {
        // Submitting is only allowed after a successful load and when the text differs from the
        // last known notes.
        return _loadState.d() == CompleteState && notes != notesData.d()
    }

    fun fetchNotes() {
        // Only starts a load from the empty or failed state. A load already in flight or completed
        // is not repeated.
        if (_loadState.d() == EmptyState || _loadState.d() is FailedState) {
            _loadState.n(LoadingState)
            requestCall = ApiRequests.fetchNotes(uid, object : WeakBiConsumer<Int, String>() {
                override fun accept(code: Int, notes: String?) {
                    _loadState.n(if (code == 0) CompleteState else FailedState(code, ""))
                    notesData.n(notes ?: "")
                }
            })
        }
    }

    fun saveNotes(notes: String) {
        // Saving requires loaded notes and no save in progress. After one success the save state
        // stays complete, so later saves are ignored.
        if (_loadState.d() == CompleteState && (_saveState.d() == EmptyState || _saveState.d() is FailedState)) {
            _saveState.n(LoadingState)
            notesCall = ApiRequests.updateTextAsync(uid, notes, object : WeakConsumer<Int>() {
                override fun accept(code: Int) {
                    _saveState.n(if (code == 0) CompleteState else FailedState(code, ""))
                    if (code == 0) {
                        SensorsTracker.getInstance().trackCompleteNote(uid)
                    }
                    // The new text becomes the baseline even when the save fails, so
                    // canSubmitNotes then sees no change.
                    notesData.n(notes)
                }
            })
        }
    }

}
