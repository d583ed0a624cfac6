package app.wordgame;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures the screens size their views from. All values come from the display metrics of
 * the context's resources.
 */
public class ScreenUtils {

    /**
     * The base for pixel text sizes. Screens multiply it by a fixed fraction per view (0.014 counters,
     * 0.021 progress, 0.023 titles, 0.04 letter buttons). It is the long side of the screen in px, but
     * at most 16/9 of the short side, so that text stays inside tiles cut from the width on very
     * elongated screens. For example 1080x1920 gives 1920 (titles 44 px) and 1080x2340 gives 1920 too.
     */
    public static double getTextBaseSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        double shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Orientation does not change the result, since the sides are taken by size. For example,
        // a 1600x2560 tablet gives 2560 (under 2844), and a 1536x2048 screen gives 2048.
        return Math.min(longSide, shortSide * 16 / 9);
    }

    /**
     * The width in px that grids and tiles are cut from: the width of the screen's layout.
     */
    public static double getUsableWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Unlike the text base, this follows the orientation: a 1080x1920 screen gives 1080 in
        // portrait and 1920 in landscape.
        return metrics.widthPixels;
    }

    /**
     * The physical height of the screen in inches (about 7 and more on tablets).
     */
    public static double getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1920 px at a ydpi of 420 gives 4.57 inches.
        return metrics.heightPixels / metrics.ydpi;
    }

    /**
     * The long side of the screen divided by the short side, e.g. 1920/1080 = 1.78.
     */
    public static double getAspectRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        double shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Always at least 1, whatever the orientation.
        return longSide / shortSide;
    }
}
