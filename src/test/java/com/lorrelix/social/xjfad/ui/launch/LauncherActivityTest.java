/*
 * Checks that LauncherActivity, started with no saved session, starts LoginActivity and finishes
 * itself, after the same permission and language setup as the other launch tests.
 */
package com.lorrelix.social.xjfad.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.CommonUtils;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void withoutSessionOpensLoginAndFinishes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Drains the main looper so any routing posted during setup() has run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records each startActivity call; this takes the first one not yet read,
        // which must name LoginActivity.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
