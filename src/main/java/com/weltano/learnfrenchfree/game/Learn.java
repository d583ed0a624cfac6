/*
 * Shows a topic's vocabulary as a grid of picture tiles, where tapping a tile animates it and
 * plays its sound, and each first tap is saved in SharedPreferences as progress. When every tile
 * has been tapped, the activity adds 10 coins, starts loading an interstitial and opens a popup
 * whose buttons record a chosen action. Dismissing the popup runs finishOrContinue, which may show
 * the ad first, then returns to the topics screen or starts the chosen screen. Delayed Handler
 * tasks check the visible flag, set in onResume and cleared in onPause, and onResume reopens the
 * popup if completion happened while hidden.
 */
package com.weltano.learnfrenchfree.game;

import android.app.Activity;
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
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.wordgame.ScreenUtils;
import app.wordgame.StatsDatabase;
import app.wordgame.TextSizeUtils;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Needs the intent extras "type" and "num". "type" is the topic key, used as a prefix for resource
 * names and preference keys. "num" is the tile count. Resources are looked up by name as topic
 * plus a number, so a topic with num n uses drawables, strings and raw sounds numbered from 0 (the
 * heading) to n.
 */
public class Learn extends Activity {
    private SharedPreferences prefs;
    /**
     * Tile count parsed from the "num" extra. It also sets the progress bar maximum, the adapter's
     * item count and the size of soundIds.
     */
    private int total = 0;
    private String topic;
    private GridView gridview;
    private boolean showArticles;
    private double textBaseSize;
    private double screenHeight;
    private ProgressBar pb;
    private TextView progressText;
    SoundPool soundPool;
    private Typeface typeface;
    private Typeface boldFont;
    /**
     * Counts down from 10 while rewardCoin runs, and each step shows the coins_num drawable for
     * the current value. It starts at 10 because onCreate shows coins_num10.
     */
    private int coinsLeft = 10;
    private FirebaseAnalytics mFirebaseAnalytics;
    int[] soundIds;

    /**
     * Tiles tapped at least once in the current run. It is restored from topic+"_numclickados", so
     * progress survives leaving and reopening the screen.
     */
    private Integer clickedCount = 0;
    /**
     * Set on completion. After that the tile animation listener no longer re-enables the grid, so
     * the grid stays locked.
     */
    private boolean allCompleted = false;
    /**
     * allClicked marks completion and popupShown marks that the popup opened. onResume uses the
     * pair to open the popup when completion happened while the activity was hidden.
     */
    public boolean allClicked = false;
    public boolean popupShown = false;

    private int buttonSize;
    private ImageView homeButton;
    private LinearLayout headElem;
    private TextView headTV;
    private String shape;
    private Animation anim;

    private ArrayList<Integer> animIDs = new ArrayList<Integer>();

    private TextView coins_text;
    private ImageView coin_iv, trophyIcon;

    private Animation coinAnimation;

    private InterstitialAd mInterstitialAd;
    /**
     * Set together by the popup buttons. action holds a keyword that launchSelectedActivity
     * matches. If the popup is closed without a choice, actionChosen stays false and navigation
     * goes back to the topics screen.
     */
    private boolean actionChosen = false;
    private String action = "";
    /**
     * Analytics name logged when the exam is chosen. It is filled from the star tier read in
     * showTopicPopup.
     */
    private String examType = "";
    private FrameLayout adContainerView;
    private LinearLayout ll_loading;
    /**
     * reanudar is true after onResume and is set to false by every in-app navigation path, which
     * lets onPause tell leaving the app apart from moving to another screen. visible gates each
     * delayed task.
     */
    private Boolean reanudar, visible;
    private ImageView iv_loading;
    private TextView tv_loading;
    /**
     * True when the topic's star3 value is 1 or 2. It is passed to the exam as its "diamond"
     * extra.
     */
    private boolean diamante = false;
    private AdView mAdView;

    private int coin_sound;
    private int star_sound;
    /**
     * coins_num is the coin count on screen, which rewardCoin raises one by one. contvistoporponer
     * counts tiles newly marked during this activity instance, starting at 0, and the interstitial
     * is shown only once it exceeds 2.
     */
    private int coins_num, contvistoporponer;

    /**
     * Stops goToTopics from starting Topics_new twice when both the popup dismiss path and the ad
     * callback reach it.
     */
    private boolean isnavegando = false;

    /**
     * Covers the screen with the loading layout. finishOrContinue calls it right after showing the
     * interstitial, and nothing in this class hides it again, because the ad callback then
     * navigates away and finishes.
     */
    private void showLoadingScreen() {
        ll_loading.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to the topic list with "envio"="learn". Releasing the SoundPool and clearing
     * reanudar before finish makes onPause treat this as in-app navigation and store exit_app
     * false.
     */
    private void goToTopics(){
        soundPool.release();
        reanudar = false;

        Intent topics =  new Intent(Learn.this, Topics_new.class);
        topics.putExtra("envio", "learn");

        if (!isnavegando){
            startActivity(topics); // para hacerlo pasar a su siguiente pantalla destino
            isnavegando = true;
        }
        // finish and the transition run even when isnavegando already blocked a second
        // startActivity.
        finish(); // para finalizar la activity actual

        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Animates the coin reward one coin at a time. Each call plays the coin sound, lowers
     * coinsLeft and raises the shown count by 1. Starting from 10, the drawables go coins_num9
     * down to coins_num0 over 10 calls spaced 150 ms apart, so the display ends 10 higher, which
     * matches the 10 that addCoins saved.
     */
    private void rewardCoin(){
        playCoinSound();
        coinsLeft--;

        trophyIcon.setImageResource(getResources().getIdentifier("@drawable/coins_num"+coinsLeft, "drawable", getApplicationContext().getPackageName()));

        coins_num = coins_num + 1;
        coins_text.setText(String.valueOf(coins_num));

        // Schedules the next step only while coins remain. The visible check stops the chain if
        // the activity is paused, leaving the count partly raised on screen.
        if (coinsLeft > 0){
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (visible){
                        rewardCoin();
                    }

                }
            }, 150);
        }
    }

    /**
     * Disables and unclicks the grid so onItemClick does not fire during a tile animation or after
     * completion.
     */
    private void disableGrid(){
        gridview.setEnabled(false);
        gridview.setClickable(false);
    }

    private void enableGrid(){
        gridview.setEnabled(true);
        gridview.setClickable(true);
    }

    /**
     * Logs a "minijuegos" analytics event whose name parameter identifies the screen or exam tier
     * launched.
     */
    private void logMinigame(String name){
        Bundle params = new Bundle();
        params.putString("name", name);
        mFirebaseAnalytics.logEvent("minijuegos", params);
    }

    /**
     * Logs the +10 coin reward as a "monedas_in_out" event. addCoins calls it before saving the
     * coins.
     */
    private void logCoinEvent(){
        Bundle params = new Bundle();
        params.putString("name", "+10");
        mFirebaseAnalytics.logEvent("monedas_in_out", params);
    }

    /**
     * Builds an anchored adaptive banner size from the screen width in dp, which is pixels divided
     * by density. For example, 1080 px at density 3 gives an ad width of 360.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get the ad size for this width and return it for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Opens the completion popup at most once per activity instance because of popupShown. It
     * reads the topic's star state from the Statistics table, marks finished minigames from
     * preferences, wires each button to record an action, and on dismiss hands control to
     * finishOrContinue.
     */
    private void showTopicPopup(){
        if (!popupShown){
            popupShown = true;

            LayoutInflater layoutInflater
                    = (LayoutInflater)getBaseContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);

            View popupView = layoutInflater.inflate(R.layout.popup_select_new2, null);
            final PopupWindow popupWindow = new PopupWindow(
                    popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Semi-transparent black backdrop behind the full-screen popup. Together with
            // focusable and outside-touchable, a tap outside the content dismisses it like the
            // close button.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0x9f000000));

            popupWindow.setFocusable(true);
            // This makes it so you can click out of the dialog.
            popupWindow.setOutsideTouchable(true);

            popupWindow.setAnimationStyle(R.style.Animation_Popup);

            ///////LEER ESTRELLAS////////
            StatsDatabase statsdb = new StatsDatabase(this, "db_LearnFrench", null, 2);
            SQLiteDatabase bd = statsdb.getWritableDatabase();
            Cursor star1 = bd.rawQuery("SELECT star1 FROM Statistics WHERE topic=? ", new String[]{topic});
            Cursor star2 = bd.rawQuery("SELECT star2 FROM Statistics WHERE topic=? ", new String[]{topic});
            Cursor star3 = bd.rawQuery("SELECT star3 FROM Statistics WHERE topic=? ", new String[]{topic});

            ImageView iv_topic = (ImageView) popupView.findViewById(R.id.iv_topic_select);
            iv_topic.setImageResource(getResources().getIdentifier("@drawable/"+topic+"0", "drawable", getApplicationContext().getPackageName()));

            TextView tv_topic = (TextView) popupView.findViewById(R.id.tv_topic_select);
            tv_topic.setTypeface(boldFont);
            // Sizes the title as a fixed fraction of the text base size, in pixels.
            tv_topic.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(ScreenUtils.getTextBaseSize(this)*0.023));

            // With articles on, the title shows the article string topic+"0_art" on one line and
            // the topic name topic+"0" below it. Otherwise it shows only the name.
            if (showArticles){
                String text2 = getString(getResources().getIdentifier("@string/"+topic+"0", "string", getApplicationContext().getPackageName()));
                SpannableString span2 = new SpannableString(getString(getResources().getIdentifier("@string/"+topic+"0"+"_art", "string", getApplicationContext().getPackageName())));
                tv_topic.setText(span2);
                tv_topic.append("\n"+text2);
            }else{
                tv_topic.setText(getResources().getIdentifier("@string/"+topic+"0", "string", getApplicationContext().getPackageName()));
            }

            final ImageView star_iv = (ImageView) popupView.findViewById(R.id.iv_topic_stars_popup);
            final ImageView diamond_iv = (ImageView) popupView.findViewById(R.id.iv_topic_diamond_popup);

            FrameLayout fl_shape = (FrameLayout) popupView.findViewById(R.id.frame_shape_square_topic);
            fl_shape.setBackgroundResource(R.drawable.shape_square_grey_2);

            final ImageView learn = (ImageView) popupView.findViewById(R.id.learn);
            final ImageView listening = (ImageView) popupView.findViewById(R.id.listening);
            final ImageView reading = (ImageView) popupView.findViewById(R.id.reading);
            final ImageView memory = (ImageView) popupView.findViewById(R.id.memory);
            final ImageView writing = (ImageView) popupView.findViewById(R.id.writing);
            final ImageView exam = (ImageView) popupView.findViewById(R.id.exam_lineal);
            final ImageView stars = (ImageView) popupView.findViewById(R.id.stars);

            // A value of 1 under topic+"<minigame>_check" swaps in the checked icon, so the popup
            // shows which minigames were already finished for this topic.
            if (prefs.getInt(topic+"listening_check", 0) == 1){
                listening.setImageResource(R.drawable.popup_minigames_new2_listening_check);
            }
            if (prefs.getInt(topic+"reading_check", 0) == 1){
                reading.setImageResource(R.drawable.popup_minigames_new2_reading_check);
            }
            if (prefs.getInt(topic+"memory_check", 0) == 1){
                memory.setImageResource(R.drawable.popup_minigames_new2_memory_check);
            }
            if (prefs.getInt(topic+"writing_check", 0) == 1){
                writing.setImageResource(R.drawable.popup_minigames_new2_writing_check);
            }

            // When the animation starts, the vocabulary icon switches to its checked image and the
            // star sound plays, marking the just-finished learning step.
            final Animation checkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
            checkAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                    learn.setImageResource(R.drawable.popup_minigames_new2_vocabulary_check);
                    playStarSound();
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                }
            });

            // Starts that check animation 1 s after the popup opens, and skips it if the activity
            // is no longer visible.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (visible){
                        learn.startAnimation(checkAnimation);
                    }

                }
            }, 1000);

            ///STARS
            if(star3.moveToFirst() && star2.moveToFirst() && star1.moveToFirst()){};

            // Checked from highest to lowest. A star3 value of 2 means the diamond is earned. A
            // value of 1 means three stars, with the diamond exam unlocked. The stars button and
            // the diamond flag only appear from three stars up. examType records which exam
            // tier is logged if the exam is chosen.
            if (star3.getInt(0) == 2){
                diamante = true;
                star_iv.setImageResource(R.drawable.topic_4star);
                diamond_iv.setImageResource(R.drawable.topic_diamond);
                exam.setImageResource(R.drawable.popup_minigames_new2_diamond_check);
                stars.setVisibility(View.VISIBLE);
                examType = "exam_diamond_2";
            }else if (star3.getInt(0) == 1){
                diamante = true;
                star_iv.setImageResource(R.drawable.topic_3star);
                diamond_iv.setImageResource(R.drawable.topic_diamond_grey);
                exam.setImageResource(R.drawable.popup_minigames_new2_diamond);
                stars.setVisibility(View.VISIBLE);
                examType = "exam_diamond";
            }else if (star2.getInt(0) == 1){
                star_iv.setImageResource(R.drawable.topic_2star);
                exam.setImageResource(R.drawable.popup_minigames_new2_exam);
                examType = "exam_2star";
            }else if (star1.getInt(0) == 1){
                star_iv.setImageResource(R.drawable.topic_1star);
                exam.setImageResource(R.drawable.popup_minigames_new2_exam);
                examType = "exam_1star";
            }else{
                star_iv.setImageResource(R.drawable.topic_0star);
                exam.setImageResource(R.drawable.popup_minigames_new2_exam);
                examType = "exam";
            }

            // Releases all cursors and the database before wiring the buttons, since the star data
            // has already been turned into images and flags.
            star1.close();
            star2.close();
            star3.close();
            bd.close();
            statsdb.close();

            // Every choice button sets actionChosen and an action keyword, then dismisses, so all
            // navigation goes through the single dismiss listener.
            stars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionChosen = true;
                    action = "3stars";
                    popupWindow.dismiss();
                }
            });

            learn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionChosen = true;
                    action = "learn";
                    popupWindow.dismiss();
                }
            });

            listening.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionChosen = true;
                    action = "listening";
                    popupWindow.dismiss();
                }
            });

            reading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionChosen = true;
                    action = "reading";
                    popupWindow.dismiss();
                }
            });

            memory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionChosen = true;
                    action = "memory";
                    popupWindow.dismiss();
                }
            });

            writing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionChosen = true;
                    action = "writing";
                    popupWindow.dismiss();
                }
            });

            exam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionChosen = true;
                    action = "exam_lineal";
                    popupWindow.dismiss();
                }
            });

            // Closes without choosing, so actionChosen stays false and the dismiss path goes back
            // to the topics screen.
            ImageView cerrar = (ImageView)popupView.findViewById(R.id.close);
            cerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            // Runs for every kind of dismissal: a button, the close icon or a tap outside. It
            // calls finishOrContinue, which either shows the interstitial or navigates at once.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    finishOrContinue();

                    // The callback is attached after finishOrContinue returns. When the ad was
                    // shown, closing it or failing to show it picks between the topics screen and
                    // the chosen activity, just as finishOrContinue does when no ad is shown.
                    if (mInterstitialAd != null){
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                if (!actionChosen){
                                    goToTopics();
                                }else{
                                    launchSelectedActivity();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show: leaves as a closed ad does.
                                onAdDismissedFullScreenContent();
                            }

                            // Dropping the reference keeps the same ad from being shown again.
                            // This does not affect the callback that is already running.
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                            }
                        });
                    }
                }
            });

            // Shows the popup centred over the activity window. popupView is also the anchor,
            // giving showAtLocation a window token.
            popupWindow.showAtLocation(popupView, Gravity.CENTER,0, 0);
        }
    }

    /**
     * Creates the SoundPool and loads every tile sound plus the coin and star effects, then queues
     * the heading sound. On API 21 and up it uses the builder with game usage and 5 streams, and
     * below that the legacy constructor on the music stream.
     */
    private void loadSounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            SoundPool.Builder builder= new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(5);
            this.soundPool = builder.build();
        } else
            this.soundPool= new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        // Index 0 holds the heading sound raw/topic+"0", and indexes 1..total hold the tile
        // sounds, matching the 1-based tile tags. For a topic x with total 3, it loads x0, x1, x2
        // and x3.
        soundIds = new int[total+1];

        for (int i = 0; i < total+1; i++){
            soundIds[i] = soundPool.load(this, getResources().getIdentifier("@raw/"+topic+i, "raw", getApplicationContext().getPackageName()), 0);
        }

        coin_sound = soundPool.load(this, R.raw.sound_coin, 0);
        star_sound = soundPool.load(this, R.raw.star_sound, 0);

        // Called after all load requests, so the 1 s delay in playStartSound gives the heading
        // sound time to load.
        playStartSound();
    }

    private Animation rotate;

    /**
     * Stops the spinner's rotation as well as hiding it. Hiding alone would leave the animation
     * attached.
     */
    private void hideLoadingCircle(){
        iv_loading.setVisibility(View.INVISIBLE);
        iv_loading.clearAnimation();
    }

    /**
     * Shown while the interstitial loads after completion, and hidden just before the popup opens.
     */
    private void showLoadingCircle(){
        iv_loading.setVisibility(View.VISIBLE);
        iv_loading.startAnimation(rotate);
    }

    /**
     * Mirrors clickedCount into the bar and the label. For example, 5 of 12 tiles shows "5/12".
     */
    private void updateProgress(){
        pb.setProgress(clickedCount);
        progressText.setText(clickedCount+"/"+total);
    }

    /**
     * Starts the screen matching the action the popup recorded, passing the same "type" and "num"
     * extras the activity received, then finishes. The SoundPool is released first so no tile
     * sound continues into the next screen.
     */
    private void launchSelectedActivity(){
        soundPool.release();

        final Intent minigame_1 =  new Intent(Learn.this, Minigames.class);
        final Intent minigame_2 =  new Intent(Learn.this, Minigame_2.class);
        final Intent exam =  new Intent(Learn.this, Exam.class);
        final Intent learn;

        // Four topics have their own learning screens. Any other topic reopens this activity,
        // which starts a fresh run because completion set the coin flag that onCreate clears.
        if (topic.equals("letter_")){
            learn = new Intent(Learn.this, Learn_Abc.class);
        }else if(topic.equals("numero")){
            learn = new Intent(Learn.this, Learn_Numbers.class);
        }else if(topic.equals("daysweek")){
            learn = new Intent(Learn.this, Learn_Daysweek.class);
        }else if(topic.equals("month")){
            learn = new Intent(Learn.this, Learn_Months.class);
        }else{
            learn = new Intent(Learn.this, Learn.class);
        }

        /////// CARGAR MINIJUEGO //////
        learn.putExtra("type", topic);
        learn.putExtra("num", String.valueOf(total));

        minigame_1.putExtra("type", topic);
        minigame_2.putExtra("type", topic);
        exam.putExtra("type", topic);

        minigame_1.putExtra("num", String.valueOf(total));
        minigame_2.putExtra("num", String.valueOf(total));
        exam.putExtra("num", String.valueOf(total));

        // Both diamond tiers (star3 of 1 or 2) send diamond=true to the regular exam. The
        // three-star exam always gets diamond=false plus "3stars".
        exam.putExtra("diamond", false);
        if (diamante){
            exam.putExtra("diamond", true);
        }

        // Keywords are matched with contains in this order, and none of the keywords contains
        // another, so each action reaches exactly one branch. Each branch clears reanudar before
        // finishing so onPause records in-app navigation.
        if (action.contains("3stars")){
            Intent exam_3stars =  new Intent(Learn.this, Exam.class);
            /////// CARGAR MINIJUEGO //////
            exam_3stars.putExtra("type", topic);
            exam_3stars.putExtra("num", String.valueOf(total));
            exam_3stars.putExtra("diamond", false);
            exam_3stars.putExtra("3stars", true);

            reanudar = false;
            startActivity(exam_3stars);
            logMinigame("exam_3star");
            finish();
        }else if (action.contains("learn")){
            reanudar = false;
            logMinigame("learn");
            startActivity(learn);
            finish();
        }else if (action.contains("listening")){
            reanudar = false;
            // Minigames is shared by three modes selected with the "minigame" extra: "1" for
            // listening, "4" for memory and "5" for writing. Reading uses Minigame_2 instead.
            minigame_1.putExtra("minigame", "1");
            startActivity(minigame_1);
            logMinigame("minijuego1");
            finish();
        }else if (action.contains("reading")){
            reanudar = false;
            logMinigame("minijuego2");
            startActivity(minigame_2); // para hacerlo pasar a su siguiente pantalla destino
            finish(); // para finalizar la activity actual
        }else if (action.contains("memory")){
            reanudar = false;
            minigame_1.putExtra("minigame", "4");
            logMinigame("minijuego4");
            startActivity(minigame_1); // para hacerlo pasar a su siguiente pantalla destino
            finish(); // para finalizar la activity actual
        }else if (action.contains("writing")){
            reanudar = false;
            minigame_1.putExtra("minigame", "5");
            logMinigame("minijuego5");
            startActivity(minigame_1); // para hacerlo pasar a su siguiente pantalla destino
            finish(); // para finalizar la activity actual
        }else if (action.contains("exam_lineal")){
            reanudar = false;
            logMinigame(examType);
            startActivity(exam); // para hacerlo pasar a su siguiente pantalla destino
            finish(); // para finalizar la activity actual
        }

        // Applied after every branch. With actionChosen set, action always holds one of the
        // keywords, so a screen was started first.
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Runs the shared tile animation, whose listener locks the grid, and plays the tile's sound
     * 200 ms later. The sound index is the view's 1-based tag, so tag 3 plays soundIds[3].
     */
    private void animateTile(final LinearLayout ll){
        ll.startAnimation(anim);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                soundPool.play(soundIds[(int) ll.getTag()], 1, 1, 1, 0, 1);
            }
        }, 200);
    }

    /**
     * Plays the topic heading sound, index 0, one second after loading starts.
     */
    private void playStartSound(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                soundPool.play(soundIds[0], 1, 1, 1, 0, 1);
            }
        }, 1000);
    }

    /**
     * Requests an interstitial as soon as the last tile is tapped. The result is stored
     * asynchronously, so finishOrContinue shows it only if loading finished before the popup was
     * dismissed. A failed load leaves the field null.
     */
    public void loadInterstitial(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }
                });
    }

    /**
     * Decides what happens after the popup closes. The interstitial is shown only when it has
     * loaded, the user is not premium and at least 3 new tiles were marked in this visit. For
     * example, finishing a run after marking 2 new tiles navigates directly. When the ad is shown,
     * navigation waits for its callback.
     */
    public void finishOrContinue(){
        if ((mInterstitialAd != null) && (!prefs.getBoolean("isPremium", false)) && (contvistoporponer > 2)){
            mInterstitialAd.show(this);

            showLoadingScreen();
        }else{
            if (!actionChosen){
                goToTopics();
            }else{
                launchSelectedActivity();
            }
        }
    }

    public void playCoinSound(){
        soundPool.play(coin_sound, 1, 1, 1, 0, 1);
    }

    public void playStarSound(){
        soundPool.play(star_sound, 1, 1, 1, 0, 1);
    }

    /**
     * Saves the +10 reward to "num_monedas" and starts the one-by-one display. The save is skipped
     * when the new total reaches 99999, for example 99995 + 10 = 100005, but the on-screen count
     * still rises by 10.
     */
    public void addCoins(){
        logCoinEvent();
        int coins = prefs.getInt("num_monedas", 0);
        coins = coins + 10;

        if (coins < 99999){
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putInt("num_monedas", coins);
            editor2.commit();
        }

        rewardCoin();
    }

    /**
     * Back goes to the topic list rather than to the previous activity, clearing reanudar so
     * onPause treats it as in-app navigation.
     */
    @Override
    public void onBackPressed(){
        soundPool.release();
        reanudar = false;

        Intent topics =  new Intent(Learn.this, Topics_new.class);
        topics.putExtra("envio", "learn");

        startActivity(topics); // para hacerlo pasar a su siguiente pantalla destino
        finish(); // para finalizar la activity actual

        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Restores saved progress, resets a finished run, builds the header, grid, banner and tile
     * animation, and loads sounds last, once topic and total are known.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learn);
        overridePendingTransition(R.anim.entrada, R.anim.salida);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // All progress, coin and setting values live in this one private preferences file.
        prefs = getSharedPreferences( "MisPreferencias",Context.MODE_PRIVATE );
        // getting intent data
        Intent in = getIntent();
        topic = in.getStringExtra("type");
        // "num" arrives as a string and must hold an integer, because it sizes the grid, progress
        // bar and sound array.
        total = Integer.parseInt(in.getStringExtra("num"));

        showArticles = prefs.getBoolean("mostrar_articulos", true);
        shape = prefs.getString("shape", "");

        // A "tipografia" of 0 picks the first bundled font for tiles and labels, and any other
        // value picks the second. Titles and coins always use the bold font.
        int tipografia = prefs.getInt("tipografia", 0);
        if (tipografia == 0){
            typeface = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        }else{
            typeface = Typeface.createFromAsset(getAssets(), "fonts/proxima_nova_regular.otf");
        }

        boldFont = Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf");

        textBaseSize = ScreenUtils.getTextBaseSize(this);
        screenHeight = ScreenUtils.getScreenHeight(this);

        // The display starts from the saved coin total, so rewardCoin's ten increments add to it.
        coins_num = prefs.getInt("num_monedas", 0);

        pb = (ProgressBar) findViewById(R.id.pBExp);
        pb.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbblue));

        progressText = (TextView) findViewById(R.id.tvExp);
        progressText.setTextColor(0xFF0391F4);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(textBaseSize*0.021));
        progressText.setTypeface(typeface);

        coins_text = (TextView) findViewById(R.id.tv_num_monedas);
        coins_text.setTypeface(boldFont);
        coins_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(textBaseSize*0.014));

        coin_iv = (ImageView) findViewById(R.id.iv_coin);
        trophyIcon = (ImageView) findViewById(R.id.trophy);

        // The spinner starts hidden and appears only between completion and the popup.
        iv_loading = (ImageView) findViewById(R.id.loading_circle_pb); iv_loading.setVisibility(View.INVISIBLE);
        rotate = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rotate_loading_minigames);

        ll_loading = (LinearLayout) findViewById(R.id.pantalla_loading);
        tv_loading = (TextView) findViewById(R.id.loading_text);
        tv_loading.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(textBaseSize*0.023));
        tv_loading.setTypeface(typeface);

        coin_iv.setImageResource(R.drawable.coin);
        coins_text.setText(String.valueOf(coins_num));

        // A set coin flag means the previous run was completed and paid. Clearing the flag, the
        // count and every topic+"_<i>_clickada" for i in 1..total starts a new run whose tiles can
        // pay coins again.
        if (prefs.getInt(topic+"vocabulary_check_coins", 0) == 1){
            SharedPreferences.Editor editor7 = prefs.edit();
            editor7.putInt(topic+"vocabulary_check_coins", 0);
            editor7.commit();

            SharedPreferences.Editor editor1 = prefs.edit();
            editor1.putInt(topic+"_numclickados", 0);
            editor1.commit();

            for (int i = 1; i < total+1; i++){
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(topic+"_"+i+"_clickada", false);
                edit.commit();
            }
        }

        ImageView minigameSpace = (ImageView) findViewById(R.id.espacio_minijuegos);
        minigameSpace.setVisibility(View.GONE);
        trophyIcon.setVisibility(View.VISIBLE);
        trophyIcon.setImageResource(R.drawable.coins_num10);

        // Reads the saved count after any reset above. When it has already reached total, the run
        // is marked done and cleared. With total 12, a count of 12 resets because 12 < 13, while
        // 11 keeps its progress because 12 < 12 is false.
        clickedCount = prefs.getInt(topic+"_numclickados", 0);
        ////RESETEAR///
        if (total < clickedCount + 1){
            SharedPreferences.Editor editor7 = prefs.edit();
            editor7.putInt(topic+"vocabulary_check", 1);
            editor7.commit();

            SharedPreferences.Editor editor7_ = prefs.edit();
            editor7_.putInt(topic+"vocabulary_check_coins", 0);
            editor7_.commit();

            SharedPreferences.Editor editor1 = prefs.edit();
            editor1.putInt(topic+"_numclickados", 0);
            editor1.commit();

            for (int i = 1; i < total+1; i++){
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(topic+"_"+i+"_clickada", false);
                edit.commit();
            }

            clickedCount = 0;
        }

        // The bar maximum must be set before updateProgress so the restored count shows as the
        // right fraction.
        pb.setMax(total);
        updateProgress();

        coinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_coin);
        coinAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
                coin_iv.setImageResource(R.drawable.coin_destello);
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationEnd(Animation arg0) {
                coin_iv.setImageResource(R.drawable.coin);
            }
        });

        // The tile width comes from the usable width r. Two columns use 90% of it split in two,
        // and three columns use 95% split in three. With r = 1080 that gives 486 and 342.
        double r = ScreenUtils.getUsableWidth(this);
        int columns = prefs.getInt("num_columnas_learn",3);
        if (columns == 2){
            buttonSize = (int) (0.9*r / 2);
        } else {
            buttonSize = (int) (0.95*r / 3);
        }

        homeButton = (ImageView) findViewById(R.id.home);
        // Same exit as back: release sounds, clear reanudar and open Topics_new with
        // "envio"="learn".
        homeButton.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick(View v) {
                soundPool.release();
                reanudar = false;

                Intent topics =  new Intent(Learn.this, Topics_new.class);
                topics.putExtra("envio", "learn");

                startActivity(topics);
                finish();
                overridePendingTransition(R.anim.entrada, R.anim.salida);
            }
        });

        headTV = (TextView) findViewById(R.id.tv_head);
        // With articles on, the header reads the article string, a space and the topic name on one
        // line. The popup uses a line break instead.
        if (showArticles){
            String text2 = getString(getResources().getIdentifier("@string/"+topic+"0", "string", getApplicationContext().getPackageName()));
            SpannableString span2 = new SpannableString(getString(getResources().getIdentifier("@string/"+topic+"0"+"_art", "string", getApplicationContext().getPackageName())));
            headTV.setText(span2);
            headTV.append(" "+text2);
        }else{
            headTV.setText(getResources().getIdentifier("@string/"+topic+"0", "string", getApplicationContext().getPackageName()));
        }

        headTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(textBaseSize*0.023));
        headTV.setTypeface(boldFont);

        headElem = (LinearLayout) findViewById(R.id.background_head);
        headElem.setBackgroundResource(R.drawable.shape_head_blue);

        // The column count follows the same "num_columnas_learn" setting, default 3, that sized
        // the tiles above.
        gridview = (GridView) findViewById(R.id.gridview);
        if (prefs.getInt("num_columnas_learn",3) == 2){
            gridview.setNumColumns(2);
        } else {
            gridview.setNumColumns(3);
        }

        gridview.setAdapter(new TileAdapter(this, buttonSize, r, typeface, total, topic));

        // Every tap animates the tile and plays its sound, but progress is counted only while the
        // coin flag is 0, meaning the run is not finished. A tile counts once, when its
        // topic+"_<tag>_clickada" flag is still false.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                ///ANIMATION AND SOUND//
                LinearLayout ll = (LinearLayout)v;

                animateTile(ll);

                if (prefs.getInt(topic+"vocabulary_check_coins", 0) == 0){
                    final Integer tag = (Integer) ll.getTag();

                    final Boolean clickado = prefs.getBoolean(topic+"_"+tag+"_clickada", false);
                    if (!clickado){
                        // Counts only tiles newly marked during this instance, so tiles restored
                        // from earlier visits do not count toward the interstitial threshold.
                        contvistoporponer += 1;
                        LinearLayout shapeBack = (LinearLayout)v.findViewById(R.id.ll_shape);
                        shapeBack.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_blue_check", "drawable", getApplicationContext().getPackageName()));

                        // The per-tile flag and the new count are each committed at once, so
                        // leaving mid-run keeps progress that onCreate and the adapter restore.
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean(topic+"_"+tag+"_clickada", true);
                        edit.commit();

                        clickedCount++;
                        updateProgress();

                        SharedPreferences.Editor editor1 = prefs.edit();
                        editor1.putInt(topic+"_numclickados", clickedCount);
                        editor1.commit();

                        // The last new tile ends the run. The coin flag blocks further counting,
                        // the ad starts loading, and after 1 s the coins are awarded. The popup
                        // appears 2 s later. The other delayed steps are skipped if the activity
                        // is not visible, and onResume then shows the popup.
                        if (clickedCount == total){
                            // Setting the coin flag here stops further counting now. It also makes
                            // the next onCreate clear the run, so coins cannot be earned twice for
                            // one run.
                            SharedPreferences.Editor editorCoins = prefs.edit();
                            editorCoins.putInt(topic+"vocabulary_check_coins", 1);
                            editorCoins.commit();

                            SharedPreferences.Editor editor7 = prefs.edit();
                            editor7.putInt(topic+"vocabulary_check", 1);
                            editor7.commit();

                            // allCompleted keeps the grid locked after the current tile animation,
                            // and allClicked lets onResume open the popup if the delayed steps
                            // were skipped.
                            allCompleted = true;
                            allClicked = true;

                            showLoadingCircle();
                            loadInterstitial();

                            // addCoins runs whether or not the activity is visible, so the reward
                            // is saved even if the user left. Only the grid lock and popup depend
                            // on visibility.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    addCoins();
                                    if (visible){
                                        disableGrid();

                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                if (visible){
                                                    hideLoadingCircle();
                                                    showTopicPopup();
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            }, 1000);
                        }
                    }
                }
            }
        });

        /////ANIMATION TYPE/////
        animIDs.add(R.anim.vibrate2);
        // One of the two tile animations is picked at random per activity instance, and that
        // single Animation object is reused for every tile.
        animIDs.add(R.anim.in_out2);

        Collections.shuffle(animIDs);
        anim = AnimationUtils.loadAnimation(getApplicationContext(),animIDs.get(0)); // load the animation
        // Locking the grid while a tile animates ignores taps until it ends. The grid is
        // re-enabled 100 ms after the end unless the run is complete.
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
                disableGrid();
            }
            public void onAnimationRepeat(Animation arg0) {
            }
            public void onAnimationEnd(Animation arg0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!allCompleted){
                            enableGrid();
                        }
                    }
                }, 100);
            }
        });

        // Premium users get no banner. Others get an adaptive banner sized to the screen width and
        // loaded at once.
        if (!prefs.getBoolean("isPremium", false)){
            adContainerView = findViewById(R.id.ad_view_container);
            mAdView = new AdView(this);
            mAdView.setAdUnitId(getString(R.string.banner_id_topics));
            adContainerView.addView(mAdView);
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            AdSize adSize = getAdSize();
            // Set the ad size on the ad view.
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    adSize.getHeightInPixels(this));

            mAdView.setLayoutParams(layoutParams);
            mAdView.setAdSize(adSize);

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
        }

        // Must run after topic and total are set, because the sound array and raw resource names
        // are built from them.
        loadSounds();
    }

    /**
     * Releases the SoundPool when the activity is destroyed, including when it finishes through a
     * navigation path that has already released it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    /**
     * When reanudar is true, no in-app navigation cleared it, so the app is going to the
     * background: exit_app becomes true and sounds are kept for resuming. After in-app navigation
     * the sounds are released and exit_app is false. Clearing visible makes every pending delayed
     * task skip its UI work.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!reanudar){
            soundPool.release();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("exit_app", false);
            editor.commit();
        }else{
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("exit_app", true);
            editor.commit();
        }
        visible = false;
    }

    /**
     * Marks the activity as resumed and visible again and resets exit_app. If the run finished
     * while hidden and the popup never opened, it opens now.
     */
    @Override
    public void onResume() {
        super.onResume();

        reanudar = true;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("exit_app", false);
        editor.commit();
        visible = true;

        if (allClicked && !popupShown){
            showTopicPopup();
        }
    }

    /**
     * Supplies one tile per vocabulary item from the topic's resources, marking tiles already
     * tapped. It reads the outer activity's preferences, shape, showArticles and textBaseSize
     * directly.
     */
    public class TileAdapter extends BaseAdapter {
        private Context myContext;
        private int bSize;
        private Typeface typeface;
        private Integer myTotal;
        private Double r;
        private LinearLayout.LayoutParams params;
        private String myTopic;

        ////////CONTRUCTOR CLASE////////
        public TileAdapter(Context context, int size, Double r_, Typeface tipografia, Integer t, String topic){
            //GUARDAMOS DATOS EN VARIABLES
            myContext = context;
            r = r_;
            bSize = size;
            typeface = tipografia;
            myTotal = t;
            myTopic = topic;

            //CODIGO DESDE EL CONSTRUCTOR
            //SI HAY DOS COLUMNAS USAR ESTOS PARAMETROS QUE SON MAS GRANDES
            if (prefs.getInt("num_columnas_learn",3) == 2){
                // Tile height is a multiple of the width. Two columns, or three with screenHeight
                // above 7, use 1.1, and other three-column screens use 1.25. With bSize 342 that
                // gives heights of 376 and 427.
                params = new LinearLayout.LayoutParams(bSize, (int)(bSize *1.1));
            }else{
                //SI HAY 3 COLUMNAS
                if (screenHeight > 7){
                    params = new LinearLayout.LayoutParams(bSize, (int)(bSize *1.1));
                }else{
                    params = new LinearLayout.LayoutParams(bSize, (int)(bSize *1.25));
                }
            }

        }

        /**
         * One tile per item. Positions 0..total-1 stand for items 1..total, because item 0 is the
         * topic heading.
         */
        public int getCount(){
            return myTotal;
        }
        /**
         * Items are identified only by position, since the tile contents come from resources named
         * after position+1.
         */
        public Object getItem(int position){
            return position;
        }

        public long getItemId(int position){
            return position;
        }
        /**
         * Builds or recycles a tile, then resets its background, image, text and tag for item
         * position+1, so a recycled view never keeps another item's state.
         */
        public View getView(int position, View convertView, ViewGroup parent){ // para poder mostrar la imagen dentro del imageview

            View grid;

            if (convertView == null){
                grid = new View(myContext);
                LayoutInflater li = getLayoutInflater();
                grid = li.inflate(R.layout.mygrid, parent, false);

            }else{ // sino si la convertView es diferente de null
                grid = convertView;
            }

            LinearLayout ll_hijo = (LinearLayout)grid.findViewById(R.id.llhijo);
            LinearLayout ll_nieto = (LinearLayout)grid.findViewById(R.id.llnieto);

            //SETTEAR FUENTES,FORMAS,NUMEROS...
            LinearLayout shapeBack = (LinearLayout)grid.findViewById(R.id.ll_shape);
            // The grey background is set on every call before the tapped check, so a recycled tile
            // that showed a blue check goes back to grey when its new item was not tapped. The
            // "shape" preference picks the grey variant by suffix.
            shapeBack.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shape, "drawable", getApplicationContext().getPackageName()));

            ll_nieto.setLayoutParams(params);
            ImageView iviewl = (ImageView)grid.findViewById(R.id.iv);
            TextView tviewl = (TextView)grid.findViewById(R.id.tv);

            iviewl.setImageResource(getResources().getIdentifier("@drawable/"+myTopic+(position+1), "drawable", getApplicationContext().getPackageName()));

            // Tiles tapped in earlier visits of this run are restored from their per-item flag.
            if (prefs.getBoolean(topic+"_"+(position+1)+"_clickada", false)){
                shapeBack.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_blue_check", "drawable", getApplicationContext().getPackageName()));
            }

            // With articles on, the article is drawn in grey on the first line and the word on the
            // next line.
            if (showArticles){
                String text = getString(getResources().getIdentifier("@string/"+myTopic+(position+1), "string", getApplicationContext().getPackageName()));
                SpannableString span1 = new SpannableString(getString(getResources().getIdentifier("@string/"+myTopic+(position+1)+"_art", "string", getApplicationContext().getPackageName())));
                span1.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A") ), 0, span1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tviewl.setText(span1);
                tviewl.append("\n"+text);
            }else{
                tviewl.setText(getResources().getIdentifier("@string/"+myTopic+(position+1), "string", getApplicationContext().getPackageName()));
            }

            // The tag holds the 1-based item number used for sound and saved state
            ll_hijo.setTag(position+1);

            ////PARA SETEAR LAS FUENTES
            tviewl.setTypeface(typeface);
            // Two-column tiles size their text from the text base size, while three-column
            // tiles use the usable width r.
            if (prefs.getInt("num_columnas_learn",3) == 2){
                //SI HAY 2 COLUMNAS
                tviewl.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(textBaseSize, tviewl, "Minigame_1_fragment", showArticles));
            }else{
                tviewl.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(r, tviewl, "Learn", showArticles));
            }

            return grid;
        }
    }
}
