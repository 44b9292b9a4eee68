/*
 * Wraps one writable SQLite database opened through MyDatabaseHelper, and exposes column-name
 * constants that the activities use to read cursors. The list queries return cursors already moved
 * to the first row, which the caller must close. selectItem and getCountByFilter close their own
 * cursors. The category queries join each category table with the recipe table so only categories
 * in use appear. The favorite flag is stored as the text "true" or "false".
 */
package com.ralberel.database.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MyDB {

    public static final String MAIN_TABLE = "recepie_table";
    public static final String MAIN_ID = "_id";
    public static final String MAIN_TITLE = "title";
    public static final String MAIN_DESC = "description";
    public static final String MAIN_INGREDIENTS = "ingredients";
    public static final String MAIN_IMAGE = "image";
    public static final String MAIN_COOKTIME = "cook_time";
    public static final String MAIN_FAVORITES = "favorites";
    public static final String MAIN_CUISINE = "cuisine";
    public static final String MAIN_DISH = "dish";
    public static final String MAIN_PREFERENCE = "preference";
    public static final String MAIN_CALORIES = "calories";
    public static final String MAIN_SERVINGS = "servings";
    public static final String MAIN_LINK = "link";


    public static final String CUISINE_NAME = "cuisine_name";
    public static final String DISH_NAME = "dish_name";
    public static final String PREFERENCE_NAME = "preference_name";


    private MyDatabaseHelper dbHelper;
    private SQLiteDatabase database;


    /**
     * Uppercases only the first character: "soup" becomes "Soup", "a" becomes "A", and null or ""
     * become "".
     */
    public static String toUpperFirstLetter(String str) {
        if (str != null) {
            if(str.length()>=2)
                return String.valueOf(str.charAt(0)).toUpperCase() + str.substring(1);
            else
                return str.toUpperCase();
        }
        return "";
    }


    public MyDB(Context context) {
        dbHelper = new MyDatabaseHelper(context);
        // The database stays open from construction until closeDB; each activity creates its own
        // instance.
        database = dbHelper.getWritableDatabase();
    }

    public Cursor selectRecords() {
        String[] cols = {MAIN_ID, MAIN_TITLE, MAIN_IMAGE, MAIN_COOKTIME, MAIN_FAVORITES, MAIN_CUISINE, MAIN_CALORIES, MAIN_SERVINGS};
        // Rows with an empty title are left out, and so are NULL titles, since the comparison
        // yields NULL for them. Results are distinct and ordered by title.
        String where = " " + MAIN_TITLE + " <> '' ";
        Cursor cursor = database.query(true, MAIN_TABLE, cols, where, null, null, null, MAIN_TITLE, null);

        if (cursor != null) {
            // On an empty result moveToFirst returns false, and that is ignored; the cursor is
            // still returned.
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor selectRecordsByFilter(String filter, String filterType) {

        String[] cols = {MAIN_ID, MAIN_TITLE, MAIN_IMAGE, MAIN_COOKTIME, MAIN_FAVORITES, MAIN_CUISINE, MAIN_DISH, MAIN_PREFERENCE, MAIN_CALORIES, MAIN_SERVINGS};
        // filterType is put into the SQL as a column name, while only the filter value is bound as
        // an argument.
        String where = filterType + " = ? ";
        Cursor cursor = database.query(true, MAIN_TABLE, cols, where, new String[]{filter}, null, null, MAIN_TITLE, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor selectRecordsBySearch(String searchString, String columnName) {
        String[] cols = {MAIN_ID, MAIN_TITLE, MAIN_IMAGE, MAIN_COOKTIME, MAIN_FAVORITES, MAIN_CUISINE, MAIN_CALORIES, MAIN_SERVINGS};
        String where = "lower(" + columnName + ") LIKE lower(?) ";
        // Both sides are lowercased and wrapped in %, so "Pie" becomes "%pie%" and matches "Apple
        // pie".
        String[] args = {"%" + searchString.toLowerCase() + "%"};
        Cursor cursor = database.query(true, MAIN_TABLE, cols, where, args, null, null, MAIN_TITLE, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor selectDish() {
        // The join yields one row per matching recipe, so DISTINCT is needed: five recipes of one
        // dish give a single dish row.
        Cursor cursor = database.rawQuery(  "select DISTINCT dish_table._id, dish_table.dish_name from dish_table, " +
                                                "recepie_table where dish_table._id = recepie_table.dish " +
                                                " order by dish_table.dish_name;",
                                                new String[]{});

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor selectCuisine() {
        Cursor cursor = database.rawQuery(  "select DISTINCT cuisine_table._id, cuisine_table.cuisine_name from cuisine_table, " +
                                            "recepie_table where cuisine_table._id = recepie_table.cuisine " +
                                            " order by cuisine_table.cuisine_name;",
                                            new String[]{});

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor selectPreference() {
        Cursor cursor = database.rawQuery(  "select DISTINCT preference_table._id, preference_table.preference_name from preference_table, " +
                                                "recepie_table where preference_table._id = recepie_table.preference " +
                                                " order by preference_table.preference_name;",
                                                new String[]{});

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns how many distinct recipe ids have the given value in the filterType column, or 0 if
     * no cursor comes back.
     */
    public int getCountByFilter(String filter, String filterType) {
        int result = 0;

        String[] cols = {MAIN_ID};
        String where = filterType + " = ? ";
        Cursor cursor = database.query(true, MAIN_TABLE, cols, where, new String[]{filter}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            result = cursor.getCount();
            cursor.close();
        }

        return result;
    }

    public CatalogItem selectItem(String id) {

        String[] cols = {MAIN_ID, MAIN_TITLE, MAIN_DESC, MAIN_INGREDIENTS, MAIN_COOKTIME, MAIN_IMAGE, MAIN_FAVORITES, MAIN_CALORIES, MAIN_SERVINGS, MAIN_LINK};
        String where = MAIN_ID + " = ?";
        // The id must match a row; with no match, the getString calls below have no current row
        // and throw.
        Cursor cursor = database.query(true, MAIN_TABLE, cols, where, new String[]{id}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        String title = cursor.getString(cursor.getColumnIndexOrThrow(MAIN_TITLE));
        String url = cursor.getString(cursor.getColumnIndexOrThrow(MAIN_LINK));
        String desc = cursor.getString(cursor.getColumnIndexOrThrow(MAIN_DESC));
        String ingredients = cursor.getString(cursor.getColumnIndexOrThrow(MAIN_INGREDIENTS));
        String cook_time = cursor.getString(cursor.getColumnIndexOrThrow(MAIN_COOKTIME));
        // The blob is decoded eagerly; the item carries a null bitmap when the column is empty.
        byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow(MAIN_IMAGE));
        Bitmap myBitmap = null;
        if(blob != null) {
            myBitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        }
        String favorite = cursor.getString(cursor.getColumnIndexOrThrow(MAIN_FAVORITES));
        Integer calories = cursor.getInt(cursor.getColumnIndexOrThrow(MAIN_CALORIES));
        Integer servings = cursor.getInt(cursor.getColumnIndexOrThrow(MAIN_SERVINGS));

        // The id passed in is reused rather than read back, and the cursor is closed once the
        // values are copied out.
        CatalogItem result = new CatalogItem(id, title, desc, ingredients, cook_time, myBitmap, Boolean.parseBoolean(favorite), calories, servings, url);
        cursor.close();

        return result;
    }

    public void removeFromFavorites(String itemID) {
        ContentValues cv = new ContentValues();
        // Written as text so the parseBoolean readers in selectItem and MainActivity see false.
        cv.put(MAIN_FAVORITES, "false");
        String where = MAIN_ID + " = ?";
        database.update(MAIN_TABLE, cv, where, new String[]{itemID});

    }

    public void addToFavorites(String itemID) {
        ContentValues cv = new ContentValues();
        // Written as text so parseBoolean reads it as true.
        cv.put(MAIN_FAVORITES, "true");
        String where = MAIN_ID + " = ?";
        database.update(MAIN_TABLE, cv, where, new String[]{itemID});
    }


    public void closeDB() {
        // Closing the helper also closes the database this instance opened.
        dbHelper.close();
    }


}
