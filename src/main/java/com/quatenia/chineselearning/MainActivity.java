/*
 * Registers the app's Capacitor plugins before super.onCreate builds the bridge, then hands the
 * activity to ActivitySetup.
 */
package com.quatenia.chineselearning;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        registerPlugin(ArticleOcrPlugin.class);
        registerPlugin(ArticleSpeechPlugin.class);
        registerPlugin(WorksheetFileSavePlugin.class);
        super.onCreate(savedInstanceState);
        ActivitySetup.configure(this);
    }
}
