/*
 * Robolectric tests for the WorksheetFileSave plugin, which copies a file from the app's storage
 * to a destination the user picks. Each test writes a small PDF into the cache directory. save
 * posts the call, and answer has Launcher act as the picker, returning a chosen file or a
 * cancellation, then reads the plugin's single reply. The tests cover a copy, a cancel, refused
 * paths and names, and a picker result with no destination or an unwritable one.
 */
package com.quatenia.chineselearning;

import static org.junit.Assert.assertArrayEquals;
import static com.quatenia.chineselearning.Launcher.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorksheetFileSavePluginTest {

    private final Launcher app = new Launcher();
    private File worksheet;

    @Before
    public void start() throws Exception {
        app.start();
        worksheet = new File(app.activity.getCacheDir(), "sheet.pdf");
        Files.write(worksheet.toPath(), "%PDF worksheet".getBytes());
    }

    private void save(final String path, final String filename) throws Exception {
        app.post("WorksheetFileSave", "save", new JSONObject().put("path", path).put("filename", filename));
        // Settling makes the plugin launch the picker, and the reply comes only after the picker
        // answers.
        app.settle(false);
    }

    private JSONObject answer(final String action, final String file) throws Exception {
        app.host(action, file);
        return app.settle(false).get(0);
    }

    @Test
    public void saveCopiesTheWorksheetWhereTheUserPicks() throws Exception {
        // The spaces around the path are accepted, so the plugin trims the path before checking
        // it.
        save(" " + worksheet.getPath() + " ", "sheet.pdf");
        final File destination = new File(app.activity.getFilesDir(), "picked.pdf");
        final JSONObject data = answer("pick", destination.getPath()).getJSONObject("data");
        assertFalse(data.getBoolean("cancelled"));
        assertEquals("file://" + destination.getPath(), data.getString("uri"));
        assertArrayEquals(Files.readAllBytes(worksheet.toPath()), Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void aDismissedPickerResolvesCancelled() throws Exception {
        save(worksheet.getPath(), "sheet.pdf");
        assertTrue(answer("cancel", null).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void saveRefusesBadPathsAndNames() throws Exception {
        // A file just outside the files directory, in the app's data folder, is refused just like
        // blank and content paths.
        final File outside = new File(app.activity.getFilesDir().getParentFile(), "outside.pdf");
        Files.write(outside.toPath(), new byte[]{1});
        for(final String path : new String[]{" ", "content://downloads/1", outside.getPath()}) {
            app.post("WorksheetFileSave", "save", new JSONObject().put("path", path).put("filename", "sheet.pdf"));
            assertEquals("invalid_path", errorCode(app.settle(false).get(0)));
        }
        // A slash in the filename is refused as invalid_filename.
        app.post("WorksheetFileSave", "save", new JSONObject().put("path", worksheet.getPath()).put("filename", "a/b.pdf"));
        assertEquals("invalid_filename", errorCode(app.settle(false).get(0)));
    }

    @Test
    public void aPickWithoutDestinationOrAnUnwritableOneFails() throws Exception {
        save(worksheet.getPath(), "sheet.pdf");
        final Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // An OK result whose intent carries no destination yields missing_destination.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("missing_destination", errorCode(app.settle(false).get(0)));

        save(worksheet.getPath(), "sheet.pdf");
        // A destination in a folder that doesn't exist makes the copy fail with save_failed.
        assertEquals("save_failed", errorCode(answer("pick", "/no/such/folder/sheet.pdf")));
    }
}
