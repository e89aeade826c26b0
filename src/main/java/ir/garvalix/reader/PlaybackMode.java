/*
 * Each mode carries a label, which track plays first, and whether a second track follows.
 */
package ir.garvalix.reader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

enum PlaybackMode { QURAN("قرائت قرآن",false,false), TRANSLATION("قرائت ترجمه",true,false), QURAN_THEN_TRANSLATION("قرائت قرآن و بعد ترجمه",false,true), TRANSLATION_THEN_QURAN("قرائت ترجمه و بعد قرآن",true,true);
    static final PlaybackMode[] OPTIONS=values(); final String label; final boolean translationFirst,both;
    PlaybackMode(String title,boolean translation,boolean two){label=title;translationFirst=translation;both=two;}
    /**
     * True only in two-track modes while the first track is playing.
     */
    boolean hasSecondTrack(boolean playingTranslation){return both&&playingTranslation==translationFirst;}
    /**
     * Returns editions in play order; QURAN_THEN_TRANSLATION gives [reciter, translation].
     */
    List<String> editions(String reciter,String translation){String first=translationFirst?translation:reciter;return both?Arrays.asList(first,translationFirst?reciter:translation):Collections.singletonList(first);}
}
