/*
 * Robolectric tests for the ArticleSpeech plugin and VoiceSelector, driven through Launcher, which
 * starts the activity with a list of voice tags, posts plugin calls, settles the messages sent
 * back and relays host lifecycle events. Every test first registers an event listener, and collect
 * then splits settled messages into events, kept in order in the events list, and the reply to one
 * call. Launcher's engineStatus sets how the engine finishes starting: with null, calls wait until
 * a status is set. The tests cover capabilities, speaking, pause, resume, stop, warm-up, opening
 * voice settings, and rebuilding or shutting down the engine.
 */
package com.quatenia.chineselearning;

import static com.quatenia.chineselearning.Launcher.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ArticleSpeechPluginTest {

    private final Launcher app = new Launcher();
    private final List<JSONObject> events = new ArrayList<>();
    private String listener;

    private void start(final String... voices) throws Exception {
        // With no voices given, the app starts with one Cantonese and one Mandarin voice.
        app.start(voices.length == 0 ? new String[]{"yue-HK", "zh-CN"} : voices);
        // Keeps the listener's callback id so that collect can tell events apart from replies.
        listener = app.post("ArticleSpeech", "addListener", new JSONObject().put("eventName", "event"));
        app.settle(false);
    }

    /** The call's reply, or null while it waits; events go to the events list. */
    private JSONObject call(final String method, final JSONObject options) throws Exception {
        final String id = app.post("ArticleSpeech", method, options);
        return collect(false, id);
    }

    /**
     * With id null only events are gathered. passTime goes to settle, and the tests pass true when
     * they wait for playback to end.
     */
    private JSONObject collect(final boolean passTime, final String id) throws Exception {
        JSONObject reply = null;
        for(final JSONObject message : app.settle(passTime)) {
            if(message.getString("callbackId").equals(listener)) {
                events.add(message.getJSONObject("data"));
            }
            else if(message.getString("callbackId").equals(id)) {
                reply = message;
            }
        }
        return reply;
    }

    private JSONObject speak(final String requestId, final String language) throws Exception {
        return call("speak", new JSONObject().put("requestId", requestId).put("text", "你好")
            .put("language", language).put("rateMultiplier", 1.0));
    }

    /**
     * Returns the most recently created engine, so after a rebuild the tests compare it with one
     * saved earlier.
     */
    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /**
     * The cache file that a request's speech is expected to be written to.
     */
    private File speechFile(final String requestId) {
        return new File(app.activity.getCacheDir(), "article-speech-" + requestId + ".wav");
    }

    @Test
    public void voiceSelectorPicksInstalledVoicesOfTheLanguageOfflineFirst() {
        final List<VoiceSelector.Candidate> voices = new ArrayList<>();
        // Every voice here is installed but needs the network, so the first match in list order
        // wins: zh-HK for Cantonese, ahead of yue, and zh-TW for Mandarin, since zh-MO and cmn-HK
        // are regions where zh counts as Cantonese.
        for(final String tag : new String[]{"zh-HK", "yue", "zh-MO", "cmn-HK", "zh-TW", "zh", "ja-JP"}) {
            voices.add(candidate(tag, true, true));
        }
        assertEquals("zh-HK", VoiceSelector.select(voices, "cantonese").getLocale().toLanguageTag());
        assertEquals("zh-TW", VoiceSelector.select(voices, "mandarin").getLocale().toLanguageTag());
        // An offline yue-HK now beats the earlier network zh-HK, while the offline zh-CN put first
        // is not installed, so Mandarin stays on zh-TW.
        voices.add(candidate("yue-HK", true, false));
        voices.add(0, candidate("zh-CN", false, false));
        assertEquals("yue-HK", VoiceSelector.select(voices, "cantonese").getLocale().toLanguageTag());
        assertEquals("zh-TW", VoiceSelector.select(voices, "mandarin").getLocale().toLanguageTag());
        assertEquals(null, VoiceSelector.select(voices, "japanese"));
        assertEquals(null, VoiceSelector.select(voices, null));
    }

    private static VoiceSelector.Candidate candidate(final String tag, final boolean installed, final boolean network) {
        return new VoiceSelector.Candidate() {
            public Locale getLocale() {
                return Locale.forLanguageTag(tag);
            }

            public boolean isInstalled() {
                return installed;
            }

            public boolean requiresNetwork() {
                return network;
            }
        };
    }

    @Test
    public void getCapabilitiesWaitsForTheEngineThenReportsEachLanguage() throws Exception {
        // With null, engine start-up stays pending, so the capabilities reply can only arrive
        // after a status is set.
        app.engineStatus = null;
        start("zh-CN");
        final String id = app.post("ArticleSpeech", "getCapabilities", null);
        assertEquals(null, collect(false, id));
        app.engineStatus = TextToSpeech.SUCCESS;
        final JSONObject languages = collect(false, id).getJSONObject("data").getJSONObject("languages");
        // Started with only zh-CN, Cantonese has no voice and reports missing-data.
        assertEquals("missing-data", languages.getString("cantonese"));
        assertEquals("ready", languages.getString("mandarin"));
    }

    @Test
    public void aFailedEngineIsUnsupportedAndRefusesSpeech() throws Exception {
        app.engineStatus = TextToSpeech.ERROR;
        start();
        final JSONObject data = call("getCapabilities", null).getJSONObject("data");
        assertFalse(data.getBoolean("available"));
        assertEquals("unsupported", data.getJSONObject("languages").getString("cantonese"));
        assertEquals("initialization", errorCode(speak("a1", "mandarin")));
    }

    @Test
    public void speakPlaysTheSynthesizedFileAndReportsCompletion() throws Exception {
        start();
        assertTrue(speak("a1", "cantonese").getBoolean("success"));
        // The Cantonese request chose yue-HK from the default voices.
        assertEquals("yue-HK", shadowOf(engine()).getCurrentVoice().getLocale().toLanguageTag());
        assertTrue(speechFile("a1").isFile());
        // Right after speak only the started event has arrived, because completion needs time to
        // pass.
        assertEquals(1, events.size());
        assertEquals("started", events.get(0).getString("type"));
        // Letting time pass runs playback to its end, after which completed is the last event and
        // the wav file is gone.
        collect(true, null);
        assertEquals("completed", events.get(events.size() - 1).getString("type"));
        assertFalse(speechFile("a1").exists());
    }

    @Test
    public void speakReportsFailedSynthesisAndRefusesInvalidRequests() throws Exception {
        start();
        // Without a requestId the call fails with missing-data, the same code as an unsupported
        // language.
        assertEquals("missing-data", errorCode(call("speak", new JSONObject().put("text", "你好")
            .put("language", "mandarin").put("rateMultiplier", 1.0))));
        assertEquals("missing-data", errorCode(speak("a1", "japanese")));
        // The engine's next synthesis reports an error, which arrives as a failed event with
        // reason synthesis rather than as an error on the call.
        shadowOf(engine()).simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        speak("a2", "mandarin");
        assertEquals("failed", events.get(0).getString("type"));
        assertEquals("synthesis", events.get(0).getString("reason"));
    }

    @Test
    public void pauseAndResumeControlThePlayback() throws Exception {
        start();
        // Pausing with nothing playing, pausing twice or resuming twice all reply interrupted.
        assertEquals("interrupted", errorCode(call("pause", null)));
        speak("a1", "mandarin");
        assertTrue(call("pause", null).getBoolean("success"));
        assertEquals("interrupted", errorCode(call("pause", null)));
        assertTrue(call("resume", null).getBoolean("success"));
        assertEquals("interrupted", errorCode(call("resume", null)));
        // The reply to stop is never read; the pause after it settles both and still finds nothing
        // to pause.
        app.post("ArticleSpeech", "stop", null);
        assertEquals("interrupted", errorCode(call("pause", null)));
    }

    @Test
    public void stopEndsPlaybackAndDeletesTheAudio() throws Exception {
        start();
        speak("a1", "mandarin");
        // stop removes the synthesized file at once.
        assertTrue(call("stop", null).getBoolean("success"));
        assertFalse(speechFile("a1").exists());
        collect(true, null);
        // After stop, letting time pass adds no completed event, so the last event is still
        // started.
        assertEquals("started", events.get(events.size() - 1).getString("type"));
        assertEquals("interrupted", errorCode(call("pause", null)));
    }

    @Test
    public void stopRejectsTheRequestWaitingForTheEngine() throws Exception {
        app.engineStatus = null;
        start();
        // This speak waits on the pending engine, and stop has to reject it with interrupted
        // instead of leaving it waiting.
        final String id = app.post("ArticleSpeech", "speak", new JSONObject().put("requestId", "a1"));
        app.post("ArticleSpeech", "stop", null);
        assertEquals("interrupted", errorCode(collect(false, id)));
    }

    @Test
    public void warmUpWarmsCantoneseThenMandarinOncePerEngine() throws Exception {
        start();
        // Warm-up finishes on the Mandarin voice, synthesizes a one-character text and leaves no
        // warm-up file in the cache.
        call("warmUp", null);
        assertEquals("zh-CN", shadowOf(engine()).getCurrentVoice().getLocale().toLanguageTag());
        assertEquals("\u597d", shadowOf(engine()).getLastSynthesizeToFileText());
        assertEquals(0, app.activity.getCacheDir().list((folder, name) -> name.contains("warm-up")).length);
        // A second warm-up on the same engine changes nothing: the Cantonese voice set by hand is
        // still current.
        final Voice cantonese = engine().getVoices().stream()
            .filter(voice -> "yue".equals(voice.getLocale().getLanguage())).findFirst().get();
        engine().setVoice(cantonese);
        call("warmUp", null);
        assertSame(cantonese, shadowOf(engine()).getCurrentVoice());
    }

    private static IntentFilter defaultFilter(final String action) {
        // The default category is added because Android's startActivity adds it to implicit
        // intents, so resolving them needs it.
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Installs a TTS engine with a voice-data installer and makes it the default. */
    private void installEngine() {
        final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final ComponentName service = new ComponentName("org.example.tts", "org.example.tts.Service");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, defaultFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));
        final ComponentName installer = new ComponentName("org.example.tts", "org.example.tts.Installer");
        packages.addActivityIfNotPresent(installer);
        packages.addIntentFilterForActivity(installer, defaultFilter(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
        // tts_default_synth is the secure setting that names the default speech engine's package.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "tts_default_synth", "org.example.tts");
    }

    @Test
    public void openVoiceSettingsOpensTheEnginesInstallerAndRebuildsTheEngineOnReturn() throws Exception {
        installEngine();
        start();
        final TextToSpeech first = engine();
        assertTrue(call("openVoiceSettings", null).getBoolean("success"));
        // The installer intent goes to the default engine's voice-data installer activity.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(app.activity).getNextStartedActivity().getAction());
        // Pausing and resuming the host, as when the user returns from the installer, has to
        // produce a new engine.
        app.host("pause", null);
        app.host("resume", null);
        assertNotSame(first, engine());
    }

    @Test
    public void openVoiceSettingsFallsBackToTtsSettingsThenSettings() throws Exception {
        start();
        call("openVoiceSettings", null);
        // With no installer registered, the speech settings screen is tried first.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(app.activity).getNextStartedActivity().getAction());
        // From here on an intent that no activity handles can't be started, so both fallbacks fail
        // until a settings activity is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("settings-unavailable", errorCode(call("openVoiceSettings", null)));
        final ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addIntentFilterForActivity(settings, defaultFilter(Settings.ACTION_SETTINGS));
        call("openVoiceSettings", null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void resumeRebuildsTheEngineOnlyWhenTheDefaultEngineChanged() throws Exception {
        start();
        final TextToSpeech first = engine();
        // A pause and resume with the same default engine keeps the engine, and after
        // installEngine changes the default the same pair rebuilds it.
        app.host("pause", null);
        app.host("resume", null);
        assertSame(first, engine());
        installEngine();
        app.host("pause", null);
        app.host("resume", null);
        assertNotSame(first, engine());
    }

    @Test
    public void destroyRejectsWaitingCallsAndShutsTheEngineDown() throws Exception {
        app.engineStatus = null;
        start();
        final String id = app.post("ArticleSpeech", "getCapabilities", null);
        collect(false, id);
        // Destroying the host rejects the pending getCapabilities with initialization and shuts
        // the engine down.
        app.host("destroy", null);
        assertEquals("initialization", errorCode(collect(false, id)));
        assertTrue(shadowOf(engine()).isShutdown());
    }
}
