package app.wordgame;

import android.widget.TextView;

/**
 * Text sizes for word tiles, computed from the text already set in the view so that it fits its
 * tile.
 */
public class TextSizeUtils {

    /**
     * Returns the text size in px for the text of view. Each screen key has a size for short words
     * and the width one line may take, both as fractions of base. The size shrinks when the longest
     * line (lines split on '\n') would be wider than that, taking a character as 0.6 of the text size
     * wide, and shrinks again when the article line is shown above the word. For example "Learn" with
     * a base of 1080 px gives 45 px for "chat", 37 px for "réfrigérateur" and 41 px for "le\nchat".
     */
    public static float getTextSize(double base, TextView view, String screenKey, boolean showArticles) {
        double sizeFactor;
        double lineWidth;
        // Keys must match exactly. Any other key, including a misspelled one, gets 0.023 and 0.2,
        // and a null key throws.
        if (screenKey.equals("Learn")) {
            // base is the usable width; 3 columns give tiles of 0.32 of it
            sizeFactor = 0.042;
            lineWidth = 0.27;
        } else if (screenKey.equals("Learn_Numbers")) {
            sizeFactor = 0.026;
            lineWidth = 0.15;
        } else if (screenKey.equals("Minigame_1_fragment")) {
            sizeFactor = 0.026;
            lineWidth = 0.22;
        } else if (screenKey.equals("Minigame_2_fragment")) {
            sizeFactor = 0.03;
            lineWidth = 0.45;
        } else if (screenKey.equals("Minigame_3_fragment")) {
            sizeFactor = 0.026;
            lineWidth = 0.22;
        } else if (screenKey.equals("Minigame_4_fragment")) {
            sizeFactor = 0.022;
            lineWidth = 0.15;
        } else {
            sizeFactor = 0.023;
            lineWidth = 0.2;
        }

        int longestLine = 0;
        // An empty text splits into one empty line, so longestLine stays 0 and only the short-word
        // size applies.
        String[] lines = view.getText().toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            longestLine = Math.max(longestLine, lines[i].length());
        }

        double size = base * sizeFactor;
        if (longestLine > 0) {
            // Keeps 0.6 x size x characters within base x lineWidth. With "Minigame_1_fragment"
            // and a base of 1920, shrinking starts past 14 characters (422 px / 30 px).
            size = Math.min(size, base * lineWidth / (0.6 * longestLine));
        }
        if (showArticles) {
            // Applied after the width limit, so text with its article line is never larger than
            // 0.9 of the short-word size.
            size = size * 0.9;
        }
        return (float) size;
    }
}
