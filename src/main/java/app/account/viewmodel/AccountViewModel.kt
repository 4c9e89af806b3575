/*
 * Holds the user level profile and its load state as LiveData, and fetches from UserApi only while
 * the state is still empty or has failed.
 */
package app.account.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorrelix.social.xjfad.bean.State
import app.downtime.ApiRequests
import app.net.model.CompleteState
import app.net.model.EmptyState
import app.net.model.FailedState
import app.net.model.UserLevelInfo
import app.ui.lifecycle.WeakBiConsumer

class AccountViewModel : ViewModel() {
    private val state = MutableLiveData<State>(EmptyState.INSTANCE)
    private val content = MutableLiveData<UserLevelInfo>()

    val contentLiveData: LiveData<UserLevelInfo>
        get() = content
    val stateLiveData: LiveData<State>
        get() = state

    fun refreshProfile() {
        // Once the state is CompleteState this call does nothing, so the profile loads once; a
        // failure leaves FailedState, and the next call retries.
        if (state.value == EmptyState.INSTANCE || state.value is FailedState) {
            ApiRequests.UserApi.fetchUserDetail(object : WeakBiConsumer<Int, UserLevelInfo> {
                override fun accept(code: Int?, userInfo: UserLevelInfo?) {
                    // LiveData.value may only be set on the main thread, so the callback must
                    // arrive there. For example, code 0 with data gives CompleteState.
                    state.value = if (code == 0 && userInfo != null)
                        CompleteState.INSTANCE
                    else
                        FailedState(code!!, "")
                    if (userInfo != null) {
                        content.value = userInfo
                    }
                }
            })
        }
    }
}
