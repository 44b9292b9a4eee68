package com.ralberel.database.lib;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric has no task stack, so navigating up does nothing there. This shadow, set for every
 * test in robolectric.properties, does what the system does: it starts the parent and finishes
 * the activity.
 */
@Implements(Activity.class)
public class ShadowNavigateUp extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        activity.startActivity(upIntent);
        activity.finish();
        return true;
    }
}
