/*
 * Robolectric tests for the ArticleOcr plugin, driven through Launcher, which posts plugin calls
 * and whose settle returns the messages sent back. Recognition runs on the recogniser in the
 * stubs, which passes the bundled chinese.png through Tesseract, so the detection test needs that
 * tool installed. The tests cover the capability report, the per-symbol JSON of a real detection,
 * the filtering and indexing in buildResult, the JSON shape of one symbol, and the error codes for
 * refused paths and unreadable images.
 */
package com.quatenia.chineselearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.google.mlkit.vision.text.Text;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleOcrPluginTest {

    private final Launcher app = new Launcher();
    private byte[] png;

    @Before
    public void start() throws Exception {
        app.start();
        // The same PNG bytes feed the real detection, the path checks and the truncated-image
        // case.
        try(InputStream input = getClass().getResourceAsStream("/chinese.png")) {
            png = input.readAllBytes();
        }
    }

    private JSONObject detect(final String path) throws Exception {
        app.post("ArticleOcr", "detectText", new JSONObject().put("path", path));
        // Each detectText call here yields exactly one message, taken as the call's reply.
        return app.settle(false).get(0);
    }

    private String detectError(final String path) throws Exception {
        return Launcher.errorCode(detect(path));
    }

    private File write(final File file, final byte[] bytes) throws Exception {
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void getCapabilitiesReportsChinese() throws Exception {
        app.post("ArticleOcr", "getCapabilities", null);
        final JSONObject data = app.settle(false).get(0).getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertEquals("[\"zh-Hant\",\"zh-Hans\"]", data.getJSONArray("supportedLanguages").toString());
    }

    @Test
    public void detectTextReadsEachSymbolWithItsGeometry() throws Exception {
        final File image = write(new File(app.activity.getFilesDir(), "page.png"), png);
        final JSONObject data = detect("file://" + image.getPath()).getJSONObject("data");
        // Width and height come from the decoded PNG, which is 200 by 110 pixels.
        assertEquals(200, data.getInt("imageWidth"));
        assertEquals(110, data.getInt("imageHeight"));
        final JSONArray symbols = data.getJSONArray("symbols");
        final StringBuilder text = new StringBuilder();
        for(int index = 0; index < symbols.length(); index++) {
            final JSONObject symbol = symbols.getJSONObject(index);
            text.append(symbol.getString("text"));
            assertEquals(index / 2, symbol.getInt("lineIndex"));
            assertEquals(index % 2, symbol.getInt("symbolIndex"));
            final JSONObject box = symbol.getJSONObject("box");
            assertTrue(box.getInt("right") > box.getInt("left") && box.getInt("bottom") > box.getInt("top"));
            assertEquals(4, symbol.getJSONArray("cornerPoints").length());
            // Corner 2 is the bottom right, since corners run clockwise from the top left, so its
            // x equals the box's right edge.
            assertEquals(box.getInt("right"), symbol.getJSONArray("cornerPoints").getJSONObject(2).getInt("x"));
            // Tesseract's percent confidence is divided by 100, so every character read here must
            // fall above 0.5 and at most 1.
            assertTrue(symbol.getDouble("confidence") > 0.5 && symbol.getDouble("confidence") <= 1);
        }
        assertEquals("你好中文", text.toString());
    }

    @Test
    public void buildResultDropsEmptyAndFlatSymbolsButKeepsCounting() throws Exception {
        final Text.Element element = new Text.Element();
        // The first symbol has empty text and the second a flat box whose top and bottom are both
        // 0, so both are dropped; the third keeps symbolIndex 2, which shows that dropped symbols
        // still take up an index.
        element.getSymbols().addAll(Arrays.asList(
            new Text.Symbol("", new Rect(0, 0, 5, 5), 0.5f),
            new Text.Symbol("一", new Rect(0, 0, 5, 0), 0.5f),
            new Text.Symbol("二", new Rect(1, 2, 3, 4), 0.5f)
        ));
        final Text.Line line = new Text.Line();
        line.getElements().add(element);
        final Text.TextBlock block = new Text.TextBlock();
        block.getLines().add(line);
        final Text text = new Text();
        text.getTextBlocks().add(block);

        final JSONArray symbols = ArticleOcrPlugin.buildResult(text, 10, 20, 7).getJSONArray("symbols");
        assertEquals(1, symbols.length());
        assertEquals("二", symbols.getJSONObject(0).getString("text"));
        assertEquals(2, symbols.getJSONObject(0).getInt("symbolIndex"));
    }

    @Test
    public void toJsonSendsMissingConfidenceAsNullAndCornersOnlyAsPairs() throws Exception {
        // Three corner numbers make no complete x,y pair, so cornerPoints is left out, while a
        // null confidence becomes JSON null rather than a missing key.
        final JSONObject odd = ArticleOcrPlugin.buildSymbolData("字", 0, 0, 2, 2, new int[]{1, 2, 3}, null, 0, 0, 0).toJson();
        assertTrue(odd.isNull("confidence"));
        assertFalse(odd.has("cornerPoints"));
        // With {1, 2}, the first corner is x 1, y 2.
        final JSONObject pair = ArticleOcrPlugin.buildSymbolData("字", 0, 0, 2, 2, new int[]{1, 2}, 1f, 0, 0, 0).toJson();
        assertEquals(2, pair.getJSONArray("cornerPoints").getJSONObject(0).getInt("y"));
        // Null text makes buildSymbolData return null instead of building a symbol.
        assertNull(ArticleOcrPlugin.buildSymbolData(null, 0, 0, 2, 2, null, 1f, 0, 0, 0));
    }

    @Test
    public void detectTextRefusesPathsOutsideTheAppAndUnreadableImages() throws Exception {
        final File files = app.activity.getFilesDir();
        final File outside = write(new File(files.getParentFile(), "outside.png"), png);
        // A blank path, web and content URIs, a file beside the files directory and a ../ escape
        // out of it are all refused as invalid_path.
        assertEquals("invalid_path", detectError(" "));
        assertEquals("invalid_path", detectError("https://example.com/page.png"));
        assertEquals("invalid_path", detectError("content://media/external/images/1"));
        assertEquals("invalid_path", detectError(outside.getPath()));
        assertEquals("invalid_path", detectError(files.getPath() + "/../outside.png"));
        // Plain text bytes and a PNG cut down to 400 bytes both fail to decode as images.
        assertEquals("image_decode_failed", detectError(write(new File(files, "notes.png"), "notes".getBytes()).getPath()));
        assertEquals("image_decode_failed", detectError(write(new File(files, "cut.png"), Arrays.copyOf(png, 400)).getPath()));
        // A 16x2 WBMP decodes, but Tesseract reads no WBMP.
        final byte[] wbmp = {0, 0, 16, 2, (byte) 0xff, 0, 0, (byte) 0xff};
        // Tesseract's nonzero exit fails the recogniser's task, which the plugin reports as
        // recognition_failed rather than as a decode error.
        assertEquals("recognition_failed", detectError(write(new File(files, "page.wbmp"), wbmp).getPath()));
    }
}
