/*
 * Stand-in for ML Kit's on-device text recogniser's options: the recogniser here has no settings.
 */
package com.google.mlkit.vision.text.chinese;

public final class ChineseTextRecognizerOptions {

    private ChineseTextRecognizerOptions() {
    }

    /**
     * This Builder has no setters, unlike ML Kit's, which offers setExecutor.
     */
    public static final class Builder {

        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
