/*
 * Runs a reading quiz for one topic and, once it is finished, offers the next activity. On each
 * successful answer, onCompleted advances through a shuffled list of word numbers and loads the
 * next question fragment after a delay. Plain and minigame fragments alternate. After
 * totalQuestions correct answers it marks the topic's reading check in preferences and adds ten
 * coins with an animated count. It then shows a popup with the topic's activities and star level,
 * read from the Statistics table. Closing the popup shows an interstitial if one was loaded, then
 * goes to the chosen activity or back to the topic list. Every delayed step checks resumed, so
 * work posted while the activity is paused is dropped, and onResume reloads a dropped question.
 */
package com.weltano.learnfrenchfree.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.wordgame.GameCallback;
import app.wordgame.MinigameFragment;
import app.wordgame.PlainQuestionFragment;
import app.wordgame.ScreenUtils;
import app.wordgame.StatsDatabase;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Hosts the question fragments as their GameCallback, and isReady reports whether the activity is
 * currently resumed. Of the callbacks, only onCompleted carries logic; onMistake, awardCoins,
 * onResult and onHelpUsed do nothing.
 */
public class Minigame_2 extends FragmentActivity implements GameCallback {

    private TextView headText;
    private Typeface titleFont, bodyFont;

    SoundPool soundPool;
    int wellDoneSound, wrongSound, starSound, coinSound;
    /**
     * One SoundPool id per word, stored in the shuffled order of wordNumbers rather than by word
     * number; playWordSound maps a word number back to its position with indexOf.
     */
    ArrayList<Integer> soundIds = new ArrayList<Integer>();
    /**
     * A permutation of 1..wordCount; wordIndex walks through it and wraps to 0 at the end.
     */
    private ArrayList<Integer> wordNumbers;

    /**
     * totalQuestions is the number of correct answers needed (6, 8 or 10), and correctCount counts
     * only successes. delayMs is the pause before a word sound, and level is sent to every
     * fragment.
     */
    private int totalQuestions, correctCount, wordIndex, delayMs, level;
    private Integer wordCount;
    /**
     * coinsLeft starts at 10 and animateCoins lowers it by one per step; it also selects the
     * coins_num drawable shown in trophyIcon.
     */
    private int coinCount, coinsLeft = 10;

    private LinearLayout headLayout, loadingScreen;
    private ImageView minigamesSpace, trophyIcon;
    private TextView expText, loadingText;
    private TextView coinsText;
    private ImageView coinIcon;
    /**
     * fragmentReady is false from a loadQuestionFragment call until its delayed run actually swaps
     * the fragment. resumed is true between onResume and onPause and gates every delayed runnable.
     */
    public boolean fragmentReady, resumed;
    private ProgressBar progressBar;
    private PlainQuestionFragment questionFragment;
    /**
     * Fixed at 2; the popup uses it to pick the reading option as the one to animate as just
     * completed.
     */
    private int minigameType = 2;
    /**
     * minigameChosen is set by every popup option except the close button, and decides between
     * navigateNext and exitToTopics after the popup closes.
     */
    private boolean showArticles, minigameChosen = false;
    private String topicType, selectedOption = "", examType = "";
    private Animation coinAnimation;
    private boolean diamond = false;
    /**
     * Ensures the end popup is built once, whether it is triggered by the delayed call in
     * onCompleted or by onResume.
     */
    public boolean popupShown = false;
    /**
     * Stops exitToTopics from starting Topics_new a second time when it runs more than once, for
     * example from the back button and an ad callback.
     */
    private boolean exiting = false;
    private SharedPreferences prefs;
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * Null until loadInterstitialAd succeeds, and set back to null once the ad has been shown.
     */
    private InterstitialAd adInterstitial;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.minigame_2);
        overridePendingTransition(R.anim.entrada, R.anim.salida);

        analytics = FirebaseAnalytics.getInstance(this);

        // Get preferences
        prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        //Get topic
        topicType = getIntent().getStringExtra("type");
        // The count arrives as a string extra; Integer.parseInt throws NumberFormatException if it
        // is missing or not numeric.
        wordCount = Integer.parseInt(getIntent().getStringExtra("num"));
        showArticles = prefs.getBoolean("mostrar_articulos", true);
        coinCount = prefs.getInt("num_monedas", 0);
        delayMs = 200;

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Starts true because the first fragment is added directly below rather than through the
        // delayed loadQuestionFragment.
        fragmentReady = true;

        progressBar = findViewById(R.id.pBExp);
        headLayout = findViewById(R.id.background_head);
        loadingScreen = findViewById(R.id.pantalla_loading);
        loadingText = findViewById(R.id.loading_text);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbpurple));
        headLayout.setBackgroundResource(R.drawable.shape_head_purple);
        expText = findViewById(R.id.tvExp);
        headText = findViewById(R.id.tv_head);

        //Typefaces
        if (prefs.getInt("tipografia", 0) == 0)
            bodyFont = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        else
            bodyFont = Typeface.createFromAsset(getAssets(), "fonts/proxima_nova_regular.otf");

        titleFont = Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf");

        //Font sizes
        double baseSize = ScreenUtils.getTextBaseSize(this);

        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (baseSize * 0.023));
        loadingText.setTypeface(bodyFont);

        //expText
        expText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (baseSize * 0.021));
        expText.setTypeface(bodyFont);
        expText.setTextColor(0xFFFB5FDA);

        //headText
        headText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (baseSize * 0.023));
        headText.setTypeface(titleFont);
        // With articles enabled, the header shows the article string, a space, then the topic
        // name. Both are resolved by resource name from topicType plus "0_art" or "0".
        if (showArticles) {
            String topic = getString(getResources().getIdentifier("@string/" + topicType + "0", "string", getApplicationContext().getPackageName()));

            SpannableString artText = new SpannableString(getString(getResources().getIdentifier("@string/" + topicType + "0_art", "string", getApplicationContext().getPackageName())));

            headText.setText(artText);
            headText.append(" " + topic);
        } else {
            // This setText overload takes the resource id itself, so the string is resolved by the
            // TextView.
            headText.setText(getResources().getIdentifier("@string/" + topicType + "0", "string", getApplicationContext().getPackageName()));
        }

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitToTopics();
            }
        });

        //Set Coins number and animation
        coinsText = findViewById(R.id.tv_num_monedas);
        coinIcon = findViewById(R.id.iv_coin);
        trophyIcon = findViewById(R.id.trophy);
        minigamesSpace = findViewById(R.id.espacio_minijuegos);
        minigamesSpace.setVisibility(View.GONE);
        trophyIcon.setVisibility(View.VISIBLE);
        // Shows coins_num10 to match the starting value of coinsLeft.
        trophyIcon.setImageResource(R.drawable.coins_num10);

        coinsText.setTypeface(titleFont);
        coinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (baseSize * 0.014));
        coinsText.setText(String.valueOf(coinCount));

        coinIcon.setImageResource(R.drawable.coin);

        coinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_coin);

        coinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                coinIcon.setImageResource(R.drawable.coin_destello);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                coinIcon.setImageResource(R.drawable.coin);
            }
        });

        //Initialise vars
        level = 2;
        // The num_preguntas setting maps 1 to 8 questions, 2 to 6, and any other value, including
        // the default 0, to 10.
        int numQuestions = prefs.getInt("num_preguntas", 0);

        if (numQuestions == 1) {
            totalQuestions = 8;
        } else if (numQuestions == 2) {
            totalQuestions = 6;
        } else {
            totalQuestions = 10;
        }

        correctCount = 0;
        wordIndex = 0;
        progressBar.setMax(totalQuestions);
        // Called after setMax, so the bar starts empty and the label reads, for example, "0/10".
        updateProgress();

        wordNumbers = new ArrayList<>();
        // Builds the inclusive range 1..wordCount; for example, wordCount 5 gives [1, 2, 3, 4, 5]
        // before shuffling.
        for (int i = 1; i < wordCount + 1; i++) {
            wordNumbers.add(i);
        }
        Collections.shuffle(wordNumbers);

        //Set questionfragment
        questionFragment = new PlainQuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", topicType);
        bundle.putInt("num", wordCount);
        bundle.putInt("num_word", wordNumbers.get(wordIndex));
        bundle.putInt("level", level);
        bundle.putBoolean("mostrar_articulos", prefs.getBoolean("mostrar_articulos", true));
        questionFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fl_fragment_dinamico, questionFragment);
        fragmentTransaction.commit();

        //Load sounds
        loadSounds();

        // The banner is created only for non-premium users, so adView and adContainer stay null
        // for premium ones.
        if (!prefs.getBoolean("isPremium", false)) {
            // Banner ad
            adContainer = findViewById(R.id.ad_view_container);
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.banner_id_topics));
            adContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = computeAdSize();
            // Sets the view height to the adaptive size's pixel height so the container reserves
            // room before the ad loads.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(this));
            adView.setLayoutParams(params);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // soundPool is created in onCreate by loadSounds; exitToTopics and navigateNext also
        // release it before leaving.
        soundPool.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With resumed false, any handler posted earlier skips its work when it fires.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // fragmentReady is false when a delayed question load was dropped because the activity was
        // paused. Reloading here uses the same odd/even rule as onCompleted, so the question type
        // still alternates.
        if (!fragmentReady) {
            if (correctCount % 2 == 1)
                loadQuestionFragment(3, wordNumbers.get(wordIndex), level);
            else
                loadQuestionFragment(2, wordNumbers.get(wordIndex), level);
        }

        resumed = true;

        // Covers a quiz that ended while the activity was paused, when the delayed popup call in
        // onCompleted was skipped.
        if (!popupShown && totalQuestions == correctCount) {
            showTopicPopup();
        }
    }

    //Load sounds
    private void loadSounds() {
        // SoundPool.Builder exists from API 21. Older devices use the constructor, which takes a
        // stream type instead of attributes. Both allow 5 simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();

            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(5).setAudioAttributes(audioAttrib);
            soundPool = builder.build();
        } else
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        wrongSound = soundPool.load(this, R.raw.no_no, 0);
        coinSound = soundPool.load(this, R.raw.sound_coin, 0);

        // Loads the raw sound named topicType plus each word number, in shuffled order. For
        // example, wordNumbers [3, 1, 2] loads the sounds for words 3, 1 and 2 into soundIds[0],
        // [1] and [2].
        for (int x = 0; x < wordCount; x++)
            soundIds.add(soundPool.load(this, getResources().getIdentifier("@raw/" + topicType + String.valueOf(wordNumbers.get(x)), "raw", getApplicationContext().getPackageName()), 0));

        wellDoneSound = soundPool.load(this, R.raw.well_done, 0);
        starSound = soundPool.load(this, R.raw.star_sound, 0);
    }

    /**
     * Keeps the bar and the text label in step with correctCount.
     */
    private void updateProgress() {
        progressBar.setProgress(correctCount);
        expText.setText(correctCount + "/" + totalQuestions);
    }

    @Override
    public boolean isReady() {
        return resumed;
    }

    @Override
    public void onCompleted(boolean success) {
        if (success) {
            correctCount++;

            // Requests the interstitial when three correct answers remain, giving it time to load
            // before the popup. For example, with 10 questions it loads after the 7th correct
            // answer, and with 6 after the 3rd.
            if (correctCount == totalQuestions - 3) {
                loadInterstitialAd();
            }

            wordIndex++;

            // Wraps so that quizzes longer than the word list repeat words; for example, with 6
            // words and 10 questions the 7th question reuses wordNumbers[0].
            if (wordIndex == wordCount)
                wordIndex = 0;

            updateProgress();

            if (correctCount < totalQuestions) {
                // An odd count loads type 3 (MinigameFragment) and an even count loads type 2
                // (PlainQuestionFragment). Because the first question is plain, the two types
                // alternate.
                if (correctCount % 2 == 1)
                    loadQuestionFragment(3, wordNumbers.get(wordIndex), level);
                else
                    loadQuestionFragment(2, wordNumbers.get(wordIndex), level);
            } else {
                logMinigameFinish("minigame_2");
                logCoinsEarned();

                SharedPreferences.Editor editor = prefs.edit();
                // Marks the topic's reading activity as done. The popup reads this key to choose
                // its icons; commit writes synchronously before the popup can run.
                editor.putInt(topicType + "reading_check", 1);
                editor.commit();

                // Coins are added 1.5 s after the last answer, and the popup opens 3.5 s plus 0.5
                // s later. Each step runs only if the activity is resumed at that moment; onResume
                // shows the popup later, but it does not repeat addCoins.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (resumed) {
                            addCoins();
                        }
                    }
                }, 1500);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (resumed) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (resumed) {
                                        showTopicPopup();
                                    }
                                }
                            }, 500);
                        }
                    }
                }, 3500);
            }
        }
    }

    /**
     * Plays the sound for a word number after delayMs (200 ms), and does nothing if the activity
     * was paused in the meantime.
     */
    public void playWordSound(final int wordNumber) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (resumed) {
                    // soundIds was filled in the shuffled wordNumbers order, so the sound for word
                    // number wordNumber sits at the index of that number in wordNumbers. A number not in
                    // the list gives index -1.
                    soundPool.play(soundIds.get(wordNumbers.indexOf(wordNumber)), 1, 1, 1, 0, 1f);
                }
            }
        }, delayMs);
    }

    /**
     * The three plain sound helpers play at full volume on both channels, priority 1, with no loop
     * and at normal rate.
     */
    public void playWrongSound() {
        soundPool.play(wrongSound, 1, 1, 1, 0, 1f);
    }

    public void playStarSound() {
        soundPool.play(starSound, 1, 1, 1, 0, 1f);
    }

    public void playCoinSound() {
        soundPool.play(coinSound, 1, 1, 1, 0, 1f);
    }

    /**
     * Runs once immediately and then every 150 ms until coinsLeft reaches 0, which is ten steps
     * from the starting value of 10. Each step plays the coin sound, raises the displayed count by
     * one and steps the trophy image down. A pause stops the chain at its current step.
     */
    private void animateCoins() {
        playCoinSound();
        coinsLeft--;
        // The drawable name follows the remaining count; for example, coinsLeft 9 selects
        // coins_num9, down to coins_num0 on the last step.
        trophyIcon.setImageResource(getResources().getIdentifier("@drawable/coins_num" + coinsLeft, "drawable", getApplicationContext().getPackageName()));
        // Only the on-screen count changes here; the stored total was already raised by 10 in
        // addCoins.
        coinsText.setText(String.valueOf(++coinCount));

        if (coinsLeft > 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (resumed) {
                        animateCoins();
                    }
                }
            }, 150);

        }
    }

    /**
     * Logs which activity the user chose from the popup; navigateNext passes names such as
     * minijuego2 or the current examType.
     */
    private void logMinigameStart(String minigame) {
        Bundle bundle = new Bundle();
        bundle.putString("name", minigame);
        analytics.logEvent("minijuegos", bundle);
    }

    private void logMinigameFinish(String minigame) {
        Bundle bundle = new Bundle();
        bundle.putString("name", minigame);
        analytics.logEvent("minijuego_finish", bundle);
    }

    /**
     * Records the fixed ten-coin reward given at the end of the quiz.
     */
    private void logCoinsEarned() {
        Bundle bundle = new Bundle();
        bundle.putString("name", "+10");
        analytics.logEvent("monedas_in_out", bundle);
    }

    /**
     * Adds 10 to the stored coin total and saves it only while the result stays below 99999. For
     * example, 99995 becomes 100005, which is not saved, yet the coin animation still plays.
     */
    public void addCoins() {
        int numCoins = prefs.getInt("num_monedas", 0);

        numCoins = numCoins + 10;

        if (numCoins < 99999) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("num_monedas", numCoins);
            editor.commit();
        }

        animateCoins();
    }

    @Override
    public void onMistake(boolean mistake) {

    }

    private AdSize computeAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get the ad size for this width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds the full-screen end popup once. It reads the topic's star columns, marks the
     * activities already done, animates the reading entry and wires each option to set
     * selectedOption. Leaving through any path, including the close button or a touch outside,
     * runs the dismiss listener, which handles ads and navigation.
     */
    private void showTopicPopup() {
        if (!popupShown) {
        popupShown = true;
        // Get a reference for the custom view popup_select_new2.xml
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_select_new2, null);

        // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        popupWindow.setBackgroundDrawable(new ColorDrawable(0x9f000000));

        // Get a reference for the custom view close button
        final ImageView closeButton = popupView.findViewById(R.id.close);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setAnimationStyle(R.style.Animation_Popup);

        // Opens the statistics database and queries each star column separately for this topic;
        // the cursors are read further down and then closed.
        StatsDatabase statsDatabase = new StatsDatabase(this, "db_LearnFrench", null, 2);
        final SQLiteDatabase db = statsDatabase.getWritableDatabase();

        final Cursor stars1Cursor, stars2Cursor, stars3Cursor;
        stars1Cursor = db.rawQuery("SELECT star1 FROM Statistics WHERE topic=? ", new String[]{topicType});
        stars2Cursor = db.rawQuery("SELECT star2 FROM Statistics WHERE topic=? ", new String[]{topicType});
        stars3Cursor = db.rawQuery("SELECT star3 FROM Statistics WHERE topic=? ", new String[]{topicType});

        ImageView topicIcon = popupView.findViewById(R.id.iv_topic_select);
        topicIcon.setImageResource(getResources().getIdentifier("@drawable/" + topicType + "0", "drawable", getApplicationContext().getPackageName()));

        TextView topicText = popupView.findViewById(R.id.tv_topic_select);
        topicText.setTypeface(titleFont);
        topicText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ScreenUtils.getTextBaseSize(this) * 0.023));
        if (showArticles) {
            String topic = getString(getResources().getIdentifier("@string/" + topicType + "0", "string", getApplicationContext().getPackageName()));

            SpannableString artText = new SpannableString(getString(getResources().getIdentifier("@string/" + topicType + "0_art", "string", getApplicationContext().getPackageName())));

            topicText.setText(artText);
            // Unlike the header, the popup puts the topic name on a new line below the article.
            topicText.append("\n" + topic);
        } else {
            topicText.setText(getResources().getIdentifier("@string/" + topicType + "0", "string", getApplicationContext().getPackageName()));
        }

        final ImageView starsIcon = popupView.findViewById(R.id.iv_topic_stars_popup);
        final ImageView diamondIcon = popupView.findViewById(R.id.iv_topic_diamond_popup);

        FrameLayout frameShapeTopic = popupView.findViewById(R.id.frame_shape_square_topic);
        frameShapeTopic.setBackgroundResource(R.drawable.shape_square_grey_2);

        final ImageView learnOption = popupView.findViewById(R.id.learn);
        final ImageView listeningOption = popupView.findViewById(R.id.listening);
        final ImageView readingOption = popupView.findViewById(R.id.reading);
        final ImageView memoryOption = popupView.findViewById(R.id.memory);
        final ImageView writingOption = popupView.findViewById(R.id.writing);
        final ImageView examOption = popupView.findViewById(R.id.exam_lineal);
        final ImageView starsOption = popupView.findViewById(R.id.stars);

        // The vocabulary entry counts as done if either of its two preference flags is 1.
        if (prefs.getInt(topicType + "vocabulary_check_coins", 0) == 1 || prefs.getInt(topicType + "vocabulary_check", 0) == 1) {
            learnOption.setImageResource(R.drawable.popup_minigames_new2_vocabulary_check);
        }

        // Each activity already done gets its check image. The activity matching minigameType
        // keeps its plain image here, so the delayed animation can switch it to checked; for this
        // quiz that is reading, whose flag was just set.
        if (prefs.getInt(topicType + "listening_check", 0) == 1) {
            if (minigameType == 1) {
                listeningOption.setImageResource(R.drawable.popup_minigames_new2_listening);
            } else {
                listeningOption.setImageResource(R.drawable.popup_minigames_new2_listening_check);
            }
        }

        if (prefs.getInt(topicType + "reading_check", 0) == 1) {
            if (minigameType == 2) {
                readingOption.setImageResource(R.drawable.popup_minigames_new2_reading);
            } else {
                readingOption.setImageResource(R.drawable.popup_minigames_new2_reading_check);
            }
        }

        if (prefs.getInt(topicType + "memory_check", 0) == 1) {
            if (minigameType == 4) {
                memoryOption.setImageResource(R.drawable.popup_minigames_new2_memory);
            } else {
                memoryOption.setImageResource(R.drawable.popup_minigames_new2_memory_check);
            }
        }

        if (prefs.getInt(topicType + "writing_check", 0) == 1) {
            if (minigameType == 5) {
                writingOption.setImageResource(R.drawable.popup_minigames_new2_writing);
            } else {
                writingOption.setImageResource(R.drawable.popup_minigames_new2_writing_check);
            }
        }

        // When the animation starts, the current activity's option switches to its check image and
        // the star sound plays. The animation is started one second after the popup opens, and
        // only if the activity is still resumed.
        final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                if (minigameType == 1)
                    listeningOption.setImageResource(R.drawable.popup_minigames_new2_listening_check);
                else if (minigameType == 2)
                    readingOption.setImageResource(R.drawable.popup_minigames_new2_reading_check);
                else if (minigameType == 4)
                    memoryOption.setImageResource(R.drawable.popup_minigames_new2_memory_check);
                else if (minigameType == 5)
                    writingOption.setImageResource(R.drawable.popup_minigames_new2_writing_check);

                playStarSound();
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {

            }
        });

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (resumed) {
                    if (minigameType == 1)
                        listeningOption.startAnimation(animation);
                    else if (minigameType == 2)
                        readingOption.startAnimation(animation);
                    else if (minigameType == 4)
                        memoryOption.startAnimation(animation);
                    else if (minigameType == 5)
                        writingOption.startAnimation(animation);
                }
            }
        }, 1000);

        int star1, star2, star3;

        if (stars3Cursor.moveToFirst() && stars2Cursor.moveToFirst())
            stars1Cursor.moveToFirst();

        star3 = stars3Cursor.getInt(0);
        star2 = stars2Cursor.getInt(0);
        star1 = stars1Cursor.getInt(0);

        // The branch is chosen in order: star3 2, star3 1, star2 1, star1 1, otherwise none. Both
        // star3 cases set diamond, which navigateNext passes to the exam, and show the extra stars
        // option. examType is the name logged when the exam option is chosen.
        if (star3 == 2) {
            diamond = true;
            starsIcon.setImageResource(R.drawable.topic_4star);
            diamondIcon.setImageResource(R.drawable.topic_diamond);
            examOption.setImageResource(R.drawable.popup_minigames_new2_diamond_check);
            starsOption.setVisibility(View.VISIBLE);
            examType = "exam_diamond_2";
        } else if (star3 == 1) {
            diamond = true;
            starsIcon.setImageResource(R.drawable.topic_3star);
            diamondIcon.setImageResource(R.drawable.topic_diamond_grey);
            examOption.setImageResource(R.drawable.popup_minigames_new2_diamond);
            starsOption.setVisibility(View.VISIBLE);
            examType = "exam_diamond";
        } else if (star2 == 1) {
            starsIcon.setImageResource(R.drawable.topic_2star);
            examOption.setImageResource(R.drawable.popup_minigames_new2_exam);
            examType = "exam_2star";
        } else if (star1 == 1) {
            starsIcon.setImageResource(R.drawable.topic_1star);
            examOption.setImageResource(R.drawable.popup_minigames_new2_exam);
            examType = "exam_1star";
        } else {
            starsIcon.setImageResource(R.drawable.topic_0star);
            examOption.setImageResource(R.drawable.popup_minigames_new2_exam);
            examType = "exam";
        }

        // All star values are already copied into locals, so the cursors and database can close
        // before any listener runs.
        stars1Cursor.close();
        stars2Cursor.close();
        stars3Cursor.close();
        db.close();
        statsDatabase.close();

        // Each option records its choice and dismisses the popup, and the dismiss listener does
        // the navigation. selectedOption is later matched by substring in navigateNext.
        examOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minigameChosen = true;
                selectedOption = "exam_lineal";
                popupWindow.dismiss();
            }
        });

        starsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minigameChosen = true;
                selectedOption = "3stars";
                popupWindow.dismiss();
            }
        });

        //Minigames options onclick.

        learnOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minigameChosen = true;
                selectedOption = "learn";
                popupWindow.dismiss();
            }
        });

        listeningOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minigameChosen = true;
                selectedOption = "listening";
                popupWindow.dismiss();
            }
        });

        readingOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minigameChosen = true;
                selectedOption = "reading";
                popupWindow.dismiss();
            }
        });

        memoryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minigameChosen = true;
                selectedOption = "memory";
                popupWindow.dismiss();
            }
        });

        writingOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minigameChosen = true;
                selectedOption = "writing";
                popupWindow.dismiss();
            }
        });

        // Set a click listener for the popup window close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the popup window
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // If no ad is ready, or the user is premium, this navigates at once. Otherwise it
                // shows the ad, and the callback registered below navigates when the ad closes.
                showAdOrNavigate();

                if (adInterstitial != null) {
                    adInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            if (!minigameChosen)
                                exitToTopics();
                            else
                                navigateNext();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Cleared once shown so the same interstitial is not shown again.
                            adInterstitial = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // A failed show is handled like a closed ad, so the user still leaves
                            // the screen.
                            onAdDismissedFullScreenContent();
                        }
                    });
                }
            }
        });

        // Finally, show the popup window on app
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }}

    /**
     * Clears fragmentReady, then after 2 s, if the activity is still resumed, replaces the
     * container with a new fragment and sets fragmentReady again. If the activity is paused at
     * that moment, the flag stays false and onResume retries. Type 2 gives a
     * PlainQuestionFragment, and any other type gives a MinigameFragment.
     */
    private void loadQuestionFragment( final int questionType, final Integer num_word, final Integer level) {
        fragmentReady = false;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (resumed) {
                    fragmentReady = true;
                    Fragment fragment = null;

                    if (questionType == 2) {
                        fragment = new PlainQuestionFragment();
                    } else {
                        fragment = new MinigameFragment();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("type", topicType);
                    bundle.putInt("num", wordCount);
                    bundle.putBoolean("exam", false);
                    bundle.putInt("num_word", num_word);
                    bundle.putInt("level", level);
                    bundle.putBoolean("mostrar_articulos", prefs.getBoolean("mostrar_articulos", true));

                    fragment.setArguments(bundle);

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fl_fragment_dinamico, fragment);
                    fragmentTransaction.commit();
                }
            }
        }, 2000);
    }

    /**
     * Coins are not handed out per answer; the single reward is given by addCoins after the last
     * question.
     */
    @Override
    public void awardCoins() {

    }

    @Override
    public void onResult(boolean correct, int count) {

    }

    @Override
    public void onHelpUsed(String type) {
    }

    /**
     * Back always leaves for the topic list, and the quiz is not saved.
     */
    @Override
    public void onBackPressed() {
        exitToTopics();
    }

    private void showLoadingScreen() {
        loadingScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the loaded interstitial in adInterstitial. On failure the field stays null, and
     * showAdOrNavigate then navigates directly.
     */
    public void loadInterstitialAd() {
        InterstitialAd.load(
                this,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        adInterstitial = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adInterstitial = null;
                    }
                });
    }

    //Show ad or start next activity
    public void showAdOrNavigate() {
        // The premium check is repeated here, so a loaded ad is still skipped for premium users.
        // The loading screen covers the activity while the ad is on screen.
        if (adInterstitial != null && !prefs.getBoolean("isPremium", false)) {
            adInterstitial.show(this);
            showLoadingScreen();
        } else {
            if (!minigameChosen) {
                exitToTopics();
            } else {
                navigateNext();
            }
        }
    }

    /**
     * Returns to Topics_new with the extra envio set to exam1. The activity always finishes, but
     * the exiting flag starts the next screen only once.
     */
    private void exitToTopics() {
        // Release soundpool
        soundPool.release();

        // Move to Topics_new class
        Intent toTopics = new Intent(this, Topics_new.class);
        toTopics.putExtra("envio", "exam1");

        if (!exiting) {
            startActivity(toTopics);
            exiting = true;
        }

        finish();
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Prepares an intent for every possible destination and then starts the one matching
     * selectedOption, logging the choice and finishing this activity.
     */
    private void navigateNext() {
        // Release soundpool
        soundPool.release();

        // Intents for navigation
        Intent toMinigames = new Intent(this, Minigames.class);
        Intent toMinigame2 = new Intent(this, Minigame_2.class);
        Intent toExam = new Intent(this, Exam.class);
        Intent toLearn;

        // Four topics have their own learn screens; every other topic uses Learn.
        if (topicType.equals("letter_")) {
            toLearn = new Intent(this, Learn_Abc.class);
        } else if (topicType.equals("numero")) {
            toLearn = new Intent(this, Learn_Numbers.class);
        } else if (topicType.equals("daysweek")) {
            toLearn = new Intent(this, Learn_Daysweek.class);
        } else if (topicType.equals("month")) {
            toLearn = new Intent(this, Learn_Months.class);
        } else {
            toLearn = new Intent(this, Learn.class);
        }

        toLearn.putExtra("type", topicType);
        toLearn.putExtra("num", String.valueOf(wordCount));

        // Minigames
        toMinigames.putExtra("type", topicType);
        toMinigame2.putExtra("type", topicType);
        toExam.putExtra("type", topicType);
        toMinigames.putExtra("num", String.valueOf(wordCount));
        toMinigame2.putExtra("num", String.valueOf(wordCount));
        toExam.putExtra("num", String.valueOf(wordCount));

        //Exam
        toExam.putExtra("diamond", false);

        // diamond was set by the popup when star3 was 1 or 2.
        if (diamond) {
            toExam.putExtra("diamond", true);
        }

        // Possible values: 3stars, learn, listening, reading, memory, writing, exam_lineal
        if (selectedOption.contains("3stars")) {
            // The stars option opens Exam with its own intent, with diamond false and 3stars true.
            Intent toExam3 = new Intent(this, Exam.class);
            toExam3.putExtra("type", topicType);
            toExam3.putExtra("num", String.valueOf(wordCount));
            toExam3.putExtra("diamond", false);
            toExam3.putExtra("3stars", true);
            startActivity(toExam3);
            logMinigameStart("exam_3star");
            finish();
        } else if (selectedOption.contains("learn")) {
            logMinigameStart("learn");
            startActivity(toLearn);
            finish();
        } else if (selectedOption.contains("listening")) {
            toMinigames.putExtra("minigame", "1");
            startActivity(toMinigames);
            logMinigameStart("minijuego1");
            finish();
        } else if (selectedOption.contains("reading")) {
            logMinigameStart("minijuego2");
            startActivity(toMinigame2);
            finish();
        } else if (selectedOption.contains("memory")) {
            toMinigames.putExtra("minigame", "4");
            logMinigameStart("minijuego4");
            startActivity(toMinigames);
            finish();
        } else if (selectedOption.contains("writing")) {
            toMinigames.putExtra("minigame", "5");
            logMinigameStart("minijuego5");
            startActivity(toMinigames);
            finish();
        } else if (selectedOption.contains("exam_lineal")) {
            logMinigameStart(examType);
            startActivity(toExam);
            finish();
        }

        // Applies the same enter and exit animations used in onCreate and exitToTopics.
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }
}
