/*
 * Checks that starting the app through Launcher registers each named plugin on the activity's
 * bridge and that the volume keys adjust the music stream.
 */
package com.quatenia.chineselearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersThePluginsAndRoutesTheVolumeKeysToSpeech() throws Exception {
        final Launcher app = new Launcher();
        app.start();
        for(final String plugin : new String[]{"ArticleOcr", "ArticleSpeech", "WorksheetFileSave"}) {
            // The plugin name serves as the failure message.
            assertNotNull(plugin, app.activity.getBridge().getPlugin(plugin));
        }
        assertEquals(AudioManager.STREAM_MUSIC, app.activity.getVolumeControlStream());
    }
}
