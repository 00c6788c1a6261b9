/*
 * Keeps the app's setup in a SQLite database of four tables, made on first open at version 1.
 * Writers go through insert, which pairs each column name with the value at the same position, and
 * the delete methods empty a whole table at once. Readers build ButtonSetup objects ordered by the
 * autoincrement _id, so each list comes back in the order the rows were stored. ActionHandler and
 * ScreenSlideActivity both read getAllContainers and getButtonsForContainer, and the page number
 * ActionHandler sends as startPage is a button's index in the list that getButtonsForContainer
 * returns, so both must see the same rows in the same order.
 */
package com.dallalor.android.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored setup: homescreen buttons, container buttons, banners and saved locations.
 * Rows keep the order in which the setup gave them.
 */
public class DataSource extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "newsapp.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * These names are both the banners table's columns in onCreate and the column order
     * createBanner inserts in, so createBanner's parameters must keep this order.
     */
    private static final String[] BANNER_COLUMNS = {"banner_id", "image", "image2x", "image_land", "image_land2x", "link",
            "module", "type", "start_date", "end_date", "start_time", "end_time", "days"};

    public DataSource(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE homebuttons (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, data TEXT, extra TEXT, image TEXT, action TEXT, adzone TEXT)");
        db.execSQL("CREATE TABLE buttons (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, data TEXT, extra TEXT, action TEXT, container TEXT, adzone TEXT)");
        // String.join puts " TEXT, " between the names and the trailing " TEXT" types the last
        // one, so {"banner_id", "image"} would give "banner_id TEXT, image TEXT".
        db.execSQL("CREATE TABLE banners (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(" TEXT, ", BANNER_COLUMNS) + " TEXT)");
        db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, location_id TEXT, name TEXT, zip TEXT, is_current TEXT)");
    }

    /**
     * Raising DATABASE_VERSION calls this, and it leaves the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void createHomeButton(String title, String data, String extra, String image, String action, String adzone) {
        insert("homebuttons", new String[]{"title", "data", "extra", "image", "action", "adzone"}, title, data, extra, image, action, adzone);
    }

    public void createButton(String title, String data, String extra, String action, String container, String adzone) {
        insert("buttons", new String[]{"title", "data", "extra", "action", "container", "adzone"}, title, data, extra, action, container, adzone);
    }

    public void createBanner(String id, String image, String image2x, String imageLand, String imageLand2x, String link, String module,
                             String type, String startDate, String endDate, String startTime, String endTime, String days) {
        insert("banners", BANNER_COLUMNS, id, image, image2x, imageLand, imageLand2x, link, module, type, startDate, endDate, startTime, endTime, days);
    }

    /**
     * Values are matched to columns by index: values needs at least as many entries as columns, or
     * the loop throws ArrayIndexOutOfBoundsException, and any extra values are ignored.
     */
    private void insert(String table, String[] columns, String... values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        getWritableDatabase().insert(table, null, row);
    }

    /**
     * A null where clause deletes every row of the table.
     */
    public void deleteAllHomeButtons() {
        getWritableDatabase().delete("homebuttons", null, null);
    }

    public void deleteAllButtons() {
        getWritableDatabase().delete("buttons", null, null);
    }

    public void deleteAllBanners() {
        getWritableDatabase().delete("banners", null, null);
    }

    /**
     * The distinct container titles, in the order their first button was stored.
     */
    public List<String> getAllContainers() {
        List<String> containers = new ArrayList<>();
        // GROUP BY folds duplicate container names into one row, and MIN(_id) orders the groups by
        // their first stored button; rows News(1), Weather(2), News(3) give [News, Weather].
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT container FROM buttons GROUP BY container ORDER BY MIN(_id)", null)) {
            while (cursor.moveToNext()) {
                containers.add(cursor.getString(0));
            }
        }
        return containers;
    }

    public List<ButtonSetup> getButtonsForContainer(String container) {
        return readButtons("buttons", "container = ?", new String[]{container});
    }

    public List<ButtonSetup> getAllHomeButtons() {
        return readButtons("homebuttons", null, null);
    }

    private List<ButtonSetup> readButtons(String table, String selection, String[] selectionArgs) {
        List<ButtonSetup> buttons = new ArrayList<>();
        // Null columns select every column, and ordering by _id keeps insert order, which is the
        // page order ScreenSlideActivity shows.
        try (Cursor cursor = getReadableDatabase().query(table, null, selection, selectionArgs, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ButtonSetup button = new ButtonSetup();
                // A NULL column gives null here, which replaces ButtonSetup's empty-string
                // default.
                button.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                button.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
                button.setExtra(cursor.getString(cursor.getColumnIndexOrThrow("extra")));
                button.setAction(cursor.getString(cursor.getColumnIndexOrThrow("action")));
                button.setAdZone(cursor.getString(cursor.getColumnIndexOrThrow("adzone")));
                // The homebuttons table has no container column, so this is -1 for home buttons,
                // which keep an empty container and make ActionHandler search every container.
                int container = cursor.getColumnIndex("container");
                if (container >= 0) {
                    button.setContainer(cursor.getString(container));
                }
                buttons.add(button);
            }
        }
        return buttons;
    }

    public void addLocation(String id, String name, String zip, String isCurrent) {
        insert("locations", new String[]{"location_id", "name", "zip", "is_current"}, id, name, zip, isCurrent);
    }

    public void deleteCurrentLocation() {
        // Only rows whose is_current is exactly the text "true" are removed; addLocation stores
        // whatever string it is given.
        getWritableDatabase().delete("locations", "is_current = ?", new String[]{"true"});
    }
}
