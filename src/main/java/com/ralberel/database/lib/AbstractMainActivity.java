/*
 * Main screen shell with a toolbar, navigation drawer, rating and remove-ads prompts, sharing and
 * the purchase dialog, built on the ad and billing base classes. onCreate wires the drawer, opens
 * MyDB and the default shared preferences, then checks both prompts, reading counters that
 * onDestroy saves back. The rate prompt appears when the stored launch counter equals a control
 * number; the remove-ads prompt appears after more than 20 days, in a launch where the rate prompt
 * is not due. Drawer items open other screens, store pages, the share chooser or the purchase
 * dialog.
 */
package com.ralberel.database.lib;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;

import com.ralberel.database.lib.skulist.AcquireFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AbstractMainActivity extends AbstractAdsActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Preference keys; the two dates are stored as milliseconds from Calendar, and the counters as
     * ints.
     */
    public static String FIRST_LAUNCH_DATE = "FIRST_LAUNCH_DATE";
    public static String LAST_SUGGESTION_REMOVE_ADS_DATE = "LAST_SUGGESTION_REMOVE_ADS_DATE";
    protected static String LAUNCH_NUMBER = "LAUNCH_NUMBER";
    protected static String CONTROL_LAUNCH_NUMBER = "CONTROL_LAUNCH_NUMBER";
    protected static String VERTICAL_POSITION = "VERTICAL_POSITION";

    protected MyDB myDb;
    protected SharedPreferences pref;

    /**
     * Counts onDestroy calls rather than onCreate calls: showRateUs5StarsDialog reads it, and
     * onDestroy increments and saves it.
     */
    protected int launchNumber = 1;
    protected int controlLaunchNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view, so the toolbar and drawer lookups below must
        // follow it.
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        myDb = new MyDB(this);
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The rate prompt must run first: it loads launchNumber and controlLaunchNumber, which the
        // remove-ads prompt compares to avoid showing both dialogs at once.
        showRateUs5StarsDialog();
        showSuggestionToRemoveAdsDialog();

    }

    /**
     * Returns the largest square size for a bitmap with the given aspect ratio.
     */
    protected int getSquareCropDimensionForBitmap(Bitmap bitmap) {
        // Takes the smaller side, so a 1080 by 720 bitmap gives 720.
        return (bitmap.getWidth() >= bitmap.getHeight()) ? bitmap.getHeight() : bitmap.getWidth();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The AppBrain exit ad is tried only when ads are not removed and the show_appbrain
            // resource flag is set; if it is not shown, back works normally.
            if (!isRemoveAds() && getResources().getBoolean(R.bool.show_appbrain)) {
                // The exit interstitial is only created once the delayed ad setup has run
                if (abrainInterstitialExit == null || !abrainInterstitialExit.show(this)) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    public void showRateUs5StarsDialog() {
        // The defaults 1 and 10 mean a fresh install is prompted once the counter, raised by one
        // in each onDestroy, reaches 10.
        launchNumber = pref.getInt(LAUNCH_NUMBER, 1);
        controlLaunchNumber = pref.getInt(CONTROL_LAUNCH_NUMBER, 10);

        Log.d("ZDNPLX_MAIN", "launchNumber = " + launchNumber + ", controlLaunchNumber = " + controlLaunchNumber);

        // Declining or cancelling moves the target 30 launches ahead, e.g. from 10 to 40, and the
        // new value is only saved in onDestroy. Accepting leaves it unchanged, so the counter
        // passes it and the dialog does not come back.
        if (launchNumber == controlLaunchNumber) {
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.rate_dialog_title)
                    .setMessage(R.string.rate_dialog_text)
                    .setNegativeButton(android.R.string.no, (dialog, which) -> controlLaunchNumber += 30)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.market_rate_link) + getPackageName()));
                        startActivity(intent);
                    })
                    .setOnCancelListener(dialog -> controlLaunchNumber += 30)
                    .create()
                    .show();
        }
    }

    public void showSuggestionToRemoveAdsDialog() {
        Log.d("ZDNPLX_MAIN", "showSuggestionToRemoveAdsDialog isRemoveAds = " + isRemoveAds());

        long currentTime = Calendar.getInstance().getTimeInMillis();

        // Records the first launch only once, with -1 marking a missing value.
        if (pref.getLong(FIRST_LAUNCH_DATE, -1) == -1) {
            pref.edit().putLong(FIRST_LAUNCH_DATE, currentTime).apply();
        }

        // With ads removed, the date is still recorded but no prompt is considered.
        if (!isRemoveAds()) {
            long startTime = pref.getLong(FIRST_LAUNCH_DATE, currentTime);
            long suggestionTime = pref.getLong(LAST_SUGGESTION_REMOVE_ADS_DATE, -1);
            long diff;

            if (suggestionTime != -1) {
                Log.d("ZDNPLX_MAIN", "showSuggestionToRemoveAdsDialog lastSuggestionDate " + suggestionTime);
                // Integer division yields whole elapsed days since the last prompt, or since the
                // first launch if there has been no prompt; 20 days and 23 hours gives 20, which
                // is not enough.
                diff = (currentTime - suggestionTime) / 1000 / 60 / 60 / 24;
            } else {
                Log.d("ZDNPLX_MAIN", "showSuggestionToRemoveAdsDialog firstLaunchDate " + startTime);
                diff = (currentTime - startTime) / 1000 / 60 / 60 / 24;
            }

            // Storing the prompt date before showing the dialog restarts the 20-day wait whether
            // or not the user buys.
            if (diff > 20 && launchNumber != controlLaunchNumber) {
                Log.d("ZDNPLX_MAIN", "showSuggestionToRemoveAdsDialog");
                pref.edit().putLong(LAST_SUGGESTION_REMOVE_ADS_DATE, currentTime).apply();

                new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setTitle(R.string.remove_ads_dialog_title)
                        .setMessage(R.string.remove_ads_dialog_text)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> showBuyDialog())
                        .create()
                        .show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every branch ends by closing the drawer below and reporting the item as handled, even
        // for ids not listed.
        if (id == R.id.nav_all) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_cuisine) {
            Intent intent = new Intent(this, FilterActivity.class);
            intent.putExtra("type", "cuisine");
            intent.putExtra("activity_name", getString(R.string.drawer_cuisine));
            startActivity(intent);
        } else if (id == R.id.nav_dish) {
            Intent intent = new Intent(this, FilterActivity.class);
            intent.putExtra("type", "dish");
            intent.putExtra("activity_name", getString(R.string.drawer_dish));
            startActivity(intent);
        } else if (id == R.id.nav_preference) {
            Intent intent = new Intent(this, FilterActivity.class);
            intent.putExtra("type", "preference");
            intent.putExtra("activity_name", getString(R.string.drawer_preference));
            startActivity(intent);
        } else if (id == R.id.nav_favorites) {
            // Favorites reuse MainActivity with a filter pair whose value is the string "true".
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("activity_name", getString(R.string.drawer_favorites));
            intent.putExtra("filterType", "favorites");
            intent.putExtra("filter", String.valueOf(true));
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            doShare();
        } else if (id == R.id.nav_remove_ads) {
            showBuyDialog();
        } else if (id == R.id.nav_rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_rate_link) + getPackageName()));
            startActivity(intent);
        } else if (id == R.id.nav_allapps) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_all_apps_link)));
            startActivity(intent);
        } else if (id == R.id.nav_policy) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.policy_link)));
            startActivity(intent);
        } else if (id == R.id.nav_app1) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Store links join the rate link base, the other app's id and the utm suffix string.
            intent.setData(Uri.parse(getString(R.string.market_rate_link) + getString(R.string.market_app1) + getString(R.string.utm_link)));
            startActivity(intent);
        } else if (id == R.id.nav_app2) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_rate_link) + getString(R.string.market_app2) + getString(R.string.utm_link)));
            startActivity(intent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows the purchase dialog unless it is already shown.
     */
    public void showBuyDialog() {
        Log.d("ZDNPLX_INAPP", "Purchase button clicked.");

        // Kept across calls so the same fragment is reused, and isAcquireFragmentShown prevents
        // showing it twice.
        if (mAcquireFragment == null) {
            mAcquireFragment = new AcquireFragment();
        }

        if (!isAcquireFragmentShown()) {
            mAcquireFragment.show(getSupportFragmentManager(), DIALOG_TAG);

            // If the billing response code is already above -1, the fragment is told at once;
            // otherwise it relies on onBillingManagerSetupFinished.
            if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() > -1) {
                mAcquireFragment.onManagerReady(this);
            }
        }
    }

    public void doShare() {

        // share_body is a format string that takes the app name and the package id; the result is
        // HTML.
        String shareBody = String.format(getString(R.string.share_body), getString(R.string.app_name), getPackageName());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The base intent carries the HTML-parsed text with an e-mail MIME type, and the chooser
        // built from it is extended with extra targets below.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareBody));

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.setType("message/rfc822");
        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0);
        List<LabeledIntent> intentList = new ArrayList<>();

        Intent chooser = Intent.createChooser(intent, getString(R.string.share_chooser_text));

        // Candidates come from a text/plain query, independent of the base intent's e-mail type;
        // apps matching none of the checks are skipped.
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            String activityName = ri.activityInfo.name;

            // An email app narrows the base intent to that package instead of adding an entry.
            if (packageName.contains("android.email")) {
                intent.setPackage(packageName);
            } else if (activityName.contains("twitter.android.composer")
                    || packageName.contains("facebook") || packageName.contains("plus") || packageName.contains("vkontakte")) {
                // Matching apps get an explicit component so the chooser opens that exact
                // activity, and most branches pass the share body as a raw string rather than
                // parsed HTML.
                Intent targetIntent = new Intent();
                targetIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                targetIntent.setAction(Intent.ACTION_SEND);
                targetIntent.setType("text/plain");

                if (packageName.contains("twitter")) {
                    targetIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                } else if (packageName.contains("facebook")) {
                    targetIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                } else if (packageName.contains("android.gm")) {
                    targetIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareBody));
                    targetIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    targetIntent.setType("message/rfc822");
                } else if (packageName.contains("plus")) {
                    targetIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                } else if (packageName.contains("vkontakte")) {
                    targetIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                }

                intentList.add(new LabeledIntent(targetIntent, packageName, ri.loadLabel(
                        getPackageManager()), ri.icon));
            }
        }
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList
                .size()]);
        // The labeled intents appear in the chooser next to the targets found for the base intent.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        startActivity(chooser);
    }

    @Override
    public void onDestroy() {
        // Super runs first, which cancels any pending ad setup and destroys the AdMob banner; then
        // the counters are saved, so the next launch sees the raised launchNumber and any moved
        // controlLaunchNumber.
        super.onDestroy();

        launchNumber++;
        pref.edit().putInt(LAUNCH_NUMBER, launchNumber).putInt(CONTROL_LAUNCH_NUMBER, controlLaunchNumber).apply();

        myDb.closeDB();
    }
}
