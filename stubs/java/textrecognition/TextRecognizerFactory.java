/*
 * Stand-in for the on-device text recogniser's entry point.
 */
package textrecognition;

import recognizeroptions.RecognizerOptions;

public final class TextRecognizerFactory {

    private TextRecognizerFactory() {
    }

    public static TextRecognizerClient create(final RecognizerOptions options) {
        return new TextRecognizerClient();
    }
}
