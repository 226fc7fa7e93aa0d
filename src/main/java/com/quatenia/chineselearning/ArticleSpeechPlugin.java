/*
 * Turns speech requests from the web layer into Android text-to-speech output. Each request is
 * synthesized to a WAV file in the cache directory and then played through a MediaPlayer, with
 * progress reported as "event" notifications. State is only touched on the main thread: plugin
 * methods hop to the UI thread, and engine callbacks are re-posted through mainHandler, where they
 * are dropped if the engine generation has changed. Calls that arrive before the engine finishes
 * initializing are queued (capability queries) or held as a single pending speak request, then
 * replayed by the init callback. An optional warm-up synthesizes and deletes a short sample for
 * each language, one at a time, and any real request cancels it.
 */
package com.quatenia.chineselearning;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Bridges Capacitor speech requests to Android text-to-speech, playing synthesized audio files.
 */
@CapacitorPlugin(name = "ArticleSpeech")
public class ArticleSpeechPlugin extends Plugin {

    /**
     * Engine callbacks may arrive off the main thread; they are posted back onto the main looper
     * through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Capability queries that arrived before the init callback ran; they are answered in arrival
     * order by resolvePendingCapabilities, or rejected on destroy.
     */
    private final ArrayList<PluginCall> pendingCapabilityCalls = new ArrayList<>();
    /**
     * Maps each warm-up utterance id to its temporary output file, so that finishWarmUp and
     * clearWarmUpFiles can delete it.
     */
    private final HashMap<String, File> warmUpFiles = new HashMap<>();
    private TextToSpeech tts;
    /**
     * True only if the engine reported SUCCESS. The next field says the init callback has run at
     * all, whatever its result.
     */
    private boolean initialized;
    private boolean initializationComplete;
    /**
     * Set once in handleOnDestroy; it blocks reinitialization and every posted engine callback.
     */
    private boolean destroyed;
    /**
     * warmUpAttempted makes warmUp act once per engine generation (it is reset on reinit).
     * warmUpRequested means a warm-up chain should still run, and is cleared when the chain ends
     * or is cancelled.
     */
    private boolean warmUpRequested;
    private boolean warmUpAttempted;
    /**
     * Set after the settings screen opens successfully, so that the next resume rebuilds the
     * engine unconditionally.
     */
    private boolean refreshAfterVoiceSettings;
    /**
     * Bumped on every init and on destroy. Callbacks capture the value current when their engine
     * was built and are discarded if it no longer matches.
     */
    private int engineGeneration;
    /**
     * Default engine package recorded when the current engine was created; a mismatch later
     * triggers a rebuild.
     */
    private String enginePackage;
    /**
     * At most one speak call waits for initialization; a newer one rejects the older as
     * interrupted.
     */
    private PluginCall pendingSpeechCall;
    private MediaPlayer mediaPlayer;
    private File activeSpeechFile;
    /**
     * Id of the request now being synthesized or played; null means idle. emit drops events for
     * any other id and clears this on terminal events.
     */
    private String activeRequestId;
    private String activeWarmUpId;
    /**
     * Next position in warmNextVoice's language array; each call to warmNextVoice advances it past
     * every language it tries.
     */
    private int warmUpIndex;

    /**
     * Wraps a platform Voice as a VoiceSelector candidate and keeps the original, so that the
     * chosen one can be handed back to the engine.
     */
    private static final class VoiceInfo implements VoiceSelector.Candidate {

        final Voice voice;

        VoiceInfo(final Voice voice) {
            this.voice = voice;
        }

        @Override
        public Locale getLocale() {
            return voice.getLocale();
        }

        @Override
        public boolean isInstalled() {
            // A voice counts as installed unless its feature set contains "notInstalled"; a null
            // feature set also counts as installed.
            final Set<String> features = voice.getFeatures();
            return features == null || !features.contains("notInstalled");
        }

        @Override
        public boolean requiresNetwork() {
            return voice.isNetworkConnectionRequired();
        }
    }

    @Override
    public void load() {
        // Engine creation is posted to the main looper rather than run inside load itself.
        mainHandler.post(this::refreshSpeechEngineIfNeeded);
    }

    @Override
    protected void handleOnResume() {
        // A rebuild is forced here because refreshSpeechEngineIfNeeded only compares engine
        // packages, and voice data changed in settings leaves the package the same.
        if(refreshAfterVoiceSettings) {
            refreshAfterVoiceSettings = false;
            initializeSpeechEngine();
        }
        else {
            refreshSpeechEngineIfNeeded();
        }
    }

    @PluginMethod
    public void getCapabilities(final PluginCall call) {
        getActivity().runOnUiThread(() -> getCapabilitiesOnMain(call));
    }

    @PluginMethod
    public void openVoiceSettings(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            refreshSpeechEngineIfNeeded();
            Intent intent = null;
            // The install-data screen of the current engine is preferred, but only if some
            // activity resolves it; otherwise the TTS settings action is used.
            if(enginePackage != null) {
                final Intent engineIntent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                    .setPackage(enginePackage);
                if(engineIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    intent = engineIntent;
                }
            }
            if(intent == null) {
                intent = new Intent("com.android.settings.TTS_SETTINGS");
            }
            try {
                // The inner catch falls back to general settings; the outer catch is reached only
                // when that launch fails as well.
                try {
                    getActivity().startActivity(intent);
                }
                catch(final ActivityNotFoundException fallbackError) {
                    getActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                // Set only after a launch succeeded, so that a resume without a settings visit
                // does not force a rebuild.
                refreshAfterVoiceSettings = true;
                call.resolve();
            }
            catch(final ActivityNotFoundException | SecurityException error) {
                call.reject(
                    "Speech settings unavailable.",
                    "settings-unavailable"
                );
            }
        });
    }

    @PluginMethod
    public void speak(final PluginCall call) {
        getActivity().runOnUiThread(() -> speakOnMain(call));
    }

    @PluginMethod
    public void pause(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Only a player that is actually playing can pause; during synthesis, or when already
            // paused, the call is rejected.
            if(mediaPlayer == null || !mediaPlayer.isPlaying()) {
                call.reject("No active article speech.", "interrupted");
                return;
            }
            mediaPlayer.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void resume(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Resume needs a paused player that is still owned by an active request. Completion
            // and errors release the player, leaving mediaPlayer null.
            if(mediaPlayer == null || mediaPlayer.isPlaying() || activeRequestId == null) {
                call.reject("No paused article speech.", "interrupted");
                return;
            }
            mediaPlayer.start();
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Always resolves, even when nothing was playing.
            stopAndClearPlayback();
            call.resolve();
        });
    }

    @PluginMethod
    public void warmUp(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Only the first call per engine generation has any effect. If a real request is
            // active, warm-up is skipped for the whole generation. If init is still running, the
            // init callback starts the chain instead.
            if(!warmUpAttempted) {
                warmUpAttempted = true;
                warmUpRequested = activeRequestId == null;
                if(warmUpRequested && initializationComplete) {
                    warmNextVoice();
                }
            }
            call.resolve();
        });
    }

    private void getCapabilitiesOnMain(final PluginCall call) {
        refreshSpeechEngineIfNeeded();
        // Held until the init callback calls resolvePendingCapabilities.
        if(!initializationComplete) {
            pendingCapabilityCalls.add(call);
            return;
        }
        resolveCapabilities(call);
    }

    private void resolveCapabilities(final PluginCall call) {
        final JSObject languages = new JSObject();
        // Init finished but failed: both languages are reported unsupported and available is
        // false.
        if(!initialized) {
            languages.put("cantonese", "unsupported");
            languages.put("mandarin", "unsupported");
            final JSObject capabilities = new JSObject();
            capabilities.put("available", false);
            capabilities.put("languages", languages);
            call.resolve(capabilities);
            return;
        }

        // With a working engine, each language is "ready" when VoiceSelector picks a voice for it,
        // and "missing-data" otherwise.
        languages.put("cantonese", voice("cantonese") == null ? "missing-data" : "ready");
        languages.put("mandarin", voice("mandarin") == null ? "missing-data" : "ready");
        final JSObject capabilities = new JSObject();
        capabilities.put("available", true);
        capabilities.put("languages", languages);
        call.resolve(capabilities);
    }

    private void resolvePendingCapabilities() {
        for(final PluginCall call : pendingCapabilityCalls) {
            resolveCapabilities(call);
        }
        pendingCapabilityCalls.clear();
    }

    private void speakOnMain(final PluginCall call) {
        refreshSpeechEngineIfNeeded();
        if(!initializationComplete) {
            // Only the latest early speak call is kept; any earlier one is rejected first.
            cancelPendingSpeech();
            pendingSpeechCall = call;
            return;
        }
        final String requestId = call.getString("requestId");
        final String text = call.getString("text");
        final String language = call.getString("language");
        final Double rateMultiplier = call.getDouble("rateMultiplier");
        final Voice voice = voice(language);
        // Checked before validation. voice() also returns null when the engine is not initialized,
        // so this check keeps that case from being reported as missing-data.
        if(!initialized) {
            call.reject("Speech engine unavailable.", "initialization");
            return;
        }
        if(requestId == null || requestId.trim().isEmpty() || text == null || text.trim().isEmpty() ||
            voice == null || rateMultiplier == null) {
            call.reject("Invalid speech request.", "missing-data");
            return;
        }

        // Clears activeRequestId and deletes the previous file before the new request is set up,
        // so late events from the previous utterance are ignored by emit. This also cancels any
        // warm-up.
        stopAndClearPlayback();
        if(tts.setVoice(voice) == TextToSpeech.ERROR) {
            call.reject("Speech voice unavailable.", "synthesis");
            return;
        }
        // The multiplier is passed straight through as the engine's speech rate, where 1.0 is
        // normal speed.
        tts.setSpeechRate(rateMultiplier.floatValue());
        activeRequestId = requestId;
        // The file name embeds the request id; for example, "abc" becomes article-speech-abc.wav
        // in the cache directory.
        activeSpeechFile = new File(getContext().getCacheDir(), "article-speech-" + requestId + ".wav");
        // synthesizeToFile only queues the work. Resolving means the request was accepted, and
        // playback and events follow from onDone.
        if(tts.synthesizeToFile(text, null, activeSpeechFile, requestId) == TextToSpeech.ERROR) {
            // Clearing the id makes emit ignore any later callbacks for this utterance.
            activeRequestId = null;
            call.reject("Speech synthesis failed.", "synthesis");
            return;
        }
        call.resolve();
    }

    private void playSynthesizedFile(final String requestId) {
        // Ignores stale or warm-up ids. The same test is repeated inside the runnable against the
        // state at the moment it runs.
        if(requestId == null || !requestId.equals(activeRequestId) || activeSpeechFile == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if(!requestId.equals(activeRequestId) || activeSpeechFile == null) {
                return;
            }
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(activeSpeechFile.getAbsolutePath());
                // A finished playback emits "completed", which clears activeRequestId, then
                // releases the player and deletes the file.
                mediaPlayer.setOnCompletionListener(player -> {
                    emit(requestId, "completed");
                    releasePlayer();
                    clearSpeechFile();
                });
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                mediaPlayer.setOnErrorListener((player, what, extra) -> {
                    emit(requestId, "failed");
                    releasePlayer();
                    clearSpeechFile();
                    return true;
                });
                // Synchronous prepare is used because the data source is a local file.
                mediaPlayer.prepare();
                mediaPlayer.start();
                // "started" is sent only after playback begins, and activeRequestId stays set
                // until a terminal event.
                emit(requestId, "started");
            }
            catch(final IOException error) {
                emit(requestId, "failed");
                releasePlayer();
                clearSpeechFile();
            }
        });
    }

    /**
     * Rebuilds the candidate list from all engine voices on each call and leaves the choice to
     * VoiceSelector. It returns null when the engine is not ready, reports no voices, or nothing
     * matches.
     */
    private Voice voice(final String language) {
        if(tts == null || !initialized) {
            return null;
        }
        final Set<Voice> voices = tts.getVoices();
        if(voices == null) {
            return null;
        }
        final ArrayList<VoiceInfo> voiceInfos = new ArrayList<>();
        for(final Voice voice : voices) {
            voiceInfos.add(new VoiceInfo(voice));
        }
        final VoiceInfo voice = VoiceSelector.select(voiceInfos, language);
        return voice == null ? null : voice.voice;
    }

    private void initializeSpeechEngine() {
        if(destroyed) {
            return;
        }
        // Callbacks of the new engine capture this number; callbacks still queued from the old
        // engine then fail the check in postEngineCallback.
        final int generation = engineGeneration + 1;
        engineGeneration = generation;
        // Also rejects a held speak call and clears warmUpRequested, so a warm-up does not carry
        // over to the new engine.
        stopAndClearPlayback();
        if(tts != null) {
            tts.shutdown();
        }
        clearWarmUpFiles();
        initialized = false;
        initializationComplete = false;
        // Resetting warmUpAttempted lets warmUp run again on the new engine.
        warmUpAttempted = false;
        warmUpIndex = 0;
        tts = new TextToSpeech(
            getContext(),
            status -> postEngineCallback(generation, () -> {
                initialized = status == TextToSpeech.SUCCESS;
                initializationComplete = true;
                resolvePendingCapabilities();
                final PluginCall pendingCall = pendingSpeechCall;
                pendingSpeechCall = null;
                if(pendingCall != null) {
                    speakOnMain(pendingCall);
                }
                if(warmUpRequested) {
                    warmNextVoice();
                }
            })
        );
        // Recorded right after construction for later comparison in refreshSpeechEngineIfNeeded.
        enginePackage = tts.getDefaultEngine();
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            @Override
            public void onStart(final String utteranceId) {
                // Synthesis starting is not playback starting: "started" is sent once the player
                // starts.
            }

            @Override
            public void onDone(final String utteranceId) {
                // Every progress callback is re-posted with this engine's generation, so handlers
                // run on the main thread and only for the current engine.
                postEngineCallback(generation, () -> handleDone(utteranceId));
            }

            @Override
            public void onError(final String utteranceId) {
                postEngineCallback(generation, () -> handleError(utteranceId));
            }

            @Override
            public void onStop(final String utteranceId, final boolean interrupted) {
                postEngineCallback(generation, () -> handleStop(utteranceId));
            }

            private void handleDone(final String utteranceId) {
                // Warm-up ids are handled first; any other id is treated as a real request.
                if(finishWarmUp(utteranceId)) {
                    return;
                }
                playSynthesizedFile(utteranceId);
            }

            private void handleError(final String utteranceId) {
                if(finishWarmUp(utteranceId)) {
                    return;
                }
                emit(utteranceId, "failed");
            }

            private void handleStop(final String utteranceId) {
                // A stopped real request needs no action here, because stopAndClearPlayback
                // already cleared its state.
                finishWarmUp(utteranceId);
            }
        });
    }

    private void postEngineCallback(final int generation, final Runnable callback) {
        mainHandler.post(() -> {
            if(destroyed || generation != engineGeneration) {
                return;
            }
            callback.run();
        });
    }

    private void refreshSpeechEngineIfNeeded() {
        if(destroyed) {
            return;
        }
        // Rebuilds when there is no engine yet, or when the system default engine package differs
        // from the one recorded at creation.
        if(tts == null || !Objects.equals(enginePackage, tts.getDefaultEngine())) {
            initializeSpeechEngine();
        }
    }

    private void cancelPendingSpeech() {
        if(pendingSpeechCall == null) {
            return;
        }
        pendingSpeechCall.reject("Speech request cancelled.", "interrupted");
        pendingSpeechCall = null;
    }

    private void warmNextVoice() {
        // Does nothing when warm-up is not wanted, the engine is not ready, or a real request is
        // active.
        if(!warmUpRequested || !initialized || activeRequestId != null) {
            return;
        }
        final String[] languages = new String[]{"cantonese", "mandarin"};
        // Languages are tried in order, skipping any without a voice, any needing a network, or
        // any setVoice rejects. The first usable one starts synthesis and returns; finishWarmUp
        // continues the chain when that utterance ends. Running out of languages ends warm-up.
        while(warmUpIndex < languages.length) {
            final int index = warmUpIndex++;
            final Voice voice = voice(languages[index]);
            if(voice == null || voice.isNetworkConnectionRequired() || tts.setVoice(voice) == TextToSpeech.ERROR) {
                continue;
            }
            // Embeds generation and index; for example, generation 2 warming Mandarin gives
            // "warm-up-2-1".
            final String utteranceId = "warm-up-" + engineGeneration + "-" + index;
            final File file = new File(getContext().getCacheDir(), "article-speech-" + utteranceId + ".wav");
            warmUpFiles.put(utteranceId, file);
            activeWarmUpId = utteranceId;
            // A real request sets its own rate before synthesizing, so this fixed rate does not
            // carry over.
            tts.setSpeechRate(0.85f);
            if(tts.synthesizeToFile("\u597d", null, file, utteranceId) == TextToSpeech.ERROR) {
                // A synchronous failure goes through finishWarmUp, which deletes the file and
                // moves on to the next language at once.
                finishWarmUp(utteranceId);
            }
            return;
        }
        warmUpRequested = false;
    }

    private boolean finishWarmUp(final String utteranceId) {
        // Returns whether the id belongs to warm-up; callers stop handling the event when it does.
        if(utteranceId == null || !utteranceId.startsWith("warm-up-")) {
            return false;
        }
        final File file = warmUpFiles.remove(utteranceId);
        if(file != null) {
            file.delete();
        }
        // Only the current warm-up advances the chain. One that ends after cancellation, when
        // activeWarmUpId is null, only has its file deleted.
        if(utteranceId.equals(activeWarmUpId)) {
            activeWarmUpId = null;
            warmNextVoice();
        }
        return true;
    }

    private void clearWarmUpFiles() {
        for(final File file : warmUpFiles.values()) {
            file.delete();
        }
        warmUpFiles.clear();
    }

    private void emit(final String requestId, final String type) {
        // Events are sent only for the current request; all others are dropped.
        if(requestId == null || !requestId.equals(activeRequestId)) {
            return;
        }
        // "completed" and "failed" end the request, while "started" keeps it active.
        if(!"started".equals(type)) {
            activeRequestId = null;
        }
        final JSObject event = new JSObject();
        event.put("requestId", requestId);
        event.put("type", type);
        // Every failure is reported with reason "synthesis", including playback errors.
        if("failed".equals(type)) {
            event.put("reason", "synthesis");
        }
        notifyListeners("event", event);
    }

    private void releasePlayer() {
        if(mediaPlayer == null) {
            return;
        }
        // isPlaying or stop can throw IllegalStateException in some player states; it is swallowed
        // so that release still runs.
        try {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
        catch(final IllegalStateException ignored) {
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private void clearSpeechFile() {
        if(activeSpeechFile == null) {
            return;
        }
        activeSpeechFile.delete();
        activeSpeechFile = null;
    }

    private void stopAndClearPlayback() {
        // Warm-up and held speech are cancelled, and the active id is cleared before stopping the
        // engine, so any callbacks that follow are ignored. Then the player and file are released.
        cancelWarmUp();
        cancelPendingSpeech();
        activeRequestId = null;
        if(tts != null) {
            tts.stop();
        }
        releasePlayer();
        clearSpeechFile();
    }

    private void cancelWarmUp() {
        warmUpRequested = false;
        activeWarmUpId = null;
    }

    @Override
    protected void handleOnDestroy() {
        // destroyed blocks further init and callbacks, and the generation bump invalidates
        // callbacks already posted.
        destroyed = true;
        engineGeneration++;
        initialized = false;
        // Marked complete so later calls are not queued forever: capability queries resolve as
        // unavailable and speak is rejected with "initialization".
        initializationComplete = true;
        for(final PluginCall call : pendingCapabilityCalls) {
            call.reject("Speech engine unavailable.", "initialization");
        }
        pendingCapabilityCalls.clear();
        stopAndClearPlayback();
        if(tts != null) {
            tts.shutdown();
            tts = null;
        }
        clearWarmUpFiles();
    }
}
