/*
 * Robolectric tests of MainActivity's app-level jobs: sharing, store and policy links, the rate
 * and remove-ads prompts, the purchase dialog with billing, and ad loading. State is shared
 * through the default SharedPreferences and through the static "paid" and "owned" fields of
 * BillingClient, which the tests write by reflection. Those static fields outlive a single test,
 * so the @After hook resets them. Most flows need idle(...) from CatalogJobsTest after an action,
 * so that posted fragment transactions, dialogs and delayed ad loads actually run.
 */
package com.ralberel.database.lib;

import static com.ralberel.database.lib.CatalogJobsTest.drawer;
import static com.ralberel.database.lib.CatalogJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.ralberel.database.lib.skulist.AcquireFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, used to back-date the preference timestamps.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * This is the same store the activity uses for its launch counters and prompt dates.
     */
    private static SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns an accessible field declared on BillingClient, found by name.
     */
    private static Field store(String name) throws Exception {
        Field field = BillingClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Only tests set the billing stand-in to paid. */
    private static void setPaid(boolean paid) throws Exception {
        // The null receiver works because "paid" is static. It makes purchase flows answer OK
        // instead of an error.
        store("paid").setBoolean(null, paid);
        // Going back to unpaid also empties the "owned" map, so nothing bought in one test is
        // still owned in the next.
        if (!paid) {
            ((Map<?, ?>) store("owned").get(null)).clear();
        }
    }

    @After
    public void unpaid() throws Exception {
        setPaid(false);
    }

    /**
     * Returns null unless the latest dialog is still showing, so a dialog that was dismissed
     * earlier does not count.
     */
    private static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * Returns the messages logged under the tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Finds the dialog by the same tag the activity uses to show it, so a second show can be
     * detected.
     */
    private static AcquireFragment purchaseDialog(MainActivity activity) {
        return (AcquireFragment) activity.getSupportFragmentManager().findFragmentByTag(AbstractInAppActivity.DIALOG_TAG);
    }

    /**
     * Casts every child to Button, so the dialog must be past its loading text, which is a
     * TextView.
     */
    private static List<Button> products(AcquireFragment fragment) {
        List<Button> rows = new ArrayList<>();
        ViewGroup view = (ViewGroup) fragment.getView();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add((Button) view.getChildAt(i));
        }
        return rows;
    }

    /** Opens the purchase dialog from the drawer and buys its row with the stand-in set to paid. */
    private static void buyPaid(MainActivity activity, int row) throws Exception {
        // The drawer item opens the purchase dialog instead of starting an activity, and idle(0)
        // commits the fragment.
        drawer(activity, R.id.nav_remove_ads);
        idle(0);
        // Set after the dialog is open and before the click, so only this flow is paid.
        setPaid(true);
        products(purchaseDialog(activity)).get(row).performClick();
        // Lets the purchase result reach InAppController and the UI refresh before the caller
        // asserts.
        idle(0);
    }

    private static MainActivity start() {
        // setup() runs create, start and resume, which also runs the launch-count and prompt
        // logic.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void shareOffersTheAppMessageWithLabelledEntries() {
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.composer.ShareActivity";
        facebook.nonLocalizedLabel = "Facebook";
        ResolveInfo email = new ResolveInfo();
        email.activityInfo = new ActivityInfo();
        email.activityInfo.packageName = "com.android.email";
        email.activityInfo.name = "com.android.email.Compose";
        Intent plainText = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Registers two plain-text targets, so the chooser has one target besides the email
        // client.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(plainText, Arrays.asList(facebook, email));

        Intent chooser = drawer(start(), R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = "Try Recipes: market://details?id=com.ralberel.database.lib";
        assertEquals(body, message.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals("Recipes", message.getStringExtra(Intent.EXTRA_SUBJECT));
        // The main intent is an email message aimed at the email package, and its text contains no
        // markup.
        assertEquals("message/rfc822", message.getType());
        assertEquals("com.android.email", message.getPackage());

        Parcelable[] entries = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The email target is not repeated among the extra entries; only the other target gets a
        // labelled entry, and its text carries bold markup.
        assertEquals(1, entries.length);
        LabeledIntent entry = (LabeledIntent) entries[0];
        assertEquals("Facebook", entry.getNonLocalizedLabel().toString());
        assertEquals("com.facebook.katana", entry.getComponent().getPackageName());
        assertEquals("Try <b>Recipes</b>: market://details?id=com.ralberel.database.lib", entry.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeAndPolicyEntriesOpenTheirLinks() {
        MainActivity activity = start();
        // Only the two sibling-app entries get the referrer appended to their store link.
        String referrer = "&referrer=utm_source%3Dshare%26utm_medium%3Ddrawer";
        Object[][] links = {
                {R.id.nav_rate, "market://details?id=com.ralberel.database.lib"},
                {R.id.nav_allapps, "market://search?q=pub:ralberel"},
                {R.id.nav_policy, "https://example.com/privacy-policy.html"},
                {R.id.nav_app1, "market://details?id=com.ralberel.database.app1" + referrer},
                {R.id.nav_app2, "market://details?id=com.ralberel.database.app2" + referrer},
        };
        for (Object[] link : links) {
            Intent intent = drawer(activity, (int) link[0]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
    }

    @Test
    public void rateDialogShowsOnTheTenthLaunchAndYesOpensTheStore() {
        // Nine launches, each created and destroyed, and none of them shows a dialog.
        for (int launch = 1; launch < 10; launch++) {
            Robolectric.buildActivity(MainActivity.class).setup().destroy();
            assertNull(latestDialog());
        }
        // After those nine launches the stored count reads 10, and the next start shows the rate
        // dialog.
        assertEquals(10, pref().getInt(AbstractMainActivity.LAUNCH_NUMBER, 0));

        MainActivity activity = start();
        AlertDialog dialog = latestDialog();
        assertEquals("Rate the app", title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.ralberel.database.lib", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noOrCancelMovesTheRatePromptThirtyLaunchesOn() {
        pref().edit().putInt(AbstractMainActivity.LAUNCH_NUMBER, 10).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The negative button and a cancel give the same result, a 30-launch delay.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        controller.destroy();
        assertEquals(11, pref().getInt(AbstractMainActivity.LAUNCH_NUMBER, 0));
        assertEquals(40, pref().getInt(AbstractMainActivity.CONTROL_LAUNCH_NUMBER, 0));

        pref().edit().putInt(AbstractMainActivity.LAUNCH_NUMBER, 39).apply();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertNull(latestDialog());

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        latestDialog().cancel();
        idle(0);
        controller.destroy();
        assertEquals(70, pref().getInt(AbstractMainActivity.CONTROL_LAUNCH_NUMBER, 0));
    }

    @Test
    public void removeAdsPromptAfterTwentyDaysOpensThePurchaseDialog() {
        // 21 days after the first launch, with no earlier prompt, is enough for the remove-ads
        // prompt.
        pref().edit().putLong(AbstractMainActivity.FIRST_LAUNCH_DATE, System.currentTimeMillis() - 21 * DAY).apply();
        MainActivity activity = start();
        AlertDialog dialog = latestDialog();
        assertEquals("Remove ads", title(dialog));
        // Yes opens the purchase dialog instead of leaving the app.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(purchaseDialog(activity).isVisible());
    }

    @Test
    public void removeAdsPromptCountsWholeDaysFromTheLastPromptAndGivesWayToTheRateDialog() {
        // One fixed "now" lets each back-dated value and the final timestamp check be compared
        // exactly.
        long now = System.currentTimeMillis();
        // 20 days and 23 hours are 20 whole days: no prompt.
        pref().edit().putLong(AbstractMainActivity.FIRST_LAUNCH_DATE, now - 21 * DAY + DAY / 24).apply();
        start();
        assertNull(latestDialog());

        // Counted from the last prompt, not from the first launch.
        pref().edit().putLong(AbstractMainActivity.FIRST_LAUNCH_DATE, now - 100 * DAY)
                .putLong(AbstractMainActivity.LAST_SUGGESTION_REMOVE_ADS_DATE, now - 10 * DAY).apply();
        // 100 days since the first launch but only 10 since the last prompt gives no prompt, so
        // the last-prompt date takes priority.
        start();
        assertNull(latestDialog());
        pref().edit().putLong(AbstractMainActivity.LAST_SUGGESTION_REMOVE_ADS_DATE, now - 22 * DAY).apply();
        start();
        assertEquals("Remove ads", title(latestDialog()));
        latestDialog().dismiss();
        // Showing the prompt stamps the current time, which restarts the 20-day wait.
        assertTrue(pref().getLong(AbstractMainActivity.LAST_SUGGESTION_REMOVE_ADS_DATE, 0) >= now);

        // On the rate dialog's launch only the rate dialog shows.
        pref().edit().putLong(AbstractMainActivity.LAST_SUGGESTION_REMOVE_ADS_DATE, now - 22 * DAY)
                .putInt(AbstractMainActivity.LAUNCH_NUMBER, 10).apply();
        start();
        assertEquals("Rate the app", title(latestDialog()));
        // The remove-ads date is left untouched, so that prompt is only put off and not counted as
        // shown.
        assertEquals(now - 22 * DAY, pref().getLong(AbstractMainActivity.LAST_SUGGESTION_REMOVE_ADS_DATE, 0));
    }

    @Test
    public void purchaseDialogShowsOnceAndAnUnpaidPurchaseIsAnswered() {
        MainActivity activity = start();
        // Opening the dialog twice must not stack two copies.
        drawer(activity, R.id.nav_remove_ads);
        idle(0);
        drawer(activity, R.id.nav_remove_ads);
        idle(0);
        int shown = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            shown += fragment instanceof AcquireFragment ? 1 : 0;
        }
        assertEquals(1, shown);

        List<Button> rows = products(purchaseDialog(activity));
        assertEquals(3, rows.size());
        assertEquals("Buy: Remove ads", rows.get(0).getText().toString());
        assertEquals("Buy: Gold, monthly", rows.get(1).getText().toString());
        assertEquals("Buy: Gold, yearly", rows.get(2).getText().toString());

        // The billing client is still unpaid, so the flow answers with an error code that the
        // activity shows as an alert.
        rows.get(0).performClick();
        idle(0);
        assertEquals("The purchase did not go through (code 3).", shadowOf(latestDialog()).getMessage().toString());
        assertFalse(activity.isRemoveAds());
        // The row stays enabled, so the user can try again.
        assertTrue(products(purchaseDialog(activity)).get(0).isEnabled());
    }

    @Test
    public void aPaidPurchaseRemovesTheAdsAndShowsTheProductOwned() throws Exception {
        MainActivity activity = start();
        // Waits for the one-second delayed ad load, so both ad views are visible before the
        // purchase.
        idle(1000);
        View banner = activity.findViewById(R.id.adView);
        View appLovin = activity.findViewById(R.id.applovin_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, appLovin.getVisibility());

        buyPaid(activity, 0);

        assertTrue(activity.isRemovedAdsPurchased());
        assertTrue(activity.isRemoveAds());
        // Both the banner and the fallback container are hidden right after the purchase, without
        // restarting the screen.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, appLovin.getVisibility());
        Button owned = products(purchaseDialog(activity)).get(0);
        assertEquals("Remove ads: owned", owned.getText().toString());
        assertFalse(owned.isEnabled());

        // The purchase is owned from now on: a new screen loads no ads.
        ShadowLog.clear();
        // A new screen created after the purchase logs only the first ad-init line and never the
        // start line, so no ad loading begins.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, drawer(activity, R.id.nav_cuisine)).setup().get();
        idle(1000);
        assertEquals(View.GONE, filter.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, filter.findViewById(R.id.applovin_container).getVisibility());
        assertEquals(Arrays.asList("inside initializeAdLibs"), logs("ZDNPLX_ADS"));
    }

    @Test
    public void eachGoldSubscriptionAloneRemovesTheAds() throws Exception {
        for (int row = 1; row <= 2; row++) {
            // Reset on each pass because both subscriptions are bought within one test.
            setPaid(false);
            MainActivity activity = start();
            buyPaid(activity, row);
            assertFalse(activity.isRemovedAdsPurchased());
            // Row 1 is the monthly subscription and row 2 the yearly one; either flag alone makes
            // isRemoveAds true.
            assertEquals(row == 1, activity.isGoldMonthlySubscribed());
            assertEquals(row == 2, activity.isGoldYearlySubscribed());
            assertTrue(activity.isRemoveAds());
        }
    }

    @Test
    public void purchaseDialogIsRestoredAfterRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        drawer(controller.get(), R.id.nav_remove_ads);
        idle(0);
        // After recreation the fragment manager restores the dialog under the same tag.
        controller.recreate();
        idle(0);
        AcquireFragment restored = purchaseDialog(controller.get());
        assertTrue(controller.get().isAcquireFragmentShown());
        // The rows show products instead of the loading text, so the restored fragment got its
        // billing provider again.
        assertEquals("Buy: Remove ads", products(restored).get(0).getText().toString());
    }

    @Test
    public void adsLoadOneSecondAfterCreationAndFallBackToAppLovin() {
        MainActivity activity = start();
        View banner = activity.findViewById(R.id.adView);
        ViewGroup appLovin = activity.findViewById(R.id.applovin_container);
        // At 900 ms the banner is still hidden, and it turns visible once the one-second delay
        // passes.
        idle(900);
        assertEquals(View.GONE, banner.getVisibility());
        idle(100);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, appLovin.getVisibility());
        // The banner fails to load, so the fallback network's view is added to its container.
        assertEquals(1, appLovin.getChildCount());
        // The order of these log lines is the ad waterfall: initialize, start, banner failure,
        // then the fallback's no-fill.
        assertEquals(Arrays.asList("inside initializeAdLibs", "START initializeAdLibs", "AdMob banner failed, errorCode = 3",
                "Apploving banner no-fill: No ads are currently available for this device/country"), logs("ZDNPLX_ADS"));

        // Other screens also ask for an interstitial: AdMob first, then AppLovin.
        ShadowLog.clear();
        // The filter screen also requests an interstitial, and both networks log a failure for it.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, drawer(activity, R.id.nav_dish)).setup().get();
        idle(1000);
        assertEquals(Arrays.asList("inside initializeAdLibs", "AdMob banner failed, errorCode = 3",
                "AdMob intestitial onAdFailedToLoad, errorCode = 3",
                "Apploving banner no-fill: No ads are currently available for this device/country",
                "Applovin Interstitial error load code = 204"), logs("ZDNPLX_ADS"));
        // With no interstitial loaded, the call shows no dialog and starts no activity.
        filter.displayInterstitial();
        assertNull(latestDialog());
        assertNull(shadowOf(filter).getNextStartedActivity());
    }
}
