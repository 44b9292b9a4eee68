package com.ralberel.database.lib;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class MyDatabaseHelper extends SQLiteAssetHelper {


    private static final String DATABASE_NAME = "catalog.db";
    //Increment this version after adding new DB to assets folder
    private static final int DATABASE_VERSION = 3;

    public MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Raising DATABASE_VERSION replaces the installed database with the asset copy, so stored
        // favorites reset.
        setForcedUpgrade();
    }
}
