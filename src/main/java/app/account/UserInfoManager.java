/*
 * Keeps one LiveData of AccountInfo per user id, so every caller asking about a uid gets the same
 * object. Entries are created by getOrCreateLiveData or postAccountInfo and filled from
 * fetchAccountWithCache results in requestAccountInfo and requestLiveData. getAccountInfo reads
 * them back synchronously. A conversation listener registered in the constructor prunes entries
 * whose uid no longer has a conversation and which nobody observes, and run clears the whole
 * cache.
 */
package app.account;

import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.im.ConversationDispatcher;
import com.lorrelix.social.xjfad.im.IM;

import app.downtime.ApiRequests;
import app.im.api.Conversation2;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserInfoManager extends RouteAction {
    public static UserInfoManager instance;

    /**
     * Keyed by uid. An entry exists only after a get-or-create or a post, and its value stays null
     * until an AccountInfo is posted.
     */
    public final SparseArray<LiveData<AccountInfo>> liveDataMap = new SparseArray<>();

    public UserInfoManager() {
        ConversationDispatcher dispatcher = IM.getInstance(BaseApp.app).getDispatcher();
        dispatcher.addListener(new ConversationDispatcher.ListenerAdapter() {
            @Override
            public void onConversationChanged(SparseArray<Conversation2> map, Conversation2 conversation, ConversationDispatcher.ChangeType changeType) {
                // A null map gives nothing to compare against, so no pruning happens.
                if (map == null) {
                    return;
                }
                // iterate backwards so removals do not skip entries
                for (int i = liveDataMap.size() - 1; i >= 0; i--) {
                    int toUid = liveDataMap.keyAt(i);
                    LiveData<AccountInfo> liveData = findLiveData(toUid);
                    // An entry is dropped only when the uid has no conversation in the new map and
                    // no active observer would lose updates. Observed entries survive even without
                    // a conversation.
                    if (map.get(toUid) == null && liveData != null && !liveData.hasActiveObservers()) {
                        liveDataMap.remove(toUid);
                    }
                }
            }
        });
    }

    public static UserInfoManager getInstance() {
        if (instance == null) {
            synchronized (UserInfoManager.class) {
                if (instance == null) {
                    instance = new UserInfoManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        // Drops every entry. Observers still hold the old LiveData objects, but later posts for
        // the same uid go to freshly created ones.
        liveDataMap.clear();
    }

    @NotNull
    public LiveData<AccountInfo> getOrCreateLiveData(int uid) {
        LiveData<AccountInfo> liveData = findLiveData(uid);
        if (liveData == null) {
            liveData = new MutableLiveData<>();
            liveDataMap.put(uid, liveData);
        }
        return liveData;
    }

    @NotNull
    public LiveData<AccountInfo> postAccountInfo(@NotNull AccountInfo accountInfo) {
        LiveData<AccountInfo> liveData = getOrCreateLiveData(accountInfo.getUid());
        ((MutableLiveData<AccountInfo>) liveData).setValue(accountInfo);
        return liveData;
    }

    // 同步更新
    public final void updateExistingAccount(@NotNull AccountInfo accountInfo) {
        // Unlike postAccountInfo, this never creates an entry: a uid that is not cached is
        // ignored.
        LiveData<AccountInfo> accountWrapper = findLiveData(accountInfo.getUid());
        if (accountWrapper != null) {
            ((MutableLiveData<AccountInfo>) accountWrapper).setValue(accountInfo);
        }
    }

    @Nullable
    public AccountInfo getAccountInfo(int uid) {
        LiveData<AccountInfo> liveData = findLiveData(uid);
        return liveData != null ? liveData.getValue() : null;
    }

    @Nullable
    public LiveData<AccountInfo> findLiveData(int uid) {
        return liveDataMap.get(uid);
    }

    public void requestAccountInfo(int uid, WeakConsumer<AccountInfo> callback) {
        // A cached value is delivered synchronously before this returns. Otherwise the callback
        // fires later from the fetch, with null when no account came back.
        AccountInfo accountInfo = getAccountInfo(uid);
        if (accountInfo != null) {
            callback.accept(accountInfo);
        } else {
            ApiRequests.AccountApi.fetchAccountWithCache(uid, (code, account) -> deliverAccountInfo(callback, code, account));
        }
    }

    private void deliverAccountInfo(WeakConsumer<AccountInfo> callback, Integer code, AccountInfo account) {
        // The response code is not checked; only a non-null account is cached and forwarded.
        if (account != null) {
            postAccountInfo(account);
            callback.accept(account);
        } else {
            callback.accept(null);
        }
    }

    /**
     * Sends the follow change; on success flips the cached flag.
     */
    public void setAccountFlag(int id, boolean isFollow) {
        ApiRequests.NoteApi.toggleFollow(isFollow, id, (code) -> toggleAccountFlag(id, isFollow, code));
    }

    private void toggleAccountFlag(int id, boolean isFollow, Integer code) {
        // Only code 0 counts as success. isStar is inverted rather than set from isFollow, so the
        // result depends on the cached flag matching the state before the request.
        if (code == 0) {
            AccountInfo accountInfo = getAccountInfo(id);
            if (accountInfo != null) {
                accountInfo.isStar = !accountInfo.isStar;
                updateExistingAccount(accountInfo);
            }
            if (isFollow) {
                SensorsTracker.getInstance().trackCallNoticeOpen(id);
            }
        }
    }

    public void requestLiveData(int uid, WeakBiConsumer<Integer, LiveData<AccountInfo>> callback) {
        // Always fetches, even when a value is already cached.
        ApiRequests.AccountApi.fetchAccountWithCache(uid, ((code, account) -> deliverLiveData(callback, uid, code, account)));
    }

    private void deliverLiveData(WeakBiConsumer<Integer, LiveData<AccountInfo>> callback, int uid, Integer code, AccountInfo account) {
        // The callback gets the LiveData for uid as it stands after the fetch. That is null if the
        // fetch failed and nothing was cached, or an existing entry still holding its older value.
        if ((code == 0) && (account != null)) {
            postAccountInfo(account);
        }
        callback.accept(code, findLiveData(uid));
    }
}
