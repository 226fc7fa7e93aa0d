/*
 * Stand-in for ML Kit's on-device text recogniser's entry point.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(final ChineseTextRecognizerOptions options) {
        // Ignores the options, unlike ML Kit, which picks its model from them.
        return new TextRecognizer();
    }
}
