/*
 * Robolectric tests that start the app through its launch intent and check the installed catalogue
 * file, the failed-copy path, and the helper's query and prefix search. launch registers the real
 * PlayerService's binder for bind requests before building the activity, so the activity's
 * playerService is the same object the test holds. The database file at DataBaseHelper.DB_PATH
 * persists across launches within a test, which lets the install test mark and age the file
 * between starts.
 */
package com.selneria.audiocataloger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Does the system's part: the real PlayerService answers the app's bind, then the launcher starts. */
    static ActivityController<MainActivity> launch(ServiceController<PlayerService> service) {
        Application app = RuntimeEnvironment.getApplication();
        // Registering the service's own onBind result makes bindService hand that binder to the
        // activity's connection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher entry is MainActivity, so the test starts the app as
        // the home screen would.
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // setup drives the activity through create and resume, so install, open, start and bind
        // have all happened on return.
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    static ActivityController<MainActivity> launch() {
        return launch(Robolectric.buildService(PlayerService.class).create());
    }

    private static long count(SQLiteDatabase db, String sql) {
        // longForQuery returns the first column of the first row, which suits single count(*)
        // queries.
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    @Test
    public void startInstallsAndOpensTheCatalogueAndBindsThePlayer() {
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        MainActivity activity = launch(service).get();

        assertSame(service.get(), activity.playerService);
        // The queued start intent shows startService ran as well as the bind.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        // getInt is read without moving the cursor, so query must return it already on its first
        // row.
        assertEquals(3, activity.dataBaseHelper.query("SELECT count(*) FROM Contents_FTS").getInt(0));
    }

    @Test
    public void installBuildsTheSearchTableKeepsACurrentFileAndReplacesAnOlderOne() {
        // First launch on a fresh file: expect version 2, three search rows, no plain Contents
        // table and five explicit indexes.
        launch().destroy();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataBaseHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(2, db.getVersion());
        assertEquals(3, count(db, "SELECT count(*) FROM Contents_FTS"));
        assertEquals(0, count(db, "SELECT count(*) FROM sqlite_master WHERE name = 'Contents'"));
        // SQLite stores automatic indexes with null sql, so this counts only explicitly created
        // ones.
        assertEquals(5, count(db, "SELECT count(*) FROM sqlite_master WHERE type = 'index' AND sql IS NOT NULL"));
        // The marker row reveals whether the next launch keeps this file or overwrites it.
        db.execSQL("INSERT INTO Book VALUES (99)");
        db.close();

        launch().destroy();
        db = SQLiteDatabase.openDatabase(DataBaseHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // A file already at version 2 is kept, so the marker survives.
        assertEquals(1, count(db, "SELECT count(*) FROM Book WHERE Sheekh_id = 99"));
        // Lowering the version makes the file look outdated to the next launch.
        db.setVersion(1);
        db.close();

        launch().destroy();
        db = SQLiteDatabase.openDatabase(DataBaseHelper.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, db.getVersion());
        // The marker is gone and the version is back to 2, so the older file was replaced by a
        // fresh copy with its search table rebuilt.
        assertEquals(0, count(db, "SELECT count(*) FROM Book WHERE Sheekh_id = 99"));
        assertEquals(3, count(db, "SELECT count(*) FROM Contents_FTS"));
        db.close();
    }

    @Test
    public void aFailedCopyLeavesNoFileSoTheNextStartInstallsAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Assets without database.db make the copy fail with an IOException.
        DataBaseHelper helper = new DataBaseHelper(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return new AssetManager();
            }
        });
        // After the failure checkDataBase still returns true, so a later start will try the
        // install again.
        assertThrows(RuntimeException.class, helper::createDataBase);
        assertTrue(helper.checkDataBase());
    }

    @Test
    public void queryWithArgumentsReturnsACursorOnItsFirstRow() {
        DataBaseHelper helper = launch().get().dataBaseHelper;
        // The ? placeholder is bound from the array, so "2" selects the one chapter of book 2,
        // whose Code is also 2.
        Cursor cursor = helper.query("SELECT Code FROM Chapters WHERE Book_id = ?", new String[] {"2"});

        assertEquals(1, cursor.getCount());
        assertEquals(2, cursor.getInt(0));
    }

    @Test
    public void wordSearchFindsLinesByPrefixWithTheColumnsAskedFor() {
        DataBaseHelper helper = launch().get().dataBaseHelper;
        // "know" finds a line holding "Knowledge" because matching is by prefix; only the three
        // named columns come back, so index 1 is Seq and index 2 is Line.
        Cursor cursor = helper.getWordMatches("know", new String[] {"Code", "Seq", "Line"});

        assertEquals(1, cursor.getCount());
        assertEquals(3, cursor.getColumnCount());
        assertEquals(2, cursor.getInt(1));
        assertEquals("Knowledge before speech and action", cursor.getString(2));
        // "teacher" stands only in a transcription, not in any line.
        assertNull(helper.getWordMatches("teacher", null));
    }
}
