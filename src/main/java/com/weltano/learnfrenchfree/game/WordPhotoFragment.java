/*
 * Runs a spelling minigame screen. It shows a word's photo (or a grey question mark), plays the
 * word's sound, and has the player tap ten letter buttons to fill up to sixteen answer slots.
 * onCreateView reads the arguments and preferences, loads sounds in practice mode, wires the views
 * and calls loadNextWord. That method picks the word, its article, hint, image and sound, then
 * calls setupButtons and setupAnswerBoard to build a TileBoard for the letters and a TileGrid for
 * the slots. Letter taps fill slots, and a full answer is judged to be correct or a mistake. In
 * practice mode resetRound and checkRoundEnd loop through words until the goal. In exam mode a
 * single word decides. The resumed and pendingAction fields gate every delayed callback against
 * the fragment being paused.
 */
package com.weltano.learnfrenchfree.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.wordgame.GameCallback;
import app.wordgame.ScreenUtils;
import app.wordgame.TileBoard;
import app.wordgame.TileGrid;

import java.util.ArrayList;
import java.util.Collections;

public class WordPhotoFragment extends Fragment {

    /**
     * The slot grid for the current word, rebuilt by every setupAnswerBoard call. Slot listeners
     * read this field at tap time, so they always act on the newest grid. addTile returns the
     * filled slot index or -1, and removeTile returns the freed letter-button index or -1.
     */
    private TileGrid answerTracker;
    private boolean helpUsed = false;
    private SharedPreferences preferences;
    /**
     * resourcePrefix comes from the "type" argument. Appending a word number to it gives the names
     * of that word's string, raw sound and drawable, and appending "_art" as well gives its
     * article string. shape is a drawable-name suffix read from preferences. revealedText collects
     * the practice hint letters.
     */
    private String resourcePrefix, word, shape, revealedText;
    /**
     * Base text size from ScreenUtils. Every text size here is a fraction of it: 0.023 for slots
     * and the answer line, 0.04 for letter buttons and 0.014 for the coin count.
     */
    private double textScale;
    /**
     * wordIndex is a 1-based position into shuffledIndexes and is set only in practice mode.
     * wordCount comes from the "num" argument, so word numbers run from 1 to wordCount.
     */
    private Integer wordIndex, wordCount;
    /**
     * goal is the number of correct words that ends the round (always 1 in exam mode). examWordId
     * is the single word number given by the "num_word" argument. currentWordId is the word number
     * in use, which selects its string, sound and drawable.
     */
    private int correctCount, examWordId, goal, currentWordId;
    /**
     * Display phase. onCreateView sets it to 1: the photo is shown and the sound plays
     * automatically. Phase 2 greys out the speaker and plays the word only once it is spelled
     * right. Phase 3 hides the photo behind a question mark and shows it at the end.
     */
    private int phase = 0;
    private Spannable articleText;
    final char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    final int letterCount = alphabet.length;
    /**
     * One flag per letter button, in button order 0 to 9. A 1 means that button's letter already
     * sits in a slot and further taps on it are ignored. Removing the tile from its slot clears
     * the flag, and loadNextWord clears them all.
     */
    private int[] usedLetters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Practice word numbers 1..wordCount in random order. The same order decides both which word
     * comes next and where each word's sound id sits in the host's wordSoundIds list.
     */
    ArrayList<Integer> shuffledIndexes = new ArrayList<>();
    private Boolean showArticles;
    private View rootView;
    private ImageView soundButton, photoView, loadingCircle, helpIcon, help50Icon, emptyHelpIcon, coinIcon;
    private LinearLayout photoContainer;
    private Button letterButton1, letterButton2, letterButton3, letterButton4, letterButton5, letterButton6, letterButton7, letterButton8, letterButton9, letterButton10;
    private Button choiceButton1, choiceButton2, choiceButton3, choiceButton4, choiceButton5, choiceButton6, choiceButton7, choiceButton8, choiceButton9, choiceButton10;
    private Button choiceButton11, choiceButton12, choiceButton13, choiceButton14, choiceButton15, choiceButton16;
    private Animation soundAnimation, vibrateAnimation, loadingAnimation, help50Animation;
    private TextView answerText, coinText;
    private Typeface typeface;
    private boolean examMode, diamond;
    /**
     * questionChars and hintIndex drive the practice hint: the characters of the word, and how
     * many of them have been revealed so far.
     */
    private char[] questionChars;
    private int hintIndex;
    /**
     * resumed is false between onPause and onResume, and every delayed runnable and timer tick
     * checks it. pendingAction set to 1 records that the 2-second post-success reset came due; it
     * stays set while the reset has not yet run, so onResume can run it.
     */
    private boolean resumed=true;
    private int pendingAction=0;
    DisplayMetrics displayMetrics;

    GameCallback listener;

    /**
     * Makes the spinner visible and rotating after an answer has been decided. onPause stops its
     * animation, and hideLoading in resetRound hides it.
     */
    private void showLoading() {
        loadingCircle.setVisibility(View.VISIBLE);
        loadingCircle.startAnimation(loadingAnimation);
    }

    private void hideLoading() {
        loadingCircle.setVisibility(View.INVISIBLE);
        loadingCircle.clearAnimation();
    }

    /**
     * Clears pendingAction first, so a later onResume does not reset a second time. It then
     * restores the old grid's tile styles and lets checkRoundEnd either finish the round or load
     * the next word, which builds a new grid.
     */
    private void resetRound() {
        hideLoading();
        pendingAction = 0;
        answerTracker.resetTileStyles();
        checkRoundEnd();
    }

    /**
     * Sizes and binds the 16 slot buttons and 10 letter buttons for each new word. The slot width
     * is a tenth of 90% of the screen width, and the height uses a stored screen height preference
     * with the display height as fallback. All 16 slots share one LayoutParams object; the letter
     * buttons keep their layout sizes and get only typeface, text size and listener.
     */
    public void setupButtons() {

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = preferences.getInt("altura_ll_principal", displayMetrics.heightPixels);

        // Example: width 1080 gives 1080 * 0.9 / 10 = 97.2, truncated to 97 px. A height of 1600
        // gives 480 for the row area and 384 for letter_button_height.
        int button_size = (int) (screenWidth * 0.9 / 10);
        int linear_layout_height = (int) (screenHeight * 0.3);

        int letter_button_width = button_size;
        double letter_button_height = linear_layout_height * 0.8;

        LinearLayout.LayoutParams params = null;

        // With the numbers above, 2 * 97 = 194 is not above 384, so slots are square at 97 x 97.
        // With a stored height of 300, letter_button_height is 72, and since 194 > 72 the slots
        // become 97 x 36: half the available height, so two slot rows fit.
        if (letter_button_width * 2 > letter_button_height) {
            params = new LinearLayout.LayoutParams(letter_button_width, (int) (letter_button_height / 2.0));
            params.setMargins(2, 0, 0, 0);
        } else {
            params = new LinearLayout.LayoutParams(letter_button_width, letter_button_width);
            params.setMargins(2, 0, 0, 0);
        }

        // Each slot is emptied, enabled and bound to slot index 0..15, one less than its number,
        // matching the order in which the buttons are handed to TileGrid.initBoard.
        choiceButton1 = rootView.findViewById(R.id.button_elegido_1);
        choiceButton1.setTypeface(this.typeface);
        choiceButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton1.setText("");
        choiceButton1.setEnabled(true);
        bindChoiceButton(choiceButton1, 0);
        choiceButton1.setLayoutParams(params);
        choiceButton2 = rootView.findViewById(R.id.button_elegido_2);
        choiceButton2.setTypeface(this.typeface);
        choiceButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton2.setText("");
        choiceButton2.setEnabled(true);
        bindChoiceButton(choiceButton2, 1);
        choiceButton2.setLayoutParams(params);
        choiceButton3 = rootView.findViewById(R.id.button_elegido_3);
        choiceButton3.setTypeface(this.typeface);
        choiceButton3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton3.setText("");
        choiceButton3.setEnabled(true);
        bindChoiceButton(choiceButton3, 2);
        choiceButton3.setLayoutParams(params);
        choiceButton4 = rootView.findViewById(R.id.button_elegido_4);
        choiceButton4.setTypeface(this.typeface);
        choiceButton4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton4.setText("");
        choiceButton4.setEnabled(true);
        bindChoiceButton(choiceButton4, 3);
        choiceButton4.setLayoutParams(params);
        choiceButton5 = rootView.findViewById(R.id.button_elegido_5);
        choiceButton5.setTypeface(this.typeface);
        choiceButton5.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton5.setText("");
        choiceButton5.setEnabled(true);
        bindChoiceButton(choiceButton5, 4);
        choiceButton5.setLayoutParams(params);
        choiceButton6 = rootView.findViewById(R.id.button_elegido_6);
        choiceButton6.setTypeface(this.typeface);
        choiceButton6.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton6.setText("");
        choiceButton6.setEnabled(true);
        bindChoiceButton(choiceButton6, 5);
        choiceButton6.setLayoutParams(params);
        choiceButton7 = rootView.findViewById(R.id.button_elegido_7);
        choiceButton7.setTypeface(this.typeface);
        choiceButton7.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton7.setText("");
        choiceButton7.setEnabled(true);
        bindChoiceButton(choiceButton7, 6);
        choiceButton7.setLayoutParams(params);
        choiceButton8 = rootView.findViewById(R.id.button_elegido_8);
        choiceButton8.setTypeface(this.typeface);
        choiceButton8.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton8.setText("");
        choiceButton8.setEnabled(true);
        bindChoiceButton(choiceButton8, 7);
        choiceButton8.setLayoutParams(params);
        choiceButton9 = rootView.findViewById(R.id.button_elegido_9);
        choiceButton9.setTypeface(this.typeface);
        choiceButton9.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton9.setText("");
        choiceButton9.setEnabled(true);
        bindChoiceButton(choiceButton9, 8);
        choiceButton9.setLayoutParams(params);
        choiceButton10 = rootView.findViewById(R.id.button_elegido_10);
        choiceButton10.setTypeface(this.typeface);
        choiceButton10.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton10.setText("");
        choiceButton10.setEnabled(true);
        bindChoiceButton(choiceButton10, 9);
        choiceButton10.setLayoutParams(params);
        choiceButton11 = rootView.findViewById(R.id.button_elegido_11);
        choiceButton11.setTypeface(this.typeface);
        choiceButton11.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton11.setText("");
        choiceButton11.setEnabled(true);
        bindChoiceButton(choiceButton11, 10);
        choiceButton11.setLayoutParams(params);
        choiceButton12 = rootView.findViewById(R.id.button_elegido_12);
        choiceButton12.setTypeface(this.typeface);
        choiceButton12.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton12.setText("");
        choiceButton12.setEnabled(true);
        bindChoiceButton(choiceButton12, 11);
        choiceButton12.setLayoutParams(params);
        choiceButton13 = rootView.findViewById(R.id.button_elegido_13);
        choiceButton13.setTypeface(this.typeface);
        choiceButton13.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton13.setText("");
        choiceButton13.setEnabled(true);
        bindChoiceButton(choiceButton13, 12);
        choiceButton13.setLayoutParams(params);
        choiceButton14 = rootView.findViewById(R.id.button_elegido_14);
        choiceButton14.setTypeface(this.typeface);
        choiceButton14.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton14.setText("");
        choiceButton14.setEnabled(true);
        bindChoiceButton(choiceButton14, 13);
        choiceButton14.setLayoutParams(params);
        choiceButton15 = rootView.findViewById(R.id.button_elegido_15);
        choiceButton15.setTypeface(this.typeface);
        choiceButton15.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton15.setText("");
        choiceButton15.setEnabled(true);
        bindChoiceButton(choiceButton15, 14);
        choiceButton15.setLayoutParams(params);
        choiceButton16 = rootView.findViewById(R.id.button_elegido_16);
        choiceButton16.setTypeface(this.typeface);
        choiceButton16.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.023));
        choiceButton16.setText("");
        choiceButton16.setEnabled(true);
        bindChoiceButton(choiceButton16, 15);
        choiceButton16.setLayoutParams(params);
        // Letter buttons are bound to indexes 0..9, which are also their positions in usedLetters
        // and the order passed to TileBoard.setupWord.
        letterButton1 = rootView.findViewById(R.id.button_letra_1);
        letterButton1.setTypeface(this.typeface);
        letterButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.04));
        bindLetterButton(letterButton1, 0);
        letterButton2 = rootView.findViewById(R.id.button_letra_2);
        letterButton2.setTypeface(this.typeface);
        letterButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.04));
        bindLetterButton(this.letterButton2, 1);
        letterButton3 = rootView.findViewById(R.id.button_letra_3);
        letterButton3.setTypeface(this.typeface);
        letterButton3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.04));
        bindLetterButton(letterButton3, 2);
        letterButton4 = rootView.findViewById(R.id.button_letra_4);
        letterButton4.setTypeface(this.typeface);
        letterButton4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.04));
        bindLetterButton(letterButton4, 3);
        letterButton5 = rootView.findViewById(R.id.button_letra_5);
        letterButton5.setTypeface(this.typeface);
        letterButton5.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.04));
        bindLetterButton(letterButton5, 4);
        letterButton6 = rootView.findViewById(R.id.button_letra_6);
        letterButton6.setTypeface(this.typeface);
        letterButton6.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.04));
        bindLetterButton(letterButton6, 5);
        letterButton7 = rootView.findViewById(R.id.button_letra_7);
        letterButton7.setTypeface(this.typeface);
        letterButton7.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.04));
        bindLetterButton(letterButton7, 6);
        letterButton8 = rootView.findViewById(R.id.button_letra_8);
        letterButton8.setTypeface(this.typeface);
        letterButton8.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.04));
        bindLetterButton(letterButton8, 7);
        letterButton9 = rootView.findViewById(R.id.button_letra_9);
        letterButton9.setTypeface(this.typeface);
        letterButton9.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.04));
        bindLetterButton(letterButton9, 8);
        letterButton10 = rootView.findViewById(R.id.button_letra_10);
        letterButton10.setTypeface(this.typeface);
        letterButton10.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.04));
        bindLetterButton(letterButton10, 9);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The view is inflated and stored first, because every later findViewById here and in
        // loadNextWord goes through rootView.
        rootView = layoutInflater.inflate(R.layout.minigame_5_fragment, viewGroup, false);

        preferences = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        Bundle arguments = getArguments();
        resourcePrefix = arguments.getString("type");
        wordCount = arguments.getInt("num");
        examMode = arguments.getBoolean("exam");
        showArticles = arguments.getBoolean("mostrar_articulos");
        shape = preferences.getString("shape", "");

        // Exam mode uses a goal of 1 and a fixed word number from the arguments, and loads no
        // sounds here. Sound playback in exam mode goes through the Exam or Exam_trophy host
        // instead.
        if (examMode) {
            goal = 1;
            phase = 1;
            correctCount = 0;
            examWordId = arguments.getInt("num_word");
            diamond = arguments.getBoolean("diamond");
        } else {
            goal = arguments.getInt("goal");
            phase = 1;
            correctCount = 0;
            // Example: wordCount 4 yields [1, 2, 3, 4], which might shuffle to [3, 1, 4, 2].
            // Sounds are then loaded in that order, and wordIndex 0 makes the first loadNextWord
            // step to 1 and pick word 3.
            for (int i = 1; i < wordCount + 1; i++) {
                shuffledIndexes.add(i);
            }

            Collections.shuffle(shuffledIndexes);

            loadPracticeSounds(this, resourcePrefix, shuffledIndexes);

            wordIndex = 0;
        }

        soundAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.animation_sound);
        vibrateAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.vibrate3);

        soundButton = rootView.findViewById(R.id.sound);
        // While the speaker animation runs, both the speaker and the photo are disabled, so
        // repeated taps cannot start overlapping plays of the word. They are enabled again when
        // the animation ends.
        soundAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                soundButton.setEnabled(false);
                photoView.setEnabled(false);
            }

            public void onAnimationEnd(Animation animation) {
                    soundButton.setEnabled(true);
                    photoView.setEnabled(true);
                }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        vibrateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                soundButton.setEnabled(false);
                photoView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                soundButton.setEnabled(true);
                photoView.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Tapping the speaker animates it and plays the current word through whichever host is
        // attached, as described for playWord.
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                soundButton.startAnimation(soundAnimation);
                playWord(WordPhotoFragment.this, currentWordId, shuffledIndexes);
            }
        });

        photoView = rootView.findViewById(R.id.viewFotoRecibida);
        // Tapping the photo does the same as the speaker: it starts the speaker animation, which
        // also blocks both views until it ends, and plays the word.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                soundButton.startAnimation(soundAnimation);
                if (examMode) {
                    if (getArguments().getBoolean("trofeo")) {
                        ((Exam_trophy) getActivity()).playWordSound(getArguments().getInt("posicion_array"));
                    } else {
                        ((Exam) getActivity()).playWordSound(currentWordId);
                    }

                } else {
                    ((Minigames)getActivity()).soundPool.play(((Minigames)getActivity()).wordSoundIds.get(shuffledIndexes.indexOf(currentWordId)), 1, 1, 1, 0, 1);

                }
            }
        });

        photoContainer = rootView.findViewById(R.id.ll_viewFotoRecibida);
        // The frame drawable name is built at run time from a fixed base plus the shape suffix and
        // resolved by name, so a matching drawable has to exist for every shape value stored in
        // preferences.
        photoContainer.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey_small"+shape, "drawable",
                getActivity().getApplicationContext().getPackageName()));

        // textScale and typeface must be set before loadNextWord at the end of this setup, because
        // setupButtons reads both while styling the buttons.
        textScale = ScreenUtils.getTextBaseSize(getActivity());

        if (preferences.getInt("tipografia", 0) == 0) {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/quicksand.otf");
        } else {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proxima_nova_regular.otf");
        }

        // answerText, helpIcon and emptyHelpIcon are looked up before loadNextWord, because
        // setupLetterHint writes to them for the first word.
        answerText = rootView.findViewById(R.id.tv_option_correct);
        answerText.setVisibility(View.INVISIBLE);
        answerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.023 * textScale));
        answerText.setTypeface(typeface);
        answerText.setVisibility(View.INVISIBLE);

        loadingCircle = rootView.findViewById(R.id.loading_circle);
        loadingCircle.setVisibility(View.INVISIBLE);
        loadingAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotate_loading_minigames);

        helpIcon = rootView.findViewById(R.id.icon_help_minigame);
        emptyHelpIcon = rootView.findViewById(R.id.icon_help_minigame_vacio);
        // Loads and shows the first word. help50Icon, coinIcon and coinText are found only after
        // this, so nothing reached from loadNextWord may touch them.
        loadNextWord();

        help50Icon = rootView.findViewById(R.id.icon_help_50);
        help50Animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_out_help50);
        // When the half-reveal animation ends, the coin and its count are hidden and the icon
        // switches to the drawable whose name ends in "2" for the same theme: trophy type, diamond
        // or plain exam.
        help50Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coinIcon.setVisibility(View.INVISIBLE);
                coinText.setVisibility(View.INVISIBLE);
                if (getArguments().containsKey("type_trophy")) {
                    String typeTrophy = getArguments().getString("type_trophy");
                    help50Icon.setImageResource(getResources().getIdentifier("@drawable/icon_help_50percent_"+typeTrophy+"2", "drawable",
                            getActivity().getApplicationContext().getPackageName()));
                }
                else if (examMode) {
                    if (diamond) {
                        help50Icon.setImageResource(getResources().getIdentifier("@drawable/icon_help_50percent_diamond2", "drawable",
                                getActivity().getApplicationContext().getPackageName()));
                    }
                    else {
                        help50Icon.setImageResource(getResources().getIdentifier("@drawable/icon_help_50percent_exam2", "drawable",
                                getActivity().getApplicationContext().getPackageName()));
                    }

                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        coinIcon = rootView.findViewById(R.id.iv_coin_help);
        coinText = rootView.findViewById(R.id.tv_coin_help);
        coinText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/comic_bold.ttf"));
        coinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textScale * 0.014));
        // The coin count shows 5, the price of the half-reveal. The exam check below shows the
        // help only when the stored coin total is above 4, so the player holds at least those 5
        // coins.
        coinText.setText(String.valueOf(5));

        help50Icon.setVisibility(View.INVISIBLE);
        coinIcon.setVisibility(View.INVISIBLE);
        coinText.setVisibility(View.INVISIBLE);
        help50Icon.setEnabled(false);
        // The half-reveal exists only in exam mode with enough coins. In that case the practice
        // hint icons are removed with GONE. Otherwise help50Icon stays invisible and disabled.
        if (examMode) {
            if (preferences.getInt("num_monedas", 0) > 4) {
                help50Icon.setVisibility(View.VISIBLE);
                coinIcon.setVisibility(View.VISIBLE);
                coinText.setVisibility(View.VISIBLE);
                help50Icon.setEnabled(true);
                if (getArguments().containsKey("type_trophy")) {
                    String typeTrophy = getArguments().getString("type_trophy");
                    help50Icon.setImageResource(getResources().getIdentifier("@drawable/icon_help_50percent_" + typeTrophy, "drawable",
                            getActivity().getApplicationContext().getPackageName()));
                } else if (examMode) {
                    if (diamond) {
                        help50Icon.setImageResource(getResources().getIdentifier("@drawable/icon_help_50percent_diamond", "drawable",
                                getActivity().getApplicationContext().getPackageName()));
                    } else {
                        help50Icon.setImageResource(getResources().getIdentifier("@drawable/icon_help_50percent_exam", "drawable",
                                getActivity().getApplicationContext().getPackageName()));
                    }
                }

                helpIcon.setVisibility(View.GONE);
                emptyHelpIcon.setVisibility(View.GONE);

            }
        }

        help50Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // helpUsed is set and never cleared in this class, so the half-reveal can be
                // used only once per fragment.
                if (!helpUsed) {
                    helpUsed = true;

                    // The host is told about the help right away. The countdown and reveal below
                    // are purely visual and wait 300 ms.
                    listener.onHelpUsed("minigame5");

                    // For 750 ms, ticking every 10 ms, the count shows 5 - remaining/150 in
                    // integer division. At 700 ms left it reads 5 - 4 = 1, and below 150 ms it
                    // reads 5 - 0 = 5.
                    CountDownTimer timer = new CountDownTimer(750, 10) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (resumed) {
                                coinText.setText(String.valueOf(5 - millisUntilFinished / 150));
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (resumed) {
                                help50Icon.startAnimation(help50Animation);

                                // Reveal roughly half of the letters at random positions
                                ArrayList<Integer> random_order = new ArrayList<>();
                                // One entry per character of the word, alternating 0 and 1, so
                                // ceil(n/2) zeros. For "chat" this gives [0, 1, 0, 1]. After
                                // shuffling, a 0 shows the letter and a 1 shows an underscore.
                                for (int i = 0; i < word.length(); i++) {
                                    if (i % 2 == 0) {
                                        random_order.add(0);
                                    } else {
                                        random_order.add(1);
                                    }
                                }

                                Collections.shuffle(random_order);

                                String text = "";

                                // Spaces use up an entry but always print as a gap. For example,
                                // "chat" with order [1, 0, 0, 1] yields "  _  h  a  _". The text
                                // replaces whatever answerText held and makes it visible.
                                for (int i = 0; i < word.length(); i++) {
                                    if (word.charAt(i) == ' ') {
                                        text += "  ";
                                    } else if (random_order.get(i) == 0) {
                                        text += "  " + word.charAt(i);
                                    } else {
                                        text += "  _";
                                    }
                                }
                                answerText.setText(text);
                                answerText.setVisibility(View.VISIBLE);
                            }
                        }
                    };

                    // The countdown begins 300 ms after the tap, and at that moment the coin takes
                    // its flash drawable and the count turns dark grey. If the fragment is paused
                    // then, the timer is not started and nothing is revealed.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (resumed) {
                                timer.start();
                                coinIcon.setImageResource(R.drawable.icon_help_coin_destello);
                                coinText.setTextColor(getResources().getColor(R.color.black_grey));
                            }
                        }
                    }, 300);
                }
            }
        });

        return rootView;
    }

    /**
     * Practice mode: builds the Minigames host's SoundPool (the host never creates one) and loads
     * its coin, click (no_no), word, well-done and success sounds.
     */
    static void loadPracticeSounds(Fragment fragment, String resourcePrefix, ArrayList<Integer> shuffledIndexes) {
        Minigames host = (Minigames) fragment.getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_GAME).build() ;
            // At most 5 streams can play at once, and every sound is loaded with priority 0. The
            // coin and wrong-answer sounds are loaded before the words, and the well-done and star
            // sounds after them.
            host.soundPool = new SoundPool.Builder().setMaxStreams( 5).setAudioAttributes(audioAttributes).build() ;
        }
        else
        {
            host.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }

        host.soundIdCoin = host.soundPool.load(host, R.raw.sound_coin, 0);
        host.soundIdWrong = host.soundPool.load(host, R.raw.no_no, 0);

        // Sounds are loaded in shuffled order, so wordSoundIds position c holds the sound for
        // word shuffledIndexes.get(c). This is why playback looks sounds up with
        // wordSoundIds.get(shuffledIndexes.indexOf(currentWordId)). Changing either order breaks
        // that mapping.
        for (int c = 0; c < shuffledIndexes.size(); c++) {
            host.wordSoundIds.add(host.soundPool.load(host, fragment.getResources().getIdentifier("@raw/" + resourcePrefix + String.valueOf(shuffledIndexes.get(c)),
                    "raw", host.getApplicationContext().getPackageName()), 0));

        }

        host.soundIdWellDone = host.soundPool.load(host, R.raw.well_done, 0);
        host.soundIdStar = host.soundPool.load(host, R.raw.star_sound, 0);
    }

    /**
     * Plays word currentWordId through the host: Exam_trophy takes the "posicion_array" argument,
     * Exam the word number, and in practice the Minigames SoundPool plays the word's sound, found
     * at the word's position in shuffledIndexes.
     */
    static void playWord(Fragment fragment, int currentWordId, ArrayList<Integer> shuffledIndexes) {
        if (fragment.getArguments().getBoolean("exam")) {
            if (fragment.getArguments().getBoolean("trofeo")) {
                ((Exam_trophy) fragment.getActivity()).playWordSound(fragment.getArguments().getInt("posicion_array"));
            } else {
                ((Exam) fragment.getActivity()).playWordSound(currentWordId);
            }

        } else {
            ((Minigames)fragment.getActivity()).soundPool.play(((Minigames)fragment.getActivity()).wordSoundIds.get(shuffledIndexes.indexOf(currentWordId)), 1, 1, 1, 0, 1);

        }
    }

    /**
     * The speaker takes the host's theme: the trophy colour, diamond (white icon) or yellow (black
     * icon) in exams, and practiceBackground in practice.
     */
    static void themeSpeaker(Fragment fragment, ImageView soundButton, int practiceBackground) {
        if (fragment.getArguments().containsKey("type_trophy")) {
            String typeTrophy = fragment.getArguments().getString("type_trophy");
            soundButton.setBackgroundResource(fragment.getResources().getIdentifier("@drawable/shape_circle_withshadow_" + typeTrophy, "drawable",
                    fragment.getActivity().getApplicationContext().getPackageName()));
        } else if (fragment.getArguments().getBoolean("exam")) {
            if (fragment.getArguments().getBoolean("diamond")) {
                soundButton.setBackgroundResource(R.drawable.shape_circle_withshadow_diamond);
                soundButton.setImageResource(R.drawable.sound_icon_white);
            } else {
                soundButton.setBackgroundResource(R.drawable.shape_circle_withshadow_yellow);
                soundButton.setImageResource(R.drawable.sound_icon_black);
            }
        } else {
            soundButton.setBackgroundResource(practiceBackground);
        }
    }

    /**
     * Tapping a slot asks the grid to remove its tile. A returned letter index means a letter went
     * back to its button, so that button's flag is cleared and it can be tapped again. -1, as for
     * an empty slot, changes nothing.
     */
    public void bindChoiceButton(Button button, final int index) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("ObtenerFoto", "liberando " + index);
                int letterIndex = answerTracker.removeTile(index);
                Log.e("ObtenerFoto", "liberado = " + letterIndex);
                if (letterIndex != -1) {
                    usedLetters[letterIndex] = 0;
                }
            }
        });
    }

    /**
     * A letter button is ignored while its flag is 1, so each button can place its letter only
     * once until that tile is removed. The flag is set only when the grid accepts the tile, which
     * it signals with a return other than -1.
     */
    public void bindLetterButton(final Button button, final int index) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (usedLetters[index] == 0) {
                    int answerIndex = answerTracker.addTile(button, index);
                    if (answerIndex != -1) {
                        usedLetters[index] = 1;
                    }

                    // The answer is judged only when the index returned by addTile equals
                    // getTileCount(). Other taps just add a letter and wait.
                    if (answerIndex == answerTracker.getTileCount()) {
                        if (isWordCorrect()) {
                            onWordCompleted();
                        }
                        else {
                            // On a wrong full answer, slots, speaker and photo are locked and the
                            // grid is marked incorrect. What follows depends on the mode: exam
                            // mode ends on the mistake, practice mode lets the player correct it.
                            disableChoices();
                            answerTracker.markIncorrect();
                            if (examMode) {

                                if (getArguments().getBoolean("trofeo")) {
                                    ((Exam_trophy) getActivity()).playNoSound();
                                } else {
                                    ((Exam) getActivity()).playWrongSound();
                                }

                                // Exam mode, 500 ms later: the correct word (with its grey article
                                // when articles are on) is shown on green, the photo is shown in
                                // phase 3, the spinner starts and the mistake is reported. Nothing
                                // is re-enabled here, so the player cannot try again.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (showArticles) {
                                            answerText.setText(articleText);
                                            answerText.append(" " + word);
                                        }
                                        else {
                                            answerText.setText(word);
                                        }
                                        answerText.setBackgroundResource(R.drawable.shape_green_correct);
                                        answerText.setVisibility(View.VISIBLE);
                                        if (phase == 3) {
                                            photoView.setImageResource(getResources().getIdentifier("@drawable/"+resourcePrefix+currentWordId, "drawable",
                                                    getActivity().getApplicationContext().getPackageName()));
                                        }
                                        showLoading();
                                        listener.onMistake(true);
                                    }
                                }, 500);
                            }
                            else {
                                // Practice mode reports the mistake at once. After 500 ms it greys
                                // the used tiles and unlocks the slots, so the player can remove
                                // tiles and try again. The letter flags are left as they are,
                                // because the tiles still sit in their slots.
                                listener.onMistake(true);
                                ((Minigames)getActivity()).playWrongSound();
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        answerTracker.setUsedTilesGrey();
                                        enableChoices();
                                    }
                                }, 500);
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Undoes disableChoices: it makes the 16 slots clickable again and enables the speaker and
     * photo. The half-reveal icon is enabled only in exam mode, the only mode where it is shown.
     * Letter buttons are never toggled by this pair of methods.
     */
    public void enableChoices() {
        choiceButton1.setClickable(true);
        choiceButton2.setClickable(true);
        choiceButton3.setClickable(true);
        choiceButton4.setClickable(true);
        choiceButton5.setClickable(true);
        choiceButton6.setClickable(true);
        choiceButton7.setClickable(true);
        choiceButton8.setClickable(true);
        choiceButton9.setClickable(true);
        choiceButton10.setClickable(true);
        choiceButton11.setClickable(true);
        choiceButton12.setClickable(true);
        choiceButton13.setClickable(true);
        choiceButton14.setClickable(true);
        choiceButton15.setClickable(true);
        choiceButton16.setClickable(true);
        soundButton.setEnabled(true);
        photoView.setEnabled(true);

        if (examMode) {
            help50Icon.setEnabled(true);
        }
    }

    /**
     * Starts a word. It clears the letter flags, chooses the word number, loads the word text, its
     * article and the practice hint, and then either lays out the photo, speaker, buttons and
     * boards or skips the word.
     */
    public void loadNextWord() {

        for (int i = 0; i < usedLetters.length; i++) {
            usedLetters[i] = 0;
        }

        if (examMode) {
            currentWordId = examWordId;
        } else {
            // Practice mode steps through the shuffled list and wraps around. With wordCount 4,
            // wordIndex goes from 4 to 5 and resets to 1, so when the goal is larger than
            // wordCount, words repeat in the same shuffled order.
            wordIndex += 1;
            if (wordIndex > wordCount) {
                wordIndex = 1;
            }
            currentWordId=shuffledIndexes.get(wordIndex - 1);
        }

        // The word is read from the string resource whose name is the prefix plus the word number.
        // For example, prefix "animal_" and number 3 look up "animal_3".
        int idString = getResources().getIdentifier("@string/" + resourcePrefix + currentWordId, "string",
                getActivity().getApplicationContext().getPackageName());
        word = getResources().getString(idString);

        if (showArticles) {

            int articleStringId = getResources().getIdentifier("@string/" + resourcePrefix + currentWordId+"_art", "string",
                    getActivity().getApplicationContext().getPackageName());
            // The article becomes a SpannableString coloured grey along its whole length, so it
            // stands apart when the full word is appended after it on the answer line.
            articleText = new SpannableString(getString(articleStringId));
            articleText.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setupLetterHint();

        // indexOf and lastIndexOf agree only when the word has no space (both return -1) or
        // exactly one space. For example, "ice cream" passes, while a word with two spaces fails
        // and is skipped, as is any word longer than 10 characters, space included.
        boolean atMostOneSpace = (word.lastIndexOf(" ") == word.indexOf(" "));
            if (word.length() <= 10 && atMostOneSpace) {
                photoView.setImageResource(getResources().getIdentifier("@drawable/"+resourcePrefix+currentWordId, "drawable",
                        getActivity().getApplicationContext().getPackageName()));

                // Phase 1: the word plays 750 ms after the word is set up. The getActivity()
                // checks skip playback if the fragment has been detached by then. The speaker
                // takes the host's theme, with red used in practice.
                if (phase == 1) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            soundButton.startAnimation(soundAnimation);
                            if (examMode) {
                                if (getArguments().getBoolean("trofeo")) {
                                    if (getActivity() != null) {
                                        ((Exam_trophy) getActivity()).playWordSound(getArguments().getInt("posicion_array"));
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        ((Exam) getActivity()).playWordSound(currentWordId);
                                    }
                                }
                            } else {
                                if (getActivity() != null) {
                                    ((Minigames) getActivity()).soundPool.play(((Minigames) getActivity()).wordSoundIds.get(shuffledIndexes.indexOf(currentWordId)), 1, 1, 1, 0, 1);
                                }
                            }
                        }
                    }, 750);

                    themeSpeaker(this, soundButton, R.drawable.shape_circle_withshadow_red);
                    soundButton.setEnabled(true);
                    photoView.setEnabled(true);
                }

                // Phase 2 greys out and disables the speaker and photo, so the player must spell
                // the word from the photo alone. Phase 3 plays the sound after 500 ms and shows a
                // grey question mark in place of the photo.
                if (phase == 2) {
                    soundButton.setBackgroundResource(R.drawable.shape_circle_grey);
                    soundButton.setEnabled(false);
                    photoView.setEnabled(false);
                } else if (phase == 3) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            soundButton.startAnimation(soundAnimation);
                            if (examMode) {
                                if (getArguments().getBoolean("trofeo")) {
                                    if (getActivity()!=null) {
                                        ((Exam_trophy) getActivity()).playWordSound(getArguments().getInt("posicion_array"));
                                    }
                                } else {
                                    if (getActivity()!=null) {
                                        ((Exam) getActivity()).playWordSound(currentWordId);
                                    }
                                }
                            } else {
                                if (getActivity()!=null) {
                                    ((Minigames) getActivity()).soundPool.play(((Minigames) getActivity()).wordSoundIds.get(shuffledIndexes.indexOf(currentWordId)), 1, 1, 1, 0, 1);
                                }
                            }
                        }
                    }, 500);

                    if (getArguments().containsKey("type_trophy")) {
                        String typeTrophy = getArguments().getString("type_trophy");
                        soundButton.setBackgroundResource(getResources().getIdentifier("@drawable/shape_circle_withshadow_" + typeTrophy, "drawable",
                                getActivity().getApplicationContext().getPackageName()));
                        photoView.setImageResource(R.drawable.interrogante_grey);
                    } else if (examMode) {
                        if (diamond) {
                            soundButton.setBackgroundResource(R.drawable.shape_circle_withshadow_diamond);
                            soundButton.setImageResource(R.drawable.sound_icon_white);
                        } else {
                            soundButton.setBackgroundResource(R.drawable.shape_circle_withshadow_yellow);
                            soundButton.setImageResource(R.drawable.sound_icon_black);
                        }
                        photoView.setImageResource(R.drawable.interrogante_grey);
                    } else {
                        soundButton.setBackgroundResource(R.drawable.shape_circle_withshadow_red);
                        photoView.setImageResource(R.drawable.interrogante_grey);
                    }

                    soundButton.setEnabled(true);
                    photoView.setEnabled(true);

                }
                // setupButtons has to run before setupAnswerBoard, because the boards are built
                // around the button fields that setupButtons looks up, clears and binds.
                setupButtons();
                setupAnswerBoard();
            }
            else {
                // A skipped word is not counted as correct. checkRoundEnd loads the next word
                // right away, which calls back into this method. If every word is skipped in
                // practice mode, the calls never stop. In exam mode, checkRoundEnd with goal 1 and
                // no correct word also calls loadNextWord on the same word again.
                Log.e("Palabra muy larga","Palabra: "+word);
                checkRoundEnd();
            }
    }

    public void checkRoundEnd() {
        // The round ends once correctCount reaches goal. For example, with a goal of 10, it ends
        // after the 10th correct word. In exam mode nothing is scheduled here, because
        // onWordCompleted already reports the end.
        if (correctCount > goal-1) {
            if (!examMode) {
                // The coin award runs 500 ms after the round ends and the finish call runs 2500 ms
                // after it. Both are skipped if the fragment is paused at that moment.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (resumed) {
                            listener.awardCoins();
                        }
                    }
                }, 500);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (resumed) {
                            listener.onCompleted(true);
                        }
                    }
                }, 2500);
            }
        } else {
            loadNextWord();
        }
    }

    /**
     * Stops the spinner animation and sets resumed to false. The help countdown, its delayed start
     * and the round-end callbacks are then skipped, while the post-success reset is kept in
     * pendingAction.
     */
    @Override
    public void onPause() {
        super.onPause();
        loadingCircle.clearAnimation();
        resumed=false;
    }

    /**
     * Runs a post-success reset whose 2-second delay ran out while the fragment was paused.
     * Round-end callbacks skipped during the pause are not replayed.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed=true;
        if (pendingAction == 1) {
            resetRound();
        }
    }

    /**
     * The host activity must implement GameCallback, because every result, mistake, help and coin
     * report goes through listener. A ClassCastException with a clearer message is thrown
     * otherwise.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (GameCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameCallback");
        }
    }

    /**
     * Practice mode only: a fresh copy of the word's characters and a new click listener are set
     * up for each word. Each tap on the help icon appends the next character plus a space. For
     * "chat" the taps give "c ", then "c h ", and so on, until all 4 are shown, after which taps
     * do nothing.
     */
    public void setupLetterHint() {
        if (!examMode) {
            questionChars = new char[word.length()];
            for (int i = 0; i < word.length(); i++) {
                questionChars[i] = word.charAt(i);
            }

            hintIndex = 0;
            revealedText = "";
            answerText.setText("");
            answerText.setVisibility(View.VISIBLE);
            helpIcon.setVisibility(View.VISIBLE);
            emptyHelpIcon.setVisibility(View.VISIBLE);

            helpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hintIndex < word.length()) {
                        revealedText = revealedText + questionChars[hintIndex] + " ";
                        answerText.setText(revealedText);
                        hintIndex++;
                    }
                }
            });
        }
    }

    public boolean isWordCorrect() {
        String userAnswer = answerTracker.getAnswer();
        // TileGrid builds the answer from the upper-case letter tiles (TileBoard shows the word
        // upper-cased), so the word is compared upper-cased; spaces must match.
        if (word.toUpperCase().equals(userAnswer)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Locks input while an answer is being shown. It makes the 16 slots unclickable and disables
     * the speaker and photo, and in exam mode the half-reveal icon as well.
     */
    public void disableChoices() {
        choiceButton1.setClickable(false);
        choiceButton2.setClickable(false);
        choiceButton3.setClickable(false);
        choiceButton4.setClickable(false);
        choiceButton5.setClickable(false);
        choiceButton6.setClickable(false);
        choiceButton7.setClickable(false);
        choiceButton8.setClickable(false);
        choiceButton9.setClickable(false);
        choiceButton10.setClickable(false);
        choiceButton11.setClickable(false);
        choiceButton12.setClickable(false);
        choiceButton13.setClickable(false);
        choiceButton14.setClickable(false);
        choiceButton15.setClickable(false);
        choiceButton16.setClickable(false);
        soundButton.setEnabled(false);
        photoView.setEnabled(false);

        if (examMode) {
            help50Icon.setEnabled(false);
        }
    }

    /**
     * Handles a correctly spelled word. The grid is marked correct and input is locked. The answer
     * line is replaced by article plus word when articles are on, and the mode's reward sound
     * plays (coin sound in practice). Phase 2 also plays the word and phase 3 shows the photo.
     */
    public void onWordCompleted() {
        answerTracker.markCorrect();
        disableChoices();

        if (showArticles) {
            answerText.setVisibility(View.VISIBLE);
            answerText.setText(articleText);
            answerText.append(" " + word);
        }

        if (examMode) {
            if (getArguments().getBoolean("trofeo")) {
                ((Exam_trophy) getActivity()).playRewardedSound();
            } else {
                ((Exam) getActivity()).playRewardedSound();
            }

        } else {
            ((Minigames)getActivity()).playCoinSound();

        }

        if (phase == 2) {
            if (examMode) {
                if (getArguments().getBoolean("trofeo")) {
                    ((Exam_trophy) getActivity()).playWordSound(getArguments().getInt("posicion_array"));
                } else {
                    ((Exam) getActivity()).playWordSound(currentWordId);
                }
            } else {
                ((Minigames)getActivity()).soundPool.play(((Minigames)getActivity()).wordSoundIds.get(shuffledIndexes.indexOf(currentWordId)), 1, 1, 1, 0, 1);
            }
        }
        if (phase == 3) {
            photoView.setImageResource(getResources().getIdentifier("@drawable/" + resourcePrefix + currentWordId, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
        }

        // In exam mode a correct word ends the game at once. In practice mode it counts one
        // correct word, reports it, and schedules the next word 2 seconds later.
        if (examMode) {
            showLoading();
            listener.onCompleted(true);
        }

        else {
            showLoading();
            correctCount += 1;
            listener.onResult(true, correctCount);

            // pendingAction is set before resumed is checked. If the fragment is paused when the 2
            // seconds end, the reset is kept and onResume runs it instead.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    pendingAction = 1;
                    if (resumed) {
                        resetRound();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Builds the letter board and the slot grid for the current word. TileBoard receives the word
     * without spaces, so no letter button holds a space. TileGrid receives the full word, so its
     * slots keep the space position.
     */
    public void setupAnswerBoard() {
        char[] answerLetters;
        String chain;
        if (word.contains(" ")) {
            char[] wordChars = word.toCharArray();
            chain = "";
            // For example, "ice cream" becomes "icecream", which is 8 letters for the letter
            // buttons, while the grid still gets 9 positions.
            for (int i = 0; i < word.length(); i++) {
                if (wordChars[i] != ' ') {
                    chain = chain + wordChars[i];
                }
            }
        } else {
            chain = word;
        }

        TileBoard letterBoard;
        // The style follows the same order as elsewhere: a trophy type when the argument is
        // present, then diamond or plain exam, then practice. The second TileBoard argument is
        // true only for a diamond exam.
        if (getArguments().containsKey("type_trophy")) {
            String typeTrophy = getArguments().getString("type_trophy");
            letterBoard = new TileBoard(examMode, false, getActivity().getApplicationContext(), typeTrophy, shape);
            answerTracker = new TileGrid(examMode, getActivity().getApplicationContext(), typeTrophy, shape);
        }
        else if (examMode) {
            if (diamond) {
                letterBoard = new TileBoard(examMode, true, getActivity().getApplicationContext(), "", shape);
                answerTracker = new TileGrid(examMode, getActivity().getApplicationContext(), "", shape);
            }
            else {
                letterBoard = new TileBoard(examMode, false, getActivity().getApplicationContext(), "", shape);
                answerTracker = new TileGrid(examMode, getActivity().getApplicationContext(), "", shape);
            }
        } else {
            letterBoard = new TileBoard(examMode, false,  getActivity().getApplicationContext(), "", shape);
            answerTracker = new TileGrid(examMode, getActivity().getApplicationContext(), "", shape);
        }

        answerLetters = letterBoard.setupWord(chain, letterButton1, letterButton2, letterButton3, letterButton4, letterButton5, letterButton6,
                letterButton7, letterButton8, letterButton9, letterButton10);
        answerTracker.initBoard(word, choiceButton1, choiceButton2, choiceButton3, choiceButton4, choiceButton5, choiceButton6,
                choiceButton7, choiceButton8, choiceButton9, choiceButton10, choiceButton11, choiceButton12, choiceButton13, choiceButton14, choiceButton15, choiceButton16);


        // The space position is pre-filled with a space, so the player never has to fill it. Only
        // the first space is handled, which matches the at-most-one-space rule in loadNextWord.
        int posEspacio = word.toUpperCase().indexOf(" ");
        if (posEspacio != -1) {
            answerTracker.fillLetter(' ',posEspacio);
        }

        // Marks word positions already taken by the loop below, so that a letter which repeats
        // goes to its next free position.
        int[] used = new int[word.length()];

        // Letters that do not fit on the ten letter buttons are placed directly into their slots
        if (answerLetters.length > 10) {


        // answerLetters[i - 1] for i from 11 covers the letters after the tenth. Each one goes
        // into the first matching position of the upper-cased word not yet marked in used.
        for (int i = 11; i <= chain.length(); i++) {
            Log.e(null,"palabra = "+word+". Buscando ["+answerLetters[i - 1]+"]");
            int ind = word.toUpperCase().indexOf(answerLetters[i - 1] + "");
            int searchPos=ind;
            if (used[ind] == 0) {
                used[ind] = 1;
                Log.e("obtenerFoto", "Poniendo letra: " + answerLetters[i - 1] + " en hueco " + ind);
                answerTracker.fillLetter(answerLetters[i - 1], ind);
            }
            else {
                // Searching again from just past a taken position finds the next copy of the
                // letter. For example, if E occurs at positions 3 and 7 and 3 is taken, the search
                // from 4 returns 7.
                while (used[searchPos] == 1) {
                    searchPos=word.toUpperCase().indexOf(answerLetters[i - 1] + "",searchPos+1);
                }
                ind=searchPos;
                used[ind] = 1;
                Log.e("obtenerFoto", "Poniendo letra: " + answerLetters[i - 1] + " en hueco " + ind);
                answerTracker.fillLetter(answerLetters[i - 1], ind);
            }

        }
        }
    }
}
