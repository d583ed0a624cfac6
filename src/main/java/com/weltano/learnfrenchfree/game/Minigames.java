/*
 * Hosts one vocabulary minigame for a topic and acts as that game fragment's GameCallback. It
 * picks the fragment, the colour scheme and the question goal from the launching Intent and from
 * preferences. Each correct answer reported through onResult moves the progress bar, and near the
 * end an interstitial ad is requested; awardCoins saves ten coins and runs a stepped counter
 * animation. When onCompleted reports success, per-topic done flags are saved and a popup shows
 * the topic's stars from the statistics database and offers the next activity. Closing that popup
 * goes through proceedToNext, which may show the ad first, and then either launchNextScreen or
 * returnToTopics runs. Delayed work checks resumed, which onResume and onPause set and clear with
 * the lifecycle.
 */
package com.weltano.learnfrenchfree.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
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
import app.wordgame.ScreenUtils;
import app.wordgame.StatsDatabase;

import java.util.ArrayList;

public class Minigames extends FragmentActivity implements GameCallback {
    private SharedPreferences preferences;
    /**
     * progress is the latest correct-answer total from onResult, and goal is fixed in onCreate and
     * also used as the progress bar max. onResume compares the two to detect a finished game.
     */
    private int progress, goal;
    /**
     * True between onResume and onPause. Delayed handlers check it before touching the UI, and
     * isReady hands it to the fragment.
     */
    public boolean resumed;
    private ImageView coinCounterImage, coinIcon, minigameSpace;
    private Fragment contentFragment;
    private LinearLayout screenBackground, headBackground, loadingScreen;
    private ProgressBar progressBar;
    private TextView headText, expText, coinsText, loadingText;
    private FrameLayout adContainer;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * minigameType comes from the "minigame" extra. In onCreate, values 1 and 4 and any other
     * value select the three fragment branches, and values 1, 2, 4 and 5 are matched when the
     * popup marks its activity icons.
     */
    int minigameType, soundIdWellDone, soundIdCoin, soundIdStar, soundIdWrong;
    SoundPool soundPool;
    private Integer wordCount;
    private Typeface titleTypeface, bodyTypeface;
    private Animation coinAnimation;
    private String topic;
    /**
     * readyToLaunch is set only by the popup's activity buttons, so if the popup closes without it
     * the dismiss path goes back to topics. diamond is set when star3 is 1 or 2 and is forwarded
     * to Exam. topicsLaunched stops Topics_new from being started twice.
     */
    private boolean showArticles, readyToLaunch = false, diamond = false,
            topicsLaunched = false;
    /**
     * exitingApp is set true on each resume and cleared just before this activity navigates on its
     * own. onPause stores it as "exit_app", so that flag ends true only when the activity is left
     * some other way. popupShown limits the topic popup to one showing per instance.
     */
    public boolean exitingApp, popupShown = false;
    /**
     * selectedAction holds the key of the tapped popup button and is matched with contains() in
     * launchNextScreen. examKey is the analytics name for the exam, chosen by star tier.
     */
    private String selectedAction = "", examKey = "";
    /**
     * coins mirrors the displayed total and starts from the stored "num_monedas". coinsLeft counts
     * animation steps and also picks the coins_numN drawable, going from 10 down to 0.
     */
    private int coins, coinsLeft = 10;
    private FirebaseAnalytics analytics;
    ArrayList<Integer> wordSoundIds = new ArrayList<>();

    /**
     * Called right after an interstitial is shown. The loading layer stays visible until the
     * activity finishes, because nothing here hides it again.
     */
    private void showLoading()
    {
        loadingScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves for Topics_new with the "envio" extra, clearing exitingApp first so that onPause
     * records an in-app exit. This can be reached from back, the home button, a popup closed
     * without a choice and the ad callback. topicsLaunched keeps a second call from opening a
     * second topics screen, while finish runs every time.
     */
    private void returnToTopics()
    {
        soundPool.release();
        Intent firstTopicsScreen; exitingApp = false;

        firstTopicsScreen= new Intent(Minigames.this,Topics_new.class);
        firstTopicsScreen.putExtra("envio","exam1");

        if (!topicsLaunched) {
            startActivity(firstTopicsScreen);
            topicsLaunched = true;
        }
        finish();
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Runs one step of the coin animation started by awardCoins. Each step plays the coin sound,
     * lowers coinsLeft, swaps the counter drawable and adds one to the displayed total, then
     * reposts itself after 150 ms while coinsLeft is above 0. Starting from 10 that makes ten
     * steps, coins_num9 down to coins_num0, over about 1.35 s, and the shown total rises by 10. If
     * the activity pauses, the pending step does nothing and the chain is not restarted.
     */
    private void animateCoins()
    {
        playCoinSound();

        coinsLeft--;
        // The drawable name is built from the count, so coinsLeft 3 gives "coins_num3".
        // getIdentifier returns 0 when no resource has that name.
        coinCounterImage.setImageResource(getResources().getIdentifier("@drawable/coins_num" + coinsLeft, "drawable", getApplicationContext().getPackageName()));
        // Only the displayed count changes here. The persisted total is written in awardCoins before
        // this chain starts.
        coins++;
        coinsText.setText(String.valueOf(coins));

        if (coinsLeft > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(resumed)
                    {
                        animateCoins();
                    }
                }
            }, 150);
        }
    }

    /**
     * Logs the "minijuegos" event with the next activity as "name". launchNextScreen passes keys
     * such as "learn", "minijuego4" or examKey.
     */
    private void logMinigameEvent(String name)
    {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        analytics.logEvent("minijuegos", bundle);
    }

    /**
     * onCompleted calls this with "minigame_" plus the type, for example "minigame_4".
     */
    private void logMinigameFinish(String name)
    {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        analytics.logEvent("minijuego_finish", bundle);
    }

    /**
     * Always reports "+10", the same amount that awardCoins adds.
     */
    private void logCoinsEarned()
    {
        Bundle bundle = new Bundle();
        bundle.putString("name", "+10");
        analytics.logEvent("monedas_in_out", bundle);
    }

    /**
     * Computes the banner width in dp from the screen's pixel width and density. For example, 1080
     * px at density 2.625 gives 411.4, which the int cast truncates to 411 dp. The ads SDK then
     * returns an anchored adaptive size for that width in the current orientation.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Ad width in density-independent pixels
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds the full-screen end-of-game popup. It holds the topic icon and title, a done mark for
     * each activity, the star tier read from Statistics, and one button per next activity. Each
     * button records selectedAction and readyToLaunch and then dismisses the popup; the close
     * button and outside touches dismiss without setting them. The dismiss listener is the only
     * way on, through proceedToNext, and popupShown turns later calls into no-ops.
     */
    private void showTopicPopup() {
        if (!popupShown) {
            popupShown = true;

            LayoutInflater layoutInflater
                    = (LayoutInflater)getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater.inflate(R.layout.popup_select_new2, null);
            final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setBackgroundDrawable(new ColorDrawable(0x9f000000));
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            popup.setAnimationStyle(R.style.Animation_Popup);

            // Opens version 2 of the "db_LearnFrench" statistics database. Each star column is
            // read for this topic by its own query, and the cursors, database and helper are all
            // closed once the tier has been picked.
            StatsDatabase stats = new StatsDatabase(this, "db_LearnFrench", null, 2);
            SQLiteDatabase db = stats.getWritableDatabase();
            Cursor stars1Cursor = db.rawQuery(
                    "SELECT star1 FROM Statistics WHERE topic=? ",
                    new String[]{topic});
            Cursor stars2Cursor = db.rawQuery(
                    "SELECT star2 FROM Statistics WHERE topic=? ",
                    new String[]{topic});
            Cursor stars3Cursor = db.rawQuery(
                    "SELECT star3 FROM Statistics WHERE topic=? ",
                    new String[]{topic});

            ImageView topicIcon = popupView.findViewById(R.id.iv_topic_select);
            // Resource names are built from the topic key. The topic "month", for example, looks
            // up the drawable "month0" here and the strings "month0" and "month0_art" below.
            topicIcon.setImageResource(getResources().getIdentifier("@drawable/" + this.topic + "0", "drawable", getApplicationContext().getPackageName()));

            TextView topicText = popupView.findViewById(R.id.tv_topic_select);
            topicText.setTypeface(titleTypeface);
            topicText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ScreenUtils.getTextBaseSize(this) * 0.023));

            // With articles on, the popup puts the article on the first line and the title under
            // it. The header in onCreate joins the same two strings with a space instead.
            if (showArticles) {
                String title = getString(getResources().getIdentifier("@string/" + this.topic + "0", "string", getApplicationContext().getPackageName()));
                String article = getString(getResources().getIdentifier("@string/" + this.topic + "0_art", "string", getApplicationContext().getPackageName()));
                topicText.setText(new SpannableString(article));
                topicText.append("\n" + title);
            } else {
                topicText.setText(getResources().getIdentifier("@string/" + this.topic + "0", "string", getApplicationContext().getPackageName()));
            }
            final ImageView starsPopup = popupView.findViewById(R.id.iv_topic_stars_popup);
            final ImageView diamondPopup = popupView.findViewById(R.id.iv_topic_diamond_popup);
            FrameLayout topicLayout = popupView.findViewById(R.id.frame_shape_square_topic);
            topicLayout.setBackgroundResource(R.drawable.shape_square_grey_2);
            final ImageView learn = popupView.findViewById(R.id.learn);
            final ImageView listening = popupView.findViewById(R.id.listening);
            final ImageView reading = popupView.findViewById(R.id.reading);
            final ImageView memory = popupView.findViewById(R.id.memory);
            final ImageView writing = popupView.findViewById(R.id.writing);
            final ImageView exam = popupView.findViewById(R.id.exam_lineal);
            final ImageView stars = popupView.findViewById(R.id.stars);
            // Learn counts as done when either its coin flag or its plain flag is 1.
            if (preferences.getInt(this.topic+"vocabulary_check_coins", 0) == 1 || preferences.getInt(this.topic+"vocabulary_check", 0) == 1) {
                learn.setImageResource(R.drawable.popup_minigames_new2_vocabulary_check);
            }
            // For the activity just played, the unchecked icon is kept even when its flag is set,
            // so the delayed animation can switch it to checked. Other finished activities show as
            // checked at once.
            if(preferences.getInt(this.topic+"listening_check", 0) == 1)
            {
                if(minigameType == 1)
                {
                    listening.setImageResource(R.drawable.popup_minigames_new2_listening);
                }else{
                    listening.setImageResource(R.drawable.popup_minigames_new2_listening_check);
                }
            }
            if(preferences.getInt(this.topic+"reading_check", 0) == 1)
            {
                if(minigameType == 2)
                {
                    reading.setImageResource(R.drawable.popup_minigames_new2_reading);
                }else{
                    reading.setImageResource(R.drawable.popup_minigames_new2_reading_check);
                }
            }
            if(preferences.getInt(this.topic+"memory_check", 0) == 1)
            {
                if(minigameType == 4)
                {
                    memory.setImageResource(R.drawable.popup_minigames_new2_memory);
                }else{
                    memory.setImageResource(R.drawable.popup_minigames_new2_memory_check);
                }
            }
            if(preferences.getInt(this.topic+"writing_check", 0) == 1)
            {
                if(minigameType == 5)
                {
                    writing.setImageResource(R.drawable.popup_minigames_new2_writing);
                }else{
                    writing.setImageResource(R.drawable.popup_minigames_new2_writing_check);
                }
            }

            final Animation popupAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);

            // When the animation starts, the current activity's icon switches to checked and the
            // star sound plays, so the newly earned mark appears with the effect. The animation is
            // only started by the delayed runnable below, for types 1, 2, 4 and 5.
            popupAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    if (minigameType == 1)
                    {
                        listening.setImageResource(R.drawable.popup_minigames_new2_listening_check);
                    }else if (minigameType == 2)
                    {
                        reading.setImageResource(R.drawable.popup_minigames_new2_reading_check);
                    }else if (minigameType == 4)
                    {
                        memory.setImageResource(R.drawable.popup_minigames_new2_memory_check);
                    }else if (minigameType == 5)
                    {
                        writing.setImageResource(R.drawable.popup_minigames_new2_writing_check);
                    }
                    playStarSound();
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });

            // Starts the icon animation one second after the popup opens. It is skipped if the
            // activity has paused in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(resumed)
                    {
                        if (minigameType == 1)
                        {
                            listening.startAnimation(popupAnimation);
                        }else if (minigameType == 2)
                        {
                            reading.startAnimation(popupAnimation);
                        }else if (minigameType == 4)
                        {
                            memory.startAnimation(popupAnimation);
                        }else if (minigameType == 5)
                        {
                            writing.startAnimation(popupAnimation);
                        }
                    }
                }
            }, 1000);

            // Moves stars3 and stars2 to their first row, and moves stars1 only when both of those
            // have one. The tiers are then tested from highest to lowest, so the first match wins:
            // star2 = 1 with star1 = 1 shows two stars and sets "exam_2star".
            if (stars3Cursor.moveToFirst() && stars2Cursor.moveToFirst())
            {
                stars1Cursor.moveToFirst();
            }

            // A star3 value of 2 shows the coloured diamond and the diamond exam as done. A value
            // of 1 shows three stars, a grey diamond and an open diamond exam. Both values make
            // the 3stars button visible and set diamond, which launchNextScreen passes to Exam.
            if (stars3Cursor.getInt(0) == 2) {
                diamond = true;
                starsPopup.setImageResource(R.drawable.topic_4star);
                diamondPopup.setImageResource(R.drawable.topic_diamond);
                exam.setImageResource(R.drawable.popup_minigames_new2_diamond_check);
                stars.setVisibility(View.VISIBLE);
                examKey = "exam_diamond_2";
            } else if (stars3Cursor.getInt(0) == 1)
            {
                diamond = true;
                starsPopup.setImageResource(R.drawable.topic_3star);
                diamondPopup.setImageResource(R.drawable.topic_diamond_grey);
                exam.setImageResource(R.drawable.popup_minigames_new2_diamond);
                stars.setVisibility(View.VISIBLE);
                examKey = "exam_diamond";
            } else if (stars2Cursor.getInt(0) == 1) {
                starsPopup.setImageResource(R.drawable.topic_2star);
                exam.setImageResource(R.drawable.popup_minigames_new2_exam);
                examKey = "exam_2star";
            } else if (stars1Cursor.getInt(0) == 1) {
                starsPopup.setImageResource(R.drawable.topic_1star);
                exam.setImageResource(R.drawable.popup_minigames_new2_exam);
                examKey = "exam_1star";
            } else {
                starsPopup.setImageResource(R.drawable.topic_0star);
                exam.setImageResource(R.drawable.popup_minigames_new2_exam);
                examKey = "exam";
            }

            stars1Cursor.close();
            stars2Cursor.close();
            stars3Cursor.close();
            db.close();
            stats.close();

            // The 3stars button is made visible only in the two diamond tiers above.
            stars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readyToLaunch = true;
                    selectedAction = "3stars";
                    popup.dismiss();
                }
            });

            learn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readyToLaunch = true;
                    selectedAction = "learn";
                    popup.dismiss();
                }
            });

            listening.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readyToLaunch = true;
                    selectedAction = "listening";
                    popup.dismiss();
                }
            });

            reading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readyToLaunch = true;
                    selectedAction = "reading";
                    popup.dismiss();
                }
            });

            memory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readyToLaunch = true;
                    selectedAction = "memory";
                    popup.dismiss();
                }
            });

            writing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readyToLaunch = true;
                    selectedAction = "writing";
                    popup.dismiss();
                }
            });

            exam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readyToLaunch = true;
                    selectedAction = "exam_lineal";
                    popup.dismiss();
                }
            });

            // Closing leaves readyToLaunch false, so the dismiss path returns to topics.
            ImageView close = popupView.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                }
            });

            // proceedToNext either shows the interstitial or navigates straight away. While an ad
            // is held, the callback set here makes the same readyToLaunch choice when the ad is
            // dismissed or fails to show. It also clears the reference once the ad is shown, so
            // the same ad is not shown again.
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    proceedToNext();
                    if (interstitialAd != null) {

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                if (!readyToLaunch) {
                                    returnToTopics();
                                } else {
                                    launchNextScreen();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                onAdDismissedFullScreenContent();
                            }
                        });
                    }
                }
            });

            popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shows progress against goal, for example 3 of 10 as "3/10". onCreate sets the bar's max to
     * goal.
     */
    private void updateProgress()
    {
        progressBar.setProgress(progress);
        expText.setText(progress+"/"+goal);
    }

    /**
     * Opens the activity chosen in the popup and finishes this one. Listening, memory and writing
     * reopen this same activity with "minigame" 1, 4 or 5. Reading goes to Minigame_2, learn goes
     * to a lecture screen for the topic, and both exam buttons go to Exam. Every target gets the
     * topic as "type" and the word count as a string "num", which matches how onCreate parses
     * them. The sound pool is released first because this instance is ending.
     */
    private void launchNextScreen() {

        soundPool.release();
        Intent minigame1 = new Intent (Minigames.this, Minigames.class);
        Intent minigame2 = new Intent (Minigames.this, Minigame_2.class);
        Intent exam = new Intent (Minigames.this, Exam.class);
        Intent lecture;
        Intent examDiamond;

        // The alphabet, numbers, weekdays and months topics have their own lecture screens, and
        // every other topic uses Learn.
        if (topic.equals("letter_"))
        {
            lecture = new Intent (Minigames.this, Learn_Abc.class);

        } else if (topic.equals("numero")) {
            lecture = new Intent (Minigames.this, Learn_Numbers.class);

        } else if (topic.equals("daysweek")) {
            lecture = new Intent (Minigames.this, Learn_Daysweek.class);

        } else if (topic.equals("month")) {
            lecture = new Intent (Minigames.this, Learn_Months.class);

        } else
        {
            lecture = new Intent (Minigames.this, Learn.class);
        }
        lecture.putExtra("type", topic);
        lecture.putExtra("num", String.valueOf(wordCount));
        minigame1.putExtra("type", topic);
        minigame2.putExtra("type", topic);
        exam.putExtra("type", topic);
        minigame1.putExtra("num", String.valueOf(wordCount));
        minigame2.putExtra("num", String.valueOf(wordCount));
        exam.putExtra("num", String.valueOf(wordCount));
        // "diamond" is true only when the popup found star3 equal to 1 or 2.
        exam.putExtra("diamond", false);
        if (diamond) {
            exam.putExtra("diamond", true);
        }

        // The 3stars path opens Exam with "3stars" true and "diamond" false and logs "exam_3star".
        if (selectedAction.contains("3stars")) {
            examDiamond = new Intent (Minigames.this, Exam.class);
            examDiamond.putExtra("type", topic);
            examDiamond.putExtra("num", String.valueOf(wordCount));
            examDiamond.putExtra("diamond", false);
            examDiamond.putExtra("3stars", true);
            exitingApp = false;
            startActivity(examDiamond);
            logMinigameEvent("exam_3star");
            finish();

        } else if (selectedAction.contains("learn"))
        {
            exitingApp = false;
            logMinigameEvent("learn");
            startActivity(lecture);
            finish();

        }else if (selectedAction.contains("listening"))
        {
            exitingApp = false;
            minigame1.putExtra("minigame", "1");
            startActivity(minigame1);
            logMinigameEvent("minijuego1");
            finish();

        } else if (selectedAction.contains("reading"))
        {
            exitingApp = false;
            logMinigameEvent("minijuego2");
            startActivity(minigame2);
            finish();

        } else if (selectedAction.contains("memory"))
        {
            exitingApp = false;
            minigame1.putExtra("minigame", "4");
            logMinigameEvent("minijuego4");
            startActivity(minigame1);
            finish();

        } else if (selectedAction.contains("writing"))
        {
            exitingApp = false;
            minigame1.putExtra("minigame", "5");
            logMinigameEvent("minijuego5");
            startActivity(minigame1);
            finish();

        } else if (selectedAction.contains("exam_lineal"))
        {
            exitingApp = false;
            logMinigameEvent(examKey);
            startActivity(exam);
            finish();
        }
        // Runs even if no branch matched, though readyToLaunch is only ever set together with a
        // selectedAction.
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Requests an interstitial asynchronously. interstitialAd is set on success and cleared on
     * failure, and it stays null until the request ends, in which case proceedToNext navigates
     * without an ad. onResult calls this a few answers before the goal, so loading overlaps the
     * last questions.
     */
    public void loadInterstitial()
    {

        InterstitialAd.load(
                this,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError interstitialAdLoadError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                }
        );

    }

    /**
     * Shows the loaded interstitial unless the "isPremium" preference is true, and covers the game
     * with the loading layer; navigation then waits for the ad callback set in the popup's dismiss
     * listener. With no ad, navigation happens at once: to the next screen if a popup button was
     * tapped, and to topics otherwise.
     */
    public void proceedToNext()
    {
        if (interstitialAd != null && !preferences.getBoolean("isPremium", false)) {

            interstitialAd.show(this);
            showLoading();

        } else
        {
            if (!readyToLaunch)
            {
                returnToTopics();
            } else {
                launchNextScreen();
            }
        }
    }

    /**
     * Called by the fragment when the game ends. On success it logs the finish and coin events and
     * stores the per-topic done flag for listening, memory or writing (types 1, 4 and 5; other
     * types store none). It then opens the popup 500 ms later if the activity is still resumed at
     * both checks.
     */
    @Override
    public void onCompleted(boolean completed) {
        if(completed) {
            logMinigameFinish("minigame_" +minigameType);
            logCoinsEarned();
            if(minigameType == 1)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(topic+"listening_check", 1);
                editor.commit();
            }else if(minigameType == 4)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(topic+"memory_check", 1);
                editor.commit();
            }else if(minigameType == 5)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(topic+"writing_check", 1);
                editor.commit();
            }
            if(resumed) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(resumed) {
                            showTopicPopup();
                        }
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onHelpUsed(String message) {

    }

    /**
     * Lets the fragment ask whether the host is in the foreground. It is true only between
     * onResume and onPause.
     */
    @Override
    public boolean isReady() {
        return resumed;
    }

    /**
     * Plays at full volume on both channels, with priority 1, no loop and normal rate. The star
     * and wrong sounds use the same settings.
     */
    public void playCoinSound()
    {
        soundPool.play(soundIdCoin, 1, 1, 1, 0, 1);
    }

    public void playStarSound()
    {
        soundPool.play(soundIdStar, 1, 1, 1, 0, 1);
    }

    public void playWrongSound()
    {
        soundPool.play(soundIdWrong, 1, 1, 1, 0, 1);
    }

    /**
     * Only correct answers change progress, and num is taken as the new total, not an increment.
     * The ad request fires exactly when progress reaches five below goal for the matching game and
     * three below goal otherwise: goal 12 requests at 7, goal 10 at 7 and goal 8 at 5.
     */
    @Override
    public void onResult(boolean correct, int num) {

        if(correct)
        {
            progress = num;
            updateProgress();
            if(minigameType == 4)
            {
                if(progress == goal-5) loadInterstitial();
            }else{
                if(progress == goal-3) loadInterstitial();
            }
        }
    }

    @Override
    public void onMistake(boolean mistake) {

    }

    /**
     * Back always leaves for topics, with no popup and no interstitial.
     */
    @Override
    public void onBackPressed() {
        returnToTopics();
    }

    /**
     * Reads the "type", "num" and "minigame" extras as strings and parses the two numbers, so both
     * must be present and numeric. It then fixes the goal, styles the header, progress bar and
     * coin counter, and adds the chosen fragment with its arguments. For non-premium users it also
     * attaches an adaptive banner.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.minigames);
        overridePendingTransition(R.anim.entrada, R.anim.salida);
        analytics = FirebaseAnalytics.getInstance(this);
        preferences = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        showArticles = preferences.getBoolean("mostrar_articulos", true);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        topic = getIntent().getStringExtra("type");
        wordCount = Integer.parseInt(getIntent().getStringExtra("num"));
        minigameType = Integer.parseInt(getIntent().getStringExtra("minigame"));
        coins = preferences.getInt("num_monedas", 0);

        int minigameSize = preferences.getInt("num_preguntas", 0);
        progress = 0;
        // The goal depends on the "num_preguntas" setting. The matching game uses 6 for settings 1
        // or 2 and 12 otherwise. The other games use 8 for 1, 6 for 2, and 10 for any other value,
        // including the default 0.
        if (minigameType == 4) {
            if (minigameSize == 1 || minigameSize == 2) {
                goal = 6;
            } else {
                goal = 12;
            }
        } else {
            if (minigameSize == 1) {
                goal = 8;
            } else if (minigameSize == 2) {
                goal = 6;
            } else {
                goal = 10;
            }
        }

        screenBackground = findViewById(R.id.background);
        headBackground = findViewById(R.id.background_head);
        loadingScreen = findViewById(R.id.pantalla_loading);
        loadingText = findViewById(R.id.loading_text);

        headText = findViewById(R.id.tv_head);

        // Typography setting 0, the default, picks Quicksand and any other value picks Proxima
        // Nova. Titles always use the comic bold font.
        if(preferences.getInt("tipografia", 0) == 0) {
            bodyTypeface = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        }else {
            bodyTypeface = Typeface.createFromAsset(getAssets(), "fonts/proxima_nova_regular.otf");
        }

        titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf");

        // Text sizes are fractions of a screen-based size from ScreenUtils, applied in raw pixels.
        double screenFactor = ScreenUtils.getTextBaseSize(this);

        headText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenFactor*0.023));
        headText.setTypeface(titleTypeface);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenFactor*0.023));
        loadingText.setTypeface(bodyTypeface);

        if (showArticles) {
            String title = getString(getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName()));
            String article = getString(getResources().getIdentifier("@string/" + topic + "0_art", "string", getApplicationContext().getPackageName()));
            headText.setText(new SpannableString(article));
            headText.append(" " + title);
        } else {
            headText.setText(getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName()));
        }

        progressBar = findViewById(R.id.pBExp);
        expText = findViewById(R.id.tvExp);
        expText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenFactor*0.021));
        expText.setTypeface(bodyTypeface);

        coinsText = findViewById(R.id.tv_num_monedas);
        coinIcon = findViewById(R.id.iv_coin);
        coinCounterImage = findViewById(R.id.trophy);
        minigameSpace = findViewById(R.id.espacio_minijuegos);
        minigameSpace.setVisibility(View.GONE);
        coinCounterImage.setVisibility(View.VISIBLE);
        // The counter starts on the coins_num10 image, which matches the initial coinsLeft of 10.
        coinCounterImage.setImageResource(R.drawable.coins_num10);

        coinsText.setTypeface(titleTypeface);
        coinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(screenFactor*0.014));
        coinsText.setText(String.valueOf(coins));
        coinIcon.setImageResource(R.drawable.coin);
        coinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_coin);
        // Swaps the coin to its sparkle image while coinAnimation runs and back to the plain coin
        // when it ends.
        coinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {
                coinIcon.setImageResource(R.drawable.coin_destello);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                coinIcon.setImageResource(R.drawable.coin);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToTopics();
            }
        });

        // Type 1 is the green question game, type 4 the orange matching game, and any other value
        // the red word-photo game. Each fragment gets the same topic, word count, goal, article
        // setting and an exam flag of false.
        if (minigameType == 1) {
            headBackground.setBackgroundResource(R.drawable.shape_head_green);
            expText.setTextColor(0xff3cc151);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbgreen));
            screenBackground.setBackgroundResource(R.drawable.shape_background_green);

            contentFragment = new LevelQuestionFragment();
            Bundle argumentos = new Bundle();
            argumentos.putString("type", topic);
            argumentos.putInt("num", wordCount);
            argumentos.putInt("goal", goal);
            argumentos.putBoolean("exam", false);
            argumentos.putBoolean("mostrar_articulos", preferences.getBoolean("mostrar_articulos", true));
            contentFragment.setArguments(argumentos);

        } else if (minigameType == 4) {
            headBackground.setBackgroundResource(R.drawable.shape_head_orange);
            expText.setTextColor(0xffe68d00);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pborange));
            screenBackground.setBackgroundResource(R.drawable.shape_background_orange);

            contentFragment = new MatchingGameFragment();
            Bundle argumentos = new Bundle();
            argumentos.putString("type", topic);
            argumentos.putInt("num", wordCount);
            argumentos.putInt("goal", goal);
            argumentos.putBoolean("exam", false);
            argumentos.putBoolean("mostrar_articulos", preferences.getBoolean("mostrar_articulos", true));
            contentFragment.setArguments(argumentos);

        } else
        {
            headBackground.setBackgroundResource(R.drawable.shape_head_red);
            expText.setTextColor(0xffdc5348);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbred));
            screenBackground.setBackgroundResource(R.drawable.shape_background_red);

            contentFragment = new WordPhotoFragment();
            Bundle argumentos = new Bundle();
            argumentos.putString("type", topic);
            argumentos.putInt("num", wordCount);
            argumentos.putInt("goal", goal);
            argumentos.putBoolean("exam", false);
            argumentos.putBoolean("mostrar_articulos", preferences.getBoolean("mostrar_articulos", true));
            contentFragment.setArguments(argumentos);
        }
        // The max equals goal, so a full bar lines up with the progress == goal check in onResume.
        progressBar.setMax(goal);
        updateProgress();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fl_fragment_dinamico, contentFragment);
        fragmentTransaction.commit();

        // The banner is built only for non-premium users. Its height comes from the adaptive size,
        // so the layout params match the ad.
        if (!preferences.getBoolean("isPremium", false)) {
            adContainer = findViewById(R.id.ad_view_container);
            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(getString(R.string.banner_id_topics));
            adContainer.addView(bannerAd);
            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = createAdSize();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(this));

            bannerAd.setLayoutParams(params);
            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(adRequest);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    /**
     * Stores exitingApp as "exit_app": false when this activity navigated on its own, and true
     * when it was left some other way. It then marks the activity as not resumed so pending
     * handlers do nothing.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (!exitingApp) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("exit_app", false);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("exit_app", true);
            editor.commit();
        }

        resumed = false;
    }

    /**
     * Resets "exit_app" to false and sets exitingApp again, so that only a pause without in-app
     * navigation before it records an exit.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        exitingApp = true;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("exit_app", false);
        editor.commit();
        resumed = true;

        // Reopens the topic popup when the game was finished while paused, since onCompleted only
        // schedules it while resumed. popupShown keeps it from being shown twice.
        if(!popupShown && (goal == progress))
        {
            showTopicPopup();
        }
    }

    /**
     * Adds ten to the stored "num_monedas" total and then animates the counter. The save happens
     * only while the new total stays below 99999: 99985 becomes 99995, but 99990 is left as it is.
     * The animation runs in both cases, so the display can show ten more than the saved total.
     */
    @Override
    public void awardCoins() {
        int c = preferences.getInt("num_monedas", 0) + 10;

        if (c < 99999) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("num_monedas", c);
            editor.commit();
            animateCoins();
        }
        else
        {
            animateCoins();
        }
    }
}
