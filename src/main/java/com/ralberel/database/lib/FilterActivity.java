/*
 * Lists the categories of one kind (cuisine, dish or preference) that at least one recipe refers
 * to, and opens the recipe list filtered by the tapped one. The "type" extra picks the query in
 * onCreate, the columns and icon in bindView, and the filterType sent on click, so all three must
 * agree. The activity owns the cursor and the MyDB and closes both in onDestroy.
 */
package com.ralberel.database.lib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class FilterActivity extends AbstractAdsActivity {

    private String type;
    private MyDB myDb;
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myDb = new MyDB(this);
        cursor = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // "cuisine" is used when the key is absent. Without extras no query runs and cursor
            // stays null, and so does a type other than the three below.
            type = extras.getString("type", "cuisine");
            setTitle(extras.getString("activity_name", getString(R.string.app_name)));

            if (type.equals("cuisine")) {
                cursor = myDb.selectCuisine();
            } else if (type.equals("dish")) {
                cursor = myDb.selectDish();
            } else if (type.equals("preference")) {
                cursor = myDb.selectPreference();
            }

        }

        ListView list = findViewById(R.id.myList);
        // With a null cursor the adapter simply shows no rows.
        list.setAdapter(new CustomCursorAdapter(this, cursor, 0));
        list.setOnItemClickListener(listListener);

    }

    @Override
    public void onDestroy() {
        // cursor can be null here, per the cases in onCreate.
        if (cursor != null) {
            cursor.close();
        }
        myDb.closeDB();

        super.onDestroy();
    }

    @Override
    public void setCustomContentView() {
        setContentView(R.layout.activity_filter);
    }


    private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The row's id is read back from the hidden item_id text that bindView filled, not
            // from the position or id arguments.
            TextView textID = view.findViewById(R.id.item_id);
            TextView textTitle = view.findViewById(R.id.item_title);

            Intent intent = new Intent(FilterActivity.this, MainActivity.class);
            intent.putExtra("filter", textID.getText());
            intent.putExtra("activity_name", textTitle.getText());

            // MainActivity passes filterType to MyDB.selectRecordsByFilter, which uses it as the
            // column name, so it must be one of the recipe table's cuisine, dish or preference
            // columns.
            if (type.equals("cuisine")) {
                intent.putExtra("filterType", "cuisine");
            } else if (type.equals("dish")) {
                intent.putExtra("filterType", "dish");
            } else if (type.equals("preference")) {
                intent.putExtra("filterType", "preference");
            }

            startActivity(intent);
        }
    };

    /**
     * Binds rows of the category cursors from MyDB. Those queries select _id, which CursorAdapter
     * needs, plus a name column that depends on type.
     */
    public class CustomCursorAdapter extends CursorAdapter {

        public CustomCursorAdapter(Context context, Cursor c, int flags) {
            // The flags argument is ignored and 0 is passed, so the adapter does not register a
            // content observer for requery.
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_item_filter, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView textTitle = view.findViewById(R.id.item_title);
            TextView textId = view.findViewById(R.id.item_id);
            ImageView imageView = view.findViewById(R.id.item_image);

            String id = null;
            String title = null;
            Drawable drawable = null;

            // Each kind reads its own name column and gets a fixed icon. For an unknown type the
            // row gets null text and no image.
            if (type.equals("cuisine")) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(MyDB.MAIN_ID));
                title = cursor.getString(cursor.getColumnIndexOrThrow(MyDB.CUISINE_NAME));
                drawable = ContextCompat.getDrawable(FilterActivity.this, R.drawable.chef);
            } else if (type.equals("dish")) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(MyDB.MAIN_ID));
                title = cursor.getString(cursor.getColumnIndexOrThrow(MyDB.DISH_NAME));
                drawable = ContextCompat.getDrawable(FilterActivity.this, R.drawable.cake);
            } else if (type.equals("preference")) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(MyDB.MAIN_ID));
                title = cursor.getString(cursor.getColumnIndexOrThrow(MyDB.PREFERENCE_NAME));
                drawable = ContextCompat.getDrawable(FilterActivity.this, R.drawable.cupcake);
            }

            textTitle.setText(title);
            textId.setText(id);
            imageView.setImageDrawable(drawable);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow returns to the parent screen instead of finishing via the default handler.
        if(item.getItemId() == android.R.id.home) {

            NavUtils.navigateUpFromSameTask(this);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
