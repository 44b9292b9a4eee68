/*
 * Holds one recipe row as immutable values set once by the constructor, with getters for the
 * title, description, ingredients, image, favourite flag and link. A screen that receives an
 * instance reads these fields and never changes them, so a changed value means building a new
 * instance.
 */
package com.ralberel.database.lib;

import android.graphics.Bitmap;

/**
 * One catalog item as MyDB.selectItem reads it; the image is null when the item has none.
 */
public class CatalogItem {

    private final String id;
    private final String title;
    private final String description;
    private final String ingredients;
    private final String cookTime;
    private final Bitmap image;
    private final boolean favorite;
    /**
     * Calories and servings are boxed Integer, so null can stand for a count the row does not
     * have.
     */
    private final Integer calories;
    private final Integer servings;
    private final String url;

    /**
     * Stores each argument as given, with no checks, so any null passed in comes straight back
     * from the matching getter.
     */
    public CatalogItem(String id, String title, String description, String ingredients, String cookTime,
                       Bitmap image, boolean favorite, Integer calories, Integer servings, String url) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.ingredients = ingredients;
        this.cookTime = cookTime;
        this.image = image;
        this.favorite = favorite;
        this.calories = calories;
        this.servings = servings;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIngredients() {
        return ingredients;
    }

    public Bitmap getImage() {
        return image;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getUrl() {
        return url;
    }
}
