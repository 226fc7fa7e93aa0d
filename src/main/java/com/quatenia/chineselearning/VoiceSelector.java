/*
 * Chooses one text-to-speech voice for a language name. Each candidate passes through the locale
 * rule in speaks, and offline voices are preferred over network ones. The Candidate interface lets
 * callers wrap any voice type, and the generic select hands back the caller's own object. Nothing
 * is stored between calls.
 */
package com.quatenia.chineselearning;

import java.util.List;
import java.util.Locale;

/**
 * Picks the voice that ArticleSpeechPlugin uses for "cantonese" or "mandarin".
 */
final class VoiceSelector {

    /** A voice as the selector sees it. */
    interface Candidate {

        Locale getLocale();

        boolean isInstalled();

        boolean requiresNetwork();
    }

    private VoiceSelector() {
    }

    /**
     * Returns the first installed offline voice of the language, else its first installed network
     * voice, or null when none qualifies or the language is neither "cantonese" nor "mandarin".
     */
    static <T extends Candidate> T select(final List<T> candidates, final String language) {
        // Keeps only the first network match, so a later offline voice can still win; the loop
        // returns at once on the first offline match.
        T networkCandidate = null;
        for(final T candidate : candidates) {
            if(!candidate.isInstalled() || !speaks(candidate.getLocale(), language)) {
                continue;
            }
            if(!candidate.requiresNetwork()) {
                return candidate;
            }
            if(networkCandidate == null) {
                networkCandidate = candidate;
            }
        }
        return networkCandidate;
    }

    /**
     * Cantonese is yue, or zh in Hong Kong or Macau; Mandarin is zh or cmn anywhere else or with no
     * country.
     */
    private static boolean speaks(final Locale locale, final String language) {
        final String code = locale.getLanguage();
        // Example: zh-HK counts as Cantonese and not Mandarin, zh-TW and bare zh count as
        // Mandarin, and cmn-HK matches neither. A null or unknown language name matches nothing.
        final boolean cantoneseRegion = "HK".equals(locale.getCountry()) || "MO".equals(locale.getCountry());
        if("cantonese".equals(language)) {
            return "yue".equals(code) || "zh".equals(code) && cantoneseRegion;
        }
        if("mandarin".equals(language)) {
            return ("zh".equals(code) || "cmn".equals(code)) && !cantoneseRegion;
        }
        return false;
    }
}
