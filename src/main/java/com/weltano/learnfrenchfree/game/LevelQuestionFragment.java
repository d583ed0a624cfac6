package com.weltano.learnfrenchfree.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.wordgame.GameCallback;
import app.wordgame.MinigameFragment;
import app.wordgame.PlainQuestionFragment;
import app.wordgame.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Listening question: the word is heard (and heard again from the speaker) and the player picks
 * its picture among two (level 1) or four (other levels) pictures. Hosted by Minigames in practice
 * (the fragment runs the whole round of goal words and fills the host's SoundPool), and by Exam or
 * Exam_trophy ("trofeo") for one exam question.
 */
public class LevelQuestionFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ImageView soundButton, option1, option2, option3, option4, correctOption, loadingCircle, helpButton, coinImage;
    private TextView wordText, coinText;
    private LinearLayout level2Layout;
    private Animation soundAnimation, wrongAnimation, loadingAnimation, helpAnimation;
    private SharedPreferences preferences;
    private String wordType, optionShape, shape;
    /**
     * resumed starts true, so a delayed step that comes due before the first onResume still runs.
     */
    private boolean examMode, showArticles, helpUsed = false, resumed = true;
    /**
     * wordIndex is the 1-based position in shuffledIndexes (0 before the first word).
     * currentWordId is the word's own number, from 1 to num.
     */
    private int wordCount, level, goal, wordIndex, currentWordId, correctCount;
    /**
     * pendingAction holds a delayed step that came due while paused; onResume runs it. 0 none,
     * 1 next word (practice), 2 retry after a wrong pick (practice), 3 show the right picture and
     * lock (exam), 4 host awardCoins (end of a practice round), 5 host onCompleted. As in the other
     * fragments, 4 and 5 run only if resumed when due and are dropped otherwise.
     */
    private int pendingAction = 0;
    private double screenScale;
    /**
     * Stays empty in exams, where the word comes from "num_word".
     */
    private ArrayList<Integer> shuffledIndexes = new ArrayList<>();
    GameCallback listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.minigame_1_fragment, container, false);

        wordType = getArguments().getString("type");
        wordCount = getArguments().getInt("num");
        examMode = getArguments().getBoolean("exam");
        level = getArguments().getInt("level");
        showArticles = getArguments().getBoolean("mostrar_articulos");
        preferences = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        // Suffix appended to every shape drawable name this fragment loads.
        shape = preferences.getString("shape", "");
        // The text base from ScreenUtils, used for the help views and the word size.
        screenScale = ScreenUtils.getTextBaseSize(getActivity());

        // Options carry the host's theme: trophy colour, diamond or yellow in exams, green (the
        // colour Minigames gives the listening game) in practice.
        if (getArguments().containsKey("type_trophy"))
            optionShape = "shape_square_" + getArguments().getString("type_trophy") + shape;
        else if (examMode && getArguments().getBoolean("diamond"))
            optionShape = "shape_square_diamond" + shape;
        else if (examMode)
            optionShape = "shape_square_yellow" + shape;
        else
            optionShape = "shape_square_green" + shape;

        option1 = rootView.findViewById(R.id.iv_opcion1);
        option2 = rootView.findViewById(R.id.iv_opcion2);
        option3 = rootView.findViewById(R.id.iv_opcion3);
        option4 = rootView.findViewById(R.id.iv_opcion4);
        option1.setOnClickListener(this);
        option2.setOnClickListener(this);
        option3.setOnClickListener(this);
        option4.setOnClickListener(this);
        level2Layout = rootView.findViewById(R.id.level2);
        if (level == 1)
            level2Layout.setVisibility(View.GONE);

        wordText = rootView.findViewById(R.id.tv_word);
        wordText.setVisibility(View.INVISIBLE);
        // Any saved value other than 0 selects the second font.
        if (preferences.getInt("tipografia", 0) == 0)
            wordText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/quicksand.otf"));
        else
            wordText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/proxima_nova_regular.otf"));

        wrongAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.vibrate_wrong);
        loadingCircle = rootView.findViewById(R.id.loading_circle);
        loadingCircle.setVisibility(View.INVISIBLE);
        loadingAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotate_loading_minigames);

        soundButton = rootView.findViewById(R.id.sound);
        WordPhotoFragment.themeSpeaker(this, soundButton, R.drawable.shape_circle_withshadow_green);
        soundAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.animation_sound);
        // The speaker is off while its animation runs, so a second tap does not replay the word
        // over itself.
        soundAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                soundButton.setEnabled(false);
            }

            public void onAnimationEnd(Animation animation) {
                soundButton.setEnabled(true);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                soundButton.startAnimation(soundAnimation);
                WordPhotoFragment.playWord(LevelQuestionFragment.this, currentWordId, shuffledIndexes);
            }
        });

        if (examMode) {
            // An exam asks one given word: nothing is shuffled or loaded here, and loadWord keeps
            // currentWordId as it is.
            goal = 1;
            currentWordId = getArguments().getInt("num_word");
        } else {
            goal = getArguments().getInt("goal");
            // Words 1..num are asked in shuffled order; the host's sounds are loaded in that order.
            for (int i = 1; i < wordCount + 1; i++)
                shuffledIndexes.add(i);
            // shuffledIndexes.get(k) is the word asked in position k+1, so with 8 words each of
            // 1..8 comes once per pass.
            Collections.shuffle(shuffledIndexes);
            WordPhotoFragment.loadPracticeSounds(this, wordType, shuffledIndexes);
            wordIndex = 0;
        }

        helpButton = rootView.findViewById(R.id.icon_help_50);
        coinImage = rootView.findViewById(R.id.iv_coin_help);
        coinText = rootView.findViewById(R.id.tv_coin_help);
        // The paid help is offered only in exams, with at least 5 coins saved.
        MinigameFragment.initHelp(this, examMode && preferences.getInt("num_monedas", 0) > 4, screenScale, helpButton, coinImage, coinText);
        helpAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_out_help50);
        helpAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                coinImage.setVisibility(View.INVISIBLE);
                coinText.setVisibility(View.INVISIBLE);
                helpButton.setImageResource(MinigameFragment.helpIcon(LevelQuestionFragment.this, true));
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The help can be bought once per fragment. The flag is set before startHelp, so a
                // second tap during its animation does nothing.
                if (!helpUsed) {
                    helpUsed = true;
                    MinigameFragment.startHelp(LevelQuestionFragment.this, listener, "minigame1", helpButton, helpAnimation,
                            coinImage, coinText, new Runnable() {
                                public void run() {
                                    MinigameFragment.removeTwoOptions(correctOption, option1, option2, option3, option4);
                                }
                            });
                }
            }
        });

        loadWord();
        return rootView;
    }

    /**
     * Shows the options for the current word (practice: the next one of the shuffled order,
     * wrapping when goal > num) and plays the word 750 ms later.
     */
    private void loadWord() {
        if (!examMode) {
            wordIndex++;
            // Past the last word, the same shuffled order starts again. For example, a goal of 10
            // with 8 words asks the first two again as words 9 and 10.
            if (wordIndex > wordCount)
                wordIndex = 1;
            currentWordId = shuffledIndexes.get(wordIndex - 1);
        }
        // Clears the word and the spinner left from the previous answer.
        wordText.setVisibility(View.INVISIBLE);
        hideLoading();

        ArrayList<Integer> optionsList = MinigameFragment.pickOptions(currentWordId, wordCount, level);
        ImageView[] options = {option1, option2, option3, option4};
        for (int i = 0; i < optionsList.size(); i++) {
            options[i].setTag(optionsList.get(i));
            options[i].setImageResource(getResources().getIdentifier("@drawable/" + wordType + optionsList.get(i), "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            if (optionsList.get(i) == currentWordId)
                correctOption = options[i];
        }
        // Options come back only after correctOption points at this word's tile, which the help
        // and the exam reveal rely on.
        enableOptions();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A word that comes due while paused or detached is not played later; the speaker
                // button replays it.
                if (resumed && getActivity() != null) {
                    soundButton.startAnimation(soundAnimation);
                    WordPhotoFragment.playWord(LevelQuestionFragment.this, currentWordId, shuffledIndexes);
                }
            }
        }, 750);
    }

    @Override
    public void onClick(View v) {
        checkAnswer((ImageView) v);
    }

    private void checkAnswer(ImageView touchedOption) {
        disableOptions();
        // The tag is unboxed, so this compares word numbers by value.
        if (currentWordId == (Integer) touchedOption.getTag()) {
            if (examMode) {
                // The host type must match the "trofeo" argument, or the cast throws.
                if (getArguments().getBoolean("trofeo"))
                    ((Exam_trophy) getActivity()).playRewardedSound();
                else
                    ((Exam) getActivity()).playRewardedSound();
            } else {
                ((Minigames) getActivity()).playCoinSound();
            }
            // The word is heard again once the reward sound is over.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (resumed)
                        WordPhotoFragment.playWord(LevelQuestionFragment.this, currentWordId, shuffledIndexes);
                }
            }, 500);
            touchedOption.setBackgroundResource(getResources().getIdentifier("@drawable/shape_green_correct" + shape, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            showWord();
            // The spinner shows while the next step is pending; only loadWord hides it.
            showLoading();

            if (examMode) {
                // One correct exam answer ends the question, and the host is told 500 ms later.
                postAction(5, 500);
            } else {
                correctCount++;
                // The host gets the running count after every correct word.
                listener.onResult(true, correctCount);
                // The goal-th word ends the round: the host adds the coins 500 ms later and
                // finishes 2 s after that.
                if (correctCount == goal) {
                    postAction(4, 500);
                    postAction(5, 2500);
                } else
                    postAction(1, 2000);
            }
        } else {
            if (examMode) {
                if (getArguments().getBoolean("trofeo"))
                    ((Exam_trophy) getActivity()).playNoSound();
                else
                    ((Exam) getActivity()).playWrongSound();
            } else {
                ((Minigames) getActivity()).playWrongSound();
            }
            touchedOption.startAnimation(wrongAnimation);
            touchedOption.setBackgroundResource(getResources().getIdentifier("@drawable/shape_red_incorrect" + shape, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            // An exam answer is final: the right picture is shown and the host counts the
            // mistake. Practice lets the player try again.
            if (examMode)
                postAction(3, 500);
            else
                postAction(2, 400);
        }
    }

    /**
     * Runs action after delay ms, or on resume if the fragment is paused when it comes due
     * (the host calls 4 and 5 are then dropped).
     */
    private void postAction(final int action, int delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // There is one slot only. Steps 1 to 3 are parked when paused, and a later one
                // would replace an earlier one. Steps 4 and 5 are never parked.
                if (resumed || action < 4)
                    pendingAction = action;
                if (resumed)
                    runPendingAction();
            }
        }, delay);
    }

    private void runPendingAction() {
        int action = pendingAction;
        // Cleared before running, so onResume never repeats a step.
        pendingAction = 0;
        switch (action) {
            case 1:
                loadWord();
                break;
            case 2:
                enableOptions();
                break;
            case 3:
                // The touched picture keeps its red mark while the right one turns green beside
                // it.
                correctOption.setBackgroundResource(getResources().getIdentifier("@drawable/shape_green_correct" + shape, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                showWord();
                showLoading();
                // A wrong exam answer is reported 500 ms after the pick, once the right picture is
                // shown.
                listener.onMistake(true);
                break;
            case 4:
                listener.awardCoins();
                break;
            case 5:
                listener.onCompleted(true);
                break;
        }
    }

    /**
     * Shows the asked word (article in grey on its own line when articles are on).
     */
    private void showWord() {
        // The listening layout's key: short words get 0.026 of the base, and lines may take up to
        // 0.22 of it.
        PlainQuestionFragment.showWord(this, wordText, wordType + currentWordId, showArticles, screenScale, "Minigame_1_fragment");
        wordText.setVisibility(View.VISIBLE);
    }

    private void disableOptions() {
        option1.setEnabled(false);
        option2.setEnabled(false);
        option3.setEnabled(false);
        option4.setEnabled(false);
        // The help is offered only in exams, so only there is it locked after a pick.
        if (examMode)
            helpButton.setEnabled(false);
    }

    /**
     * Enables the options on the theme colour (clearing a red or green mark).
     */
    private void enableOptions() {
        int background = getResources().getIdentifier("@drawable/" + optionShape, "drawable",
                getActivity().getApplicationContext().getPackageName());
        for (ImageView option : new ImageView[]{option1, option2, option3, option4}) {
            option.setBackgroundResource(background);
            option.setEnabled(true);
        }
    }

    private void showLoading() {
        loadingCircle.setVisibility(View.VISIBLE);
        loadingCircle.startAnimation(loadingAnimation);
    }

    private void hideLoading() {
        loadingCircle.setVisibility(View.INVISIBLE);
        loadingCircle.clearAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the animation is cleared, so after a resume the spinner stays visible without
        // turning.
        loadingCircle.clearAnimation();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // A parked step from 1 to 3 runs as soon as the fragment is back.
        if (pendingAction != 0)
            runPendingAction();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement GameCallback; the check fails here on attach rather than at
            // the first answer.
            listener = (GameCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameCallback");
        }
    }
}
