/*
 * Tests MyDB against its database under Robolectric, with a new MyDB built on the test application
 * before each test. Most tests turn a returned cursor into a list of one column's strings through
 * column and compare it with the rows the database is expected to hold, so the expected titles,
 * names and counts depend on that data. One test swaps MyDB's private database for one that
 * records every cursor it opens, to check that reads close them.
 */
package com.ralberel.database.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDBTest {

    private MyDB myDb;

    @Before
    public void open() {
        myDb = new MyDB(RuntimeEnvironment.getApplication());
    }

    /**
     * Walks every row from the first; on an empty cursor isAfterLast is already true, so the list
     * is empty. getColumnIndexOrThrow makes a query that lacks the column fail the test instead of
     * adding nulls. The cursor is left open.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        return values;
    }

    @Test
    public void recordsLeaveOutEmptyAndMissingTitles() {
        // A separate helper writes a row whose title is null and whose cook time is empty, so the
        // assertions below show that selectRecords leaves such rows out.
        ContentValues untitled = new ContentValues();
        untitled.putNull(MyDB.MAIN_TITLE);
        untitled.put(MyDB.MAIN_COOKTIME, "");
        new MyDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert(MyDB.MAIN_TABLE, null, untitled);

        List<String> titles = column(myDb.selectRecords(), MyDB.MAIN_TITLE);
        assertEquals(12, titles.size());
        assertEquals("apple pie", titles.get(0));
        assertFalse(titles.contains(""));
        assertFalse(titles.contains(null));
    }

    @Test
    public void searchMatchesAnyPartOfTheTitleIgnoringCase() {
        // "STROG" in capitals still finds "beef stroganoff", which shows the search matches part
        // of the title and ignores case.
        assertEquals(Arrays.asList("beef stroganoff"), column(myDb.selectRecordsBySearch("STROG", MyDB.MAIN_TITLE), MyDB.MAIN_TITLE));
        assertEquals(0, myDb.selectRecordsBySearch("pizza", MyDB.MAIN_TITLE).getCount());
    }

    @Test
    public void categoriesListOnlyThoseInUseOnceEachByName() {
        // Each expected list is in alphabetical order with each name once.
        assertEquals(Arrays.asList("French", "Italian", "Russian"), column(myDb.selectCuisine(), MyDB.CUISINE_NAME));
        assertEquals(Arrays.asList("Dessert", "Main course", "Salad", "Soup"), column(myDb.selectDish(), MyDB.DISH_NAME));
        assertEquals(Arrays.asList("Fish", "Meat", "Vegetarian"), column(myDb.selectPreference(), MyDB.PREFERENCE_NAME));
        // The same filter is counted in itemAndCountReadsCloseTheirCursors, which expects 3 there
        // as well.
        assertEquals(Arrays.asList("borscht", "bouillabaisse", "minestrone"),
                column(myDb.selectRecordsByFilter("1", MyDB.MAIN_DISH), MyDB.MAIN_TITLE));
    }

    @Test
    public void favouritesAreStoredAsTextAndReadBack() {
        assertFalse(myDb.selectItem("3").isFavorite());
        myDb.addToFavorites("3");
        assertTrue(myDb.selectItem("3").isFavorite());
        // The filter value is the text "true", not a boolean; after record 3 is added, exactly two
        // titles match.
        assertEquals(Arrays.asList("apple pie", "borscht"), column(myDb.selectRecordsByFilter("true", "favorites"), MyDB.MAIN_TITLE));
        myDb.removeFromFavorites("2");
        assertFalse(myDb.selectItem("2").isFavorite());
    }

    @Test
    public void itemHasItsImageOnlyWhenOneIsStored() {
        CatalogItem minestrone = myDb.selectItem("1");
        assertEquals("minestrone", minestrone.getTitle());
        assertEquals("https://example.com/recipes/1", minestrone.getUrl());
        assertNotNull(minestrone.getImage());
        assertNull(myDb.selectItem("3").getImage());
    }

    @Test
    public void itemAndCountReadsCloseTheirCursors() throws Exception {
        final List<Cursor> opened = new ArrayList<>();
        // The path must name the file MyDB reads, or selectItem("1") would not find minestrone;
        // the factory keeps each cursor it builds so the test can check it afterwards.
        SQLiteDatabase recording = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("catalog.db").getPath(),
                (db, driver, table, query) -> {
                    Cursor cursor = new SQLiteCursor(driver, table, query);
                    opened.add(cursor);
                    return cursor;
                }, SQLiteDatabase.OPEN_READWRITE);
        // Reflection on the private field named "database" replaces MyDB's connection; renaming
        // that field makes this throw NoSuchFieldException.
        Field database = MyDB.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(myDb, recording);

        assertEquals("minestrone", myDb.selectItem("1").getTitle());
        assertEquals(3, myDb.getCountByFilter("1", MyDB.MAIN_DISH));
        // Two cursors means one query per call, and each must be closed once its call returns.
        assertEquals(2, opened.size());
        for (Cursor cursor : opened) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void toUpperFirstLetterChangesOnlyTheFirstCharacter() {
        // Null and empty both give an empty string; only the first character is changed, so the
        // rest keeps its case.
        assertEquals("", MyDB.toUpperFirstLetter(null));
        assertEquals("", MyDB.toUpperFirstLetter(""));
        assertEquals("A", MyDB.toUpperFirstLetter("a"));
        assertEquals("Soup of the day", MyDB.toUpperFirstLetter("soup of the day"));
    }
}
