/*
 * Starts the app under Robolectric, which stands for the phone, and plays the phone's and the web
 * page's part: it builds the real MainActivity, copies the files given in -Dfiles into the app's files
 * directory, answers each new TextToSpeech engine's init with voices for -Dvoices (yue-HK,zh-CN by
 * default), and posts each line of -Dcalls to the bridge as the page does, printing every reply and
 * event the bridge sends back. The tests drive the app through it too.
 */
package com.quatenia.chineselearning;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** The status with which each new engine's init is answered, or null to leave it waiting. */
    Integer engineStatus = TextToSpeech.SUCCESS;
    private TextToSpeech answeredEngine;
    private String lastScript;
    private int callbackId;

    /** Reads the call file, one JSON object a line, and prints what comes back. */
    @Test
    public void run() throws Exception {
        start(System.getProperty("voices", "yue-HK,zh-CN").split(","));
        for(final String name : System.getProperty("files", "").split(",")) {
            if(!name.isEmpty()) {
                Files.copy(Path.of(name), activity.getFilesDir().toPath().resolve(Path.of(name).getFileName()),
                    StandardCopyOption.REPLACE_EXISTING);
            }
        }
        final List<String> lines = Files.readAllLines(Path.of(System.getProperty("calls")));
        lines.removeIf(String::isBlank);
        for(int index = 0; index < lines.size(); index++) {
            final JSONObject call = new JSONObject(lines.get(index).replace("${filesDir}", activity.getFilesDir().getPath()));
            if(call.has("host")) {
                host(call.getString("host"), call.optString("file", null));
            }
            else {
                post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
            }
            // Time passes once the file has nothing more to say, so playback can still be paused or stopped.
            for(final JSONObject reply : settle(index == lines.size() - 1)) {
                System.out.println(reply);
            }
        }
    }

    /** Builds MainActivity with voices for the given language tags. */
    void start(final String... voices) throws Exception {
        for(final String tag : voices) {
            ShadowTextToSpeech.addVoice(new Voice(tag, Locale.forLanguageTag(tag), Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, null));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(false);
    }

    /** Posts a plugin call as native-bridge.js does and returns its callbackId. */
    String post(final String pluginId, final String methodName, final JSONObject options) throws Exception {
        final JSONObject message = new JSONObject()
            .put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return String.valueOf(callbackId);
    }

    /** What the user does to the activity, or the document picker's answer. */
    void host(final String action, final String file) {
        switch(action) {
            case "pause":
                controller.pause().stop();
                break;
            case "resume":
                controller.restart().resume();
                break;
            case "destroy":
                controller.close();
                break;
            case "pick":
            case "cancel":
                final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
                shadowOf(activity).receiveResult(picker, "pick".equals(action) ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    "pick".equals(action) ? new Intent().setData(Uri.fromFile(new File(file))) : null);
                break;
            default:
                throw new IllegalArgumentException("Unknown host action " + action);
        }
    }

    /**
     * Runs the plugin threads and the main looper until the app is quiet, advancing the clock only
     * when passTime is set, and returns what the bridge sent back into the WebView.
     */
    List<JSONObject> settle(final boolean passTime) throws Exception {
        final List<JSONObject> replies = new ArrayList<>();
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        while(true) {
            final TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if(engine != null && engine != answeredEngine && engineStatus != null) {
                answeredEngine = engine;
                // Here every engine has each synthesizeToFile report success and gets onInit from
                // this loop with engineStatus, whereas a real TextToSpeech calls onInit itself
                // once bound to its engine and can fail a synthesis.
                shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
                shadowOf(engine).getOnInitListener().onInit(engineStatus);
            }
            final List<Looper> loopers = new ArrayList<>(ShadowLooper.getAllLoopers());
            for(final Looper looper : loopers) {
                if(looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // A looper that started meanwhile, such as the recogniser's, may hold work too.
            if(main.isIdle() && loopers.containsAll(ShadowLooper.getAllLoopers())
                && !(passTime && main.getNextScheduledTaskTime().toMillis() > 0)) {
                return replies;
            }
            main.runOneTask();
            // Robolectric's WebView runs no JavaScript and only records the last script given to
            // evaluateJavascript, so replies are parsed from that text instead of reaching a page.
            final String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if(script != null && script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                lastScript = script;
                replies.add(new JSONObject(script.substring(28, script.length() - 1)));
            }
        }
    }

    /** The error code of a rejected call's reply. */
    static String errorCode(final JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }
}
