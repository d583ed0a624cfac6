package app.wordgame;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltano.learnfrenchfree.game.R;

import java.util.ArrayList;

/**
 * Reading question, the counterpart of MinigameFragment: shows the written word (with its article
 * when "mostrar_articulos") and the player picks its picture among two (level 1) or four (other
 * levels) pictures. It has MinigameFragment's hosts (Minigame_2, Exam, Exam_trophy), arguments and
 * host calls, and inherits its answer check, highlight, 50% help and pause handling; only the
 * question and the options differ.
 */
public class PlainQuestionFragment extends MinigameFragment {

    /**
     * Fragments are recreated through this public no-argument constructor, so the layout is fixed
     * here and not passed in the arguments.
     */
    public PlainQuestionFragment() {
        layoutId = R.layout.minigame_2_fragment;
    }

    /**
     * Shows the word in the question frame and the option pictures on the tv_opcion tiles. Each
     * picture is the tile's top compound drawable, so the inherited colouring, shake and dimming
     * act on the whole tile.
     */
    @Override
    void loadWords() {
        // The list holds correctIndex and has two entries at level 1 and four otherwise. Only that
        // many tiles get a tag and a picture, so the second row is hidden at level 1 rather than
        // showing empty tiles.
        ArrayList<Integer> optionsList = pickOptions(correctIndex, wordCount, level);
        if (level == 1)
            level2Layout.setVisibility(View.GONE);

        // Pictures fit a square of 0.12 of the text base (230 px for a base of 1920 px), keeping
        // their proportions.
        double pictureSize = 0.12 * screenScale;
        TextView[] options = {option1, option2, option3, option4};
        for (int i = 0; i < optionsList.size(); i++) {
            options[i].setTag(optionsList.get(i));
            Drawable picture = getResources().getDrawable(getResources().getIdentifier("@drawable/" + wordType + optionsList.get(i),
                    "drawable", getActivity().getApplicationContext().getPackageName()));
            // Scales by the longer side. For example, a 460x345 picture with a base of 1920 (a
            // 230.4 px square) gets a fit of 0.5 and bounds of 230x172.
            double fit = pictureSize / Math.max(picture.getIntrinsicWidth(), picture.getIntrinsicHeight());
            // setCompoundDrawables draws with the bounds already set on the drawable, so they must
            // be set before the call.
            picture.setBounds(0, 0, (int) (picture.getIntrinsicWidth() * fit), (int) (picture.getIntrinsicHeight() * fit));
            options[i].setCompoundDrawables(null, picture, null, null);
            if (optionsList.get(i) == correctIndex)
                correctOption = options[i];
        }

        // The question: the article (grey) on its own line above the word when articles are on.
        TextView wordText = (TextView) wordLayout.findViewById(R.id.tv_word);
        wordText.setTypeface(typeface);
        showWord(this, wordText, wordType + correctIndex, showArticles, screenScale, "Minigame_2_fragment");
        // The tiles hold pictures and no text, so the inherited answer code must colour no article
        // on them.
        showArticles = false;

        // The word slides in; the options stay disabled until it is in place.
        wordLayout.startAnimation(slideAnimation);
    }

    /**
     * Sets the word (its string name) in view, with its article in grey on its own line above it
     * when showArticles, sized for the screen key.
     */
    public static void showWord(Fragment fragment, TextView view, String word, boolean showArticles, double screenScale,
                                String screenKey) {
        String packageName = fragment.getActivity().getApplicationContext().getPackageName();
        String text = fragment.getString(fragment.getResources().getIdentifier("@string/" + word, "string", packageName));
        if (showArticles) {
            SpannableString article = new SpannableString(fragment.getString(fragment.getResources().getIdentifier("@string/" + word + "_art",
                    "string", packageName)));
            article.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, article.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(article);
            view.append("\n" + text);
        } else {
            view.setText(text);
        }
        // The size is set after the text because it is computed from the lines now in the view.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(screenScale, view, screenKey, showArticles));
    }
}
