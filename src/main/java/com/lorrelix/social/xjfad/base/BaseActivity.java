package com.lorrelix.social.xjfad.base;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;

import com.lorrelix.social.xjfad.utils.AutoSize;
import com.lorrelix.social.xjfad.widgets.PermissionCallbackActivity;

import app.device.CommonUtils;
import app.ui.lifecycle.ActionCollector;
import app.ui.lifecycle.ActionReleaser;
import app.ui.lifecycle.DialogPopupRegistry;

/**
 * Activity基类
 * Screens override one of the setup hooks (initActivity, onInit, onInitView, initView, initViews,
 * initContent, onCreateContent); onCreate calls them all in that order, so a screen that overrides
 * two of them (e.g. onInit in a parent and onCreateContent in a child) gets both, the content
 * first. Callbacks passed through {@link #add} and dialogs/popups registered here are released
 * and dismissed when the activity is destroyed.
 */
public abstract class BaseActivity extends PermissionCallbackActivity implements ActionCollector {

    /**
     * A main-thread handler; everything posted to it is removed in onDestroy, so nothing posted
     * runs after the screen is destroyed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the strong references of the callbacks given to add, so their weak wrappers stay live
     * until onDestroy clears them.
     */
    public final ActionReleaser releaser = ActionReleaser.ActionReleaserFactory.create();

    public final DialogPopupRegistry dialogPopupRegistry = DialogPopupRegistry.DialogPopupRegistryFactory.create();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Density must be adapted before any view is inflated.
        AutoSize.scaleToScreen(getResources(), getAutoSizeDesignWidth(), getAutoSizeSide());
        super.onCreate(savedInstanceState);
        // The hooks run after super.onCreate, so the window and any restored fragments already
        // exist; all of them get the same bundle, which is null on a fresh start.
        initActivity(savedInstanceState);
        onInit(savedInstanceState);
        onInitView(savedInstanceState);
        initView(savedInstanceState);
        initViews(savedInstanceState);
        initContent(savedInstanceState);
        onCreateContent(savedInstanceState);
    }

    public void initActivity(@Nullable Bundle savedInstanceState) {
    }

    public void onInit(@Nullable Bundle savedInstanceState) {
    }

    public void onInitView(@Nullable Bundle savedInstanceState) {
    }

    public void initView(@Nullable Bundle savedInstanceState) {
    }

    public void initViews(@Nullable Bundle savedInstanceState) {
    }

    public void initContent(@Nullable Bundle savedInstanceState) {
    }

    public void onCreateContent(@Nullable Bundle savedInstanceState) {
    }

    /**
     * The screen side that {@link #getAutoSizeDesignWidth()} dp must span.
     */
    public AutoSize.AdapterSide getAutoSizeSide() {
        return AutoSize.AdapterSide.WIDTH;
    }

    /**
     * Design size in dp of the side given by {@link #getAutoSizeSide()}.
     */
    public float getAutoSizeDesignWidth() {
        // Default 360: the screen width is scaled to span 360 dp.
        return 360;
    }

    public boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * Whether the screen may be left for the given request; screens holding unsaved work return
     * false.
     */
    public boolean canLeave(int requestCode) {
        return true;
    }

    /**
     * False when this screen already shows the given user, e.g. the chat with that user.
     */
    public boolean isOtherUser(int uid) {
        return true;
    }

    /**
     * A reminder (such as an incoming call banner) about uid is shown only on a live screen that
     * is not about that user.
     */
    public boolean canShowReminder(int uid) {
        // Both checks must hold. isOtherUser defaults to true, so only screens that override it
        // hide reminders about their own user.
        return isAlive() && isOtherUser(uid);
    }

    /**
     * Neither finishing nor destroyed.
     */
    public boolean isAlive() {
        return CommonUtils.isActivityAlive(this);
    }

    /**
     * Not yet destroyed; results arriving later are dropped by the callers.
     */
    public boolean isActive() {
        // Unlike isAlive, this stays true while the activity is finishing.
        return !isDestroyed();
    }

    @Override
    public <T> T add(T t) {
        // The releaser holds t until onDestroy clears it.
        return releaser.add(t);
    }

    /**
     * Registers the popup so it is dismissed with the activity; one popup per class.
     */
    public void addPopup(PopupWindow popup) {
        dialogPopupRegistry.registerPopup(popup);
    }

    public void dismissPopup(Class<? extends PopupWindow> type) {
        dialogPopupRegistry.dismissFor(type);
    }

    public boolean hasPopup(Class<? extends PopupWindow> type) {
        return dialogPopupRegistry.isShowingFor(type);
    }

    public boolean isPopupShowing(Class<? extends PopupWindow> type) {
        // Same check as hasPopup.
        return dialogPopupRegistry.isShowingFor(type);
    }

    /**
     * Registers the dialog so it is dismissed with the activity; one dialog per class.
     */
    public void addDialog(Dialog dialog) {
        dialogPopupRegistry.registerDialog(dialog);
    }

    public void dismissDialogs(Class<? extends Dialog> type) {
        dialogPopupRegistry.dismissFor(type);
    }

    @Override
    protected void onDestroy() {
        // Dialogs and popups are dismissed before super.onDestroy, while their window is still
        // attached.
        dialogPopupRegistry.dismissAll();
        // A null token removes every pending callback and message.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // Cleared after super.onDestroy, so the callbacks stay reachable through it; after this,
        // their weak wrappers may lose them.
        releaser.clear();
    }
}
