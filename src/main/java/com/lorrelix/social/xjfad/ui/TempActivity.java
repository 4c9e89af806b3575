/*
 * Inflates the activity_temp layout in initView; the screen has no other setup, listeners or state
 * of its own.
 */
package com.lorrelix.social.xjfad.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;

public class TempActivity extends BaseActivity {

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_temp);

    }
}
