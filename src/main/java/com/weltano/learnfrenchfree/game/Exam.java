/*
 * Runs one timed or untimed vocabulary exam on a single topic, either a normal exam with three
 * star lives or a diamond exam with a 60-second countdown and one life. onCreate shuffles the
 * topic's word numbers and the ten question types, then shows the first question fragment. Each
 * answer arrives through onCompleted or onMistake, which advance correctCount and pick the next
 * type and word, or end the run. An ending saves stars to the Statistics table, sets resultState
 * and opens the result popup after a delay. Dismissing the popup leaves for the topic list or
 * relaunches this activity, possibly behind an interstitial. Delayed work checks active, so
 * nothing fires while the activity is paused; onResume replays what was skipped.
 */
package com.weltano.learnfrenchfree.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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

public class Exam extends FragmentActivity implements GameCallback {
    /**
     * Word numbers 1..wordCount in shuffled order. pickNextWord walks it with wordIndex, and
     * soundIds is filled in the same order, so the same index finds a word's sound.
     */
    private ArrayList<Integer> wordOrder;
    /**
     * Question types 1..10 in shuffled order, walked by nextType with typeIndex and wrapped round
     * at the end.
     */
    private ArrayList<Integer> typeOrder;
    /**
     * Number of words in the topic, parsed from the "num" string extra. It sets the size of
     * wordOrder and soundIds.
     */
    private Integer wordCount;
    /**
     * correctCount counts answered questions, right or wrong, against totalQuestions (10, or 8 for
     * a shorter exam). currentWordId and currentType hold the question being shown. maxLives is
     * the number of mistakes that ends the run: 3 in a normal exam, 1 in diamond mode, or 2 after
     * the extra life.
     */
    private int correctCount, totalQuestions, wordIndex, typeIndex, currentWordId, currentType, maxLives;
    /**
     * Prefix for every per-topic resource name and the key of the topic's Statistics row. Word 7
     * of a topic uses the string and raw resources named topicKey followed by "7".
     */
    private String topicKey;
    private ProgressBar progressBar;
    private TextView progressText, headTitle, loadingText, coinsText;
    private FrameLayout timerLayout, adContainer;
    private LinearLayout headBackground, loadingScreen, livesLayout, background;
    private Typeface regularFont;
    private Typeface boldFont;
    /**
     * True for the diamond run. It chooses the theme, the timer, the lives rule and what
     * saveResults writes. The popup's diamond icon can switch it on before a relaunch.
     */
    private Boolean diamondMode;
    private boolean showArticles;
    private FirebaseAnalytics analytics;
    protected ImageView homeButton, trophyImage, minigameSpace;
    private ImageView coinImage;
    SoundPool soundPool;
    /**
     * Handles returned by soundPool.load, valid only until soundPool is released in exitExam,
     * relaunchExam or onDestroy.
     */
    int coinsSoundId, coinSoundId, noSoundId, wrongSoundId, wellDoneSoundId, starSoundId, starSoundId1, starSoundId2, starSoundId3, diamondSoundId, rewardedSoundId;
    /**
     * Base size from ScreenUtils. Text sizes are fixed fractions of it in pixels, such as 0.023
     * for titles and 0.016 for the timer digits.
     */
    private double screenScale;
    protected ImageView life1, life2, life3;
    private SharedPreferences prefs;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * coins is the wallet read from "num_monedas" and written back after a help is paid for.
     * starCount is the topic's stars before this run, 0 to 4, where 4 means the diamond.
     */
    private int coins, starCount;
    private Animation coinAnimation, coinSendAnimation;
    /**
     * Outcome flags carried to a relaunch through intent extras. A lost exam unlocks the bubble
     * star, a diamond lost to a wrong answer unlocks the extra life, and a diamond lost to the
     * clock unlocks the extra time.
     */
    private boolean examWrongFlag, diamondWrongFlag, diamondTimeoutFlag;
    private ImageView bubbleStarButton, extraLifeButton;
    private Animation bubbleAnimation, starInfiniteAnimation;
    /**
     * Wrong answers so far. In a normal exam 3 - mistakes is the star count shown in the popup.
     */
    protected int mistakes;
    /**
     * Delay in milliseconds before a word's sound plays.
     */
    private int answerDelay;
    /**
     * Single-use guards, so the extra-time offer and the bubble-star offer each appear at most
     * once per activity.
     */
    private Boolean extraTimeOffered = false, bubbleShown = false;
    /**
     * Set by the first showResultPopup call, so later calls from delayed runnables or onResume
     * return at once.
     */
    public boolean popupShown = false;
    public int resultState = 0; //0=none, 1=fail, 2=success
    /**
     * The diamond countdown. It is cancelled and recreated, never restarted, because each new
     * CountDownTimer runs for timerMax - timerElapsed.
     */
    private CountDownTimer countdownTimer;
    /**
     * timeoutFlag picks the clock-themed grey diamond in the popup. lowTime makes the red styling
     * happen once per countdown. timerStopped stops onResume from restarting a timer that has
     * ended.
     */
    private boolean timeoutFlag = false, lowTime, timerStopped;
    /**
     * Both in milliseconds. timerMax starts at 60000 and grows by 20000 with the extra time.
     * timerElapsed is updated on every tick.
     */
    private int timerMax, timerElapsed;
    private ProgressBar timerProgressBar;
    private TextView timerText;
    /**
     * False while a new question waits in showQuestion's delay. onResume reposts the question if
     * the wait was skipped during a pause.
     */
    public boolean questionVisible;
    /**
     * Cleared in onPause and set in onResume. Every delayed runnable checks it, so no sound,
     * animation, fragment or popup starts while the activity is not in the foreground.
     */
    public boolean active = true;
    /**
     * Stored under "exit_app" in onPause. onResume sets it, and showQuestion and exitExam clear
     * it.
     */
    public boolean exitingApp;
    /**
     * Makes sure only one following activity is started when exitExam or relaunchExam is reached
     * more than once.
     */
    private boolean exitStarted = false;
    /**
     * Sound handles for the topic's words, at the same positions as wordOrder.
     */
    ArrayList<Integer> soundIds = new ArrayList<>();
    /**
     * Set only when onCreate schedules the diamond countdown, so onResume restarts the timer only
     * in diamond runs.
     */
    private boolean diamondTimerStartedFlag = false;
    /**
     * Chosen by the popup's reload or diamond icon. After the popup or the ad closes, it picks
     * relaunchExam over exitExam.
     */
    private boolean restartRequested = false;

    /**
     * Shown under the interstitial in onExitRequested, so the exam screen is covered while the ad
     * is up.
     */
    private void showLoadingScreen() {
        loadingScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves for the topic list and marks a perfect run. Animations are cleared and the sound pool
     * is released before the activity finishes.
     */
    private void exitExam() {
        bubbleStarButton.clearAnimation();
        extraLifeButton.clearAnimation();
        soundPool.release();
        exitingApp = false;
        Intent intent = new Intent (this, Topics_new.class);
        intent.putExtra("envio", "exam1");
        // A perfect run means every question was answered and no mistake was made. For example, 10
        // of 10 with 0 mistakes sends the extra.
        if (correctCount == totalQuestions && mistakes == 0) {
            intent.putExtra("usuario_contento", true);
        }
        // Only the first call starts Topics_new. Later calls, such as one after the ad callback
        // has already run, just finish again.
        if (!exitStarted) {
            startActivity(intent);
            exitStarted = true;
        }
        this.finish();
        // The same enter and exit animations are used in onCreate and relaunchExam.
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Builds, but does not start, a countdown that ticks every 10 ms. Callers cancel the old one
     * and call start themselves. lowTime is reset so the red warning can apply again.
     */
    private void createCountdown() {
        lowTime = false;
        // Runs only for the time still left: timerElapsed holds elapsed milliseconds, so with
        // timerMax 60000 and 15000 elapsed the new timer lasts 45000. Recreating it after a pause
        // or after extra time resumes from the same point.
        countdownTimer = new CountDownTimer(timerMax-timerElapsed, 10) {
            @Override
            public void onFinish() {
                //When the time ends, it stops the question and shows the result popup.
                //Used for Diamond question mode.
                //Also plays some sounds.
                FrameLayout frameLayout = findViewById(R.id.fl_fragment_dinamico);
                // Disables every view in the question container, so the fragment takes no answers
                // after the time has run out.
                setChildrenEnabled(false, frameLayout);
                timeoutFlag = true;
                timerProgressBar.setProgress(timerMax);
                timerStopped = true;
                trophyImage.setImageResource(R.drawable.diamond_grey);
                timerText.setText(String.valueOf(0));
                bubbleStarButton.setVisibility(View.GONE);
                bubbleStarButton.setEnabled(false);
                bubbleStarButton.clearAnimation();
                extraLifeButton.setVisibility(View.GONE);
                extraLifeButton.setEnabled(false);
                extraLifeButton.clearAnimation();
                diamondTimeoutFlag = true;
                soundPool.play(wrongSoundId, 1f, 1f, 1, 0, 1f);
                Bundle bundle = new Bundle();
                bundle.putString("name", "diamond_fallo_tiempo");
                analytics.logEvent("exam", bundle);
                // Marks a failure, so onResume can reopen the popup if the 2000 ms runnable finds
                // the activity paused.
                resultState = 1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            showResultPopup(starCount, 0);
                        }
                    }
                }, 2000);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                //It changes the color of the timer when there are only 10 seconds left.
                //It also offers a button to add 20 seconds if the last diamond was lost because of the clock.
                //Plays some animations during the process.
                timerProgressBar.setProgress((int)millisUntilFinished);
                // Whole seconds, rounded up. 9500 ms left shows 10, and 500 ms shows 1, so 0
                // appears only in onFinish.
                timerText.setText( String.valueOf( millisUntilFinished/1000+1 ) );
                // Kept on each tick, so a pause, which cancels the timer, or the extra time
                // resumes from here.
                timerElapsed = timerMax - (int)millisUntilFinished;
                // Below 10000 ms the timer turns red, once per countdown, and the extra-time offer
                // may appear.
                if (millisUntilFinished < 10000 && !lowTime) {
                    timerText.setTextColor(Color.RED);
                    timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale *0.023));
                    timerProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_ring_timer_red));
                    lowTime = true;
                    // The offer appears only when this run was started after a loss to the clock
                    // (the flag comes from the relaunch intent) and extraTimeOffered is still false.
                    // This allows at most one offer per activity.
                    if (diamondTimeoutFlag && !extraTimeOffered) {
                        //It offers an extra 20 seconds if the user had lost the last Diamond because of the clock.
                        //Only shown once.
                        extraTimeOffered = true;
                        bubbleStarButton.setEnabled(true);
                        bubbleStarButton.setVisibility(View.VISIBLE);
                        bubbleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bubble_star);
                        new Handler().postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     if (active) {
                                                         bubbleStarButton.startAnimation(bubbleAnimation);
                                                     }
                                                 }
                                             }
                                , 200);
                        bubbleStarButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Add 20 seconds to the timer
                                if (countdownTimer != null) {
                                    countdownTimer.cancel();
                                }
                                // Raising timerMax while timerElapsed keeps the elapsed time
                                // gives 20 more seconds. For example, 60000 max with 52000 elapsed
                                // becomes 80000 max, and the new timer runs 28000.
                                timerMax += 20000;
                                // createCountdown resets lowTime and builds the longer timer. The
                                // red styling is then undone by hand below.
                                createCountdown();
                                countdownTimer.start();
                                timerText.setTextColor(0xFF922BD0);
                                timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale *0.016));
                                timerProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_ring_timer));
                                lowTime = false;
                                playStarSound();
                                bubbleStarButton.setVisibility(View.GONE);
                                bubbleStarButton.setEnabled(false);
                                bubbleStarButton.clearAnimation();
                                Bundle bundle = new Bundle();
                                bundle.putString("name", "TIEMPO_EXTRA_DIAMOND");
                                analytics.logEvent("ayuda_extra", bundle);
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Enables or disables each child and, recursing depth first, each nested child of the group.
     * The group itself is left as it is.
     */
    private void setChildrenEnabled(boolean isEnabled, ViewGroup view)
    {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.setEnabled(isEnabled);
            if (child instanceof ViewGroup)
            {
                setChildrenEnabled(isEnabled, (ViewGroup)child);
            }
        }
    }

    /**
     * Analytics entry for a 5-coin payment. onHelpUsed calls it next to the help-type event.
     */
    private void logCoinDeduction() {
        //For analytics
        Bundle bundle = new Bundle();
        bundle.putString("name", "-5");
        analytics.logEvent("monedas_in_out", bundle);
    }

    /**
     * Width of the adaptive banner in dp, from pixels divided by density. For example, 1080 px at
     * density 3.0 gives 360.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Adaptive banner size for this width
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Reads this topic's three star columns and returns the highest level it has reached. star3
     * holds 1 for the third star and 2 for the diamond.
     */
    private int countStars() {
        int stars = 0;
        //Consult the database and count the stars. Each topic can have 3 or 4 stars.
        //4th star is the diamond.
        StatsDatabase dbstats = new StatsDatabase(this, "db_LearnFrench", null, 2);
        SQLiteDatabase statdb = dbstats.getWritableDatabase();
        Cursor c1 = statdb.rawQuery("SELECT star1 FROM Statistics WHERE topic=? ", new String[]{topicKey});
        Cursor c2 = statdb.rawQuery("SELECT star2 FROM Statistics WHERE topic=? ", new String[]{topicKey});
        Cursor c3 = statdb.rawQuery("SELECT star3 FROM Statistics WHERE topic=? ", new String[]{topicKey});
        if (c3.moveToFirst() && c2.moveToFirst() && c1.moveToFirst());
        // Checked from the top down. A row of star1=1, star2=1, star3=2 gives 4, and star1=1,
        // star2=0, star3=0 gives 1.
        if (c3.getInt(0)==2) {
            stars = 4;
        } else if (c3.getInt(0)==1) {
            stars = 3;
        } else if (c2.getInt(0)==1) {
            stars = 2;
        } else if (c1.getInt(0)==1) {
            stars = 1;
        }
        c1.close();
        c2.close();
        c3.close();
        statdb.close();
        dbstats.close();
        return stars;
    }

    /**
     * Builds the full-screen result dialog. existingStars is the topic's level before the run, and
     * newStars is the result: 3 - mistakes in a normal exam, or 3 or 0 in diamond mode. Star
     * animations are scheduled, and the buttons pick exit or relaunch through the dismiss
     * listener.
     */
    private void showResultPopup(int existingStars, int newStars) {
        // First call wins. The same popup can be asked for by the result runnable and again by
        // onResume.
        if (!popupShown) popupShown = true; else return;
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.popup_finishexam, null);

        // Fills the screen with a translucent black background. Being focusable and
        // outside-touchable lets a tap outside dismiss it, which runs the same dismiss path as
        // close.
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setBackgroundDrawable(new ColorDrawable(0x9F000000));
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);

        LinearLayout statsLayout = layout.findViewById(R.id.ll_diamond_stars_coins);

        final TextView starText = layout.findViewById(R.id.tv_stars);
        final TextView starText2 = layout.findViewById(R.id.tv_stars2);
        final TextView diamondText = layout.findViewById(R.id.tv_diamonds);
        final TextView diamondText2 = layout.findViewById(R.id.tv_diamonds2);
        ImageView ivCoin = layout.findViewById(R.id.iv_coins);
        ImageView ivCoin2 = layout.findViewById(R.id.iv_coins2);
        TextView tvCoin = layout.findViewById(R.id.tv_coins);
        TextView tvCoin2 = layout.findViewById(R.id.tv_coins2);

        starText.setTypeface(boldFont);
        starText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.023));
        starText2.setTypeface(boldFont);
        starText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.023));
        diamondText.setTypeface(boldFont);
        diamondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.023));
        diamondText2.setTypeface(boldFont);
        diamondText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.023));
        tvCoin.setTypeface(boldFont);
        tvCoin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.023));
        tvCoin2.setTypeface(boldFont);
        tvCoin2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.023));

        //Read the database
        StatsDatabase dbstats = new StatsDatabase(this, "db_LearnFrench", null, 2);
        SQLiteDatabase statdb = dbstats.getWritableDatabase();
        // These queries have no topic filter, so the totals cover every topic for the wallet row
        // in the popup.
        Cursor cursor1 = statdb.rawQuery("SELECT * FROM Statistics WHERE star1=1 ", null);
        Cursor cursor2 = statdb.rawQuery("SELECT * FROM Statistics WHERE star2=1 ", null);
        Cursor cursor3 = statdb.rawQuery("SELECT * FROM Statistics WHERE star3=1 ", null);
        Cursor cursor4 = statdb.rawQuery("SELECT * FROM Statistics WHERE star3=2 ", null);
        int totalStars;
        int diamondCount;
        // Each row counts once per column it satisfies. A topic with star1=1, star2=1, star3=2
        // adds 3 to totalStars and 1 to diamondCount.
        if (cursor1.moveToFirst() || cursor2.moveToFirst() || cursor3.moveToFirst() || cursor4.moveToFirst()) {
            totalStars = cursor1.getCount()+cursor2.getCount()+cursor3.getCount()+cursor4.getCount();
            diamondCount = cursor4.getCount();
        } else {
            totalStars=0;
            diamondCount=0;
        }
        cursor1.close();
        cursor2.close();
        cursor3.close();
        cursor4.close();
        statdb.close();
        dbstats.close();
        starText.setText(String.valueOf(totalStars));
        diamondText.setText(String.valueOf(diamondCount));
        // The coin count comes from preferences, not from coins, so it shows the last value that
        // onHelpUsed saved.
        tvCoin.setText(String.valueOf(prefs.getInt("num_monedas", 0)));
        starText2.setText(String.valueOf(totalStars));
        diamondText2.setText(String.valueOf(diamondCount));
        tvCoin2.setText(String.valueOf(prefs.getInt("num_monedas", 0)));

        final ImageView topicImage = layout.findViewById(R.id.iv_topic_select);
        final ImageView topicStars = layout.findViewById(R.id.iv_topic_stars_popup);
        final ImageView topicDiamond = layout.findViewById(R.id.iv_topic_diamond_popup);
        FrameLayout cuadro = layout.findViewById(R.id.frame_shape_square_topic);
        cuadro.setBackgroundResource(R.drawable.shape_square_grey_2);
        final TextView topicText = layout.findViewById(R.id.tv_topic_select);
        final ImageView reloadButton = layout.findViewById(R.id.reload);
        final ImageView diamondIcon = layout.findViewById(R.id.diamond);
        final ImageView confetti = layout.findViewById(R.id.imageview_confetti);

        //Complete content of the dialog depending on main parameters.
        topicImage.setImageResource(getResources().getIdentifier("@drawable/" + topicKey + "0", "drawable", getApplicationContext().getPackageName()));
        topicText.setTypeface(boldFont);
        topicText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.023));
        // With articles on, the "_art" string goes on the first line and the plain topic name on
        // the next.
        if (showArticles) {
            String existingText = getString(getResources().getIdentifier("@string/" + topicKey + "0", "string", getApplicationContext().getPackageName()));
            SpannableString string = new SpannableString(getString(getResources()
                    .getIdentifier("@string/" + topicKey + "0_art", "string", getApplicationContext().getPackageName())));
            topicText.setText(string);
            topicText.append("\n" + existingText);
        } else {
            topicText.setText(getResources().getIdentifier("@string/" + topicKey + "0", "string", getApplicationContext().getPackageName()));
        }
        // Drawable names run from topic_0star to topic_4star, chosen by the level before this run.
        topicStars.setImageResource(getResources().getIdentifier("@drawable/topic_" + existingStars + "star", "drawable", getApplicationContext().getPackageName()));
        // A topic at 3 stars shows a grey diamond still to win, and at 4 shows the coloured one.
        if (existingStars ==3) topicDiamond.setImageResource(R.drawable.topic_diamond_grey); else if (existingStars ==4) topicDiamond.setImageResource(R.drawable.topic_diamond);
        final ImageView star1 = layout.findViewById(R.id.star1_popup);
        final ImageView star2 = layout.findViewById(R.id.star2_popup);
        final ImageView star3 = layout.findViewById(R.id.star3_popup);
        final ImageView star4;
        LinearLayout diamondFinalLayout = layout.findViewById(R.id.linear_diamond_final);
        star4 = layout. findViewById(R.id.iv_diamond_final);
        ImageView hiddenDiamond1 = layout. findViewById(R.id.oculto_diamante_conseguido1);
        ImageView hiddenDiamond2 = layout. findViewById(R.id.oculto_diamante_conseguido2);
        // Diamond layout keeps only the middle slot for the grey diamond, clock-marked if the time
        // ran out, and uses the diamond-themed reload button.
        if (diamondMode) {
            star1.setVisibility(View.GONE);
            if (timeoutFlag) {
                star2.setImageResource(R.drawable.diamond_grey_time);
            } else {
                star2.setImageResource(R.drawable.diamond_grey);
            }
            star3.setVisibility(View.GONE);
            reloadButton.setImageResource(R.drawable.popup_button_reload_diamond);
            // A won diamond hides the grey slot, the reload button and the wallet row, and shows
            // the final-diamond layout in their place.
            if (newStars == 3) {
                star2.setVisibility(View.INVISIBLE);
                reloadButton.setVisibility(View.INVISIBLE);
                diamondFinalLayout.setVisibility(View.VISIBLE);
                hiddenDiamond1.setVisibility(View.VISIBLE);
                hiddenDiamond2.setVisibility(View.VISIBLE);
                statsLayout.setVisibility(View.INVISIBLE);
            }
        }
        // After a normal exam that reached or already had three stars, the diamond icon offers the
        // diamond run. A click flags a diamond relaunch and dismisses the popup.
        if (!diamondMode && (newStars == 3 || existingStars == 3)) {
            diamondIcon.setVisibility(View.VISIBLE);
            diamondIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartRequested = true;
                    diamondMode = true;
                    pw.dismiss();
                }
            });
        }

        // Each animation swaps in a glowing image and plays its own sound when it starts, then
        // settles on the plain image when it ends.
        final Animation starAnimation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
        starAnimation1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                star1.setImageResource(R.drawable.star_color_brillo);
                playStarSound1();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                star1.setImageResource(R.drawable.star_color);
            }
        });
        final Animation starAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
        starAnimation2.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                star2.setImageResource(R.drawable.star_color_brillo);
                playStarSound2();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                star2.setImageResource(R.drawable.star_color);
            }
        });
        final Animation starAnimation3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
        starAnimation3.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                star3.setImageResource(R.drawable.star_color_brillo);
                playStarSound3();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                star3.setImageResource(R.drawable.star_color);
            }
        });
        final Animation diamondAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
        diamondAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                star4.setImageResource(R.drawable.diamond_brillo);
                playDiamondSound();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                star4.setImageResource(R.drawable.diamond_brillo);
            }
        });
        // Stars light up one after another at 500, 1000 and 1500 ms. For example, newStars 2
        // animates star1 and star2, and confetti shows for any result of 1 to 3.
        if (!diamondMode) {
            if (newStars == 1 || newStars == 2 || newStars == 3) {
                confetti.setImageResource(R.drawable.popup_confetti);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            star1.startAnimation(starAnimation1);
                        }
                    }
                }, 500);
            }
            if (newStars == 2 || newStars == 3) {
                confetti.setImageResource(R.drawable.popup_confetti);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            star2.startAnimation(starAnimation2);
                        }
                    }
                }, 1000);
            }
            if (newStars == 3) {
                confetti.setImageResource(R.drawable.popup_confetti);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            star3.startAnimation(starAnimation3);
                        }
                    }
                }, 1500);
            }
        }
        // A won diamond animates its icon after 500 ms. A lost one shows only the grey diamond set
        // above.
        if (diamondMode) {
            if (newStars == 3) {
                confetti.setImageResource(R.drawable.popup_confetti);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            star4.startAnimation(diamondAnimation);
                        }
                    }
                }, 500);
            }
            }
        // Upgrades the topic's star image to the new level when it starts.
        Animation topicStarsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_sound);
        topicStarsAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (newStars ==1) topicStars.setImageResource(R.drawable.topic_1star);
                else if (newStars ==2) topicStars.setImageResource(R.drawable.topic_2star);
                else if (newStars ==3) topicStars.setImageResource(R.drawable.topic_3star);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final Animation diamondIconAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
        diamondIconAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                playStarSound1();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // After 2500 ms, once the popup stars have played, the topic image is upgraded only when
        // this normal run beat the stored level. Reaching 3 also greys in the diamond and pulses
        // the diamond icon.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (active && !diamondMode && newStars >existingStars) {
                    topicStars.startAnimation(topicStarsAnimation);
                    if (newStars == 3) {
                        topicDiamond.setImageResource(R.drawable.topic_diamond_grey);
                        if (newStars == 3) {
                            diamondIcon.startAnimation(diamondIconAnimation);
                        }
                    }
                }
            }
        }, 2500);

        Animation topicDiamondAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_sound);
        topicDiamondAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (newStars == 3) topicDiamond.setImageResource(R.drawable.topic_diamond);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // In diamond mode this fires only on a win, where the existing level 3 equals newStars 3.
        // It turns the topic's diamond to colour after 1500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (active && diamondMode && existingStars == newStars) {
                    topicDiamond.startAnimation(topicDiamondAnimation);
                }
            }
        }, 1500);
        // Restart the same mode. diamondMode keeps its current value, and the exam and diamond
        // flags go into the relaunch intent.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartRequested = true;
                pw.dismiss();
            }
        });
        ImageView close = layout.findViewById(R.id.close);
        // Plain dismiss. restartRequested stays false, so the path ends in exitExam.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        // Every way of closing the popup comes here. onExitRequested either shows the
        // interstitial, and the callback below then chooses exit or relaunch, or it leaves at
        // once.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onExitRequested();//Shows the interstitial if loaded, otherwise leaves the exam.
                if (interstitialAd != null) {
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            if (!restartRequested) {
                                exitExam();
                            } else {
                                relaunchExam();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            onAdDismissedFullScreenContent();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Drops the reference, so onExitRequested cannot show the same ad a
                            // second time.
                            interstitialAd = null;
                        }
                    });
                }
            }
        });
        // The popup is drawn over the whole window, centred, with no offset.
        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
    }

    /**
     * Zeroes the elapsed time and sets the ring's range to timerMax. It must come before the first
     * createCountdown, which runs for timerMax - timerElapsed.
     */
    private void resetTimerProgress() {
        timerElapsed = 0;
        timerProgressBar.setMax(timerMax);
        timerProgressBar.setProgress(timerElapsed);
    }

    /**
     * Creates a five-stream pool and queues every sound the exam can play. Loading is
     * asynchronous, so a play call made before a load finishes may be silent.
     */
    private void loadSounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // new version
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(5)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            // older version
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        // Loads one sound per word, in wordOrder order, so soundIds.get(i) belongs to
        // wordOrder.get(i). The raw resource is named like the word string, topicKey plus the
        // number.
        for (int i = 0; i<wordCount; i++) {
            soundIds.add(soundPool.load(this,
                    getResources().getIdentifier("@raw/" + topicKey + String.valueOf(wordOrder.get(i)), "raw", getApplicationContext().getPackageName()),
                    0));
        }
        coinsSoundId = soundPool.load(this, R.raw.sound_coins, 0);
        coinSoundId = soundPool.load(this, R.raw.sound_coin, 0);
        noSoundId = soundPool.load(this, R.raw.no_no, 0);
        starSoundId = soundPool.load(this, R.raw.star_sound, 0);
        wrongSoundId = soundPool.load(this, R.raw.bam_wrong, 0);
        wellDoneSoundId = soundPool.load(this, R.raw.well_done, 0);
        starSoundId1 = soundPool.load(this, R.raw.sound_star1, 0);
        starSoundId2 = soundPool.load(this, R.raw.sound_star2, 0);
        starSoundId3 = soundPool.load(this, R.raw.sound_star3, 0);
        diamondSoundId = soundPool.load(this, R.raw.sound_diamante, 0);
        rewardedSoundId = soundPool.load(this, R.raw.rewarded_ok, 0);
    }

    /**
     * Returns the types in shuffled order through currentType, wrapping after ten. The first
     * question plus at most nine later ones means no type repeats in one exam.
     */
    private void nextType() {
        int type = typeOrder.get(typeIndex);
        typeIndex++;
        if (typeIndex == typeOrder.size()) {
            typeIndex = 0;
        }
        currentType = type;
    }

    /**
     * Takes the next word in shuffled order and wraps round, then skips words longer than 10
     * characters or with more than one space by recursing to the following one.
     */
    private void pickNextWord() {
        int nextWordId = wordOrder.get(wordIndex);
        wordIndex++;
        if (wordIndex == wordCount) {
            wordIndex = 0;
        }
        String word = getResources().getString(getResources().getIdentifier("@string/" + topicKey + nextWordId, "string", getApplicationContext().getPackageName()));
        // True for zero spaces, where both indexes are -1, or exactly one. "le petit chat" has two
        // spaces and fails.
        boolean unico = word.lastIndexOf(" ") == word.indexOf(" ");
        if (word.length() > 10 || !unico) {
            pickNextWord();
        } else {
            currentWordId = nextWordId;
        }
    }

    /**
     * Shows answered questions against the total, such as "3/10". correctCount grows on right and
     * wrong answers alike.
     */
    private void updateProgressBar() {
        progressBar.setProgress(correctCount);
        progressText.setText(correctCount + "/" + totalQuestions);
    }

    /**
     * Chooses the question fragment for a type and fills its arguments. Types 1, 5 and 9 are the
     * same fragment at difficult 1, 2 and 3. Types 2 and 6, 3 and 7, and 4, 8 and 10 repeat the
     * same setup, so some kinds come up more often than others.
     */
    private Fragment createQuestionFragment(Bundle bundle, int type, int wordId) {
        Fragment fragment;
        switch (type) {
            case 1:
                fragment =  new LevelQuestionFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("level", 2);
                bundle.putInt("difficult",1);
                break;
            case 2:
                fragment =  new PlainQuestionFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("level", 2);
                break;
            case 3:
                fragment =  new MinigameFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("level", 2);
                break;
            case 4:
                fragment =  new WordPhotoFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("difficult",1);
                break;
            case 5:
                fragment =  new LevelQuestionFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("level", 2);
                bundle.putInt("difficult",2);
                break;
            case 6:
                fragment =  new PlainQuestionFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("level", 2);
                break;
            case 7:
                fragment =  new MinigameFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("level", 2);
                break;
            case 8:
                fragment =  new WordPhotoFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("difficult", 1);
                break;
            case 9:
                fragment =  new LevelQuestionFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("level", 2);
                bundle.putInt("difficult",3);
                break;
            case 10:
                fragment =  new WordPhotoFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("difficult", 1);
                break;
            // Anything outside 1..10 is handled like type 1.
            default:
                fragment =  new LevelQuestionFragment();
                bundle.putInt("num_word", wordId);
                bundle.putInt("level", 2);
                bundle.putInt("difficult",1);
        }
        // Shared arguments: the topic key, its word count, the articles preference and the exam
        // flag, which is always true here.
        bundle.putString("type", topicKey);
        bundle.putInt("num", wordCount);
        bundle.putBoolean("mostrar_articulos", prefs.getBoolean("mostrar_articulos", true));
        if (diamondMode) {
            bundle.putBoolean("exam", true);
            bundle.putBoolean("diamond", true);
        } else {
            bundle.putBoolean("exam", true);
            bundle.putBoolean("diamond", false);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Starts a fresh Exam for the same topic, carrying diamondMode and the three outcome flags
     * that unlock the bubble star, extra life or extra time in the next run.
     */
    private void relaunchExam() {
        soundPool.release();
        Intent intent = new Intent (this, Exam.class);
        intent.putExtra("type", topicKey);
        // Sent as a string, because onCreate reads "num" with Integer.parseInt.
        intent.putExtra("num", String.valueOf(wordCount));
        intent.putExtra("diamond", diamondMode);
        intent.putExtra("exam_fallo_respuesta_incorrecta", examWrongFlag);
        intent.putExtra("diamond_fallo_respuesta_incorrecta", diamondWrongFlag);
        intent.putExtra("diamond_fallo_por_tiempo", diamondTimeoutFlag);
        if (!exitStarted) {
            startActivity(intent);
            exitStarted = true;
        }
        this.finish();
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Swaps in the next question after time ms, so the previous answer's feedback stays visible.
     * If the activity is paused when the delay ends, nothing happens and questionVisible stays
     * false, which makes onResume call this again.
     */
    private void showQuestion(final int type, final Integer wordID, int time) {
        questionVisible = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    // Each diamond question gets a new countdown from the remaining time, so the
                    // clock spans the whole diamond run, not each question.
                    if (diamondMode) {
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                        }
                        createCountdown();
                        countdownTimer.start();
                    }
                    questionVisible = true;
                    exitingApp = false;
                    Bundle bundle = new Bundle();
                    Fragment fragment = createQuestionFragment(bundle, type, wordID);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // Replaces the current question in the same container that onCreate filled
                    // with add.
                    transaction.replace(R.id.fl_fragment_dinamico, fragment);
                    transaction.commit();
                }
            }
        }, time);
    }

    /**
     * Writes the win to the topic's Statistics row and adds to the rating counter in preferences.
     * Callers call it only when every question has been answered within the allowed mistakes.
     */
    private void saveResults() {
        StatsDatabase dbstats = new StatsDatabase(this, "db_LearnFrench", null, 2);
        SQLiteDatabase statdb = dbstats.getWritableDatabase();
        //Star and diamond are saved in the same field in the database. If diamond, value will be "2".
        if (diamondMode) {
            // star3=2 marks the diamond, and the star1 and star2 columns are left unchanged. The
            // rating counter gains 3 here too.
            statdb.execSQL("UPDATE Statistics SET star3=2 where topic=?", new Object[]{topicKey});
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("my_num_estrellas_valoracion", prefs.getInt("my_num_estrellas_valoracion", 0) + 3);
            editor.commit();
            Bundle bundle = new Bundle();
            bundle.putString("name", "diamond");
            analytics.logEvent("exam", bundle);
        } else {
            //Exam was won. Fill the stars depending on the number of mistakes.
            if (starCount < 4) {
                if (mistakes == 0) {
                    statdb.execSQL("UPDATE Statistics SET star1=1 where topic=?", new Object[]{topicKey});
                    statdb.execSQL("UPDATE Statistics SET star2=1 where topic=?", new Object[]{topicKey});
                    statdb.execSQL("UPDATE Statistics SET star3=1 where topic=?", new Object[]{topicKey});
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("my_num_estrellas_valoracion", prefs.getInt("my_num_estrellas_valoracion", 0) + 3);
                    editor.commit();
                    //Analytics:
                    Bundle bundle = new Bundle();
                    bundle.putString("name", "exam_3stars");
                    analytics.logEvent("exam", bundle);
                } else if (mistakes == 1) {
                    statdb.execSQL("UPDATE Statistics SET star1=1 where topic=?", new Object[]{topicKey});
                    statdb.execSQL("UPDATE Statistics SET star2=1 where topic=?", new Object[]{topicKey});
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("my_num_estrellas_valoracion", prefs.getInt("my_num_estrellas_valoracion", 0) + 2);
                    editor.commit();
                    //Analytics:
                    Bundle bundle = new Bundle();
                    bundle.putString("name", "exam_2stars");
                    analytics.logEvent("exam", bundle);
                } else if (mistakes == 2) {
                    statdb.execSQL("UPDATE Statistics SET star1=1 where topic=?", new Object[]{topicKey});
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("my_num_estrellas_valoracion", prefs.getInt("my_num_estrellas_valoracion", 0) + 1);
                    editor.commit();
                    //Analytics:
                    Bundle bundle = new Bundle();
                    bundle.putString("name", "exam_1stars");
                    analytics.logEvent("exam", bundle);
                }
            }
        }
        statdb.close();
        dbstats.close();
    }

    /**
     * Updates the life display after mistakes changes. Diamond mode has only the trophy image,
     * which stays coloured only after the first mistake under the extra life (maxLives 2, mistakes
     * 1). A normal exam greys the star matching the mistake count.
     */
    private void updateLives(){
        if (diamondMode) {
            if (maxLives == 2) {
                if (mistakes == 1) {
                    trophyImage.setImageResource(getResources().getIdentifier("@drawable/diamond", "drawable", getApplicationContext().getPackageName()));
                } else {
                    trophyImage.setImageResource(R.drawable.diamond_grey);
                }
            } else {
                trophyImage.setImageResource(R.drawable.diamond_grey);
            }
        } else {
            switch (mistakes) {
                case 1:
                    life1.setImageResource(R.drawable.star_gris_exam);
                    break;
                case 2:
                    life2.setImageResource(R.drawable.star_gris_exam);
                    // After a relaunch that followed a lost exam, the second mistake offers a
                    // bubble that gives back one life.
                    if (examWrongFlag && !bubbleShown) {
                        bubbleShown = true;
                        bubbleStarButton.setImageResource(R.drawable.icon_bubble_star);
                        bubbleStarButton.setEnabled(true);
                        bubbleStarButton.setVisibility(View.VISIBLE);
                        bubbleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bubble_star);
                        new Handler().postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     if (active) {
                                                         bubbleStarButton.startAnimation(bubbleAnimation);
                                                     }
                                                 }
                                             }
                                , 200);
                        bubbleStarButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Undoing the mistake moves the run back from 2 to 1 mistake.
                                // correctCount is not reduced, since the question still counts as
                                // answered.
                                mistakes--;
                                life2.setImageResource(R.drawable.star_color_exam);
                                playStarSound();
                                bubbleStarButton.setVisibility(View.GONE);
                                bubbleStarButton.setEnabled(false);
                                bubbleStarButton.clearAnimation();
                                Bundle bundle = new Bundle();
                                bundle.putString("name", "STAR_EXTRA");
                                analytics.logEvent("ayuda_extra", bundle);
                            }
                        });
                    }
                    break;
                case 3:
                    life3.setImageResource(R.drawable.star_gris_exam);
                    break;
            }
        }
    }

    /**
     * Requests an interstitial without waiting. interstitialAd stays null until the load succeeds
     * or after it fails, and onExitRequested checks that before showing one.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,"YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) {
                        // interstitialAd stays null until an ad is loaded.
                        interstitialAd = loadedAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Leaves the exam, going through an interstitial for non-premium users when one has loaded.
     * With no ad, it goes straight to exit or relaunch according to restartRequested.
     */
    public void onExitRequested() {
        if (interstitialAd != null && !prefs.getBoolean("isPremium", false)) {
            interstitialAd.show(this);
            // The loading screen covers the exam while the ad is up. The popup's full-screen
            // callback then makes the final exit or relaunch.
            showLoadingScreen();
        } else {
            if (!restartRequested) {
                exitExam();
            } else {
                relaunchExam();
            }
        }
    }

    public void playCoinSound() {
        soundPool.play(coinsSoundId, 1f, 1f, 1, 0, 1f);
    }

    /**
     * Plays a word's sound after answerDelay ms. The handle is found through the word's position
     * in wordOrder, which matches soundIds.
     */
    public void playWordSound(int wordId) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    if (soundIds!=null) {
                        soundPool.play(soundIds.get(wordOrder.indexOf(wordId)), 1f, 1f, 1, 0, 1f);
                    }
                }
            }
        }, answerDelay);
    }

    public void playWrongSound() {
        soundPool.play(noSoundId, 1f, 1f, 1, 0, 1f);
    }

    public void playRewardedSound() {
        soundPool.play(rewardedSoundId, 1f, 1f, 1, 0, 1f);
    }

    public void playDiamondSound() {
        soundPool.play(diamondSoundId, 1f, 1f, 1, 0, 1f);
    }

    public void playStarSound1() {
        soundPool.play(starSoundId1, 1f, 1f, 1, 0, 1f);
    }

    public void playStarSound2() {
        soundPool.play(starSoundId2, 1f, 1f, 1, 0, 1f);
    }

    public void playStarSound3() {
        soundPool.play(starSoundId3, 1f, 1f, 1, 0, 1f);
    }

    public void playStarSound() {
        soundPool.play(starSoundId, 1f, 1f, 1, 0, 1f);
    }

    /**
     * Handles a question reported as done. A true result counts as answered and either ends the
     * run as a win or moves on to the next question after 2000 ms.
     */
    @Override
    public void onCompleted(boolean completed) {
        if (completed) {
            correctCount++;
            updateProgressBar();
                    // All questions answered means a win, since reaching maxLives would already
                    // have ended the run in onMistake.
                    if (correctCount == totalQuestions) {
                        if (diamondMode) {
                            timerStopped = true;
                            if (countdownTimer!=null) {
                                countdownTimer.cancel();
                            }
                            // A win clears the outcome flag, so a relaunch after it gives no bonus
                            // offer.
                            diamondWrongFlag = false;
                        } else {
                            examWrongFlag = false;
                        }
                        bubbleStarButton.setVisibility(View.GONE);
                        bubbleStarButton.setEnabled(false);
                        bubbleStarButton.clearAnimation();
                        extraLifeButton.setVisibility(View.GONE);
                        extraLifeButton.setEnabled(false);
                        extraLifeButton.clearAnimation();
                        // Stars are saved right away. The sound at 1000 ms and the popup at 3000
                        // ms are only shown if the activity is active by then.
                        saveResults();
                        new Handler().postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     if (active) {
                                                         soundPool.play(wellDoneSoundId, 1f, 1f, 1, 0, 1f);
                                                     }
                                                 }
                                             }
                                , 1000);
                        resultState = 2;
                        new Handler().postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     if (active) {
                                                         if (diamondMode) {
                                                             showResultPopup(starCount, 3);
                                                         } else {
                                                             // mistakes here is 0, 1 or 2, because reaching
                                                             // maxLives ends the exam through onMistake. That
                                                             // gives 3, 2 or 1 stars.
                                                             showResultPopup(starCount, 3 - mistakes);
                                                         }
                                                     }
                                                 }
                                             }
                                , 3000);
                    } else {
                        if (diamondMode) {
                            if (countdownTimer!=null) {
                                countdownTimer.cancel();
                            }
                        }
                        // Moves on to the next question type and word, then shows the new fragment after a
                        // pause so the result of the answer stays visible.
                        nextType();
                        pickNextWord();
                        showQuestion(currentType, currentWordId, 2000);
                    }
                }

    }

    /**
     * Reports whether the activity is in the foreground.
     */
    @Override
    public boolean isReady() {
        return active;//Returns the state of the activity
    }

    /**
     * Pays 5 coins for a help. The coin image animates, and 150 ms later a 750 ms count-down makes
     * the visible number fall while the sound plays. The wallet is saved to preferences only when
     * the count-down finishes.
     */
    @Override
    public void onHelpUsed(String tipo) {
        if (diamondMode) {
            Bundle bundle = new Bundle();
            bundle.putString("name", tipo + "_diamond");
            analytics.logEvent("monedas_ayuda", bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("name", tipo + "_examen");
            analytics.logEvent("monedas_ayuda", bundle);
        }
        logCoinDeduction();
        // A local timer, separate from the diamond countdown field, so cancelling one does not
        // touch the other.
        final CountDownTimer countdownTimer = new CountDownTimer(750, 10) {
            /**
             * Callback fired on regular interval.
             *
             * @param millisUntilFinished The amount of time until finished.
             */
            @Override
            public void onTick(long millisUntilFinished) {
                // Cast before division gives 5 - millis/150 coins taken so far. With 40 coins, 749
                // ms left shows 40 and 449 ms shows 37. The last tick may come before the number
                // reaches 35.
                coinsText.setText(String.valueOf(coins - (5-(int)millisUntilFinished / 150)));
            }

            /**
             * Callback fired when the time is up.
             */
            @Override
            public void onFinish() {
                // The wallet loses exactly 5 whatever the last tick showed, and the new total is
                // saved for the popup and other screens.
                coins = coins - 5;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("num_monedas", coins);
                editor.commit();
            }
        };
        // The send animation starts at once, and the count-down follows 150 ms later only if the
        // activity is still active.
        coinImage.startAnimation(coinSendAnimation);
        new Handler().postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (active) {
                                         countdownTimer.start();
                                         playCoinSound();
                                           }
                                 }
                             }
                , 150);
    }

    @Override
    public void awardCoins() {
    }

    /**
     * A wrong answer counts as a mistake and as an answered question. correctCount advances
     * either way, so the progress bar counts answered questions, not correct ones.
     */
    @Override
    public void onMistake(boolean mistake) {
        if (mistake) {
            mistakes++;
            correctCount++;
            updateLives();
            updateProgressBar();
            // The run is lost when mistakes reaches maxLives: on the first mistake in diamond
            // mode, the second with the extra life, or the third in a normal exam.
            if (mistakes == maxLives) {
                bubbleStarButton.setVisibility(View.GONE);
                bubbleStarButton.setEnabled(false);
                bubbleStarButton.clearAnimation();
                extraLifeButton.setVisibility(View.GONE);
                extraLifeButton.setEnabled(false);
                extraLifeButton.clearAnimation();
                if (diamondMode) {
                    timerStopped = true;
                    if (countdownTimer!=null) {
                        countdownTimer.cancel();
                    }
                    // Flags a diamond lost to a wrong answer. A relaunch then offers the extra
                    // life.
                    diamondWrongFlag = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("name", "diamond_fallo");
                    analytics.logEvent("exam", bundle);
                } else {
                    examWrongFlag = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("name", "exam_fallo");
                    analytics.logEvent("exam", bundle);
                }
                new Handler().postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             if (active) {
                                                 soundPool.play(wrongSoundId, 1f, 1f, 1, 0, 1f);
                                             }
                                         }
                                     }
                        , 1000);
                resultState = 1;
                new Handler().postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             if (active) {
                                                 if (diamondMode) {
                                                     showResultPopup(starCount, 0);
                                                 } else {
                                                     // In a normal exam mistakes is 3 here, so the popup
                                                     // gets 0 new stars.
                                                     showResultPopup(starCount, 3 - mistakes);
                                                 }
                                             }
                                         }
                                     }
                        , 3500);
            } else if (correctCount == totalQuestions) {
                saveResults();
                if (diamondMode) {
                    timerStopped = true;
                    if (countdownTimer!=null) {
                        countdownTimer.cancel();
                    }
                    diamondWrongFlag = false;
                } else {
                    examWrongFlag = false;
                }
                bubbleStarButton.setVisibility(View.GONE);
                bubbleStarButton.setEnabled(false);
                bubbleStarButton.clearAnimation();//Stops animation
                extraLifeButton.setVisibility(View.GONE);
                extraLifeButton.setEnabled(false);
                extraLifeButton.clearAnimation();//Stops animation
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            soundPool.play(wellDoneSoundId, 1f, 1f, 1, 0, 1f);
                        }
                    }
                }
                        , 1000);
                resultState = 2;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            if (diamondMode) {
                                showResultPopup(starCount, 3);
                            } else {
                                showResultPopup(starCount, 3 - mistakes);
                            }
                        }
                    }
                }
                        , 3000);
            } else {
                if (diamondMode) {
                    if (countdownTimer!=null) {
                        countdownTimer.cancel();
                    }
                }
                nextType();
                pickNextWord();
                // A wrong answer waits 2500 ms before the next question, longer than the 2000 ms
                // after a right one.
                showQuestion(currentType, currentWordId, 2500);
            }
        }
    }

    /**
     * Back behaves like the home button: it leaves at once, with no popup or ad.
     */
    @Override
    public void onBackPressed() {
        exitExam();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam);
        overridePendingTransition(R.anim.entrada, R.anim.salida);

        analytics = FirebaseAnalytics.getInstance(this);

        prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        answerDelay = 200;

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        topicKey = getIntent().getStringExtra("type");
        // "num" is a string extra. A missing or non-numeric value makes parseInt throw here.
        wordCount = Integer.parseInt(getIntent().getStringExtra("num"));

        showArticles = prefs.getBoolean("mostrar_articulos", true);

        //These flags are passed on when the exam is relaunched, in order to keep the same rules.
        examWrongFlag = getIntent().getBooleanExtra("exam_fallo_respuesta_incorrecta", false);
        diamondWrongFlag = getIntent().getBooleanExtra("diamond_fallo_respuesta_incorrecta", false);
        diamondTimeoutFlag = getIntent().getBooleanExtra("diamond_fallo_por_tiempo", false);

        //Read the stats
        starCount = countStars();
        coins = prefs.getInt("num_monedas", 0);

        //List with the word numbers (1 to wordCount) shuffled, it determines the order of the words
        wordOrder = new ArrayList<Integer>();
        // Word numbers run from 1 to wordCount inclusive. Resource names append them to
        // topicKey.
        for (int i = 1; i<wordCount+1; i++) {
            wordOrder.add(i);
        }
        Collections.shuffle(wordOrder);
        //List with the numbers of the question types
        typeOrder = new ArrayList<Integer>();
        // Ten question types, matching the cases in createQuestionFragment.
        for (int i = 1; i<11; i++) {
            typeOrder.add(i);
        }
        Collections.shuffle(typeOrder);
        //Variables to load question types and words in the exam fragments.
        wordIndex = 0;
        typeIndex = 0;
        headBackground = findViewById(R.id.background_head);
        background = findViewById(R.id.background);
        progressBar = findViewById(R.id.pBExp);
        homeButton = findViewById(R.id.home);
        progressText = findViewById(R.id.tvExp);
        headTitle = findViewById(R.id.tv_head);
        loadingScreen = findViewById(R.id.pantalla_loading);
        loadingText = findViewById(R.id.loading_text);
        // Preference "tipografia" 0 picks the first regular font, and any other value the second.
        // Bold text always uses the third.
        if (prefs.getInt("tipografia", 0) == 0) {
            regularFont = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        } else {
            regularFont = Typeface.createFromAsset(getAssets(), "fonts/proxima_nova_regular.otf");
        }
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf");

        //Aplication of the screen resolution factors
        screenScale = ScreenUtils.getTextBaseSize(this);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.021));
        progressText.setTypeface(regularFont);
        headTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.023));
        headTitle.setTypeface(boldFont);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.023));
        loadingText.setTypeface(regularFont);

        //If the exam is the diamond type it changes all the parameters with diamond themes.
        diamondMode = getIntent().getBooleanExtra("diamond", false);
        if (showArticles) {
            String existingText = getString(getResources().getIdentifier("@string/" + topicKey + "0", "string", getApplicationContext().getPackageName()));
            SpannableString string = new SpannableString(getString(getResources()
                    .getIdentifier("@string/" + topicKey + "0_art", "string", getApplicationContext().getPackageName())));
            headTitle.setText(string);
            headTitle.append(" " + existingText);
        } else {
            headTitle.setText(getResources().getIdentifier("@string/" + topicKey + "0", "string", getApplicationContext().getPackageName()));
        }
        coinsText = findViewById(R.id.tv_num_monedas);
        coinImage = findViewById(R.id.iv_coin);
        minigameSpace = findViewById(R.id.espacio_minijuegos);
        minigameSpace.setVisibility(View.GONE);
        // Diamond theme: purple header and background, trophy image instead of lives, visible
        // timer ring, and one life.
        if (diamondMode == true) {
            headBackground.setBackgroundResource(R.drawable.shape_head_diamond);
            headTitle.setTextColor(0xFFFFFFFF);
            homeButton.setImageResource(R.drawable.back);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbdiamond));
            trophyImage = findViewById(R.id.trophy);
            trophyImage.setVisibility(View.VISIBLE);
            trophyImage.setImageResource(getResources().getIdentifier("@drawable/diamond", "drawable", getApplicationContext().getPackageName()));
            progressText.setTextColor(0xFF922BD0);
            background.setBackgroundResource(R.drawable.shape_background_diamond);
            maxLives =1;
            timerLayout = findViewById(R.id.timer);
            timerLayout.setVisibility(View.VISIBLE);
            timerProgressBar = findViewById(R.id.progressbar_timer);
            timerText = findViewById(R.id.tv_timer);
            timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.016));
            timerText.setTypeface(regularFont);
            timerText.setTextColor(0xFF922BD0);
            timerMax = 1000*60;//60 seconds in milisec.
            timerStopped = false;
            resetTimerProgress();
            // The first countdown starts 1000 ms after creation, and only if the activity is
            // active by then. Otherwise the flag lets onResume start it.
            diamondTimerStartedFlag = true;
            new Handler().postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         if (active) {
                                             createCountdown();
                                             countdownTimer.start();
                                         }
                                     }
                                 }
                    , 1000);
        } else {
            headBackground.setBackgroundResource(R.drawable.shape_head_yellow);
            headTitle.setTextColor(0xFF353535);
            homeButton.setImageResource(R.drawable.back_black);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbyellow));
            livesLayout = findViewById(R.id.vidas);
            livesLayout.setVisibility(View.VISIBLE);
            life1 = findViewById(R.id.vida1);
            life2 = findViewById(R.id.vida2);
            life3 = findViewById(R.id.vida3);
            progressText.setTextColor(0xFFF0C507);
            background.setBackgroundResource(R.drawable.shape_background_yellow);
            // A normal exam shows three star lives, and the third mistake ends it.
            maxLives = 3;
        }
        bubbleStarButton = findViewById(R.id.icon_bubble_star);
        extraLifeButton = findViewById(R.id.icon_extra_life);
        if (diamondMode) {
            bubbleStarButton.setImageResource(R.drawable.icon_bubble_time_diamond);
            extraLifeButton.setImageResource(R.drawable.icon_extra_life_diamond);
        }
        bubbleStarButton.setVisibility(View.GONE);
        bubbleStarButton.setEnabled(false);
        extraLifeButton.setVisibility(View.GONE);
        extraLifeButton.setEnabled(false);
        // After a relaunch from a diamond lost to a wrong answer, the extra-life button pulses. A
        // click allows one mistake more by raising maxLives to 2.
        if (diamondWrongFlag) {
            extraLifeButton.setEnabled(true);
            extraLifeButton.setVisibility(View.VISIBLE);
            starInfiniteAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.star_infinite);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        extraLifeButton.startAnimation(starInfiniteAnimation);
                    }
                }
            }, 200);
            extraLifeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trophyImage.setImageResource(R.drawable.diamond_extralife);
                    maxLives = 2;
                    playStarSound();
                    extraLifeButton.setVisibility(View.GONE);
                    extraLifeButton.setEnabled(false);
                    extraLifeButton.clearAnimation();
                    if (diamondMode) {
                        Bundle bundle = new Bundle();
                        bundle.putString("name", "EXTRA_LIFE_diamond");
                        analytics.logEvent("ayuda_extra", bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("name", "EXTRA_LIFE_exam");
                        analytics.logEvent("ayuda_extra", bundle);
                    }
                }
            });
        }
        // Shows the wallet read from preferences above. onHelpUsed changes it from there.
        coinsText.setText(String.valueOf(coins));
        coinsText.setTypeface(boldFont);
        coinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenScale*0.014));
        coinsText.setTextColor(0xFF353535);
        if (diamondMode) {
            coinsText.setTextColor(0xFFFFFFFF);
        }
        coinImage.setImageResource(R.drawable.coin);
        coinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_coin);
        coinAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                coinImage.setImageResource(R.drawable.coin_destello);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coinImage.setImageResource(R.drawable.coin);
            }
        });

        // Played on the coin image when a help is paid for in onHelpUsed.
        coinSendAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_coin_send);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitExam();
            }
        });

        //Start with a fragment of a random question type
        Bundle listaBundle = new Bundle();
        Fragment firstFragment;
        // nextType and pickNextWord set currentType and currentWordId before the fragment is
        // built, so onResume has valid values even before any answer.
        nextType();
        pickNextWord();
        firstFragment = createQuestionFragment(listaBundle, currentType, currentWordId);
        questionVisible = true;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The first question is added. Later ones replace it in showQuestion.
        transaction.add(R.id.fl_fragment_dinamico, firstFragment);
        transaction.commit();
        // Set after the first fragment is committed. The fragment gets only the word count, not
        // this total.
        totalQuestions = 10;

        correctCount =0;//counter of answered questions shown in the progress bar
        mistakes = 0;

        //Two questions less if the user chose a shorter exam
        int lengthChoice = prefs.getInt("num_preguntas", 0);
        // Preference "num_preguntas" 1 or 2 shortens the exam to 8 questions, and any other value
        // keeps 10.
        if (lengthChoice ==1 || lengthChoice ==2) {
            totalQuestions = totalQuestions-2;
        }

        progressBar.setMax(totalQuestions);
        updateProgressBar();

        // Premium users get no banner. onExitRequested likewise skips the interstitial for them.
        if (!prefs.getBoolean("isPremium", false)) {// Load an ad into the AdMob banner view.
            adContainer = (FrameLayout) this.findViewById(R.id.ad_view_container);

            // Create an AdView and set the ad unit ID on it.
            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(getString(R.string.banner_id_topics));
            adContainer.addView(bannerAd);

            AdRequest adRequest = new AdRequest.Builder().build();

            AdSize adSize = getAdSize();
            // Set the adaptive ad size on the ad view.
            bannerAd.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(this)));
            bannerAd.setAdSize(adSize);
            // Start loading the ad in the background.
            bannerAd.loadAd(adRequest);
        }

        //Interstitial ad shown when you leave the exam
        loadInterstitialAd();

    //Initiates sound buffers required
        loadSounds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!exitingApp) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("exit_app", false);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("exit_app", true);
            editor.commit();
        }
        // The countdown is cancelled while paused. timerElapsed keeps the elapsed time for the
        // resume.
        if (diamondMode == true) {
            if (countdownTimer!=null) {
                countdownTimer.cancel();
            }
        }
        // From here every pending delayed runnable skips its work until onResume sets active
        // again.
        active = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // questionVisible is false only when showQuestion's delay ended while paused, so the
        // current question is posted again.
        if (!questionVisible) {
            showQuestion(currentType, currentWordId, 1500);
        }
        // A result reached while paused has its popup shown now, with the same newStars rule as
        // the original runnables.
        if (!popupShown) {
            if (resultState == 1) {
                if (diamondMode) {
                    showResultPopup(starCount, 0);
                } else {
                    showResultPopup(starCount, 3 - mistakes);
                }
            } else if (resultState == 2) {
                if (diamondMode) {
                    showResultPopup(starCount, 3);
                } else {
                    showResultPopup(starCount, 3 - mistakes);
                }
            }
        }
        // active is still false only after a real pause, so the first resume after onCreate, where
        // active starts true, does not start a second timer next to the one onCreate scheduled.
        if (diamondMode == true && !active && !timerStopped && diamondTimerStartedFlag) {
            new Handler().postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         if (active) {
                                             if (countdownTimer!=null) {
                                                 countdownTimer.cancel();
                                             }
                                             createCountdown();
                                             countdownTimer.start();
                                         }
                                     }
                                 }
                    , 1000);
        }
        // Reset on each resume. showQuestion and exitExam clear it, so "exit_app" in onPause
        // records whether one of them has run since the last resume.
        exitingApp = true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("exit_app", false);
        editor.commit();
        active = true;
    }

    @Override
    public void onResult(boolean correct, int progress) {}
    }
