package com.lorrelix.social.xjfad.manager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lorrelix.social.xjfad.bean.Lang;

import app.net.model.ApiResult;
import app.ui.lifecycle.WeakBiConsumer;

import kotlin.jvm.functions.Function0;

import retrofit2.Call;

public final class LangManager$LanguageCallback<A, B> implements WeakBiConsumer<LangManager.Lang, Call<ApiResult<Lang>>> {

    public final Context val$context;
    public final Function0 val$done;
    public final Handler val$handler;

    public LangManager$LanguageCallback(Context context, Function0 done, Handler handler) {
        this.val$context = context;
        this.val$done = done;
        this.val$handler = handler;
    }

    @Override
    public final void accept(LangManager.Lang lang, Call<ApiResult<Lang>> call) {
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

        this.val$handler.removeCallbacksAndMessages(null);
    }

}
