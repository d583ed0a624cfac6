/*
 * Runs a picture-to-word matching game in twelve cells, where each cell shows either a picture or
 * a word and the player pairs each picture with its word. onCreateView reads the arguments, binds
 * the twelve image and text views and calls setupRound, which shuffles the items into two halves
 * of six and deals the first half. onClick keeps one selected image and one selected text, and
 * once both are set it compares their tags and hands off to handleCorrectMatch or
 * handleWrongMatch. A correct match leads, after resultDelay, to resetRound, which dims the pair,
 * deals the second half after six matches and calls advanceRound when matchCount reaches goal.
 * isResumed and pendingAction defer that reset across a pause, and practice sounds live in the
 * host activity's SoundPool while exam sounds go through the exam host.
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
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.wordgame.GameCallback;
import app.wordgame.ScreenUtils;
import app.wordgame.TextSizeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The fragment is its own click listener, so dealTiles can register this on every tile it fills
 * and onClick can tell images from words by list membership.
 */
public class MatchingGameFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    /**
     * Number of cells on the board, set to 12 in onCreateView; half of it (6) is both the size of
     * one dealt half and the match count that triggers the second deal.
     */
    private int tileCount;
    /**
     * Number of distinct items available, read from the "num" argument; setupRound draws item
     * indices 0 to totalPairs - 1 from it.
     */
    private int totalPairs;
    /**
     * Matches needed to finish: 6 in exams, the "goal" argument in practice. resetRound compares
     * matchCount against it after every correct pair.
     */
    private int goal;

    private int matchCount;

    private Boolean isExam;
    private Boolean isDiamond;
    /**
     * Length of the article line written by the most recent loadText. Every later color span
     * covers characters 0 to articleLength of whichever text view it recolors, so all spans depend
     * on the last text loaded.
     */
    private int articleLength;
    private Boolean showArticles;
    private int imagePadding;
    private int textPadding;

    /**
     * Milliseconds a correct pair stays green before resetRound runs.
     */
    private int resultDelay = 1500;
    /**
     * 1 while a resetRound is owed but may not have run yet, 0 otherwise. The delayed runnable in
     * handleCorrectMatch sets it, resetRound clears it, and onResume runs the reset when it is
     * still 1.
     */
    private int pendingAction;
    /**
     * Cleared in onPause and set in onResume. Delayed runnables check it so that sounds and resets
     * are skipped while the fragment is paused.
     */
    private boolean isResumed = true;

    private String type, shape;

    private ArrayList<ImageView> imageViews;
    private ArrayList<TextView> textViews;
    private ImageView selectedImage;
    /**
     * True from the first image tap until the pair is resolved; together with textSelected it
     * decides in onClick whether a tap starts a pair or completes it.
     */
    private Boolean imageSelected;
    private TextView selectedText;
    private Boolean textSelected;
    private Animation shakeAnimation, loadingAnimation;
    private ImageView loadingCircle;
    /**
     * When true, tiles show a placeholder until tapped and the real picture or word is loaded on
     * selection. onCreateView sets it to false.
     */
    private boolean isHidden;

    /**
     * shuffledIndices is the random order of all item indices. The four id lists hold the items of
     * the first and second half of the board, one list for pictures and one for words in each
     * half, and dealTiles empties them as it deals.
     */
    ArrayList<Integer> shuffledIndices, firstImageIds, firstTextIds, secondImageIds, secondTextIds;

    private SharedPreferences preferences;
    private Typeface typeface;
    private double textSize;

    /**
     * Host activity cast to GameCallback in onAttach; it receives results, mistakes, coin awards
     * and completion.
     */
    GameCallback listener;

    public MatchingGameFragment() {
        // 0 means no deferred reset is waiting when the fragment is first created.
        pendingAction = 0;
    }

    private void setupRound() {
        // Fills the list with 0 to totalPairs - 1 and shuffles it, so the first positions decide
        // which items appear in this game. With totalPairs 4, for example, it might become [2, 0,
        // 3, 1].
        shuffledIndices = new ArrayList<>();
        for (int i = 0; i < totalPairs; i++) {
            shuffledIndices.add(i);
        }
        Collections.shuffle(shuffledIndices);

        // Only practice mode builds its own sounds; exams play sounds through the exam host's
        // methods instead.
        if (!isExam) {
            // SoundPool.Builder with AudioAttributes needs API 21. Older devices use the
            // deprecated constructor with the music stream, and both allow five streams at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setUsage(AudioAttributes.USAGE_GAME).build();
                ((Minigames) getActivity()).soundPool = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(audioAttributes).build();
            } else {
                ((Minigames) getActivity()).soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }
            ((Minigames) getActivity()).soundIdCoin = ((Minigames) getActivity()).soundPool.load(getActivity(), R.raw.sound_coin, 0);
            ((Minigames) getActivity()).soundIdWrong = ((Minigames) getActivity()).soundPool.load(getActivity(), R.raw.no_no, 0);
            // One sound per item is loaded in shuffled order, so wordSoundIds position i holds the
            // sound for item shuffledIndices.get(i). The playback lookup after a correct match
            // relies on this order.
            for (int i = 0; i < totalPairs; i++) {
                ((Minigames) getActivity()).wordSoundIds.add(((Minigames) getActivity()).soundPool.load(getActivity(), getResources().getIdentifier("@raw/" + type + (shuffledIndices.get(i) + 1), "raw", getActivity().getApplicationContext().getPackageName()), 0));
            }
            ((Minigames) getActivity()).soundIdWellDone = ((Minigames) getActivity()).soundPool.load(getActivity(), R.raw.well_done, 0);
            ((Minigames) getActivity()).soundIdStar = ((Minigames) getActivity()).soundPool.load(getActivity(), R.raw.star_sound, 0);
        }

        // The four lists are rebuilt here, so each call starts from empty lists before the split
        // below.
        firstImageIds = new ArrayList<>();
        firstTextIds = new ArrayList<>();
        secondImageIds = new ArrayList<>();
        secondTextIds = new ArrayList<>();

        // Split the shuffled indices into the tiles of the first and the second half
        for (int i = 0; i < tileCount; i++) {
            // Cells 0 to 5 go to the first half and cells 6 to 11 to the second. Past the end of
            // the item list the index wraps back once by subtracting totalPairs, so with
            // totalPairs 10 cells 10 and 11 reuse shuffledIndices positions 0 and 1. The index
            // stays in range only while totalPairs is at least six.
            if (i < tileCount / 2) {
                if (i < totalPairs) {
                    firstImageIds.add(shuffledIndices.get(i));
                    firstTextIds.add(shuffledIndices.get(i));
                } else {
                    firstImageIds.add(shuffledIndices.get(i - totalPairs));
                    firstTextIds.add(shuffledIndices.get(i - totalPairs));
                }
            } else {
                if (i < totalPairs) {
                    secondImageIds.add(shuffledIndices.get(i));
                    secondTextIds.add(shuffledIndices.get(i));
                } else {
                    secondImageIds.add(shuffledIndices.get(i - totalPairs));
                    secondTextIds.add(shuffledIndices.get(i - totalPairs));
                }
            }
        }
        // Picture and word lists of a half hold the same ids but are shuffled separately, so a
        // picture's word lands in an unrelated cell while every picture in the half still has its
        // word on the board.
        Collections.shuffle(firstImageIds);
        Collections.shuffle(firstTextIds);
        Collections.shuffle(secondImageIds);
        Collections.shuffle(secondTextIds);

        // Only the first half is dealt now; resetRound deals half 2 once six pairs are matched.
        dealTiles(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.minigame_4_fragment, container, false);
        imagePadding = getResources().getDimensionPixelSize(R.dimen.padding_minigame4_iv);
        textPadding = getResources().getDimensionPixelSize(R.dimen.padding_minigame4_tv);
        // Arguments read here: "type" is the resource name prefix, "num" is the item count, "exam"
        // selects exam mode and "mostrar_articulos" turns on the article line above each word.
        type = getArguments().getString("type");
        totalPairs = getArguments().getInt("num");
        isExam = getArguments().getBoolean("exam");
        showArticles = getArguments().getBoolean("mostrar_articulos");
        preferences = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        // The "shape" preference is appended to every drawable name below, so it selects a variant
        // of each tile background.
        shape = preferences.getString("shape", "");

        if (isExam) {
            // Six equals one dealt half, so an exam finishes after the first board and never
            // reaches the second deal.
            goal = 6;
            isDiamond = getArguments().getBoolean("diamond");
        } else {
            goal = getArguments().getInt("goal");
        }

        textSize = ScreenUtils.getTextBaseSize(getActivity());
        // A "tipografia" value of 0, or no stored value, picks the first font asset; any other
        // value picks the second.
        if (preferences.getInt("tipografia", 0) == 0) {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/quicksand.otf");
        } else {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proxima_nova_regular.otf");
        }

        // The layout must define views iv0 to iv11 and tv0 to tv11, found by name through
        // getIdentifier; a missing id would give null and fail at setTypeface. Each cell index
        // owns one image view and one text view, and dealTiles hides one of the two.
        tileCount = 12;
        imageViews = new ArrayList<>();
        textViews = new ArrayList<>();
        for (int i = 0; i < tileCount; i++) {
            ImageView imageHolder = (ImageView) rootView.findViewById(getResources().getIdentifier("iv" + i, "id", getActivity().getPackageName()));
            imageViews.add(imageHolder);
            TextView textHolder = (TextView) rootView.findViewById(getResources().getIdentifier("tv" + i, "id", getActivity().getPackageName()));
            textHolder.setTypeface(typeface);
            textViews.add(textHolder);
            // Pictures always get the grey background. Words are diamond-styled in diamond exams,
            // yellow in other exams and orange in practice, and the reset methods restore these
            // same defaults.
            if (isExam) {
                if (isDiamond) {
                    imageHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                    textHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                } else {
                    imageHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                    textHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                }
            } else {
                imageHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                textHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_orange" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
            }
        }

        shakeAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.vibrate_wrong);
        // Nothing is selected at the start, and the hidden-tile mode is off.
        imageSelected = false;
        textSelected = false;
        isHidden = false;

        // The spinning circle is hidden until a result is being shown, when showLoading starts it.
        loadingCircle = (ImageView) rootView.findViewById(R.id.loading_circle);
        loadingCircle.setVisibility(View.INVISIBLE);
        loadingAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotate_loading_minigames);

        // setupRound runs last because dealTiles needs the view lists, paddings, typeface and
        // isHidden set above.
        setupRound();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and marks the fragment paused so pending runnables skip their sounds
        // and resets.
        loadingCircle.clearAnimation();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // A reset that came due while paused set pendingAction to 1 without running; it runs now,
        // so the board is not left locked with a green pair.
        if (pendingAction == 1) {
            resetRound();
        }
    }

    @Override
    public void onClick(View view) {
        // The tapped view is found in one of the two lists, and that list alone decides whether it
        // is treated as a picture or a word.
        if (imageViews.contains(view)) {
            final ImageView imageHolder = (ImageView) view;
            // First picture tap of a pair: select and highlight it. If a word is already selected
            // the pair is complete and is judged at once.
            if (!imageSelected) {
                imageSelected = true;
                selectedImage = imageHolder;
                highlightImage(selectedImage);
                if (isHidden) loadImage(selectedImage, (Integer) view.getTag());
                if (textSelected) {
                    // Both tiles go back to their idle look before the verdict, which
                    // handleCorrectMatch or handleWrongMatch then paints over in green or red.
                    resetImageBackground(selectedImage);
                    resetTextBackground(selectedText);
                    // Tags are item index + 1 for both kinds of tile, so equal tags mean picture
                    // and word belong to the same item.
                    if (selectedText.getTag().equals(selectedImage.getTag())) {
                        handleCorrectMatch();
                    } else {
                        handleWrongMatch(true);
                    }
                }
            } else {
                // A second picture tap while a picture is already chosen only moves the selection:
                // the old tile reverts and nothing is judged.
                resetImageBackground(selectedImage);
                if (isHidden) showHiddenImage(selectedImage);
                selectedImage = imageHolder;
                highlightImage(selectedImage);
                if (isHidden) loadImage(selectedImage, (Integer) view.getTag());
            }
        } else if (textViews.contains(view)) {
            final TextView textHolder = (TextView) view;
            // Mirror of the picture branch; the false passed to handleWrongMatch records that the
            // word was tapped last.
            if (!textSelected) {
                textSelected = true;
                selectedText = textHolder;
                highlightText(selectedText);
                if (isHidden) loadText(selectedText, (Integer) view.getTag());
                if (imageSelected) {
                    resetTextBackground(selectedText);
                    resetImageBackground(selectedImage);
                    if (selectedText.getTag().equals(selectedImage.getTag())) {
                        handleCorrectMatch();
                    } else {
                        handleWrongMatch(false);
                    }
                }
            } else {
                resetTextBackground(selectedText);
                if (isHidden) showHiddenText(selectedText);
                selectedText = textHolder;
                highlightText(selectedText);
                if (isHidden) loadText(selectedText, (Integer) view.getTag());
            }
        }
    }

    /**
     * value is the 1-based tag, so item 0 loads the drawable named type + "1".
     */
    private void loadImage(ImageView imageHolder, int value) {
        imageHolder.setImageResource(getResources().getIdentifier("@drawable/" + type + String.valueOf(value), "drawable", getActivity().getApplicationContext().getPackageName()));
    }

    private void showHiddenImage(ImageView imageHolder) {
        imageHolder.setImageResource(getResources().getIdentifier("@drawable/interrogante_negro", "drawable", getActivity().getApplicationContext().getPackageName()));
    }

    /**
     * With articles on, the "_art" string goes on the first line and the word on a second line,
     * and articleLength is kept so the color spans below reach only the article. For value 3 the
     * strings are type + "3" and type + "3_art".
     */
    private void loadText(TextView textHolder, int value) {
        if (showArticles) {
            String word = getString(getResources().getIdentifier("@string/" + type + String.valueOf(value), "string", getActivity().getApplicationContext().getPackageName()));
            Spannable text_art = new SpannableString(getString(getResources().getIdentifier("@string/" + type + String.valueOf(value) + "_art", "string", getActivity().getApplicationContext().getPackageName())));
            articleLength = text_art.length();
            textHolder.setText(text_art);
            textHolder.append("\n" + word);
        } else {
            textHolder.setText(getResources().getIdentifier("@string/" + type + String.valueOf(value), "string", getActivity().getApplicationContext().getPackageName()));
        }
        // Practice and diamond exams use light text; other exams use dark grey. The article part
        // gets its own color span over its length.
        if (isExam) {
            if (isDiamond) {
                textHolder.setTextColor(Color.WHITE);
                if (showArticles) {
                    Spannable text_art_white = new SpannableString(textHolder.getText());
                    text_art_white.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textHolder.setText(text_art_white);
                }
            } else {
                textHolder.setTextColor(getResources().getColor(R.color.black_grey));
                if (showArticles) {
                    Spannable text_art_black = new SpannableString(textHolder.getText());
                    text_art_black.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textHolder.setText(text_art_black);
                }
            }
        } else {
            textHolder.setTextColor(Color.WHITE);
            if (showArticles) {
                Spannable text_art_white = new SpannableString(textHolder.getText());
                text_art_white.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textHolder.setText(text_art_white);
            }
        }
        // The size is computed after the text is set, from the base size and the text view's
        // content, with articles taken into account.
        textHolder.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(textSize, textHolder, "Minigame_4_fragment", showArticles));
    }

    private void showHiddenText(TextView textHolder) {
        // Placeholder shown on hidden tiles instead of the word.
        textHolder.setText("____?____");
    }

    /**
     * Restores the idle grey background and standard padding of the currently selected picture;
     * highlight and verdict backgrounds are drawn with the same padding.
     */
    private void resetImageBackground(ImageView imageHolder) {
        if (isExam) {
            selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        } else {
            selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        }
        selectedImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
    }

    /**
     * Restores the idle background of the currently selected word for the current mode. Text color
     * goes back to light in practice and diamond exams, while the yellow exam style keeps its dark
     * text and is not recolored.
     */
    private void resetTextBackground(TextView textHolder) {
        if (isExam) {
            if (isDiamond) {
                selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
            } else {
                selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
            }
        } else {
            selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_orange" + shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        }
        selectedText.setPadding(textPadding, textPadding, textPadding, textPadding);
        if (isExam) {
            if (isDiamond) {
                selectedText.setTextColor(Color.WHITE);
                if (showArticles) {
                    Spannable text_art_white = new SpannableString(selectedText.getText());
                    text_art_white.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    selectedText.setText(text_art_white);
                }
            }
        } else {
            selectedText.setTextColor(Color.WHITE);
            if (showArticles) {
                Spannable text_art_white = new SpannableString(selectedText.getText());
                text_art_white.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                selectedText.setText(text_art_white);
            }
        }
    }

    /**
     * Locks all tiles and shows the spinner while the pair is green, then counts the match, plays
     * the reward and word sounds and schedules resetRound.
     */
    private void handleCorrectMatch() {
        showLoading();
        // The board is disabled until resetRound runs, so no third tap can change the selection
        // while the pair is judged.
        disableTiles();
        matchCount++;

        // On green the word text turns dark grey in practice and diamond exams, the same as when
        // it is highlighted.
        selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_green_correct"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        selectedText.setPadding(textPadding, textPadding, textPadding, textPadding);
        if (isExam) {
            if (isDiamond) {
                selectedText.setTextColor(getResources().getColor(R.color.black_grey));
                if (showArticles) {
                    Spannable text_art_black = new SpannableString(selectedText.getText());
                    text_art_black.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    selectedText.setText(text_art_black);
                }
            }
        } else {
            selectedText.setTextColor(getResources().getColor(R.color.black_grey));
            if (showArticles) {
                Spannable text_art_black = new SpannableString(selectedText.getText());
                text_art_black.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                selectedText.setText(text_art_black);
            }
        }
        selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_green_correct"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        selectedImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

        if (isExam) {
            // The "trofeo" argument picks which exam host class getActivity() is cast to.
            if (getArguments().getBoolean("trofeo")) {
                ((Exam_trophy) getActivity()).playRewardedSound();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The trophy host plays the word at the "posicion_array" argument rather
                        // than at the tile's tag; both are delayed 500 ms so the reward sound
                        // plays first.
                        if (isResumed) ((Exam_trophy) getActivity()).playWordSound(getArguments().getInt("posicion_array"));
                    }
                }, 500);
            } else {
                ((Exam) getActivity()).playRewardedSound();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (isResumed) ((Exam) getActivity()).playWordSound((Integer) selectedText.getTag());
                    }
                }, 500);
            }
        } else {
            ((Minigames) getActivity()).playCoinSound();
            // Example: with shuffledIndices [3, 0, 2, 1] and tag 1, item 0 is at position 1, so
            // wordSoundIds.get(1) plays, which was loaded for shuffledIndices.get(1) = 0.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The tag is 1-based, so tag - 1 is the item index. indexOf finds where that
                    // item sits in the shuffled list, which is also its index in wordSoundIds.
                    if (isResumed) ((Minigames) getActivity()).soundPool.play(((Minigames) getActivity()).wordSoundIds.get(shuffledIndices.indexOf((Integer) selectedText.getTag() - 1)), 1, 1, 1, 0, 1);
                }
            }, 500);
        }
        // Practice reports each match with the running count right away; exams report nothing per
        // match.
        if (!isExam) listener.onResult(true, matchCount);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Set before the isResumed check so that when the fragment is paused, onResume can
                // still carry out this reset.
                pendingAction = 1;
                if (isResumed) resetRound();
            }
        }, resultDelay);
    }

    /**
     * Retires the matched pair and decides what comes next. It relies on selectedImage and
     * selectedText still pointing at that pair, so it must run once per correct match and before
     * new taps select other tiles.
     */
    private void resetRound() {
        // Cleared first so onResume cannot run the same reset a second time.
        pendingAction = 0;
        if (isExam) {
            selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        } else {
            selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        }
        selectedImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        if (isHidden) showHiddenImage(selectedImage);
        if (isExam) {
            if (isDiamond) {
                selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
            } else {
                selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
            }
        } else {
            selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_orange"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        }
        selectedText.setPadding(textPadding, textPadding, textPadding, textPadding);
        if (isHidden) showHiddenText(selectedText);
        // A matched tile is disabled, made unclickable, faded to 20% alpha and greyed. Clearing
        // clickable is what keeps it inert, because enableTiles at the end switches enabled back
        // on for every tile.
        selectedText.setEnabled(false);
        selectedText.setClickable(false);
        selectedText.setAlpha(0.2f);
        selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        selectedText = null;
        selectedImage.setEnabled(false);
        selectedImage.setClickable(false);
        selectedImage.setAlpha(0.2f);
        selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        selectedImage = null;
        imageSelected = false;
        textSelected = false;
        // Goal is checked before the half-board test. In an exam (goal 6) the sixth match ends the
        // game and the spinner stays up; in practice with goal 12, match 6 deals the second half
        // and match 12 finishes.
        if (matchCount == goal) {
            advanceRound();
        } else {
            if (matchCount == tileCount / 2) {
                // The second half is dealt after 500 ms, and the null check skips it if the
                // fragment has left its activity in the meantime.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (getActivity() == null) return;
                        dealTiles(2);
                        hideLoading();
                    }
                }, 500);
            } else {
                hideLoading();
            }
        }
        enableTiles();
    }

    /**
     * Disabled views do not deliver clicks, so this blocks taps while a verdict is on screen.
     */
    private void disableTiles() {
        for (ImageView imageView : imageViews) {
            imageView.setEnabled(false);
        }
        for (TextView textView : textViews) {
            textView.setEnabled(false);
        }
    }

    /**
     * Orange background marks the current selection; the parameter is not read, as the method
     * works on selectedImage.
     */
    private void highlightImage(ImageView imageHolder) {
        selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_orange"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        selectedImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
    }

    /**
     * In practice and diamond exams the highlighted word switches to dark grey, so it stays
     * readable on the orange background.
     */
    private void highlightText(TextView textHolder) {
        selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_orange"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        selectedText.setPadding(textPadding, textPadding, textPadding, textPadding);
        if (isExam) {
            if (isDiamond) {
                selectedText.setTextColor(getResources().getColor(R.color.black_grey));
                if (showArticles) {
                    Spannable text_art_black = new SpannableString(selectedText.getText());
                    text_art_black.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    selectedText.setText(text_art_black);
                }
            }
        } else {
            selectedText.setTextColor(getResources().getColor(R.color.black_grey));
            if (showArticles) {
                Spannable text_art_black = new SpannableString(selectedText.getText());
                text_art_black.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                selectedText.setText(text_art_black);
            }
        }
    }

    private void enableTiles() {
        for (ImageView imageView : imageViews) {
            imageView.setEnabled(true);
        }
        for (TextView textView : textViews) {
            textView.setEnabled(true);
        }
    }

    /**
     * imageTappedLast is true when the image tap completed the pair. In exams the correct partner of
     * the tile picked first is then shown in green and the host is told of the mistake, with no reset. In
     * practice both tiles revert after 500 ms and play continues.
     */
    private void handleWrongMatch(boolean imageTappedLast) {
        // The board stays locked through the shake and red flash of the wrong pair.
        disableTiles();

        selectedText.startAnimation(shakeAnimation);
        selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_red_incorrect"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        selectedText.setPadding(textPadding, textPadding, textPadding, textPadding);
        if (isExam) {
            if (isDiamond) {
                selectedText.setTextColor(getResources().getColor(R.color.black_grey));
                if (showArticles) {
                    Spannable text_art_black = new SpannableString(selectedText.getText());
                    text_art_black.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    selectedText.setText(text_art_black);
                }
            }
        } else {
            selectedText.setTextColor(getResources().getColor(R.color.black_grey));
            if (showArticles) {
                Spannable text_art_black = new SpannableString(selectedText.getText());
                text_art_black.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                selectedText.setText(text_art_black);
            }
        }
        selectedImage.startAnimation(shakeAnimation);
        selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_red_incorrect"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
        selectedImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

        // The exam path never calls enableTiles or clears the selection, so the board stays locked
        // after a mistake until the host acts on onMistake.
        if (isExam) {
            showLoading();
            if (getArguments().getBoolean("trofeo")) {
                ((Exam_trophy) getActivity()).playNoSound();
            } else {
                ((Exam) getActivity()).playWrongSound();
            }
            // The partner is found by scanning tiles for a tag equal to the other tile's tag;
            // tiles without a tag are skipped.
            if (imageTappedLast) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        for (ImageView imageHolder : imageViews) {
                            if (imageHolder.getTag() != null) {
                                if (imageHolder.getTag().equals(selectedText.getTag())) {
                                    imageHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_green_correct"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                                    imageHolder.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                                    selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_green_correct"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                                }
                            }
                        }
                    }
                }, 500);
            } else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        for (TextView textHolder : textViews) {
                            if (textHolder.getTag() != null) {
                                if ((textHolder.getTag()).equals(selectedImage.getTag())) {
                                    textHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_green_correct"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                                    textHolder.setPadding(textPadding, textPadding, textPadding, textPadding);
                                    if (isExam) {
                                        if (isDiamond) {
                                            textHolder.setTextColor(getResources().getColor(R.color.black_grey));
                                            if (showArticles) {
                                                Spannable text_art_black = new SpannableString(textHolder.getText());
                                                text_art_black.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                textHolder.setText(text_art_black);
                                            }
                                        }
                                    } else {
                                        textHolder.setTextColor(getResources().getColor(R.color.black_grey));
                                        if (showArticles) {
                                            Spannable text_art_black = new SpannableString(textHolder.getText());
                                            text_art_black.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            textHolder.setText(text_art_black);
                                        }
                                    }
                                    selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_green_correct"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                                }
                            }
                        }
                    }
                }, 500);
            }
            // The host is told of the mistake at once, before the 500 ms partner highlight has
            // run.
            listener.onMistake(true);

        } else {
            ((Minigames) getActivity()).playWrongSound();
            // Practice plays the wrong sound and, after 500 ms, restores both tiles to their mode
            // defaults, forgets the selection and unlocks the board.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The player may have left the screen during the delay.
                    if (getActivity() == null) return;
                    if (isExam) {
                        selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                    } else {
                        selectedImage.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                    }
                    selectedImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                    if (isHidden) showHiddenImage(selectedImage);
                    if (isExam) {
                        if (isDiamond) {
                            selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                        } else {
                            selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                        }
                    } else {
                        selectedText.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_orange"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                    }
                    selectedText.setPadding(textPadding, textPadding, textPadding, textPadding);
                    if (isExam) {
                        if (isDiamond) {
                            selectedText.setTextColor(Color.WHITE);
                            if (showArticles) {
                                Spannable text_art_white = new SpannableString(selectedText.getText());
                                text_art_white.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                selectedText.setText(text_art_white);
                            }
                        }
                    } else {
                        selectedText.setTextColor(Color.WHITE);
                        if (showArticles) {
                            Spannable text_art_white = new SpannableString(selectedText.getText());
                            text_art_white.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            selectedText.setText(text_art_white);
                        }
                    }
                    if (isHidden) showHiddenText(selectedText);
                    // The selection is cleared here, not in onClick, so the next tap starts a
                    // fresh pair.
                    selectedText = null;
                    selectedImage = null;
                    imageSelected = false;
                    textSelected = false;
                    enableTiles();
                }
            }, 500);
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

    /**
     * In exams the host is only told it may go on. In practice the host's coin award fires after 500 ms
     * and onCompleted fires 2 s later, both skipped while paused.
     */
    private void advanceRound() {
        if (isExam) {
            listener.onCompleted(true);
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isResumed) listener.awardCoins();
                }
            }, 500);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isResumed) listener.onCompleted(true);
                }
            }, 2500);
        }
    }

    /**
     * Fills the board from half 1 or half 2. It takes ids from the front of the chosen lists and
     * removes them, so each half can be dealt once per setupRound and leaves its lists empty.
     */
    private void dealTiles(int round) {
        ArrayList<Integer> currentImageIds, currentTextIds;

        if (round == 1) {
            currentImageIds = firstImageIds;
            currentTextIds = firstTextIds;
        } else {
            currentImageIds = secondImageIds;
            currentTextIds = secondTextIds;
        }

        // All twelve image and text views return to visible, opaque, clickable and enabled with
        // default backgrounds, which undoes the dimming and hiding left from the previous half.
        for (ImageView imageHolder : imageViews) {
            imageHolder.setVisibility(View.VISIBLE);
            imageHolder.setAlpha(1.0f);
            imageHolder.setClickable(true);
            imageHolder.setEnabled(true);
            if (isExam) {
                imageHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
            } else {
                imageHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
            }
        }
        for (TextView textHolder : textViews) {
            textHolder.setVisibility(View.VISIBLE);
            textHolder.setAlpha(1.0f);
            textHolder.setClickable(true);
            textHolder.setEnabled(true);
            if (isExam) {
                if (isDiamond) {
                    textHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                } else {
                    textHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
                }
            } else {
                textHolder.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_orange"+shape, "drawable", getActivity().getApplicationContext().getPackageName()));
            }
        }

        Random random = new Random();
        int start = 0, end = 1;
        // imageParity is 0 or 1 and decides whether even or odd cells show images, alternating with words.
        // Six images and six words are dealt, which matches the six ids in each list.
        int imageParity = random.nextInt(end - start + 1) + start;

        for (int i = 0; i < tileCount; i++) {
            final ImageView currentImage = imageViews.get(i);
            final TextView currentText = textViews.get(i);

            if (i % 2 == imageParity) {
                // The tag and the resource suffix are id + 1, so item 0 becomes tag 1. remove(0)
                // advances through the list, and it holds exactly the six ids this parity needs.
                final int currentImageId = currentImageIds.get(0) + 1;
                currentImageIds.remove(0);
                currentImage.setTag(currentImageId);
                currentImage.setOnClickListener(this);
                // Each cell shows only one view, so the word view of a picture cell is hidden, and
                // the reverse for a word cell.
                currentText.setVisibility(View.GONE);
                if (!isHidden) loadImage(currentImage, currentImageId);
                else showHiddenImage(currentImage);

            } else {
                final int currentTextId = currentTextIds.get(0) + 1;
                currentTextIds.remove(0);
                currentText.setTag(currentTextId);
                currentText.setOnClickListener(this);
                currentImage.setVisibility(View.GONE);
                if (!isHidden) loadText(currentText, currentTextId);
                else showHiddenText(currentText);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (GameCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameCallback");
        }
    }
}
