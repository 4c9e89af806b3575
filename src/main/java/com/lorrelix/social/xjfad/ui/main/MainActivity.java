/*
 * Hosts the three home pages as fragments added once to one container and switches between them by
 * hiding all but one, so each page keeps its state while another shows. initView adds any page the
 * fragment manager lacks and picks the first page to show. It tries the saved state first, then a
 * main-tab link in the intent, then the voice square. It hands a fresh launch's intent to
 * DeepLinkRouter, and onNewIntent does the same for later intents. currentPage is the shared
 * state: showPage sets it along with the tabs' selected state, and onSaveInstanceState keeps it
 * across a recreation.
 */
package com.lorrelix.social.xjfad.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.im.IM;

import app.account.DeepLinkRouter;
import app.device.DeviceUtils;
import app.downtime.ApiRequests;
import app.im.api.ImManager;
import app.net.model.AppVersionInfo;
import app.ui.MessageDialog;
import app.ui.lifecycle.WeakBiConsumer;
import app.message.ui.MessageFragment;
import app.ui.migration.MigrationProgressDialog;
import app.ui.mine.MinePageFragment;
import app.voice.swipe.VoiceFragment;

/**
 * Home screen: three pages (mine, the voice square and the messages tab) kept alive in one
 * container and switched by the bottom tabs. The open link handed over by the launcher is run
 * through {@link DeepLinkRouter#handleLaunchIntent}; the main-tab links it builds come back here
 * with launch_type 300 and the page's name in page_name.
 */
public class MainActivity extends BaseActivity {

    /**
     * The constants' names serve as the fragments' tags and as the page_name values parsePage
     * accepts, so renaming a constant changes both.
     */
    public enum Page {
        MINE, SAWA, CONVERSATION
    }

    /**
     * launch_type of the links DeepLinkRouter builds for a main tab.
     */
    private static final int LAUNCH_TYPE_MAIN_TAB = 300;

    /**
     * Bundle key under which the name of currentPage survives a recreation.
     */
    private static final String KEY_CURRENT_PAGE = "main_current_page";

    /**
     * Null until the first showPage call in initView; onSaveInstanceState writes it only once it
     * is set.
     */
    private Page currentPage;

    private View mineTab;
    private View sawaTab;
    private View conversationTab;
    private View conversationBadge;

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        mineTab = findViewById(R.id.tab_mine);
        sawaTab = findViewById(R.id.tab_sawa);
        conversationTab = findViewById(R.id.tab_conversation);
        conversationBadge = findViewById(R.id.conversation_badge);

        mineTab.setOnClickListener(v -> showPage(Page.MINE));
        sawaTab.setOnClickListener(v -> showPage(Page.SAWA));
        conversationTab.setOnClickListener(v -> showPage(Page.CONVERSATION));
        conversationBadge.setVisibility(View.GONE);

        // After a recreation the fragment manager has restored the pages under their tags, so
        // only missing ones are created.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (Page page : Page.values()) {
            if (fm.findFragmentByTag(page.name()) == null) {
                transaction.add(R.id.main_container, createPageFragment(page), page.name());
            }
        }
        // commitNow runs the adds before showPage looks the fragments up by tag; with a plain
        // commit they would not be found yet, and showPage would skip them.
        transaction.commitNow();

        // The saved page comes first, so a recreation keeps the tab the user was on instead of
        // going back to the one the intent asked for. For example, launch_type 300 with page_name
        // "MINE" opens MINE, while "mine" matches no constant and SAWA opens.
        Page page = null;
        if (savedInstanceState != null) {
            page = parsePage(savedInstanceState.getString(KEY_CURRENT_PAGE));
        }
        if (page == null) {
            page = getRequestedPage(getIntent());
        }
        showPage(page != null ? page : Page.SAWA);

        // Only on a fresh start, because after a recreation getIntent holds the intent that was
        // already routed, and it is not routed a second time.
        if (savedInstanceState == null) {
            DeepLinkRouter.handleLaunchIntent(this, getIntent());
        }
        // Both checks answer through callbacks registered with add, and each callback checks
        // isAlive itself before it shows a dialog.
        ApiRequests.MiscApi.fetchAppConfig(add((WeakBiConsumer<Integer, AppVersionInfo>) this::onAppConfig));
        ApiRequests.MiscApi.checkMigration(add((WeakBiConsumer<Integer, Boolean>) this::onMigrationChecked));
        // Once IM is logged in: history left in the channel used before moves to the current one,
        // or the current channel is noted as the one in use.
        IM.getInstance(this).getLoginStateLive().observe(this, state -> {
            // Other states are ignored. The observer is tied to this activity's lifecycle, so
            // every later change to LOGIN runs this block again.
            if (state != IM.LoginState.LOGIN) return;
            if (ImManager.INSTANCE.needsMigration()) {
                new MigrationProgressDialog(this).show();
            } else {
                ImManager.INSTANCE.saveLastChannel(ImManager.userId, ImManager.INSTANCE.getChannel());
            }
        });
    }

    /**
     * An offered update (is_notice) asks the user to download it from the version's url; a
     * required one (type 2) can't be put off.
     */
    private void onAppConfig(Integer code, AppVersionInfo info) {
        // Nothing shows for a non-zero code, missing info, info with no notice, or an activity
        // that is no longer alive.
        if (code != 0 || info == null || !info.isNotice || !isAlive()) return;
        boolean required = info.type == 2;
        new MessageDialog.Builder(this).setCreateListener(dialog -> {
            dialog.titleView.setText(getString(R.string.update_title, info.version));
            dialog.messageView.setText(info.changeLog);
            dialog.positiveButton.setText(R.string.reset_now);
            dialog.negativeButton.setText(R.string.cancel);
            dialog.negativeButton.setVisibility(required ? View.GONE : View.VISIBLE);
            dialog.closeButton.setVisibility(View.INVISIBLE);
        }).setClickListener((dialog, which) -> {
            // A click with which 1 opens the version's url. Every other click closes the dialog,
            // and so does that one unless the update is required, so a required update keeps
            // asking.
            if (which == 1) DeviceUtils.openBrowser(this, info.url);
            if (which != 1 || !required) dialog.dismiss();
        }).build().show();
    }

    /** The server says this install is a copy the app has moved away from: the user is told, and it closes. */
    private void onMigrationChecked(Integer code, Boolean exit) {
        // The dialog shows only when the check succeeded, answered exit true, and the activity is
        // still alive.
        if (code != 0 || !exit || !isAlive()) return;
        new MessageDialog.Builder(this).setCreateListener(dialog -> {
            dialog.titleView.setText(R.string.app_name);
            dialog.messageView.setText(R.string.package_exit_message);
            dialog.positiveButton.setText(R.string.ok);
            dialog.negativeButton.setVisibility(View.GONE);
            dialog.closeButton.setVisibility(View.INVISIBLE);
        }).setClickListener((dialog, which) -> {
            // Any click closes the dialog and finishes every activity of this task, so the app
            // can't be used past the message.
            dialog.dismiss();
            finishAffinity();
        }).build().show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent, so later readers of getIntent see this
        // one.
        setIntent(intent);
        // An intent with no main-tab page leaves the shown page as it is, but it still goes to
        // DeepLinkRouter below.
        Page page = getRequestedPage(intent);
        if (page != null) {
            showPage(page);
        }
        DeepLinkRouter.handleLaunchIntent(this, intent);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the first showPage; initView then falls back to the intent or to
        // SAWA.
        if (currentPage != null) {
            outState.putString(KEY_CURRENT_PAGE, currentPage.name());
        }
    }

    /**
     * The page fragment is found by its tag, so it is null only before initView has added it.
     */
    @Nullable
    public Fragment getPageFragment(Page page) {
        return getSupportFragmentManager().findFragmentByTag(page.name());
    }

    /**
     * Passes the red mark to the messages tab, which hides it while its first (contacts) page is
     * showing; the bottom tab's badge follows what the messages tab shows.
     */
    public void updateBadgeVisibility(boolean show) {
        // Does nothing when called before initView has found the badge view.
        if (conversationBadge == null) {
            return;
        }
        boolean visible = show;
        Fragment fragment = getPageFragment(Page.CONVERSATION);
        // showTabMark needs the messages tab's pager, which exists only once its view is created.
        if (fragment instanceof MessageFragment && fragment.getView() != null) {
            visible = ((MessageFragment) fragment).showTabMark(show);
        }
        conversationBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows one page and hides every other page present, all in one transaction; pages not yet
     * added are skipped. commitAllowingStateLoss lets a tab tap or a new intent switch pages even
     * after the state was saved, though that switch may then be missing from the saved fragment
     * state. currentPage is set either way, and it is what onSaveInstanceState keeps.
     */
    public final void showPage(Page page) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (Page p : Page.values()) {
            Fragment fragment = fm.findFragmentByTag(p.name());
            if (fragment == null) {
                continue;
            }
            if (p == page) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
        currentPage = page;
        mineTab.setSelected(page == Page.MINE);
        sawaTab.setSelected(page == Page.SAWA);
        conversationTab.setSelected(page == Page.CONVERSATION);
    }

    public final Page getCurrentPage() {
        return currentPage;
    }

    private Fragment createPageFragment(Page page) {
        switch (page) {
            case MINE:
                return MinePageFragment.newInstance();
            case CONVERSATION:
                // Opens on page 1, the conversation list.
                return MessageFragment.newInstance(1);
            // SAWA and any value not listed above get the voice square.
            case SAWA:
            default:
                return VoiceFragment.newInstance();
        }
    }

    /**
     * The page a main-tab link asks for, or null when the intent carries none.
     */
    @Nullable
    private static Page getRequestedPage(@Nullable Intent intent) {
        // Any launch_type other than 300, including a missing one (read as 0), means no page was
        // asked for.
        if (intent == null || intent.getIntExtra("launch_type", 0) != LAUNCH_TYPE_MAIN_TAB) {
            return null;
        }
        return parsePage(intent.getStringExtra("page_name"));
    }

    @Nullable
    private static Page parsePage(@Nullable String name) {
        // A null or empty name gives null. Otherwise the name must match a constant exactly, so
        // "SAWA" matches and "sawa" doesn't.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (Page page : Page.values()) {
            if (page.name().equals(name)) {
                return page;
            }
        }
        return null;
    }
}
