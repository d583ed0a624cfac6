/*
 * Shows a learning grid for one topic, where each of the total cells gets a label, picture and
 * sound chosen by resource names built from the topic and the cell number, and tapping a cell
 * plays its sound while shaking it. The first tap on each cell turns it blue and stores that tap
 * in SharedPreferences, so progress survives leaving the screen. Once every cell has been tapped,
 * the screen stores completion flags, adds ten coins with a counting animation and opens a popup
 * whose star level comes from the Statistics table. A popup entry records a choice that launchNext
 * turns into the next activity, while closing the popup returns to Topics_new, and either path may
 * first show an interstitial ad. The visible flag stops delayed steps from touching the screen
 * after onPause, and exiting tells onPause whether this screen left through its own navigation.
 */
package com.weltano.learnfrenchfree.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.wordgame.StatsDatabase;
import app.wordgame.ScreenUtils;
import app.wordgame.TextSizeUtils;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Collections;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class Learn_Numbers extends Activity implements OnClickListener{

    /**
     * One entry per cell in tag order, so index i holds the cell tagged i+1.
     */
    private ArrayList<LinearLayout> cellViews=new ArrayList<LinearLayout>();
    /**
     * Holds the two shake animation ids; they are shuffled once in onCreate to pick one.
     */
    private ArrayList<Integer> animationIds=new ArrayList<Integer>();
    private Typeface boldTypeface, bodyTypeface;
    private LinearLayout headBackground, loadingScreen;
    private FrameLayout adContainer;
    private Animation shakeAnimation, coinAnimation, loadingAnimation;
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    private TextView headText, expText, coinsText, loadingText;
    private ImageView homeButton, loadingCircle, coinIcon, trophyIcon, minigameSpace;
    /**
     * coinsLeft counts down from 10 as awardCoin moves coins; coinCount is the coin total shown on
     * screen.
     */
    private int total, coinsLeft = 10, coinCount;
    private String shapeSuffix, topic;
    private ProgressBar progressBar;
    /**
     * Number of cells marked so far in this round, persisted as topic_numclickados; reaching total
     * closes the round.
     */
    private Integer clickedCount;
    /**
     * exiting is true from onResume until this screen starts its own navigation; visible turns
     * false in onPause and gates every delayed step that touches the screen.
     */
    private Boolean exiting, visible, showArticles;
    /**
     * allClicked keeps the cells disabled after the last tap; launchedFromPopup is set by every
     * popup entry except close; hasDiamond is set when star3 is 1 or 2.
     */
    private boolean allClicked = false, launchedFromPopup = false, hasDiamond  = false;
    /**
     * completed marks a finished round so onResume can show a popup that was missed; popupShown
     * limits the popup to one per instance.
     */
    public boolean completed = false, popupShown = false;
    /**
     * Counts only first-time cell taps made during this instance and is never persisted; a value
     * above two allows an interstitial.
     */
    private int clickCount = 0;

    //dados de preferencias
    private SharedPreferences prefs;

    private FirebaseAnalytics analytics;
	/**
	 * Set once goToTopics has started Topics_new, so that activity is not started again.
	 */
	private boolean navigated = false;
    /**
     * selectedAction is the popup choice that launchNext reads; examType is the exam level name
     * logged for the lineal exam.
     */
    private String selectedAction = "", examType = "";
    
    //sonidos
    SoundPool soundPool;
    /**
     * Indexed by cell tag, with slot 0 holding the topic's own sound.
     */
    int[] soundIds;
    private int coinSoundId;
    private int starSoundId;


    /**
     * Leaves for the topic list with envio set to learn. The navigated flag keeps Topics_new from
     * being started more than once if this method is reached again, while finish still runs every
     * time. exiting is cleared before finish so onPause stores exit_app as false.
     */
    private void goToTopics(){
        soundPool.release();
        exiting = false;
        Intent topics = new Intent(this, Topics_new.class);
        topics.putExtra("envio", "learn");
        if (!navigated) {
            startActivity(topics);
            navigated = true;
        }
        finish();
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Adds ten coins to the stored num_monedas. The write is skipped when the new sum would reach
     * 99999 or more; for example, 99995 stays stored as 99995. The on-screen count still climbs by
     * ten, because awardCoin runs in either case. The reward is logged to analytics first.
     */
    public void rewardCoins() {
    	//le sumo 10 monedas al usuario si no supera el máximo
    	logCoinReward();
        int coins = prefs.getInt("num_monedas", 0) + 10;
        if(coins < 99999) {
            //.editor para almacenar preferencias en memoria
            Editor editor = prefs.edit();
            editor.putInt("num_monedas", coins);
            editor.commit();
        }
        awardCoin();
    }

    /**
     * Moves one coin per call from the trophy counter to the displayed total and posts itself
     * again every 150 ms until coinsLeft reaches zero. Starting from 10, ten calls show coins_num9
     * down to coins_num0 and raise coinCount by ten, for example from 40 to 50, over about 1.35 s.
     * If the screen stops being visible, the chain stops early and coinsLeft keeps its partial
     * value.
     */
    private void awardCoin(){
    	//pasa una moneda a la puntuación y actualiza la puntución
        playCoinSound();
    	coinsLeft = coinsLeft - 1;
        trophyIcon.setImageResource(getResources().getIdentifier("@drawable/coins_num" + coinsLeft, "drawable", getApplicationContext().getPackageName()));
        coinCount = coinCount + 1;
        coinsText.setText(String.valueOf(coinCount));
        if (coinsLeft > 0) {
        	new Handler().postDelayed(new Runnable(){
    			public void run(){
    				if (visible) {
    					awardCoin();
    				}
    			}
    		}, 150);
        }
    }

    /**
     * Disables the first total cells, which is every entry cellViews gets in onCreate, so taps are
     * ignored while a shake plays or once the round is finished.
     */
    private void disableCells() {
        //filtro para evitar clickar doble
        for (int i = 0; i < total; i++){
            cellViews.get(i).setEnabled(false);
        }
    }

    /**
     * Re-enables the cells; the shake listener calls this only while allClicked is false.
     */
    private void enableCells(){
        for (int i = 0; i < total; i++){
            cellViews.get(i).setEnabled(true);
        }
    }

    /**
     * Logs which activity the popup choice leads to as a minijuegos event with the given name, for
     * example minijuego4 for memory.
     */
    private void logMinigame(String minigameName){
        Bundle bundle = new Bundle();
        bundle.putString("name", minigameName);
        analytics.logEvent("minijuegos", bundle);
    }

    /**
     * Logs the fixed +10 coin grant as a monedas_in_out event.
     */
    private void logCoinReward(){
        Bundle bundle = new Bundle();
        bundle.putString("name", "+10");
        analytics.logEvent("monedas_in_out", bundle);
    }
    
    /**
     * Builds the full-screen choice popup once per instance. popupShown blocks a second copy
     * whether the call comes from the completion timer or from onResume. The content depends on
     * the topic: its title, the check marks read from preferences and the star level read from the
     * Statistics table.
     */
    private void showPopup() {
		if(!popupShown){
			popupShown = true;
	        FrameLayout topicSquare;
	        ImageView learn, listening, reading, memory, writing, exam_lineal, stars, close;
	        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
	
	        final View layout = inflater.inflate(R.layout.popup_select_new2, null);
	        final PopupWindow popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	        // Semi-transparent black backdrop. The popup is focusable and has a background
	        // drawable, so the back key dismisses it, which follows the same no-choice path as the
	        // close button.
	        popupWindow.setBackgroundDrawable(new ColorDrawable(0x9F000000));
	        popupWindow.setFocusable(true);
	        popupWindow.setOutsideTouchable(true);
	        popupWindow.setAnimationStyle(R.style.Animation_Popup);

	        StatsDatabase admin = new StatsDatabase(this, "db_LearnFrench", null, 2);
            SQLiteDatabase basedatos = admin.getWritableDatabase();

            // All three queries share one template whose mode word is replaced by a bound ?, so
            // topic is passed as an argument and not pasted into the SQL. Each query returns one
            // star column of the topic's row.
            Cursor fila1 = basedatos.rawQuery("SELECT star1 FROM Statistics WHERE topic=mode ".replace("mode", "?"), new String[]{topic});
            Cursor fila2 = basedatos.rawQuery("SELECT star2 FROM Statistics WHERE topic=mode ".replace("mode", "?"), new String[]{topic});
            Cursor fila3 = basedatos.rawQuery("SELECT star3 FROM Statistics WHERE topic=mode ".replace("mode", "?"), new String[]{topic});

	        ImageView iconLearn = (ImageView) popupWindow.getContentView().findViewById(R.id.iv_topic_select);
            // The popup icon and title use entry 0 of the topic, the same entry the header text
            // and the first sound use.
            iconLearn.setImageResource(getResources().getIdentifier("@drawable/" + topic + "0", "drawable", getApplicationContext().getPackageName()));
            TextView textTitle = (TextView) layout.findViewById(R.id.tv_topic_select);
            textTitle.setTypeface(boldTypeface);
            textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ScreenUtils.getTextBaseSize(Learn_Numbers.this)*0.023));

            // With articles on, the article string sits on its own line above the word; otherwise
            // only the word resource is shown.
            if(showArticles){
                final String content = getString(getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName()));
                String preText = getString(getResources().getIdentifier("@string/" + topic + "0_art", "string", getApplicationContext().getPackageName()));
                SpannableString preText_span = new SpannableString(preText);
                textTitle.setText(preText_span);
                textTitle.append("\n" + content);
            } else textTitle.setText(getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName()));

            ImageView stars4popup = (ImageView) layout.findViewById(R.id.iv_topic_stars_popup);
            ImageView diamond4popup = (ImageView) layout.findViewById(R.id.iv_topic_diamond_popup);
            topicSquare = (FrameLayout) layout.findViewById(R.id.frame_shape_square_topic);
            topicSquare.setBackgroundResource(R.drawable.shape_square_grey_2);
	        learn = (ImageView) layout.findViewById(R.id.learn);
	        listening = (ImageView) layout.findViewById(R.id.listening);
            reading = (ImageView) layout.findViewById(R.id.reading);
	        memory = (ImageView) layout.findViewById(R.id.memory);
	        writing = (ImageView) layout.findViewById(R.id.writing);
	        exam_lineal = (ImageView) layout.findViewById(R.id.exam_lineal);
            stars = (ImageView) layout.findViewById(R.id.stars);
	        
	        
	        // Each check key is a per-topic int; a value of 1 swaps in the ticked icon, and any
	        // other value keeps the plain one.
	        if (prefs.getInt(topic + "listening_check", 0) == 1){
	        	listening.setImageResource(R.drawable.popup_minigames_new2_listening_check);
	        }
	        
	        if (prefs.getInt(topic + "reading_check", 0) == 1){
	        	reading.setImageResource(R.drawable.popup_minigames_new2_reading_check);
	        }
	        
	        if (prefs.getInt(topic + "memory_check", 0) == 1){
	        	memory.setImageResource(R.drawable.popup_minigames_new2_memory_check);
	        }
	        
	        if (prefs.getInt(topic + "writing_check", 0) == 1){
	        	writing.setImageResource(R.drawable.popup_minigames_new2_writing_check);
	        }

            // The learn entry's tick and the star sound are applied when this animation starts,
            // one second after the popup appears, so the finished vocabulary round is marked in
            // view. Nothing runs if the screen is no longer visible by then.
            final Animation in_out_star = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
            in_out_star.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    learn.setImageResource(R.drawable.popup_minigames_new2_vocabulary_check);
                    playStarSound();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

            });

            new Handler().postDelayed(new Runnable(){
                public void run(){
                    if (visible) {
                        learn.startAnimation(in_out_star);
                    }
                }
            }, 1000);

	        if (fila3.moveToFirst() && fila2.moveToFirst()) {
                fila1.moveToFirst();
            }
            /* Recuperamos la información de la tabla */
            if (fila3.getInt(0) == 2) {
                hasDiamond = true;
                stars4popup.setImageResource(R.drawable.topic_4star);
                diamond4popup.setImageResource(R.drawable.topic_diamond);
                exam_lineal.setImageResource(R.drawable.popup_minigames_new2_diamond_check);
                stars.setVisibility(View.VISIBLE);
                examType = "exam_diamond_2";
            } else if (fila3.getInt(0) == 1) {
                hasDiamond = true;
                stars4popup.setImageResource(R.drawable.topic_3star);
                diamond4popup.setImageResource(R.drawable.topic_diamond_grey);
                exam_lineal.setImageResource(R.drawable.popup_minigames_new2_diamond);
                stars.setVisibility(View.VISIBLE);
                examType = "exam_diamond";
            } else if (fila2.getInt(0) == 1) {
                stars4popup.setImageResource(R.drawable.topic_2star);
                exam_lineal.setImageResource(R.drawable.popup_minigames_new2_exam);
                examType = "exam_2star";
            } else if (fila1.getInt(0) == 1) {
                stars4popup.setImageResource(R.drawable.topic_1star);
                exam_lineal.setImageResource(R.drawable.popup_minigames_new2_exam);
                examType = "exam_1star";
            } else {
                stars4popup.setImageResource(R.drawable.topic_0star);
                exam_lineal.setImageResource(R.drawable.popup_minigames_new2_exam);
                examType = "exam";
            }
            // Cursors, database and helper are closed before any button can be tapped, since the
            // listeners only rely on the fields already set.
            fila1.close();
            fila2.close();
            fila3.close();
            basedatos.close();
            admin.close();
	        
	        
	        // Each entry only stores its choice and dismisses the popup. Navigation happens in the
	        // dismiss listener, so every way of closing the popup goes through one place.
	        stars.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

                    launchedFromPopup = true;
                    selectedAction = "3stars";
                    popupWindow.dismiss();
				}
			});
	        
	        learn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    launchedFromPopup = true;
                    selectedAction = "learn";
                    popupWindow.dismiss();
				}
			});
	        
	        listening.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    launchedFromPopup = true;
                    selectedAction = "listening";
                    popupWindow.dismiss();
				}
			});
	        
	        reading.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    launchedFromPopup = true;
                    selectedAction = "reading";
                    popupWindow.dismiss();
				}
			});
	        
	        memory.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    launchedFromPopup = true;
                    selectedAction = "memory";
                    popupWindow.dismiss();
				}
			});
	        
	        writing.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    launchedFromPopup = true;
                    selectedAction = "writing";
                    popupWindow.dismiss();
				}
			});
	        
	        exam_lineal.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    launchedFromPopup = true;
                    selectedAction = "exam_lineal";
                    popupWindow.dismiss();
				}
			});
	        
	        
			// Close dismisses without setting launchedFromPopup, which sends the dismiss path to
			// goToTopics.
			close = (ImageView) layout.findViewById(R.id.close);
			close.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});

            // Runs on every dismissal; onPopupDismissed either shows the interstitial or navigates
            // at once.
            popupWindow.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                        onPopupDismissed();

                    // In the callback below, onAdDismissedFullScreenContent() picks the same destination as the no-ad path in
                    // onPopupDismissed.
                    if (interstitialAd != null){
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                if (!launchedFromPopup){
                                    goToTopics();
                                } else launchNext();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // A failed show is handled like a closed ad, so the user still
                                // reaches a destination.
                                onAdDismissedFullScreenContent();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Clears the field once the ad is displayed, so the same ad object
                                // is not shown again.
                                interstitialAd = null;
                            }
                        });
                    }
                }
            });
	        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
		}
	}

    /**
     * Creates a SoundPool of at most five simultaneous streams, using AudioAttributes on Lollipop
     * and later and the older stream constructor before that. It then loads one raw sound per
     * index. soundIds has total+1 slots: slot 0 is the topic's own sound named topic plus 0, and
     * slots 1 to total match the cell tags, so total 10 loads eleven sounds. The coin and star
     * sounds are loaded as well, and slot 0 is played once 800 ms later.
     */
    private void initSounds() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Si es Lollipop o superior usar el nuevo sonido
            AudioAttributes audio = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setMaxStreams(5) // numero de sonidos a la vez
                    // añadir el atributo de audio creado previamente
                    .setAudioAttributes(audio)
                    .build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0); //objeto sonido clasico

        }

        soundIds = new int[total + 1];
        // load() devuelve el id de sonido
        for (int i = 0; i < total + 1; i++) {
            soundIds[i] = soundPool.load(this, getResources().getIdentifier("@raw/" + topic + i, "raw", getApplicationContext().getPackageName()), 0);
        }
        coinSoundId = soundPool.load(this, R.raw.sound_coin, 0);
        starSoundId = soundPool.load(this, R.raw.star_sound, 0);
        new Handler().postDelayed(new Runnable(){
            public void run(){
                playCellSound(0);
            }
        }, 800);

    }

    /**
     * Index 0 has no cell; any other index shakes cellViews[index - 1] because tags start at 1.
     * The sound plays 200 ms after the shake starts.
     */
    private void playCellSound(final int index) {
        if (index != 0){
             cellViews.get(index - 1).startAnimation(shakeAnimation);
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                soundPool.play(soundIds[index], 1, 1, 1, 0, 1);
            }
        }, 200);
    }

    /**
     * Requested when the round is completed. The field is set on success and cleared on failure,
     * and onPopupDismissed shows an ad only if one has loaded by then, which is three seconds
     * later at the earliest.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }
        });
    }

    /**
     * Shows the interstitial only when one is loaded, the user is not premium and more than two
     * new cells were tapped during this instance. For example, finishing 10 fresh cells gives
     * clickCount 10 and an ad, while tapping only the last 2 after an earlier visit gives
     * clickCount 2 and goes straight on. The loading screen stays behind the ad; without an ad,
     * launchedFromPopup picks launchNext or goToTopics at once.
     */
    public void onPopupDismissed(){
        if (interstitialAd != null && !prefs.getBoolean("isPremium", false) && (clickCount > 2)) {
            interstitialAd.show(this);
            showLoadingScreen();

        } else {
            if (!launchedFromPopup){
                goToTopics();
            } else launchNext();
        }
    }

    public void playCoinSound() {
        soundPool.play(coinSoundId, 1, 1, 1, 0, 1);
    }

    public void playStarSound() {
        soundPool.play(starSoundId, 1, 1, 1, 0, 1);

    }

    private void showLoadingScreen() {
        loadingScreen.setVisibility(View.VISIBLE);

    }

    /**
     * The spinner runs between completing the round and opening the popup; hideLoading stops it
     * again.
     */
    private void showLoadingSpinner(){
           loadingCircle.setVisibility(View.VISIBLE);
           loadingCircle.startAnimation(loadingAnimation);
    }

    private void hideLoading() {
        loadingCircle.setVisibility(View.INVISIBLE);
        loadingCircle.clearAnimation();
    }

    /**
     * Shows the persisted count against total, for example 3/10; the bar's maximum is set to total
     * in onCreate.
     */
    private void updateProgress() {
        progressBar.setProgress(clickedCount);
        expText.setText(clickedCount + "/" + total);
    }

    /**
     * Turns selectedAction into the next activity, and every intent gets the topic as type and
     * total as a String num extra. The learn target depends on the topic: letter_, numero,
     * daysweek and month have their own screens, with numero reopening this one, and any other
     * topic uses Learn. The first matching branch wins; if nothing matches, only the transition
     * runs.
     */
    private void launchNext() {

        soundPool.release();
        Intent m1 = new Intent(this, Minigames.class);
        Intent m2 = new Intent(this, Minigame_2.class);
        Intent exam = new Intent(this, Exam.class);

        Intent learn;
        if (topic.equals("letter_")) {
            learn = new Intent(this, Learn_Abc.class);
        } else if (topic.equals("numero")) {
            learn = new Intent(this, Learn_Numbers.class);
        } else if (topic.equals("daysweek")) {
            learn = new Intent(this, Learn_Daysweek.class);
        } else if (topic.equals("month")) {
            learn = new Intent(this, Learn_Months.class);
        } else {
            learn = new Intent(this, Learn.class);
        }

        learn.putExtra("type", topic);
        learn.putExtra("num", String.valueOf(total));
        m1.putExtra("type", topic);
        m2.putExtra("type", topic);
        exam.putExtra("type", topic);
        m1.putExtra("num", String.valueOf(total));
        m2.putExtra("num", String.valueOf(total));
        exam.putExtra("num", String.valueOf(total));
        exam.putExtra("diamond", false);
        // The lineal exam gets diamond true whenever star3 was 1 or 2 in showPopup.
        if (hasDiamond){
            exam.putExtra("diamond", true);
        }



        // The 3stars entry gets its own Exam intent with 3stars true and diamond false. In every
        // branch exiting is cleared before finish, so onPause treats the exit as this screen's own
        // navigation.
        if (selectedAction.contains("3stars")) { // examen
            Intent exam3star = new Intent(this, Exam.class);
            exam3star.putExtra("type", topic);
            exam3star.putExtra("num", String.valueOf(total));
            exam3star.putExtra("diamond", false);
            exam3star.putExtra("3stars", true);
            exiting = false;
            startActivity(exam3star);
            logMinigame("exam_3star");
            finish();
        } else if (selectedAction.contains("learn")) {
            exiting = false;
            logMinigame("learn");
            startActivity(learn);
            finish();
        } else if (selectedAction.contains("listening")) {
            exiting = false;
            // Listening, memory and writing share Minigames and differ only by the minigame extra
            // 1, 4 or 5; reading uses Minigame_2 without that extra.
            m1.putExtra("minigame", "1");
            startActivity(m1);
            logMinigame("minijuego1");
            finish();
        } else if (selectedAction.contains("reading")){
            exiting = false;
            logMinigame("minijuego2");
            startActivity(m2);
            finish();
        } else if (selectedAction.contains("memory")){
            exiting = false;
            m1.putExtra("minigame", "4");
            logMinigame("minijuego4");
            startActivity(m1);
            finish();
        } else if (selectedAction.contains("writing")){
            exiting = false;
            m1.putExtra("minigame", "5");
            logMinigame("minijuego5");
            startActivity(m1);
            finish();
        } else if (selectedAction.contains("exam_lineal")){
            exiting = false;
            logMinigame(examType);
            startActivity(exam);
            finish();
        }
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }
    
    /**
     * Releases sounds and sets exiting false before leaving, so onPause does not store exit_app
     * as true.
     */
    @Override
	public void onBackPressed (){  // override the phisical return (hardware) button
		soundPool.release();
        exiting = false;
		Intent i = new Intent(this, Topics_new.class);
		i.putExtra("envio", "learn");
		startActivity(i);
		finish();
		overridePendingTransition(R.anim.entrada, R.anim.salida);
	}
    
	@Override
	public void onClick(View v) {
        // Cells are recognised by membership in cellViews, and their tag is the 1-based cell
        // number that picks the sound. Sound and shake play on every tap, but progress changes
        // only while the topic's round is open, meaning vocabulary_check_coins is 0, and only for
        // a cell not yet marked.
        if (cellViews.contains(v)) {
            playCellSound((int)v.getTag());
            final LinearLayout view = (LinearLayout) v;
            if (prefs.getInt(topic + "vocabulary_check_coins", 0) == 0){
                // Key example: topic numero and tag 3 give numero_3_clickada. clickCount counts
                // only first taps made during this instance, and onPopupDismissed uses it to
                // decide on an ad.
                if (prefs.getBoolean(topic + "_" + v.getTag() + "_clickada", false) == false) {
                    clickCount++;
                    //2. cambio el fondo a azul
                    view.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_blue_check", "drawable", getApplicationContext().getPackageName()));
                    //.editor para almacenar preferencias en memoria
                    Editor editor = prefs.edit();
                    editor.putBoolean(topic + "_" + v.getTag() + "_clickada", true);
                    editor.commit();
                    clickedCount = clickedCount + 1;
                    updateProgress();
                    //.editor para almacenar preferencias en memoria
                    Editor editor1 = prefs.edit();
                    // Persisting the count lets onCreate restore the progress bar after the screen
                    // is left.
                    editor1.putInt(topic + "_numclickados", clickedCount);
                    editor1.commit();

                    //3. actualizo el num de clickados en la cabecera y si estan todos clickados abro popup
                    if (clickedCount == total) {
                        Editor editor2 = prefs.edit();
                        editor2.putInt(topic + "vocabulary_check_coins", 1);
                        editor2.commit();
                        //.editor para almacenar preferencias en memoria
                        Editor editor_check = prefs.edit();
                        editor_check.putInt(topic + "vocabulary_check", 1);
                        editor_check.commit();
                        allClicked = true;
                        completed = true;
                        showLoadingSpinner();
                        loadInterstitialAd();
                        // After 1000 ms the coins are granted even if the screen is hidden. Cells
                        // are disabled only when visible, and 2000 ms later the spinner is hidden
                        // and the popup opens, again only if visible; otherwise onResume opens it.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                rewardCoins();
                                if (visible){
                                    disableCells();
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            if (visible) {
                                                hideLoading();
                                                showPopup();
                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }, 1000);

                    }
                }
            }
        } else if (v.getId() == R.id.home) {
            // The home button leaves for the topic list the same way back does, clearing exiting
            // before finish.
            soundPool.release();
            exiting = false;
            Intent i = new Intent(this, Topics_new.class);
            i.putExtra("envio", "learn");
            startActivity(i);
            finish();
            overridePendingTransition(R.anim.entrada, R.anim.salida);
        }
	}
	
	/**
	 * Sets up the screen from the intent's type, the topic, and num, the cell count as a decimal
	 * string. It then resets finished rounds, builds the cells and starts the sounds last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learn_numbers);
        overridePendingTransition(R.anim.entrada, R.anim.salida);
        analytics = FirebaseAnalytics.getInstance(this);
        
        Intent intent = getIntent();

        // Adjust the volume control to custom stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //obtengo las preferencias de la app
        prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        
        //paso 1: selecionar de que subcarpeta tengo que coger las fotos/sonidos y el num de elementos a mostrar
        topic = intent.getStringExtra("type");
        // num arrives as a String and is parsed here; all later loops, the sound array and the
        // progress maximum depend on it.
        total = Integer.parseInt(intent.getStringExtra("num"));
        // Articles are shown unless the preference says otherwise. shapeSuffix is appended to the
        // grey cell shape name, and tipografia 0 selects the Quicksand body font while any other
        // value selects Proxima Nova.
        showArticles = prefs.getBoolean("mostrar_articulos", true);
        shapeSuffix = prefs.getString("shape", "");
        if (prefs.getInt("tipografia", 0) == 0) bodyTypeface = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        else bodyTypeface = Typeface.createFromAsset(getAssets(), "fonts/proxima_nova_regular.otf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf");


        // Text sizes below are fractions of this screen-based size, for example 0.023 for
        // headings.
        final double factor_size = ScreenUtils.getTextBaseSize(this);

        // The coin counter starts from the stored total, which is the base awardCoin counts up
        // from.
        coinCount = prefs.getInt("num_monedas", 0);
        progressBar = (ProgressBar) findViewById(R.id.pBExp);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbblue));
        expText = (TextView) findViewById(R.id.tvExp);
        expText.setTextColor(0xFF0391F4);
        expText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (factor_size*0.021));
        expText.setTypeface(bodyTypeface);
        coinsText = (TextView) findViewById(R.id.tv_num_monedas);
        coinsText.setTypeface(boldTypeface);
        coinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (factor_size*0.014));
        coinIcon = (ImageView) findViewById(R.id.iv_coin);
        trophyIcon = (ImageView) findViewById(R.id.trophy);
        loadingCircle = (ImageView) findViewById(R.id.loading_circle_pb);
        loadingCircle.setVisibility(View.INVISIBLE);
        loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_loading_minigames);
        loadingScreen = (LinearLayout) findViewById(R.id.pantalla_loading);
        loadingText =  (TextView) findViewById(R.id.loading_text);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (factor_size*0.023));
        loadingText.setTypeface(bodyTypeface);
        coinIcon.setImageResource(R.drawable.coin);
        coinsText.setText(String.valueOf(coinCount));
        // A round that was completed and rewarded last time is cleared on entry. The coins flag,
        // the count and every cell flag from 1 to total go back to zero, so the grid starts empty
        // and can be earned again.
        if (prefs.getInt(topic + "vocabulary_check_coins", 0) == 1){
            Editor editor2 = prefs.edit();
            editor2.putInt(topic + "vocabulary_check_coins", 0);
            editor2.commit();
            Editor editor1 = prefs.edit();
            editor1.putInt(topic + "_numclickados", 0);
            editor1.commit();
            for (int i1 = 1; i1 < total + 1; i1++) {
                //.editor para almacenar preferencias en memoria
                Editor editor4 = prefs.edit();
                editor4.putBoolean(topic + "_" + i1 + "_clickada", false);
                editor4.commit();
            }
        }
        minigameSpace = (ImageView) findViewById(R.id.espacio_minijuegos);
        minigameSpace.setVisibility(View.GONE);
        trophyIcon.setVisibility(View.VISIBLE);
        // The trophy starts at ten coins, the amount awardCoin counts down.
        trophyIcon.setImageResource(R.drawable.coins_num10);
        clickedCount = prefs.getInt(topic+"_numclickados", 0);
        // A stored count of at least total, for example 10 stored with total 10, also marks the
        // vocabulary as done and resets the grid and count.
        if (total < clickedCount + 1) {
            Editor editor4 = prefs.edit();
            editor4.putInt(topic + "vocabulary_check", 1);
            editor4.commit();
            Editor editor2 = prefs.edit();
            editor2.putInt(topic + "vocabulary_check_coins", 0);
            editor2.commit();
            Editor editor1 = prefs.edit();
            editor1.putInt(topic + "_numclickados", 0);
            editor1.commit();
            for (int i1 = 1; i1 < total + 1; i1++) {
                //.editor para almacenar preferencias en memoria
                Editor editor = prefs.edit();
                editor.putBoolean(topic + "_" + i1 + "_clickada", false);
                editor.commit();
            }
            clickedCount = 0;
        }
        progressBar.setMax(total);
        updateProgress();
        
        coinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_coin);
        coinAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
                coinIcon.setImageResource(R.drawable.coin_destello);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
                coinIcon.setImageResource(R.drawable.coin);
			}
		});
        
        
        homeButton = (ImageView) findViewById(R.id.home);
        homeButton.setOnClickListener(this);

        headText = (TextView) findViewById(R.id.tv_head);

        // The header shows article and word on one line with no grey span, unlike the cells.
        if(showArticles){
            final String content = getString(getResources().getIdentifier("@string/" + topic + 0, "string", getApplicationContext().getPackageName()));
            String preText = getString(getResources().getIdentifier("@string/" + topic + "0_art", "string", getApplicationContext().getPackageName()));
            SpannableString preText_span = new SpannableString(preText);
            headText.setText(preText_span);
            headText.append(" " + content);
        }
        else headText.setText(getResources().getIdentifier("@string/" + topic + 0, "string", getApplicationContext().getPackageName()));

        headText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (factor_size * 0.023));
        headText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf"));
        headBackground = (LinearLayout) findViewById(R.id.background_head);
        headBackground.setBackgroundResource(R.drawable.shape_head_blue);


        // Cell n, for n from 1 to total, binds the views with ids tvn, ivn and lln, so the layout
        // needs at least total of each. Label, picture and sound all come from resources named
        // topic plus n, for example numero3.
        for(int i = 0; i < total ; i++) {

            TextView contenttext = (TextView) findViewById(getResources().getIdentifier("tv" + (i+1), "id", getPackageName()));
            if(showArticles){
                final String content = getString(getResources().getIdentifier("@string/" + topic + (i+1), "string", getApplicationContext().getPackageName()));
                String preText = getString(getResources().getIdentifier("@string/" + topic + (i+1) + "_art", "string", getApplicationContext().getPackageName()));
                SpannableString preText_span = new SpannableString(preText);
                // Only the cell labels grey the article prefix, and the word follows on a new
                // line.
                preText_span.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, preText_span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                contenttext.setText(preText_span);
                contenttext.append("\n" + content);
            }
            else contenttext.setText(getResources().getIdentifier("@string/" + topic + (i+1), "string", getApplicationContext().getPackageName()));

            contenttext.setTypeface(bodyTypeface);

            // The size comes from TextSizeUtils, given this screen's name and whether articles are
            // shown.
            contenttext.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(factor_size, contenttext, "Learn_Numbers", showArticles));
            ImageView icon = (ImageView) findViewById(getResources().getIdentifier("iv" + (i+1), "id", getPackageName()));
            icon.setImageResource(getResources().getIdentifier("@drawable/" + topic + (i+1), "drawable", getApplicationContext().getPackageName()));

            LinearLayout view = (LinearLayout) findViewById(getResources().getIdentifier("ll" + (i+1), "id", getPackageName()));
            view.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey" + shapeSuffix, "drawable", getApplicationContext().getPackageName()));

            // Cells are added in order, so cellViews index i holds the cell tagged i+1.
            cellViews.add(view);
            view.setOnClickListener(this);
            view.setTag(i+1);

            // Restores the blue check for cells tapped on an earlier visit.
            if (prefs.getBoolean(topic+ "_" + (i+1) + "_clickada", false) == true){
            	view.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_blue_check", "drawable", getApplicationContext().getPackageName()));
            }

        }  // end for (
        
        

		animationIds.add(R.anim.vibrate2); // acabo de añadir las dos en mi arrayLista
		animationIds.add(R.anim.in_out2);


		// Shuffling the two ids picks one shake animation at random for the whole visit.
		Collections.shuffle(animationIds); // hago el shuffle que lo desordena
		shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), animationIds.get(0));
        // Cells are disabled while the animation runs and re-enabled 100 ms after it ends, so only
        // one tap animates at a time. Once allClicked is set, they stay disabled.
        shakeAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                disableCells();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable(){
                    public void run(){
                        if (!allClicked) {
                            enableCells();
                        }
                    }
                }, 100);
            }
        });

        // Premium users get no banner; everyone else gets an anchored adaptive banner sized by
        // getAdSize.
        if (!prefs.getBoolean("isPremium", false)){
            adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(getString(R.string.banner_id_topics));
            adContainer.addView(bannerAd);

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Get the ad size from our helper function.
            AdSize adSize = getAdSize();

            bannerAd.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(this)));

            bannerAd.setAdSize(adSize);

            // Start loading the ad in the background.
            bannerAd.loadAd(adRequest);
        }

        // Sounds are loaded last, after topic and total are known, because the array size and the
        // resource names depend on them.
        initSounds();
	}

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example, 1080 px at
     * density 2.75 gives 392 dp after truncation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Obetener el tamaño apropiado para el anuncio
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * exiting is set true in onResume and false just before each navigation this screen starts
     * itself.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    /**
     * exiting is still true when the screen is left without its own navigation, for example by the
     * home key, and then exit_app is stored true. When this screen navigated, exiting is false, so
     * the sound pool is released and exit_app is stored false. Setting visible to false stops the
     * pending coin and popup steps.
     */
    @Override
	protected void onPause() {
		super.onPause();
        if (!exiting) {
            soundPool.release();
            Editor editor = prefs.edit();
            editor.putBoolean("exit_app", false);
            editor.commit();
        } else {
            Editor editor = prefs.edit();
            editor.putBoolean("exit_app", true);
            editor.commit();
        }
		visible = false;
	}

	@Override
    public void onResume() {
        super.onResume();
        exiting = true;
        Editor editor = prefs.edit();
        editor.putBoolean("exit_app", false);
        editor.commit();
        visible = true;
        if (completed && !popupShown) {
            showPopup();
        }
    }
}
