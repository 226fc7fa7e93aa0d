/*
 * Stand-in for the on-device text recogniser's options: the recogniser here has no settings.
 */
package recognizeroptions;

public final class RecognizerOptions {

    private RecognizerOptions() {
    }

    public static final class Builder {

        public RecognizerOptions build() {
            return new RecognizerOptions();
        }
    }
}
