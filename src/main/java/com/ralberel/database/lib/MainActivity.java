/*
 * Main recipe list, whose cursor depends on how the activity was reached. A search intent queries
 * titles by substring, filter extras query one category column, and otherwise all records load
 * with the last saved scroll position restored. Typing in the search view re-queries on every
 * change. Each re-query closes the old cursor and installs a new adapter. Tapping a row stores the
 * first visible position in the inherited preferences and opens DescriptionActivity for that id.
 */
package com.ralberel.database.lib;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class MainActivity extends AbstractMainActivity implements  NavigationView.OnNavigationItemSelectedListener,
                                                                SearchView.OnQueryTextListener {

    private Cursor cursor;
    private ListView list_main;
    private int vertical_pos = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate builds the views.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);



        // Sets cursor and vertical_pos, which the adapter and setSelection below rely on.
        handleIntent(getIntent());


        list_main = findViewById(R.id.myList);
        list_main.setAdapter(new CustomCursorAdapter(this, cursor, 0));
        // Restores the saved scroll position only when handleIntent loaded the full list;
        // otherwise vertical_pos is 0.
        list_main.setSelection(vertical_pos);
        list_main.setOnItemClickListener(listListener);
        list_main.setTextFilterEnabled(true);
    }

    @Override
    public void onDestroy() {
        // Every branch of handleIntent assigns cursor, so it is set by now.
        cursor.close();

        super.onDestroy();
    }

    @Override
    public void setCustomContentView() {
        isMainScreen = true;
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Log.i("onNewIntent", "intent = " + intent.getAction());

        // setIntent must come first, because the non-search branch of handleIntent reads
        // getIntent(), not its argument.
        setIntent(intent);
        // The old cursor is released before handleIntent replaces the field.
        cursor.close();
        handleIntent(intent);

        list_main.setAdapter(new CustomCursorAdapter(this, cursor, 0));
        list_main.setSelection(vertical_pos);

    }

    private void handleIntent(Intent intent) {

        // Search and filter results always start at the top; only the full list restores a saved
        // position.
        vertical_pos = 0;   //Default scroll list position

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            cursor = myDb.selectRecordsBySearch(query, MyDB.MAIN_TITLE);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String activityName = extras.getString("activity_name", getString(R.string.app_name));
                String filter = extras.getString("filter", null);
                String filterType = extras.getString("filterType", null);

                // Both extras are needed; if either is missing, the full list is shown under the
                // app name.
                if (filter != null && filterType != null) {
                    setTitle(activityName);
                    cursor = myDb.selectRecordsByFilter(filter, filterType);
                } else {
                    setTitle(getString(R.string.app_name));
                    cursor = myDb.selectRecords();
                    // Position saved by the row click listener before opening an item.
                    vertical_pos = pref.getInt(VERTICAL_POSITION, 0);
                }
            } else {
                setTitle(getString(R.string.app_name));
                cursor = myDb.selectRecords();
                vertical_pos = pref.getInt(VERTICAL_POSITION, 0);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Ties the view to this activity's searchable configuration, so a submitted query comes
        // back as an ACTION_SEARCH intent handled in handleIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        // Typed text is handled live in onQueryTextChange below.
        searchView.setSubmitButtonEnabled(true);

        return true;
    }


    private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            TextView textID = view.findViewById(R.id.item_id);

            Intent intent = new Intent(MainActivity.this, DescriptionActivity.class);
            intent.putExtra(MyDB.MAIN_ID, textID.getText());

            // Saves where the list is scrolled so the full list can reopen at the same rows.
            pref.edit().putInt(VERTICAL_POSITION, list_main.getFirstVisiblePosition()).apply();

            startActivity(intent);

        }
    };


//******************* START SEARCH *****************************

    @Override
    public boolean onQueryTextChange(String searchText) {

        // Closes the previous cursor before replacing it. Empty text brings back the full list,
        // but at the top rather than the saved position.
        cursor.close();
        if (TextUtils.isEmpty(searchText)) {
            cursor = myDb.selectRecords();
        } else {
            cursor = myDb.selectRecordsBySearch(searchText, MyDB.MAIN_TITLE);
        }

        // A fresh adapter is needed because the cursor object itself changed.
        list_main.setAdapter(new CustomCursorAdapter(this, cursor, 0));


        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit, which sends the search intent.
        return false;
    }


//******************* END SEARCH *****************************
    public class CustomCursorAdapter extends CursorAdapter {

        public CustomCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView textID = view.findViewById(R.id.item_id);
            TextView textTitle = view.findViewById(R.id.item_title);

            TextView subTitle = view.findViewById(R.id.item_subtitle);
            ImageView imageView = view.findViewById(R.id.item_image);
            // A boolean resource switches the row icons on or off for the whole list.
            imageView.setVisibility(getResources().getBoolean(R.bool.show_list_icons) ? View.VISIBLE : View.GONE);
            ImageView favorite_img = view.findViewById(R.id.item_favorite);

            String id = cursor.getString(cursor.getColumnIndexOrThrow(MyDB.MAIN_ID));
            String title = cursor.getString(cursor.getColumnIndexOrThrow(MyDB.MAIN_TITLE));
            String favorite = cursor.getString(cursor.getColumnIndexOrThrow(MyDB.MAIN_FAVORITES));
            byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow(MyDB.MAIN_IMAGE));
            String cook_time = cursor.getString(cursor.getColumnIndexOrThrow(MyDB.MAIN_COOKTIME));
            int servings = cursor.getInt(cursor.getColumnIndexOrThrow(MyDB.MAIN_SERVINGS));
            int calories = cursor.getInt(cursor.getColumnIndexOrThrow(MyDB.MAIN_CALORIES));

            // Commas appear only between present parts: cook time "30 min", 250 calories and 4
            // servings give "30 min, 250 <cal>, 4 <serv>"; an empty cook time, 0 calories and 4
            // servings give just "4 <serv>". A zero calorie or serving count is treated as absent.
            String subtitle = cook_time +
                    ((!cook_time.isEmpty() && calories > 0) ? ", " : "")+
                    ((calories > 0) ? calories + " " + getString(R.string.subtitle_calories) : "") +
                    ((!cook_time.isEmpty() && servings > 0) || (calories > 0 && servings > 0) ? ", " : "")+
                    ((servings > 0) ? servings + " " + getString(R.string.subtitle_servings) : "");

            // A missing blob uses the placeholder drawable, and a blob that fails to decode (null
            // result) falls back to it below.
            Bitmap myBitmap = (blob != null) ? BitmapFactory.decodeByteArray(blob, 0, blob.length) :
                                                                BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
            if (myBitmap == null) {
                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
            }

            int dimension = getSquareCropDimensionForBitmap(myBitmap);
            // extractThumbnail scales and center-crops the bitmap to a square with that side.
            myBitmap = ThumbnailUtils.extractThumbnail(myBitmap, dimension, dimension);

            textID.setText(id);
            textTitle.setText(MyDB.toUpperFirstLetter(title));

            subTitle.setText(subtitle);
            imageView.setImageBitmap(myBitmap);

            // Favorites are stored as text; only "true" (any case) counts, and null or any other
            // value shows no star.
            if (Boolean.parseBoolean(favorite)) {
                favorite_img.setImageResource(R.drawable.star);
            } else {
                // Rows are recycled, so the star has to be cleared explicitly or a reused view
                // would keep a previous row's star.
                favorite_img.setImageDrawable(null);
            }
        }

    }
}
