/*
 * Shows one catalog item, chosen by the id passed in the launching intent, and lets the user
 * toggle its favorite flag. onCreate opens a MyDB, loads the item and fills the text, image and
 * title. The favorite star's icon follows the cached item, and after each toggle the item is read
 * again from the database. Back and Up both go through showInterstitial before navigating up to
 * the parent screen. A background task fetches the item's web page and only logs image URLs from
 * it. The database is closed in onDestroy.
 */
package com.ralberel.database.lib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DescriptionActivity extends AbstractAdsActivity {

    private MyDB myDb;
    private String catalogItemId;
    private CatalogItem catalogItem;

    private static int INTERSTITIAL_EVERY = 3;  //Show Interstitial Ads with a chance of one in 3


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "1" default applies only when extras exist but lack the key; with no extras at
            // all, catalogItemId stays null.
            catalogItemId = extras.getString(MyDB.MAIN_ID, "1");
        }

        myDb = new MyDB(this);
        // Assigned before the task starts on the next line, because doInBackground reads
        // catalogItem.getUrl() from this field.
        catalogItem = myDb.selectItem(catalogItemId);

        new JsoupAsyncTask().execute();


        TextView desc_text = findViewById(R.id.description_id);
        // The stored text is parsed as HTML, and the two <br> tags put a blank line between
        // ingredients and description.
        desc_text.setText(Html.fromHtml(catalogItem.getIngredients() + "<br><br>" + catalogItem.getDescription()));

        ImageView imageView = findViewById(R.id.image_id);
        // selectItem leaves the image null when the row has no blob, and GONE then removes the
        // view from the layout so it takes no space.
        if (catalogItem.getImage() != null) {
            imageView.setImageBitmap(catalogItem.getImage());
        } else {
            imageView.setVisibility(View.GONE);
        }

        setTitle(MyDB.toUpperFirstLetter(catalogItem.getTitle()));

    }


    @Override
    public void onDestroy() {
        // Closes the connection this activity opened in onCreate before the base class tears down.
        myDb.closeDB();

        super.onDestroy();
    }

    @Override
    public void setCustomContentView() {
        setContentView(R.layout.activity_description);
    }

    private void showInterstitial() {
        //Show Interstitial with a chance of one in 3
        Random r = new Random();
        // Gives 1..1000, and 333 of those values are multiples of 3: 999 shows the ad, 1000 does
        // not.
        int random = r.nextInt(1000) + 1;
        Log.d("ZDNPLX_ADS", "Random number = " + random);
        if (random % INTERSTITIAL_EVERY == 0) {
            displayInterstitial();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back acts like Up and goes to the parent screen.
        showInterstitial();
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_description, menu);

        if (menu != null) {

            // The icon reflects the favorite state cached when the menu is built.
            if (catalogItem.isFavorite()) {
                menu.findItem(R.id.add_favorite).setIcon(R.drawable.star);
            } else {
                menu.findItem(R.id.add_favorite).setIcon(R.drawable.star_bw);
            }
        }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.add_favorite) {

            // Decides from the cached item, then writes the opposite state to the database.
            if (catalogItem.isFavorite()) {
                item.setIcon(R.drawable.star_bw);
                myDb.removeFromFavorites(catalogItemId);
            } else {
                item.setIcon(R.drawable.star);
                myDb.addToFavorites(catalogItemId);
            }
            // Re-reading keeps isFavorite in step with the database; without it a second tap would
            // repeat the same branch.
            catalogItem = myDb.selectItem(catalogItemId);

            return true;
        }

        // Up arrow: same interstitial chance as Back, then navigate to the parent.
        if (id == android.R.id.home) {
            showInterstitial();

            NavUtils.navigateUpFromSameTask(this);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Loads the item's web page and logs the URLs of its large images
    private class JsoupAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. The 30 second timeout bounds the wait, and ignoreHttpErrors
         * makes error-status pages parse instead of throw. An IOException is printed and the task
         * still returns null.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Document jsoupDoc;
                //Connecting to website
                jsoupDoc = Jsoup.connect(catalogItem.getUrl()).
                        userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36").
                        timeout(30*1000).
                        ignoreHttpErrors(true).
                        get();

                Log.d("ZDNPLX", "url = " + catalogItem.getUrl());


                //Getting images with class "largeImg" inside span elements
                Elements thumbnailsElements = jsoupDoc.select("span img.largeImg");
                for (Element image : thumbnailsElements) {
                    String src = image.attr("src");
                    // Rewrites only the first path match, for example "//x/large/a.jpg" becomes
                    // "//x/originalxl/a.jpg", then logged with "http:" in front.
                    src = src.replaceFirst("/large/", "/originalxl/");
                    Log.d("ZDNPLX", "thumbnailsElements = http:" + src);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

}
