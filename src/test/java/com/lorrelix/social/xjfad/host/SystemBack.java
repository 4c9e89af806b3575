package com.lorrelix.social.xjfad.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity's own back handling as Android runs it (robolectric.properties): Robolectric's
 * ShadowActivity.onBackPressed marks the activity finished and skips the app's finish() overrides.
 * On a device the back key reaches Activity.onBackPressed (after the app's own overrides and
 * androidx's dispatcher), which has the system finish the activity through finishAfterTransition().
 */
@Implements(Activity.class)
public class SystemBack extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        // Goes through finishAfterTransition so that the app's finish() overrides run, as they do
        // on a device. The shadow's own version would skip them.
        activity.finishAfterTransition();
    }
}
