/*
 * Loads the real-user list and exposes it, together with the request state, as LiveData. loadUsers
 * starts a request only from the empty or failed state, so calls made while loading or after
 * success are ignored. The callback sets the state to complete or failed and publishes the users
 * whenever they are non-null.
 */
package app.ui.users

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.downtime.ApiRequests
import app.net.model.CompleteState
import app.net.model.EmptyState
import app.net.model.FailedState
import app.net.model.LoadingState
import com.lorrelix.social.xjfad.bean.RealUsers
import com.lorrelix.social.xjfad.bean.State

class UsersViewModel : ViewModel() {
    /**
     * The state of data requesting
     */
    val state: LiveData<State>
        get() = _state

    /**
     * The user list
     */
    val users: LiveData<RealUsers>
        get() = _users

    private val _state = MutableLiveData<State>(EmptyState.INSTANCE)
    private val _users = MutableLiveData<RealUsers>()

    /**
     * Trigger load
     */
    fun loadUsers() {
        // Example: a failed request leaves a FailedState, so the next call retries, while a
        // CompleteState blocks any further load.
        if ((_state.value == EmptyState.INSTANCE) || (_state.value is FailedState)) {
            // start request
            _state.value = LoadingState.INSTANCE
            // request
            ApiRequests.VerifyApi.fetchRealUsers { ret: Int?, realUsers: RealUsers? ->
                val state = when (ret) {
                    0 -> {
                        if (realUsers != null) {
                            CompleteState.INSTANCE
                        } else {
                            // A success code with null data still counts as a failure, carrying
                            // code 0.
                            FailedState(ret!!, "")
                        }
                    }
                    else -> {
                        FailedState(ret!!, "")
                    }
                }

                // save state and users
                _state.value = state
                realUsers?.let { _users.value = it }
            }
        }
    }
}
