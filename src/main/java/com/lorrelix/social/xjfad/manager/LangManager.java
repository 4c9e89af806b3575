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

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import retrofit2.Call;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LangManager {
    @NotNull
    public static final LangManager instance;

    public final void initLanguage(@NotNull Context context, @NotNull final Function0<Unit> done) {
        LangManager.Lang savedLang = this.getSavedLang(context);
        if (savedLang == LangManager.Lang.UG || "vivo".equals("wyime")) {
            Log.d("LangTag", "get last language is ug");
            this.setLanguage(context, LangManager.Lang.UG);
            done.invoke();
        } else {
            for (String packageName : DeviceUtils.helper.getPackageNames()) {
                boolean installed = DeviceUtils.helper.isAppInstalled(context, packageName);
                if (installed) {
                    Log.d("LangTag", "installed ug app " + packageName);
                    this.setLanguage(context, LangManager.Lang.UG);
                    done.invoke();
                    return;
                }
            }

            // Ask the server for the language; fall back to Chinese if it has not answered in 5 seconds
            final Handler handler = new Handler(Looper.getMainLooper());
            Call<ApiResult<com.lorrelix.social.xjfad.bean.Lang>> call = ((ApiRequests.MiscApi) null).fetchLanguage(new LangManager$LanguageCallback<>(context, done, handler));
            handler.postDelayed(new LangManager$TimeoutTask(call, context, done), 5000L);
        }

    }

    @Nullable
    public final LangManager.Lang getSavedLang(@NotNull Context context) {
        LangManager.Lang lang = null;
        String langName = CommonUtils.getPrefString("app_lang_setting");
        if (!TextUtils.isEmpty(langName)) {
            lang = LangManager.Lang.valueOf(langName);
        }

        return lang;
    }

    public final void setLanguage(@NotNull Context context, @Nullable LangManager.Lang lang) {
        if (lang != null) {
            Locale locale;
            Log.d("LangTag", "set and save language " + lang);
            if (lang == LangManager.Lang.UG) {
                locale = new Locale("ug", "CN");
            } else {
                locale = new Locale("zh", "CN");
            }

            DeviceUtils.helper.setLocale(context, locale);
            DeviceUtils.helper.setLocale(BaseApp.sApp, locale);
            Application app = BaseApp.sApp;
            DeviceUtils.helper.setLocale(app.getBaseContext(), locale);
            if (this.getSavedLang(context) != lang) {
                CommonUtils.setPrefString("app_lang_setting", lang.name());
            }
        }
    }

    public static enum Lang {
        UG,
        CHINESE;
    }

    static {
        LangManager manager = new LangManager();
        instance = manager;
    }
}
