/*
 * Holds one user's note text and drives its load and save requests through ApiRequests.NoteApi,
 * reporting each as a State in LiveData. Loading must complete before a save is accepted. The
 * loaded or last saved text is the baseline that canSubmitNotes compares against. Pending calls
 * are cancelled when the ViewModel is cleared.
 */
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

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import retrofit2.Call

class NotesViewModel(val uid: Int) : ViewModel() {

    private var requestCall: Call<*>? = null
    private var notesCall: Call<*>? = null

    private val _loadState = MutableLiveData<State>(EmptyState.INSTANCE)
    private val _saveState = MutableLiveData<State>(EmptyState.INSTANCE)
    private val notesData = MutableLiveData<String>("")


    val notes: LiveData<String> = notesData

    val loadState: LiveData<State> = _loadState

    val saveState: LiveData<State> = _saveState

    override fun onCleared() {
        super.onCleared()
        requestCall?.cancel()
        notesCall?.cancel()
    }

    fun canSubmitNotes(notes: String): Boolean {
        // True only after a successful load and when the text differs from the baseline. For
        // example, loaded "a" and edited back to "a" gives false.
        return _loadState.value == CompleteState.INSTANCE && notes != notesData.value
    }

    fun fetchNotes() {
        // Starts only from Empty or Failed, so calls made while loading or after success are
        // ignored, and a failure can be retried.
        if (_loadState.value == EmptyState.INSTANCE || _loadState.value is FailedState) {
            _loadState.value = LoadingState.INSTANCE
            requestCall = ApiRequests.NoteApi.fetchNotes(uid, object : WeakBiConsumer<Int, String> {
                override fun accept(code: Int, notes: String?) {
                    _loadState.value = if (code == 0) CompleteState.INSTANCE else FailedState(code, "")
                    // The text is stored even when code is non-zero, and null becomes an empty
                    // string.
                    notesData.value = notes ?: ""
                }
            })
        }
    }

    fun saveNotes(notes: String) {
        // After one successful save, saveState stays Complete, so later calls are ignored. Only
        // Empty or Failed allows a new request.
        if (_loadState.value == CompleteState.INSTANCE && (_saveState.value == EmptyState.INSTANCE || _saveState.value is FailedState)) {
            _saveState.value = LoadingState.INSTANCE
            notesCall = ApiRequests.NoteApi.updateTextAsync(uid, notes, object : WeakConsumer<Int> {
                override fun accept(code: Int) {
                    _saveState.value = if (code == 0) CompleteState.INSTANCE else FailedState(code, "")
                    if (code == 0) {
                        SensorsTracker.getInstance().trackCompleteNote(uid)
                        // The new text becomes the baseline only when the save succeeds.
                        notesData.value = notes
                    }
                }
            })
        }
    }

}
