/*
 * Chooses and applies the app's display language, Uyghur or Chinese, at startup, then calls a
 * completion callback once a choice is made. A saved Uyghur choice applies at once; otherwise an
 * installed package from a device helper's list selects Uyghur; otherwise the server is asked
 * while a 5-second main-thread timer waits. The timer cancels the call before applying Chinese,
 * and the response callback skips a cancelled call and clears the timer. The choice is stored in
 * preferences by enum name and read back by getSavedLang.
 */
package com.lorrelix.social.xjfad.manager;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lorrelix.social.xjfad.base.BaseApp;

import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.downtime.ApiRequests;
import app.net.model.ApiResult;
import app.ui.lifecycle.WeakBiConsumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import retrofit2.Call;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LangManager {
    @NotNull
    public static final LangManager instance;

    /**
     * done runs before this returns on the saved or installed-app path, and later from the
     * callback or timer on the network path. A saved Chinese choice does not short-circuit and
     * still goes through the package check and the request.
     */
    public final void initLanguage(@NotNull Context context, @NotNull final Function0<Unit> done) {
        LangManager.Lang savedLang = this.getSavedLang(context);
        if (savedLang == LangManager.Lang.UG || "vivo".equals("wyime")) {
            Log.d("LangTag", "get last language is ug");
            this.setLanguage(context, LangManager.Lang.UG);
            done.invoke();
        } else {
            for (String packageName : DeviceUtils.Helper.INSTANCE.getPackageNames()) {
                boolean installed = DeviceUtils.Helper.isAppInstalled(context, packageName);
                if (installed) {
                    Log.d("LangTag", "installed ug app " + packageName);
                    this.setLanguage(context, LangManager.Lang.UG);
                    done.invoke();
                    return;
                }
            }

            // Ask the server for the language; fall back to Chinese if it has not answered in 5 seconds
            final Handler handler = new Handler(Looper.getMainLooper());
            Call<ApiResult<com.lorrelix.social.xjfad.bean.Lang>> call = ApiRequests.MiscApi.fetchLanguage(new LanguageCallback(context, done, handler));
            // This handler carries only the timer, so LanguageCallback can clear it with
            // removeCallbacksAndMessages(null) without affecting other work.
            handler.postDelayed(new TimeoutTask(call, context, done), 5000L);
        }

    }

    @Nullable
    public final LangManager.Lang getSavedLang(@NotNull Context context) {
        LangManager.Lang lang = null;
        String langName = CommonUtils.getPrefString("app_lang_setting");
        if (!TextUtils.isEmpty(langName)) {
            // valueOf throws IllegalArgumentException when the stored text is not exactly UG or
            // CHINESE; an empty or missing preference yields null.
            lang = LangManager.Lang.valueOf(langName);
        }

        return lang;
    }

    /**
     * A null lang does nothing. The locale goes to the given context, the application and its base
     * context so resources resolved through any of them agree; UG maps to ug_CN and any other
     * value to zh_CN.
     */
    public final void setLanguage(@NotNull Context context, @Nullable LangManager.Lang lang) {
        if (lang != null) {
            Locale locale;
            Log.d("LangTag", "set and save language " + lang);
            if (lang == LangManager.Lang.UG) {
                locale = new Locale("ug", "CN");
            } else {
                locale = new Locale("zh", "CN");
            }

            DeviceUtils.Helper.setLocale(context, locale);
            DeviceUtils.Helper.setLocale(BaseApp.sApp, locale);
            Application app = BaseApp.sApp;
            DeviceUtils.Helper.setLocale(app.getBaseContext(), locale);
            // Writes the preference only when it differs from the stored value, which avoids a
            // redundant write.
            if (this.getSavedLang(context) != lang) {
                CommonUtils.setPrefString("app_lang_setting", lang.name());
            }
        }
    }

    public static enum Lang {
        UG,
        CHINESE;
    }

    /**
     * Falls back to Chinese when the language request has not answered in time.
     */
    public static final class TimeoutTask implements Runnable {

        public final Call val$call;
        public final Context val$context;
        public final Function0 val$done;

        public TimeoutTask(Call call, Context context, Function0 done) {
            this.val$call = call;
            this.val$context = context;
            this.val$done = done;
        }

        @Override
        public final void run() {
            // Cancelling first marks the call, so a response arriving afterwards is ignored by
            // LanguageCallback instead of applying a second language and calling done again.
            this.val$call.cancel();
            LangManager.instance.setLanguage(this.val$context, LangManager.Lang.CHINESE);
            Log.d("LangTag", "request online timeout");
            this.val$done.invoke();
        }

    }

    /**
     * Applies the server's language (Chinese when it sent none) unless the request was cancelled
     * by the timeout, then drops the pending timeout.
     */
    public static final class LanguageCallback implements WeakBiConsumer<LangManager.Lang, Call<ApiResult<com.lorrelix.social.xjfad.bean.Lang>>> {

        public final Context val$context;
        public final Function0 val$done;
        public final Handler val$handler;

        public LanguageCallback(Context context, Function0 done, Handler handler) {
            this.val$context = context;
            this.val$done = done;
            this.val$handler = handler;
        }

        @Override
        public final void accept(LangManager.Lang lang, Call<ApiResult<com.lorrelix.social.xjfad.bean.Lang>> call) {
            // A cancelled call means the timer has already chosen Chinese and called done, so
            // nothing is applied here.
            if (call != null && !call.isCanceled()) {
                LangManager.Lang resolvedLang;
                if (lang != null) {
                    resolvedLang = lang;
                } else {
                    resolvedLang = LangManager.Lang.CHINESE;
                }

                Log.d("LangTag", "request online language " + lang);
                LangManager.instance.setLanguage(this.val$context, resolvedLang);
                this.val$done.invoke();
            }

            // Runs on every path, the cancelled one included, so the 5-second timer cannot fire
            // after a response has been handled.
            this.val$handler.removeCallbacksAndMessages(null);
        }

    }

    static {
        // Eager singleton created when the class loads; it has no instance fields, and the chosen
        // language lives in preferences and locales.
        LangManager manager = new LangManager();
        instance = manager;
    }
}
