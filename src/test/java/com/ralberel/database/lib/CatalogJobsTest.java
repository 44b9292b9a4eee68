/*
 * Robolectric tests of the recipe screens: the main list with its subtitles and images, search,
 * the description page, favourites, drawer filters, up/back navigation, and logging of a recipe
 * web page's images. The static helpers idle, titles, row, resId and drawer are package-visible
 * and also used by AppJobsTest. Most tests get an activity's next started Intent from a helper and
 * build that activity themselves, because Robolectric records launched intents without starting
 * them. All recipe data comes from the app's bundled database, and one test adds a row of its own.
 */
package com.ralberel.database.lib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {

    /**
     * The full expected list in sorted order, and its length is the full row count that the search
     * and filter tests return to.
     */
    private static final String[] ALL_TITLES = {"Apple pie", "Beef stroganoff", "Borscht", "Bouillabaisse",
            "Caesar salad", "Minestrone", "Niçoise salad", "Panna cotta", "Pelmeni", "Ratatouille", "Syrniki", "Tiramisu"};

    /**
     * Advances the paused main looper's clock by the given time and runs every task due in that
     * span. idle(0) runs only tasks that are already pending.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Builds each row through the adapter with a null convertView, so the result covers every
     * adapter item, not just the rows laid out on screen.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Builds the row view at the first position whose title matches.
     */
    static View row(ListView list, String title) {
        return list.getAdapter().getView(titles(list).indexOf(title), null, list);
    }

    /**
     * Returns 0 when the view has no drawable; otherwise returns the resource id the drawable was
     * created from.
     */
    static int resId(ImageView view) {
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * performItemClick runs the list's click listener with this row's position and id. The
     * returned intent is null if the click started nothing.
     */
    private static Intent clickRow(android.app.Activity activity, String title) {
        ListView list = activity.findViewById(R.id.myList);
        int position = titles(list).indexOf(title);
        list.performItemClick(row(list, title), position, list.getItemIdAtPosition(position));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs the drawer item's handler directly. The result is null when the item starts no
     * activity, for example when it opens a dialog instead.
     */
    static Intent drawer(AbstractMainActivity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A PopupMenu is used only to get an empty Menu. Building a fresh one shows the icon the
     * activity would pick right now.
     */
    private static Menu optionsMenu(DescriptionActivity activity) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startShowsEveryTitledRecipeSortedWithSubtitleImageAndStar() {
        // The package's launcher intent has to resolve to MainActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralberel.database.lib");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Recipes", toolbar.getTitle().toString());
        assertNotNull(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_favorites));
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        ListView list = activity.findViewById(R.id.myList);
        assertEquals(asList(ALL_TITLES), titles(list));

        View applePie = row(list, "Apple pie");
        // Apple pie has all three parts: cook time, calories and servings.
        assertEquals("1 h 10 min, 320 kcal, 8 servings", ((TextView) applePie.findViewById(R.id.item_subtitle)).getText().toString());
        assertEquals(R.drawable.star, resId(applePie.findViewById(R.id.item_favorite)));
        ImageView image = applePie.findViewById(R.id.item_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The 40x30 picture is cropped to a square.
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        View borscht = row(list, "Borscht");
        assertNull(((ImageView) borscht.findViewById(R.id.item_favorite)).getDrawable());
        // No picture: the noimage placeholder, 64x64.
        assertEquals(64, ((BitmapDrawable) ((ImageView) borscht.findViewById(R.id.item_image)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void subtitleJoinsOnlyTheNonEmptyParts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.myList);
        String[][] expected = {
                {"Tiramisu", "450 kcal, 6 servings"},          // no cook time
                {"Caesar salad", "15 min, 2 servings"},        // no calories
                {"Bouillabaisse", "1 h 30 min, 390 kcal"},     // no servings
                {"Ratatouille", "1 h"},                        // cook time alone
        };
        // Each pair leaves out a different part, so the check covers a missing first, middle and
        // last piece as well as a single piece.
        for (String[] pair : expected) {
            assertEquals(pair[1], ((TextView) row(list, pair[0]).findViewById(R.id.item_subtitle)).getText().toString());
        }
    }

    @Test
    public void searchNarrowsTheListAndClearingBringsItBack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.myList);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();

        // Matching ignores case, so "SALAD" finds both salads while the query is still being
        // typed.
        searchView.setQuery("SALAD", false);
        assertEquals(asList("Caesar salad", "Niçoise salad"), titles(list));
        // Clearing the query brings back all 12 rows.
        searchView.setQuery("", false);
        assertEquals(ALL_TITLES.length, list.getAdapter().getCount());

        // Submitting is left to the SearchView, which sends ACTION_SEARCH to this singleTop activity.
        searchView.setQuery("pie", true);
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        assertNotNull(info.metaData.get("android.app.searchable"));
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pie");
        // newIntent delivers ACTION_SEARCH to the running instance, which filters by the query
        // extra.
        controller.newIntent(intent);
        assertEquals(asList("Apple pie"), titles(list));
    }

    @Test
    public void rowOpensTheRecipePageAndTheListReopensAtTheSavedRow() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.myList);
        // The list is scrolled to row 5 and laid out; that position is then recorded by opening a
        // recipe.
        list.setSelection(5);
        idle(100);
        int first = list.getFirstVisiblePosition();
        assertEquals(5, first);

        Intent intent = clickRow(activity, "Minestrone");
        assertEquals(DescriptionActivity.class.getName(), intent.getComponent().getClassName());
        DescriptionActivity description = Robolectric.buildActivity(DescriptionActivity.class, intent).setup().get();
        assertEquals("Minestrone", description.getTitle().toString());
        ImageView image = description.findViewById(R.id.image_id);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The description page shows the full 40-pixel width, unlike the 30×30 crop in the list.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        String text = ((TextView) description.findViewById(R.id.description_id)).getText().toString();
        assertTrue(text, text.startsWith("Ingredients: carrots"));
        assertTrue(text, text.contains("Simmer the vegetables"));

        // Borscht has no picture: the image is hidden.
        DescriptionActivity borscht = Robolectric.buildActivity(DescriptionActivity.class, clickRow(activity, "Borscht")).setup().get();
        assertEquals(View.GONE, borscht.findViewById(R.id.image_id).getVisibility());

        list.setSelection(0);
        idle(100);
        // The list is moved to row 0, and a plain MainActivity intent still brings it back to the
        // saved row 5.
        controller.newIntent(new Intent(activity, MainActivity.class));
        idle(100);
        assertEquals(first, list.getFirstVisiblePosition());
    }

    private static int iconRes(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void starTogglesTheFavouriteAndTheDrawerListsOnlyFavourites() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DescriptionActivity description = Robolectric.buildActivity(DescriptionActivity.class, clickRow(activity, "Minestrone")).setup().get();
        MenuItem star = optionsMenu(description).findItem(R.id.add_favorite);
        // star_bw marks a recipe that is not a favourite.
        assertEquals(R.drawable.star_bw, iconRes(star));

        description.onOptionsItemSelected(star);
        assertEquals(R.drawable.star, iconRes(star));
        // A freshly built menu also shows the filled star, so the change was saved and not only
        // drawn on the icon.
        assertEquals(R.drawable.star, iconRes(optionsMenu(description).findItem(R.id.add_favorite)));

        controller.newIntent(drawer(activity, R.id.nav_favorites));
        assertEquals("Favourites", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.myList);
        // Apple pie was already a favourite, and Minestrone joins it.
        assertEquals(asList("Apple pie", "Minestrone"), titles(list));
        assertEquals(R.drawable.star, resId(row(list, "Minestrone").findViewById(R.id.item_favorite)));

        // A second toggle removes Minestrone, and the next favourites list drops it.
        description.onOptionsItemSelected(star);
        assertEquals(R.drawable.star_bw, iconRes(star));
        controller.newIntent(drawer(activity, R.id.nav_favorites));
        assertEquals(asList("Apple pie"), titles(list));
    }

    @Test
    public void drawerCategoriesOpenFilterListsAndAPickShowsItsRecipes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Each entry holds the drawer id, the screen title, the category icon, the expected
        // categories, the one picked, and the recipes that pick should list.
        Object[][] types = {
                {R.id.nav_cuisine, "Cuisine", R.drawable.chef, new String[]{"French", "Italian", "Russian"}, "Russian",
                        new String[]{"Beef stroganoff", "Borscht", "Pelmeni", "Syrniki"}},
                {R.id.nav_dish, "Dish", R.drawable.cake, new String[]{"Dessert", "Main course", "Salad", "Soup"}, "Salad",
                        new String[]{"Caesar salad", "Niçoise salad"}},
                {R.id.nav_preference, "Preference", R.drawable.cupcake, new String[]{"Fish", "Meat", "Vegetarian"}, "Fish",
                        new String[]{"Bouillabaisse", "Caesar salad", "Niçoise salad"}},
        };
        for (Object[] type : types) {
            FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, drawer(activity, (int) type[0])).setup().get();
            assertEquals(type[1], filter.getTitle().toString());
            ListView categories = filter.findViewById(R.id.myList);
            assertEquals(asList((String[]) type[3]), titles(categories));
            assertEquals(type[2], resId(row(categories, (String) type[4]).findViewById(R.id.item_image)));

            // Picking a category opens MainActivity titled with that category and listing only its
            // recipes.
            MainActivity recipes = Robolectric.buildActivity(MainActivity.class, clickRow(filter, (String) type[4])).setup().get();
            assertEquals(type[4], recipes.getTitle().toString());
            assertEquals(asList((String[]) type[5]), titles(recipes.findViewById(R.id.myList)));
        }

        controller.newIntent(drawer(activity, R.id.nav_dish));
        // Going from a filter to "all" brings back the "Recipes" title and all 12 rows.
        controller.newIntent(drawer(activity, R.id.nav_all));
        assertEquals("Recipes", activity.getTitle().toString());
        assertEquals(ALL_TITLES.length, ((ListView) activity.findViewById(R.id.myList)).getAdapter().getCount());
    }

    /**
     * Up or back must start MainActivity and finish the current screen.
     */
    private static void assertUpToMain(android.app.Activity activity) {
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upAndBackReturnToTheMainScreenAndBackThereClosesTheDrawerFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent recipe = clickRow(activity, "Borscht");

        DescriptionActivity description = Robolectric.buildActivity(DescriptionActivity.class, recipe).setup().get();
        idle(1000);
        // The home button and back are checked on separate instances, because each one finishes
        // its activity.
        description.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertUpToMain(description);
        description = Robolectric.buildActivity(DescriptionActivity.class, recipe).setup().get();
        idle(1000);
        description.onBackPressed();
        assertUpToMain(description);

        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, drawer(activity, R.id.nav_dish)).setup().get();
        filter.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertUpToMain(filter);

        idle(1000);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        List<Integer> states = new ArrayList<>();
        // Records every state change, so the check can see the drawer start settling instead of
        // the activity leaving.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                states.add(state);
            }
        });
        activity.onBackPressed();
        // The drawer starts closing, and the activity stays.
        assertEquals(asList(DrawerLayout.STATE_SETTLING), states);
        assertFalse(activity.isFinishing());
        // Robolectric draws no frames, so the closing slide is ended here.
        drawer.closeDrawer(GravityCompat.START, false);
        // The AppBrain exit interstitial has none to show, so back leaves.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recipePageLogsTheOriginalSizeImagesOfItsWebPage() throws Exception {
        // Port 0 lets the system pick a free local port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A scheme-relative host, so the page's image sources get their scheme only when the app
        // resolves them.
        String host = "//127.0.0.1:" + server.getAddress().getPort();
        // Only the img inside a span should be logged, with "/large/" rewritten to "/originalxl/"
        // and "http:" added; the img outside the span must not appear.
        byte[] page = ("<html><body><span><img class='largeImg' src='" + host + "/large/soup.jpg'></span>"
                + "<img class='largeImg' src='" + host + "/large/outside.jpg'></body></html>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/recipe", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            ContentValues row = new ContentValues();
            row.put(MyDB.MAIN_ID, 100);
            row.put(MyDB.MAIN_TITLE, "web soup");
            row.put(MyDB.MAIN_COOKTIME, "");
            row.put(MyDB.MAIN_LINK, "http:" + host + "/recipe");
            new MyDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert(MyDB.MAIN_TABLE, null, row);

            // The recipe id is passed as a String extra and matches the inserted row 100.
            Intent intent = new Intent().putExtra(MyDB.MAIN_ID, "100");
            Robolectric.buildActivity(DescriptionActivity.class, intent).setup();
            List<String> logged = new ArrayList<>();
            // The page is fetched off the main thread, so the test polls the log every 100 ms for
            // up to 100 rounds, about 10 seconds.
            for (int i = 0; i < 100 && logged.isEmpty(); i++) {
                Thread.sleep(100);
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZDNPLX")) {
                    if (item.msg.startsWith("thumbnailsElements")) {
                        logged.add(item.msg);
                    }
                }
            }
            assertEquals(asList("thumbnailsElements = http:" + host + "/originalxl/soup.jpg"), logged);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
