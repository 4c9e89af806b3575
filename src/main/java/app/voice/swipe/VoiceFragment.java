/*
 * Shows a voice page made of a switch that mirrors the user's voice status and a child card
 * fragment fed by VoiceDataHandler. The switch's state is requested from VoiceManager when the
 * view is created. Each toggle sends the new state through loadHomeStatus, and applyVoiceState
 * applies the response. The handler supplies one voice card per load and keeps delivered uids in
 * preferences until the card is dismissed. Once an error code is held, it checks right swipes with
 * the server first. After a dismissal it fetches the contact and opens ContactMatchDialog, and
 * known error codes from these requests open explanatory dialogs.
 */
package app.voice.swipe;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.Contact;
import com.lorrelix.social.xjfad.bean.VoiceData;
import com.lorrelix.social.xjfad.manager.CvUserManager;
import com.lorrelix.social.xjfad.manager.VoiceManager;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.real.RealVerifyActivity;
import com.lorrelix.social.xjfad.ui.square.DataSourceAndHandler;
import com.lorrelix.social.xjfad.ui.square.RecordActivity;
import com.lorrelix.social.xjfad.widgets.DragCardView;

import app.account.AccountManager;
import app.account.SensorsTracker;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.downtime.ApiRequests;
import app.net.model.IndexedToggle;
import app.ui.MessageDialog;
import app.ui.lifecycle.LifecycleDialog;
import app.ui.lifecycle.LifecycleFragment;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;
import app.ui.lifecycle.WeakTriConsumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class VoiceFragment extends LifecycleFragment {
    /**
     * Set in onCreateView; applyVoiceState writes to it only after isAlive passes.
     */
    public Switch switchView;

    // Applies a voice state that was loaded outside this fragment.
    public static void refreshFromVoice(VoiceFragment fragment, IndexedToggle status) {
        fragment.applyVoiceState(status);
    }

    @SensorsDataInstrumented
    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            // A request is sent only when the host is a BaseActivity; otherwise the switch keeps
            // its new position and nothing is sent. The returned status goes to applyVoiceState,
            // where a null status reverts the toggle.
            VoiceManager.INSTANCE.loadHomeStatus((BaseActivity) activity, isChecked, add((IndexedToggle status) -> {
                applyVoiceState(status);
            }));
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(buttonView);
    }

    public final void applyVoiceState(IndexedToggle voiceData) {
        if (isAlive()) {
            if (voiceData != null) {
                switchView.setChecked(voiceData.isOpen);
            } else {
                // A null status flips the switch back to its position before the toggle. For
                // example, the user turns it on, the status comes back null, and the switch
                // returns to off. The listener is detached around setChecked so the revert does
                // not call onSwitchChanged and send another request.
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(!switchView.isChecked());
                switchView.setOnCheckedChangeListener(this::onSwitchChanged);
            }
        }
    }

    public static VoiceFragment newInstance() {
        return new VoiceFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xjfad_fragment_voice, container, false);
        switchView = view.findViewById(R.id.v_button);

        VoiceManager.INSTANCE.requestHomeStatus(add((IndexedToggle status) -> {
            applyVoiceState(status);
        }));
        // setChecked from applyVoiceState with a loaded status also fires this listener, so a
        // state applied from a response can issue another loadHomeStatus.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onSwitchChanged(buttonView, isChecked);
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_voice_container, VoiceCardFragment.newInstance2(VoiceDataHandler.class));
        transaction.commit();
    }

    public static class VoiceDataHandler implements DataSourceAndHandler {
        /**
         * The last code stored by showErrorDialog or onVerifyResult. A value of 0 lets right
         * swipes through unchecked; any other value makes onCardSwipe call requestDeletion first.
         */
        public int lastCode = 0;
        /**
         * Becomes true with the first delivered card; until then, each load passes the uid saved
         * in preferences.
         */
        public boolean handled = false;
        /**
         * Every uid delivered so far, in order. It is sent with each batch request, and nothing in
         * this handler removes entries.
         */
        public final List<Integer> handledUids = new ArrayList<>();

        @Override
        public boolean isRefreshing() {
            return true;
        }

        @Override
        public boolean hasMoreData() {
            return false;
        }

        @Override
        public String getStateMessage(State state) {
            // The empty-state text depends on voice status: with voice on it is the no-data text,
            // while with voice off or no status yet it is the on/off prompt. States without a case
            // get an empty string.
            switch (state) {
                case LOADING:
                    return BaseApp.app.getString(R.string.voice_loading);
                case FAILED:
                    return BaseApp.app.getString(R.string.voice_load_fail);
                case EMPTY: {
                    IndexedToggle status = VoiceManager.INSTANCE.getStatus();
                    boolean voiceOn = status != null && status.isOpen;
                    return BaseApp.app.getString(voiceOn ? R.string.voice_no_data : R.string.voice_on_off);
                }
            }
            return "";
        }

        @Override
        public void loadVoiceData(VoiceCardFragment fragment, WeakBiConsumer<Integer, VoiceData> consumer) {
            // loadUnhandledUid clears the store as it reads. For example, a stored [42, 57] gives
            // first = 42 and leaves an empty store. If that fetch fails, handled stays false, and
            // the next load reads the empty store and sends 0.
            int first = handled ? 0 : loadUnhandledUid();
            ApiRequests.ContactApi.fetchVoiceBatch(1, handledUids, first, fragment.add((WeakTriConsumer<Integer, String, List<VoiceData>>) (code, message, voiceList) -> {
                onVoiceLoaded(consumer, code, message, voiceList);
            }));
        }

        @Override
        public void onCardSwipe(VoiceCardFragment fragment, DragCardView.Direction direction, WeakConsumer<Boolean> consumer) {
            // Left swipes, and right swipes with no held code, pass at once. For example, after
            // code 20112 is stored, the next right swipe waits for requestDeletion; a 0 result
            // clears lastCode and releases the card.
            if (direction != DragCardView.Direction.RIGHT || lastCode == 0) {
                consumer.accept(true);
            } else {
                ApiRequests.ContactApi.requestDeletion(fragment.add((WeakConsumer<Integer>) (code) -> {
                    onVerifyResult(consumer, fragment, code);
                }));
            }
        }

        @Override
        public void onCardDismissed(VoiceCardFragment fragment, VoiceCardFragment.VoiceCard voiceCard, DragCardView.Direction direction) {
            VoiceData voice = voiceCard.getVoice();
            MediaPlayer pl = voiceCard.getPlayer();
            if (voice != null && pl != null) {
                int progress = 0;
                try {
                    // Position is reported in whole seconds, so 12,500 ms becomes 12. If
                    // getCurrentPosition throws, 0 is reported.
                    progress = pl.getCurrentPosition() / 1000;
                } catch (Exception ignore) {
                }
                SensorsTracker.getInstance().trackArabicTantanSlip(voice.uid, direction == DragCardView.Direction.RIGHT, progress);
            }
            if (voice != null) {
                // The uid leaves the stored resume list before the contact request, so a dismissed
                // card is not offered again at the next start. The swipe direction becomes the
                // request's right-swipe flag.
                removeUnhandledUid(voice.uid);
                ApiRequests.ContactApi.fetchContactByUid(voice.uid, direction == DragCardView.Direction.RIGHT, fragment.add((WeakBiConsumer<Integer, Contact>) (code, contact) -> {
                    onContactResult(fragment, code, contact);
                }));
            }
        }

        private void onVerifyResult(WeakConsumer<Boolean> consumer, VoiceCardFragment fragment, Integer code) {
            // Code 0 clears lastCode and releases the card. Codes -1 and -2 keep the card and
            // leave lastCode unchanged, showing only a network toast. Any other code keeps the
            // card, is stored, and gets its dialog.
            if (code == 0) {
                lastCode = 0;
                consumer.accept(true);
            } else {
                consumer.accept(false);
                if (code == -1 || code == -2) {
                    DeviceUtils.showShortToast(BaseApp.app, R.string.play_dating_network_error);
                } else {
                    lastCode = code;
                    showErrorDialog(fragment, code);
                }
            }
        }

        private void onContactResult(VoiceCardFragment fragment, Integer code, Contact contact) {
            // Runs for every code, including 0. Because showErrorDialog stores the code, a
            // successful response also resets lastCode to 0 while the fragment is alive.
            showErrorDialog(fragment, code);
            // A contact with uid 0 opens nothing. The contact is added to CvUserManager even if
            // the activity is gone, but the dialog needs a live activity.
            if (code == 0 && contact != null && contact.getUid() != 0) {
                Activity act = fragment.getActivity();
                CvUserManager.INSTANCE.addContact(contact);
                if (CommonUtils.isActivityAlive(act)) {
                    openContactMatch(act, contact);
                }
            }
        }

        private void onVoiceLoaded(WeakBiConsumer<Integer, VoiceData> consumer, int code, String errorInfo, List<VoiceData> list) {
            // Only the list's first item is used. Its uid is saved after the consumer gets the
            // card, so if the app stops before a dismissal, the next handler's first load resumes
            // with it.
            if (code == 0 && list != null && list.size() > 0) {
                handled = true;
                VoiceData voiceData = list.get(0);
                handledUids.add(voiceData.uid);
                consumer.accept(0, voiceData);
                saveUnhandledUid(voiceData.uid);
            } else {
                consumer.accept(code, null);
                // On a failure or an empty list the consumer gets the code with no card; for
                // 20086, the message text is passed to showRemainingTime.
                if (code == 20086) {
                    CommonUtils.showRemainingTime(errorInfo);
                }
            }
        }

        public final void showErrorDialog(VoiceCardFragment fragment, int code) {
            // Does nothing unless the fragment is alive. Because the code is stored before the
            // switch, codes with no case, including 0, still replace lastCode. The host activity
            // is cast to BaseActivity.
            if (fragment.isAlive()) {
                BaseActivity act = (BaseActivity) fragment.getActivity();
                lastCode = code;
                switch (code) {
                    case 20119: {
                        if (act != null && act.isAlive()) {
                            showConfirmDialog(act, R.string.play_dating_error, R.string.play_dating_message_voice_no_upload, R.string.play_dating_upload_voice, view -> {
                                act.startActivity(RecordActivity.createIntent(act));
                                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                            });
                            // getLoginType selects the tracking call: 1 takes the first branch and
                            // any other value the second.
                            if (AccountManager.getInstance().getLoginType() == 1) {
                                SensorsTracker.getInstance().trackMale15MoreLikeWindow();
                            } else {
                                SensorsTracker.getInstance().trackFemale15MoreLikeWindow();
                            }
                        }
                        break;
                    }
                    case 20130:
                        if (act != null && act.isAlive()) {
                            // This dialog is built by hand rather than through showConfirmDialog
                            // because it has two actions.
                            LifecycleDialog dialog = new LifecycleDialog(act);
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            Window wd = dialog.getWindow();
                            if (wd != null) {
                                wd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            }
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.xjfad_dialog_voice_ban);
                            View actionButton = dialog.findViewById(R.id.btn_two);
                            actionButton.setOnClickListener((view) -> {
                                dialog.dismiss();
                                RealVerifyActivity.launchVerify(act);
                                SensorsTracker.getInstance().trackClickRealOnlyReal();
                                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                            });
                            View sawaButton = dialog.findViewById(R.id.btn_one);
                            sawaButton.setOnClickListener((view) -> {
                                // Passes false, the value onSwitchChanged sends for an unchecked
                                // switch. The result is mirrored onto the SAWA page's switch when
                                // that page is a VoiceFragment inside a MainActivity. The dialog
                                // is dismissed without waiting for the response.
                                VoiceManager.INSTANCE.loadHomeStatus(act, false, fragment.add((IndexedToggle status) -> {
                                    if (act instanceof MainActivity) {
                                        Fragment page = ((MainActivity) act).getPageFragment(MainActivity.Page.SAWA);
                                        if (page instanceof VoiceFragment) {
                                            VoiceFragment.refreshFromVoice((VoiceFragment) page, status);
                                        }
                                    }
                                }));
                                dialog.dismiss();
                                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                            });
                            dialog.show();
                        }
                        break;
                    case 20114:
                    case 20120:
                        if (act != null && act.isAlive()) {
                            // A null listener means the button only dismisses the dialog.
                            showConfirmDialog(act, R.string.play_dating_error2, R.string.play_dating_message_real, R.string.play_dating_cancel, null);
                            if (AccountManager.getInstance().getLoginType() == 1) {
                                SensorsTracker.getInstance().trackMaleOncheckWindow();
                            } else {
                                SensorsTracker.getInstance().trackFemaleOncheckWindow();
                            }
                        }
                        break;
                    case 20110:
                    case 20111: {
                        if (act != null && act.isAlive()) {
                            showConfirmDialog(act, R.string.play_dating_error, R.string.play_dating_message_not_real, R.string.play_dating_real, (view) -> {
                                RealVerifyActivity.launchVerify(act);
                                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                            });
                            if (AccountManager.getInstance().getLoginType() == 1) {
                                SensorsTracker.getInstance().trackMale80MoreLikeWindow();
                            } else {
                                SensorsTracker.getInstance().trackFemale80MoreLikeWindow();
                            }
                        }
                        break;
                    }
                    case 20112: {
                        if (act != null && act.isAlive()) {
                            // This case tracks the window before showing it.
                            SensorsTracker.getInstance().trackTooManyLikeWindow();
                            showConfirmDialog(act, R.string.play_dating_up, R.string.play_dating_up_tips, R.string.play_dating_cancel, null);
                            if (AccountManager.getInstance().getLoginType() == 1) {
                                SensorsTracker.getInstance().trackMaleMaxLike();
                            } else {
                                SensorsTracker.getInstance().trackFemaleMaxLike();
                            }
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Keeps no reference to the dialog. If either icon URL is empty, the constructor dismisses
         * it and nothing appears.
         */
        public final void openContactMatch(Activity activity, Contact contact) {
            // The dialog shows itself once both icons are loaded.
            new ContactMatchDialog(activity, contact);
        }

        public final void saveUnhandledUid(int uid) {
            // The list is stored per user, as a JSON array string under the user id followed by a
            // fixed suffix.
            String key = AccountManager.getInstance().getUserId() + "_last_un_handle_recommend_uid";
            JSONArray array = null;
            String arrayStr = CommonUtils.getPrefString(key);
            if (!TextUtils.isEmpty(arrayStr)) {
                try {
                    array = new JSONArray(arrayStr);
                } catch (Exception ignore) {
                }
            }
            // An empty or unreadable value starts a new array and drops the old text. Duplicates
            // are kept, so "[5]" plus 9 stores "[5,9]", and "[5]" plus 5 stores "[5,5]".
            if(array == null) {
                array = new JSONArray();
            }
            array.put(uid);
            CommonUtils.setPrefString(key, array.toString());
        }

        public final void removeUnhandledUid(int uid) {
            String key = AccountManager.getInstance().getUserId() + "_last_un_handle_recommend_uid";
            String arrStr = CommonUtils.getPrefString(key);
            if(!TextUtils.isEmpty(arrStr)) {
                try {
                    JSONArray array = new JSONArray(arrStr);
                    for(int i = 0; i < array.length(); i++) {
                        // Removes only the first match. A stored value that does not parse is left
                        // as it is.
                        if(array.getInt(i) == uid) {
                            array.remove(i);
                            break;
                        }
                    }
                    CommonUtils.setPrefString(key, array.toString());
                } catch (Exception ignore) {
                }
            }
        }

        // Returns the first stored uid and clears the stored list.
        public final int loadUnhandledUid() {
            String key = AccountManager.getInstance().getUserId() + "_last_un_handle_recommend_uid";
            int uid = 0;
            String arrStr = CommonUtils.getPrefString(key);
            // An empty store, an unreadable value or "[]" gives 0, since getInt(0) throws on an
            // empty array. The store is cleared in every case, even when parsing fails.
            if(!TextUtils.isEmpty(arrStr)) {
                try {
                    JSONArray array = new JSONArray(arrStr);
                    uid = array.getInt(0);
                } catch (Exception ignore) {
                }
            }
            CommonUtils.setPrefString(key, "");
            return uid;
        }

        public final void showConfirmDialog(Activity act, final int title, final int message, final int positive, final View.OnClickListener clickListener) {
            // Uses the same BaseActivity cast as showErrorDialog. The close button is made
            // INVISIBLE, so it still takes its space.
            if (act != null && ((BaseActivity) act).isAlive()) {
                MessageDialog.Builder builder = new MessageDialog.Builder(act);
                builder.setCreateListener(dialog -> {
                    dialog.negativeButton.setVisibility(View.GONE);
                    dialog.closeButton.setVisibility(View.INVISIBLE);
                    dialog.positiveButton.setText(positive);
                    dialog.titleView.setText(title);
                    // A message id of 0 hides the message view.
                    if (message != 0) {
                        dialog.messageView.setText(message);
                    } else {
                        dialog.messageView.setVisibility(View.GONE);
                    }
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                });
                builder.setClickListener((dialog, whichButton) -> {
                    // Only button 1 reacts: the dialog is dismissed first, then the listener runs
                    // with the positive button as its view.
                    if (whichButton == 1) {
                        dialog.dismiss();
                        if (clickListener != null) {
                            clickListener.onClick(dialog.positiveButton);
                        }
                    }
                });
                builder.build().show();
            }
        }
    }
}
