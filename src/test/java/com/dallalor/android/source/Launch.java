package com.dallalor.android.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import standin.Device;
import standin.StationServer;

/**
 * Test helpers: the app started as the user starts it, and the stand-in server's data edited.
 */
final class Launch {
    static final Path DATA = Paths.get(System.getProperty("standin.data", "stubs/station-data"));

    private Launch() {
    }

    /**
     * Starts the app, answers "No" to the GPS question and returns the screen that follows.
     */
    static Activity answeringNo(Intent extras) {
        Device.powerOn();
        return answeringNoAfterPowerOn(extras);
    }

    static Activity answeringNoAfterPowerOn(Intent extras) {
        Activity splash = Device.launch(extras);
        if (Device.dialog() != null && Device.dialogTitle(Device.dialog()).equals("Enable GPS?")) {
            Device.tap("No");
        }
        Device.settle(() -> splash.isFinishing() || Device.dialog() != null);
        return Device.next();
    }

    static MainActivity home() {
        return (MainActivity) answeringNo(new Intent());
    }

    static SharedPreferences prefs() {
        return Device.app().getSharedPreferences("GDM", Context.MODE_PRIVATE);
    }

    /**
     * Powers the device on with the stand-in server serving a copy of the default data whose
     * setup (the "setup" object) and launch-info body are changed as given.
     */
    static void serveEdited(Path folder, Consumer<JSONObject> editSetup, String launchInfo) throws Exception {
        Device.powerOn();
        JSONObject setup = new JSONObject(new String(Files.readAllBytes(DATA.resolve("Apps/setup_knws.txt")), StandardCharsets.UTF_8));
        editSetup.accept(setup.getJSONObject("setup"));
        Files.createDirectories(folder.resolve("Apps"));
        Files.write(folder.resolve("Apps/setup_knws.txt"), setup.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("app_launch_info.txt"), (launchInfo != null ? launchInfo
                : new String(Files.readAllBytes(DATA.resolve("app_launch_info.txt")), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        Files.copy(DATA.resolve("zips.csv"), folder.resolve("zips.csv"));
        StationServer.serveFrom(folder);
    }

    /**
     * The rows of a query on the app's data source, one string per row, columns joined by "|".
     */
    static java.util.List<String> rows(String sql, String... args) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        try (android.database.Cursor cursor = MainAppDelegate.getDataSource().getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
