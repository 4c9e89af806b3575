package com.lorrelix.social.xjfad.manager;

import android.content.Context;
import android.util.Log;

import kotlin.jvm.functions.Function0;

import retrofit2.Call;

public final class LangManager$TimeoutTask implements Runnable {

    public final Call val$call;
    public final Context val$context;
    public final Function0 val$done;

    public LangManager$TimeoutTask(Call call, Context context, Function0 done) {
        this.val$call = call;
        this.val$context = context;
        this.val$done = done;
    }

    @Override
    public final void run() {
        this.val$call.cancel();
        LangManager.instance.setLanguage(this.val$context, LangManager.Lang.CHINESE);
        Log.d("LangTag", "request online timeout");
        this.val$done.invoke();
    }

}
