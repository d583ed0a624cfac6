/*
 * Runs one trophy exam as an activity: onCreate builds a shuffled pool of word questions from the
 * TopicData lists for the chosen trophy, filters it, and shows one question fragment at a time,
 * with question types taken from a shuffled type order. The fragments report back through the
 * GameCallback methods, mainly onCompleted and onMistake, which advance counters, move on to the
 * next question or end the run. In diamond mode a single countdown budget covers the whole run, is
 * rebuilt for each question and is paused and resumed with the activity. A finished run writes its
 * result to the Trophy table and shows a summary popup. Closing that popup leads, after an
 * optional interstitial ad, either back to Topics_new or to a fresh instance of this activity.
 */
package com.weltano.learnfrenchfree.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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
import app.wordgame.TopicData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class Exam_trophy extends FragmentActivity implements GameCallback {

	/**
	 * Holds "bronze", "silver" or any other value, which is handled like gold; it picks the
	 * question count, the word list and every drawable and string name built with getIdentifier.
	 */
	private String trophyType;
	private SharedPreferences prefs;
	/**
	 * Read from the "num_preguntas" preference; 1 or 2 cuts bronze from 15 to 10 questions, and
	 * only 2 cuts silver from 25 to 20.
	 */
	private int questionsSetting;
	private FrameLayout timerLayout;
	private TextView timerText;
	private Typeface titleTypeface, bodyTypeface;
	private ImageView minigameSpace,coinImage, trophyImage, bubbleIcon, extraLifeIcon;
	private TextView experienceText, headText, coinsText, loadingText;
	private LinearLayout headBackground, examBackground, experienceBackground,loadingScreen;
	private ProgressBar experienceBar, timerBar;
	private double textBaseSize;
	private Animation coinAnimation, coinSendAnimation,extraLifeAnimation;
	/**
	 * correctCount counts every answered question, because onMistake increments it too, so a run
	 * ends when it reaches totalQuestions. mistakeLimit starts at 1 and becomes 2 once the extra
	 * life is taken. questionSetIndex and typeIndex are cursors into questionSets and typeOrder.
	 */
	private int questionSetIndex,typeIndex, totalQuestions, correctCount, mistakeCount, coins, mistakeLimit,nextType;
	/**
	 * failedByWrong and failedByTime are passed on through restartActivity, and the next instance
	 * reads them in onCreate to offer the extra life or the extra-time bubble.
	 */
	private boolean completedDiamond=false,completedBefore=false, playAgain=false, failedByWrong, failedByTime, timeUp=false,gameEnded,timerWarning;
	/**
	 * Boxed Boolean that is set from the intent in onCreate and unboxed by every if that checks
	 * it.
	 */
	private Boolean diamondMode;
	private AdView adView;
	private FrameLayout adContainer;
	public boolean exitingApp, fragmentShown, popupShown=false;
	/**
	 * 0 while the run is going, 1 after a loss and 2 after a win; onResume uses it to show the
	 * popup again if the delayed call was skipped during a pause.
	 */
	public int finishResult=0;
	private InterstitialAd interstitialAd;
	/**
	 * False between onPause and onResume. Every delayed Handler runnable checks it, so work posted
	 * before a pause does nothing if it fires while the screen is paused.
	 */
	public boolean activityActive=true;
	/**
	 * Set on the first navigation, so a second call to exitToTopics or restartActivity does not
	 * start another activity.
	 */
	private boolean navigating = false;
	int noNoSoundId, bamWrongSoundId,wellDoneSoundId,diamondSoundId,coinsSoundId,coinSoundId,starSoundId,rewardedSoundId;
	private int feedbackDelayMs;
	SoundPool soundPool;
	private boolean timerStarted=false;
	/**
	 * timeLimitMs is the budget for the whole diamond run and not for one question: each timer
	 * runs for timeLimitMs minus timeUsedMs, and timeUsedMs is only zeroed in resetTimerProgress.
	 */
	private int timeLimitMs, timeUsedMs;
	private CountDownTimer questionTimer;
	private Animation bubbleAnimation;
	/**
	 * Makes the extra-time bubble appear at most once per activity instance.
	 */
	private Boolean bubbleUsed = false;
	private FirebaseAnalytics analytics;
	/**
	 * Parallel lists copied from TopicData, with a word key and, as a string, how many numbered
	 * variants that word has.
	 */
	ArrayList<String> questionWords, questionCounts;
	/**
	 * Each entry is [word key, variant count, chosen variant number], all as strings.
	 */
	private ArrayList<ArrayList<String>> questionSets;
	/**
	 * 36 entries made of four separately shuffled runs of the types 1 to 9.
	 */
	private ArrayList<Integer> typeOrder;
	/**
	 * Three-element array that advanceQuestionSet overwrites in place; createQuestionFragment
	 * copies its values into the fragment's Bundle.
	 */
	String[] currentQuestion;
	/**
	 * One SoundPool id per question, where index i belongs to questionSets entry i.
	 */
	ArrayList<Integer> soundIds = new ArrayList<Integer>();


	/**
	 * finishOrShowAd calls this right after showing an interstitial, so the loading layout covers
	 * the exam.
	 */
	private void showLoading() {
		loadingScreen.setVisibility(View.VISIBLE);
	}


	/**
	 * Leaves for Topics_new with "exam_trophy" as the origin. A perfect run, every question
	 * answered with no mistake, adds 3 to "my_num_estrellas_valoracion" and sets usuario_contento
	 * on the intent.
	 */
	private void exitToTopics() {
		bubbleIcon.clearAnimation();
		extraLifeIcon.clearAnimation();
		soundPool.release();
		exitingApp = false;

		Intent intent  = new Intent(Exam_trophy.this, Topics_new.class);
		intent.putExtra("envio", "exam_trophy");

		if (correctCount == totalQuestions && mistakeCount == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("my_num_estrellas_valoracion",prefs.getInt("my_num_estrellas_valoracion",0)+3);
			editor.commit();
			intent.putExtra("usuario_contento",true);
		}

		if (!navigating) {
			startActivity(intent);
			navigating = true;
		}
		// finish and the transition run even when navigating was already set, so a repeated call
		// still closes this screen without starting Topics_new twice.
		finish();
		overridePendingTransition(R.anim.entrada, R.anim.salida);

	}


	/**
	 * Builds a new timer but does not start it; every caller follows this with
	 * questionTimer.start(). It runs for the budget still left, ticking every 10 ms, so with a
	 * bronze budget of 60000 ms and 15000 ms used the new timer lasts 45000 ms.
	 */
	private void startQuestionTimer() {
		timerWarning = false;
		questionTimer = new CountDownTimer(timeLimitMs - timeUsedMs, 10) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Progress is the remaining time in ms, measured against a bar maximum that
				// resetTimerProgress sets to timeLimitMs.
				timerBar.setProgress((int) (millisUntilFinished));
				// Shows whole seconds rounded up: 9500 ms left gives 9 + 1 = 10, and 400 ms left
				// gives 1.
				timerText.setText(String.valueOf((int) (millisUntilFinished / 1000) + 1));
				// Keeping timeUsedMs current lets a cancelled timer be rebuilt later from the same
				// point.
				timeUsedMs = timeLimitMs - (int) millisUntilFinished;
				// Under 10 seconds the timer turns red and the text grows, once per timer, because
				// timerWarning is reset each time a timer is built.
				if (millisUntilFinished < 10000) {
					if (!timerWarning) {
						timerText.setTextColor(Color.RED);
						timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));
						timerBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_ring_timer_red));
						timerWarning = true;
						// The extra-time bubble is offered only when the previous run was lost on
						// time and the bubble has not been used in this run.
						if (failedByTime && !bubbleUsed) {
							bubbleUsed = true;
							bubbleIcon.setEnabled(true);
							bubbleIcon.setVisibility(View.VISIBLE);
							bubbleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bubble_star);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if (activityActive) {
										bubbleIcon.startAnimation(bubbleAnimation);
									}
								}
							}, 200);
							// Cancels the running timer and adds 20000 ms to the budget, then
							// builds a new timer from what remains. With a 60000 ms budget and
							// 52000 ms used, the new timer runs for 28000 ms. It then restores the
							// trophy colour and the normal text size.
							bubbleIcon.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(questionTimer!=null) {
										questionTimer.cancel();
									}
									timeLimitMs += 20000;
									startQuestionTimer();
									questionTimer.start();
									if (trophyType.equals("bronze")) {
										timerText.setTextColor(0xFFE55E21);
										timerBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_ring_timer_bronze));
									} else if (trophyType.equals("silver")) {
										timerText.setTextColor(0xFF626D7F);
										timerBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_ring_timer_silver));
									} else {
										timerText.setTextColor(0xFFFF9801);
										timerBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_ring_timer_gold));
									}
									timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.016));
									timerWarning = false;
									playStarSound();
									bubbleIcon.setVisibility(View.GONE);
									bubbleIcon.setEnabled(false);
									bubbleIcon.clearAnimation();

									Bundle params = new Bundle();
									params.putString("name", "TIEMPO_EXTRA_diamond_"+trophyType);
									analytics.logEvent("ayuda_extra", params);
								}
							});
						}
					}
				}
			}

			@Override
			public void onFinish() {
				// When time runs out, every view inside the question container is disabled so that
				// no more answers can come in. The run is marked lost on time, and that flag is
				// carried into a restart. The loss popup follows after 2 seconds.
				FrameLayout fl = findViewById(R.id.fl_fragment_dinamico);
				setEnabledRecursive(false, fl);
				timeUp = true;
				// Setting progress to the full budget fills the ring at the end.
				timerBar.setProgress(timeLimitMs);
				gameEnded = true;
				trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_" +trophyType+"_diamond_grey", "drawable", getApplicationContext().getPackageName()));
				timerText.setText(String.valueOf(0));
				bubbleIcon.setVisibility(View.GONE);
				bubbleIcon.setEnabled(false);
				bubbleIcon.clearAnimation();
				extraLifeIcon.setVisibility(View.GONE);
				extraLifeIcon.setEnabled(false);
				extraLifeIcon.clearAnimation();
				failedByTime = true;
				soundPool.play(bamWrongSoundId, 1, 1, 1, 0, 1);
				Bundle params = new Bundle();
				params.putString("name", trophyType+"_fallo_tiempo");
				analytics.logEvent("exam_trophy", params);
				finishResult = 1;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (activityActive) {
							showFinishPopup(false);
						}
					}
				}, 2000);
			}
		};

	}

	/**
	 * Walks the tree depth first and changes only the descendants of vg, not vg itself.
	 */
	private void setEnabledRecursive(boolean enabled, ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			child.setEnabled(enabled);
			if (child instanceof ViewGroup) {
				setEnabledRecursive(enabled, (ViewGroup) child);
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Stores exitingApp under "exit_app" when leaving the screen.
		if (exitingApp==false){
			SharedPreferences.Editor editor= prefs.edit();
			editor.putBoolean("exit_app",false);
			editor.commit();
		}else{
			SharedPreferences.Editor editor= prefs.edit();
			editor.putBoolean("exit_app",true);
			editor.commit();
		}

		// Cancelling keeps the countdown from running while paused. timeUsedMs keeps the time
		// used, so the timer built on resume carries on from that point.
		if (diamondMode) {
			if(questionTimer!=null) {
				questionTimer.cancel();
			}
		}

		// onResume reads this false value before setting it back to true, and uses it to tell that
		// a pause happened.
		activityActive=false;

	}


	@Override
	public void onResume() {
		super.onResume();

		// If showQuestion's delayed runnable fired during a pause, it skipped the fragment and
		// left fragmentShown false, so the current question is shown again after 1500 ms.
		if (!fragmentShown) {
			showQuestion(nextType, currentQuestion, 1500);
		}

		// A game that ended during a pause skipped its delayed popup; finishResult says whether
		// the loss or the win popup is owed.
		if(!popupShown) {
			if (finishResult == 1) {
				showFinishPopup(false);
			} else if (finishResult == 2) {
				showFinishPopup(true);
			}
		}
		// activityActive starts out true, so it is false here only after a real pause; the timer
		// is rebuilt only for a diamond run that is still going and whose timer was set up in
		// onCreate.
		if (diamondMode && !activityActive && !gameEnded && timerStarted) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (activityActive) {
						if (questionTimer != null) {
							questionTimer.cancel();
						}
						startQuestionTimer();
						questionTimer.start();
					}
				}
			}, 1000);
		}

		// exitingApp turns true here; each shown question and exitToTopics set it back to false,
		// and onPause stores whatever value it holds.
		exitingApp=true;
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("exit_app",false);
		editor.commit();
		activityActive=true;
	}

	/**
	 * Logs the fixed "-5" change that matches the five coins onHelpUsed takes.
	 */
	private void logCoinSpend() {
		Bundle params = new Bundle();
		params.putString("name", "-5");
		analytics.logEvent("monedas_in_out", params);
	}


	/**
	 * Returns false between onPause and onResume.
	 */
	@Override
	public boolean isReady() {
		return activityActive;
	}


	/**
	 * Called when a fragment uses a paid help. It logs the help under a name that includes the
	 * mode and trophy, then charges five coins. The coin display counts down over 750 ms, and the
	 * balance is only changed and stored when that countdown finishes.
	 */
	@Override
	public void onHelpUsed(String helpName) {
		if (diamondMode) {
			Bundle params = new Bundle();
			params.putString("name", helpName + "_diamond_" + trophyType);
			analytics.logEvent("monedas_ayuda", params);
		} else {
			Bundle params = new Bundle();
			params.putString("name", helpName + "_trophy_" + trophyType);
			analytics.logEvent("monedas_ayuda", params);
		}
		logCoinSpend();
		// counts the coin display down by 5 while the coin animation runs
		final CountDownTimer coinTimer = new CountDownTimer(750, 10) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division counts down in 150 ms steps: with 40 coins, 600 ms left shows
				// 40 - (5 - 4) = 39, and under 150 ms left shows 35.
				coinsText.setText(String.valueOf(coins - (5 - millisUntilFinished / 150)));
			}

			@Override
			public void onFinish() {
				// The field and the "num_monedas" preference change together here, after the
				// display has already reached the new value.
				coins = coins - 5;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("num_monedas", coins);
				editor.commit();
			}
		};
		coinImage.startAnimation(coinSendAnimation);
		// Starts the countdown and the coin sound 150 ms after the coin-send animation begins.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (activityActive) {
					coinTimer.start();
					playCoinsSound();
				}
			}
		}, 150);
	}


	/**
	 * Converts the screen width from pixels to dp for the adaptive banner; 1080 px at a density of
	 * 2.75 gives 392 dp.
	 */
	private AdSize getAdSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);
		// banner size for the screen width in dp
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}


	/**
	 * popupShown makes this run only once per activity, even though onResume and several delayed
	 * runnables can call it. It builds a full-screen popup with star, diamond and coin totals,
	 * picks images by mode and result, and on dismissal hands off to finishOrShowAd.
	 */
	private void showFinishPopup(final boolean wins) {

		if (!popupShown) {

			popupShown = true;

			LayoutInflater inflater = getLayoutInflater();
			@SuppressLint("InflateParams") final View popupView = inflater.inflate(R.layout.popup_finishtrophy, null);

			// create the popup window
			final int width = ViewGroup.LayoutParams.MATCH_PARENT;
			final int height = ViewGroup.LayoutParams.MATCH_PARENT;
			final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

			// A semi-transparent dark background dims the exam behind the popup.
			popupWindow.setBackgroundDrawable(new ColorDrawable(0x9F000000));
			// lets taps outside the popup also dismiss it
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);

			LinearLayout ll_diamond_stars_coins = (LinearLayout) popupView.findViewById(R.id.ll_diamond_stars_coins);
			LinearLayout linear_diamond_final = (LinearLayout) popupView.findViewById(R.id.linear_diamond_final);

			TextView tv_stars = (TextView) popupView.findViewById(R.id.tv_stars);
			TextView tv_stars2 = (TextView) popupView.findViewById(R.id.tv_stars2);

			TextView tv_diamonds = (TextView) popupView.findViewById(R.id.tv_diamonds);
			TextView tv_diamonds2 = (TextView) popupView.findViewById(R.id.tv_diamonds2);

			ImageView iv_coins = (ImageView) popupView.findViewById(R.id.iv_coins);
			ImageView iv_coins2 = (ImageView) popupView.findViewById(R.id.iv_coins2);


			TextView tv_coins = (TextView) popupView.findViewById(R.id.tv_coins);
			TextView tv_coins2 = (TextView) popupView.findViewById(R.id.tv_coins2);

			TextView [] tv_popup = {tv_stars,tv_stars2,tv_diamonds,tv_diamonds2,tv_coins,tv_coins2};

			for (TextView tv : tv_popup) {
				tv.setTypeface(titleTypeface);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));
			}

			SQLiteOpenHelper admin = new StatsDatabase(this, "db_LearnFrench", null, 2);
			SQLiteDatabase bd = admin.getWritableDatabase();

			// Each Statistics row counts once for each star column that matches, and star3=2
			// counts as both a star and a diamond; a row with star1=1, star2=1 and star3=2 adds 3
			// stars and 1 diamond.
			Cursor fila1 = bd.rawQuery("SELECT * FROM Statistics WHERE star1=1 ", null);
			Cursor fila2 = bd.rawQuery("SELECT * FROM Statistics WHERE star2=1 ", null);
			Cursor fila3 = bd.rawQuery("SELECT * FROM Statistics WHERE star3=1 ", null);
			Cursor fila4 = bd.rawQuery("SELECT * FROM Statistics WHERE star3=2 ", null);

			int starCount=0, diamondCount=0;

			// The counts are summed only if at least one cursor has a row; otherwise both stay 0,
			// which is what the sum would give anyway.
			if (fila1.moveToFirst() || fila2.moveToFirst() || fila3.moveToFirst() || fila4.moveToFirst()) {
				starCount = fila1.getCount() + fila2.getCount() + fila3.getCount() + fila4.getCount();
				diamondCount = fila4.getCount();
			}

			fila1.close();
			fila2.close();
			fila3.close();
			fila4.close();

			bd.close();
			admin.close();

			tv_stars.setText(String.valueOf(starCount));
			tv_diamonds.setText(String.valueOf(diamondCount));
			// The coin total is read from preferences, so it reflects the last value stored by
			// onHelpUsed's countdown.
			tv_coins.setText(String.valueOf(prefs.getInt("num_monedas", 0)));

			tv_stars2.setText(String.valueOf(starCount));
			tv_diamonds2.setText(String.valueOf(diamondCount));
			tv_coins2.setText(String.valueOf(prefs.getInt("num_monedas", 0)));

			//close the popup window on button click
			ImageView closeButton = (ImageView) popupView.findViewById(R.id.close);
			ImageView buttonPlayAgain = (ImageView) popupView.findViewById(R.id.reload);
			ImageView buttonPlayDiamond = (ImageView) popupView.findViewById(R.id.play_diamond);
			ImageView iv_trophy = (ImageView) popupView.findViewById(R.id.iv_trophy_popup);
			ImageView imageView_confetti = (ImageView) popupView.findViewById(R.id.imageview_confetti);
			ImageView iv_diamond_final = (ImageView) popupView.findViewById(R.id.iv_diamond_final);

			ImageView oculto_diamante_conseguido1 = (ImageView) popupView.findViewById(R.id.oculto_diamante_conseguido1);
			ImageView oculto_diamante_conseguido2 = (ImageView) popupView.findViewById(R.id.oculto_diamante_conseguido2);

			// Grey images are the defaults; the branches below and the win animations replace
			// them.
			iv_trophy.setImageResource(getResources().getIdentifier("@drawable/trophy_" + trophyType + "_grey", "drawable", getApplicationContext().getPackageName()));
			buttonPlayAgain.setImageResource(getResources().getIdentifier("@drawable/popup_button_reload_" + trophyType, "drawable", getApplicationContext().getPackageName()));
			iv_diamond_final.setImageResource(getResources().getIdentifier("@drawable/trophy_" + trophyType + "_diamond_grey", "drawable", getApplicationContext().getPackageName()));

			// A diamond win hides the trophy and the replay button and shows the diamond panel
			// instead; a diamond loss shows the grey diamond trophy.
			if(diamondMode) {
				if (wins) {
					iv_trophy.setVisibility(View.INVISIBLE);
					buttonPlayAgain.setVisibility(View.INVISIBLE);
					linear_diamond_final.setVisibility(View.VISIBLE);
					oculto_diamante_conseguido1.setVisibility(View.VISIBLE);
					oculto_diamante_conseguido2.setVisibility(View.VISIBLE);
					ll_diamond_stars_coins.setVisibility(View.INVISIBLE);
				} else if (timeUp) {
					iv_trophy.setImageResource(getResources().getIdentifier("@drawable/trophy_" + trophyType + "_diamond_grey", "drawable", getApplicationContext().getPackageName()));
				} else {
					iv_trophy.setImageResource(getResources().getIdentifier("@drawable/trophy_" + trophyType + "_diamond_grey", "drawable", getApplicationContext().getPackageName()));
				}
			}

			// After a normal win the diamond button is offered. It sets playAgain and diamondMode,
			// so the dismissal restarts this exam with diamond set to true.
			if (!diamondMode && wins) {
				buttonPlayDiamond.setVisibility(View.VISIBLE);
				buttonPlayDiamond.setImageResource(getResources().getIdentifier("@drawable/popup_button_diamond_" + trophyType, "drawable", getApplicationContext().getPackageName()));
				buttonPlayAgain.setVisibility(View.VISIBLE);
				buttonPlayDiamond.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playAgain = true;
						diamondMode = true;
						popupWindow.dismiss();
					}
				});
			}

			// When it starts, this animation swaps the grey trophy for the coloured one and plays
			// the diamond sound; only a normal win starts it, 500 ms after the popup opens.
			Animation starAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
			starAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					iv_trophy.setImageResource(getResources().getIdentifier("@drawable/trophy_" + trophyType, "drawable", getApplicationContext().getPackageName()));
					playDiamondSound();
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			if (!diamondMode && wins) {
				imageView_confetti.setImageResource(R.drawable.popup_confetti);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (activityActive) {
							iv_trophy.startAnimation(starAnimation);
						}
					}
				}, 500);
			}

			// Same effect for the diamond image, used only after a diamond win.
			Animation diamondAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
			diamondAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					iv_diamond_final.setImageResource(getResources().getIdentifier("@drawable/trophy_" + trophyType + "_diamond", "drawable", getApplicationContext().getPackageName()));
					playDiamondSound();
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			if (diamondMode && wins) {
				imageView_confetti.setImageResource(R.drawable.popup_confetti);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (activityActive) {
							iv_diamond_final.startAnimation(diamondAnimation);
						}
					}
				}, 500);
			}

			// A replay also sets playAgain, which makes the dismiss restart this exam rather
			// than go back to the topics.
			buttonPlayAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playAgain = true;
					popupWindow.dismiss();
				}
			});

			// Closing leaves playAgain as it was, so after a plain close the dismissal goes back
			// to the topics.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});

			// set the listener

			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					finishOrShowAd();
					if (interstitialAd != null) {
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							// leaves the screen once the ad is closed
							@Override
							public void onAdDismissedFullScreenContent() {
								if (playAgain) {
									restartActivity();
								}else {
									exitToTopics();
								}
							}
							// the shown ad can not be shown again
							@Override
							public void onAdShowedFullScreenContent() {
								// Dropping the reference after the ad is shown means any later
								// finishOrShowAd call takes the path without an ad.
								interstitialAd = null;
							}
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// An ad that fails to show is handled like a closed one, so the
								// screen still moves on.
								onAdDismissedFullScreenContent();
							}
						});
					}
				}
			});

			// show the popup

			popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);


		}

	}


	/**
	 * Only onCreate calls this; it zeroes the used time and sets the ring's maximum to the run's
	 * budget.
	 */
	private void resetTimerProgress() {
		timeUsedMs = 0;
		timerBar.setMax(timeLimitMs);
		timerBar.setProgress(timeUsedMs);
	}

	/**
	 * Builds a five-stream SoundPool, using AudioAttributes from API 21 and the older constructor
	 * below that. It loads one word sound for each of the first totalQuestions question sets, so
	 * soundIds index i matches questionSets index i, and then loads the effect sounds. Loading
	 * happens in the background; the ids come back at once.
	 */
	private void loadSounds() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.setUsage(AudioAttributes.USAGE_GAME)
					.build();
			soundPool = new SoundPool.Builder()
					.setMaxStreams(5)
					.setAudioAttributes(audioAttributes)
					.build();
		} else {
			//noinspection deprecation
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		}

		// Needs questionSets to hold at least totalQuestions entries after the filtering in
		// onCreate; each raw sound is named word key plus variant number.
		for (int i = 0; i < totalQuestions; i++) {
			String wordName = questionSets.get(i).get(0);
			String wordNumber = questionSets.get(i).get(2);
			soundIds.add(soundPool.load(this, getResources().getIdentifier("@raw/" + wordName + wordNumber, "raw", getApplicationContext().getPackageName()), 0));
		}

		coinsSoundId = soundPool.load(this, R.raw.sound_coins, 0);
		coinSoundId = soundPool.load(this, R.raw.sound_coin, 0);
		noNoSoundId = soundPool.load(this, R.raw.no_no, 0);
		starSoundId = soundPool.load(this, R.raw.star_sound, 0);
		bamWrongSoundId = soundPool.load(this, R.raw.bam_wrong, 0);
		wellDoneSoundId = soundPool.load(this, R.raw.well_done, 0);
		diamondSoundId = soundPool.load(this, R.raw.sound_diamante, 0);
		rewardedSoundId = soundPool.load(this, R.raw.rewarded_ok, 0);
	}

	/**
	 * Puts the type at typeIndex into nextType and moves the cursor on, wrapping after the last
	 * entry: with 36 entries, index 35 is used and the cursor goes back to 0.
	 */
	private void advanceTypeIndex() {
		int type = typeOrder.get(typeIndex);
		typeIndex++;
		if (typeIndex == typeOrder.size()) {
			typeIndex = 0;
		}
		nextType = type;
	}

	/**
	 * Copies the set at questionSetIndex into currentQuestion and only then increments the index,
	 * so the index afterwards is one past the question being shown. The first question is read
	 * from index 0 and leaves the index at 1.
	 */
	private void advanceQuestionSet() {
		currentQuestion[0] = questionSets.get(questionSetIndex).get(0);
		currentQuestion[1] = questionSets.get(questionSetIndex).get(1);
		currentQuestion[2] = questionSets.get(questionSetIndex).get(2);
		questionSetIndex++;
		if (questionSetIndex == questionSets.size()) {
			questionSetIndex = 0;
		}
	}

	private void updateProgress() {
		experienceBar.setProgress(correctCount);
		experienceText.setText(correctCount + "/" + totalQuestions);
	}

	/**
	 * Maps a question type to a fragment and its arguments: 1 to 3 use LevelQuestionFragment with
	 * difficulty 1 to 3, 4 and 5 PlainQuestionFragment, 6 and 7 MinigameFragment, and 8 to 10
	 * WordPhotoFragment with difficulty 1.
	 */
	private Fragment createQuestionFragment(Bundle arguments, int questionType, String[] currentQuestion) {
		Fragment fragment;
		switch (questionType) {
			case 1:
				fragment = new LevelQuestionFragment();
				// The variant number is stored as a string in currentQuestion and parsed here.
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("level", 2);
				arguments.putInt("difficult", 1);
				break;
			case 2:
				fragment = new LevelQuestionFragment();
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("level", 2);
				arguments.putInt("difficult", 2);
				break;
			case 3:
				fragment = new LevelQuestionFragment();
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("level", 2);
				arguments.putInt("difficult", 3);
				break;
			case 4:
				fragment = new PlainQuestionFragment();
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("level", 2);
				break;
			case 5:
				fragment = new PlainQuestionFragment();
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("level", 2);
				break;
			case 6:
				fragment = new MinigameFragment();
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("level", 2);
				break;
			case 7:
				fragment = new MinigameFragment();
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("level", 2);
				break;
			case 8:
				fragment = new WordPhotoFragment();
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("difficult", 1);
				break;
			case 9:
				fragment = new WordPhotoFragment();
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("difficult", 1);
				break;
			case 10:
				fragment = new WordPhotoFragment();
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("difficult", 1);
				break;
			default:
				fragment = new MinigameFragment();
				arguments.putInt("num_word", Integer.valueOf(currentQuestion[2]));
				arguments.putInt("level", 2);
		}
		// Arguments shared by every type. posicion_array is the already incremented set index, so
		// for a question taken from index 0 it is 1, and playWordSound(1) plays soundIds.get(0).
		arguments.putString("type_trophy", trophyType);
		arguments.putString("type", currentQuestion[0]);
		arguments.putInt("num", Integer.valueOf(currentQuestion[1]));
		arguments.putBoolean("exam", true);
		arguments.putBoolean("trofeo", true);
		arguments.putInt("posicion_array", questionSetIndex);
		arguments.putBoolean("mostrar_articulos", prefs.getBoolean("mostrar_articulos",true));
		// hands the arguments to the fragment
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Starts a fresh exam for the same trophy. It passes the current diamondMode, which the
	 * popup's diamond button may have just set, and both failure flags, which the new onCreate
	 * reads to offer helps.
	 */
	private void restartActivity() {
		soundPool.release();
		Intent intent = new Intent(Exam_trophy.this, Exam_trophy.class);
		intent.putExtra("type", trophyType);
		intent.putExtra("diamond", diamondMode);
		intent.putExtra("fallo_respuesta_incorrecta", failedByWrong);
		intent.putExtra("fallo_por_tiempo", failedByTime);
		if (!navigating) {
			startActivity(intent);
			navigating = true;
		}
		finish();
		overridePendingTransition(R.anim.entrada, R.anim.salida);
	}

	/**
	 * fragmentShown stays false until the runnable has swapped in the fragment, so a question
	 * skipped during a pause is shown again by onResume. In diamond mode the timer is rebuilt from
	 * the remaining budget just before the new fragment appears.
	 */
	private void showQuestion(final int questionType, final String[] currentQuestion, int delayMs) {
		fragmentShown = false;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (activityActive) {
					if (diamondMode) {
						if (questionTimer != null) {
							questionTimer.cancel();
						}
						startQuestionTimer();
						questionTimer.start();
					}
					fragmentShown = true;
					// exitingApp is cleared each time a question is put on screen.
					exitingApp=false;
					Bundle arguments = new Bundle();
					Fragment fragment = createQuestionFragment(arguments, questionType, currentQuestion);
					// puts the next question in place of the current one
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fl_fragment_dinamico, fragment);
					fragmentTransaction.commit();
				}
			}
		}, delayMs);
	}

	/**
	 * A diamond win writes complete=2. A normal win writes complete=1 only when the trophy is not
	 * already at 2, so a diamond result is never lowered. onCreate reads back these same values.
	 */
	private void saveResult() {
		SQLiteOpenHelper admin = new StatsDatabase(this, "db_LearnFrench", null, 2);
		SQLiteDatabase bd = admin.getWritableDatabase();

		if (diamondMode==true){
			bd.execSQL("UPDATE Trophy SET complete=2 where trophy=?", new Object[]{trophyType});
			Bundle params = new Bundle();
			params.putString("name", trophyType+"_diamond");
			analytics.logEvent("exam_trophy", params);
		}else{
			if (completedDiamond==false) {
				bd.execSQL("UPDATE Trophy SET complete=1 where trophy=?", new Object[]{trophyType});
			}
			Bundle params = new Bundle();
			params.putString("name", trophyType );
			analytics.logEvent("exam_trophy", params);
		}

		bd.close();
		admin.close();

	}

	/**
	 * Called after mistakeCount has been increased. With the extra life (limit 2), the first
	 * mistake keeps the coloured trophy and the second turns it grey; with a limit of 1 the first
	 * mistake turns it grey.
	 */
	private void updateTrophyImage() {

		if (diamondMode) {
			if (mistakeLimit == 2) {
				if (mistakeCount == 1) {
					trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_" +trophyType+"_diamond", "drawable", getApplicationContext().getPackageName()));
				}else {
					trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_" +trophyType+"_diamond_grey", "drawable", getApplicationContext().getPackageName()));
				}
			} else {
				trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_" +trophyType+"_diamond_grey", "drawable", getApplicationContext().getPackageName()));
			}
		} else {
			if (mistakeLimit == 2) {
				if (mistakeCount == 1) {
					trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_" +trophyType, "drawable", getApplicationContext().getPackageName()));
				} else {
					trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_" +trophyType+"_grey", "drawable", getApplicationContext().getPackageName()));
				}
			} else {
				trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_" +trophyType+"_grey", "drawable", getApplicationContext().getPackageName()));

			}
		}

	}

	/**
	 * Loads in the background; interstitialAd stays null until the load succeeds, and a failed
	 * load leaves it null, so finishOrShowAd then navigates straight away.
	 */
	public void loadInterstitial() {

		AdRequest adRequest = new AdRequest.Builder().build();

		InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
				new InterstitialAdLoadCallback() {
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
	 * Shows the ad only to users who are not premium and only if one has loaded; otherwise it goes
	 * at once to the topics or to a restart, depending on playAgain.
	 */
	public void finishOrShowAd(){
		if (interstitialAd != null && prefs.getBoolean("isPremium", false)==false) {
			interstitialAd.show(Exam_trophy.this);
			showLoading();
		}else{
			if (playAgain==false){
				exitToTopics();
			}else{
				restartActivity();
			}
		}
	}

	public void playCoinsSound() {
		soundPool.play(coinsSoundId, 1, 1, 1, 0, 1);
	}

	/**
	 * position starts at 1, so it is shifted down by one to index soundIds.
	 */
	public void playWordSound(final int position) {
		// Plays after feedbackDelayMs, 200 ms as set in onCreate, and does nothing if the screen
		// has been paused by then.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (activityActive) {
					if (soundIds != null) {
						soundPool.play(soundIds.get(position - 1), 1f, 1f, 1, 0, 1);
					}
				}
			}
		}, feedbackDelayMs);
	}

	public void playNoSound() {
		soundPool.play(noNoSoundId, 1, 1, 1, 0, 1);
	}

	public void playRewardedSound() {
		soundPool.play(rewardedSoundId, 1, 1, 1, 0, 1);
	}

	public void playDiamondSound() {
		soundPool.play(diamondSoundId, 1, 1, 1, 0, 1);
	}

	public void playStarSound() {
		soundPool.play(starSoundId, 1, 1, 1, 0, 1);
	}

	@Override
	public void onResult(boolean correct, int count) {

	}

	/**
	 * A true result counts the answer. On the last answer the run ends as a win, with the result
	 * saved, a sound after 1 s and the popup after 3 s; otherwise the next question follows after
	 * 2 s. A false result changes nothing here.
	 */
	@Override
	public void onCompleted(boolean isCorrect) {
		if (isCorrect) {
			correctCount++;
			updateProgress();
			if (correctCount == totalQuestions) {
				if (diamondMode) {
					gameEnded = true;
					if(questionTimer!=null) {
						questionTimer.cancel();
					}
					// Clearing the failure flags means a restart after a win offers neither the
					// extra life nor the extra time.
					failedByTime = false;
					failedByWrong = false;
				} else {
					failedByWrong = false;
				}
				bubbleIcon.setVisibility(View.GONE);
				bubbleIcon.setEnabled(false);
				bubbleIcon.clearAnimation();
				extraLifeIcon.setVisibility(View.GONE);
				extraLifeIcon.setEnabled(false);
				extraLifeIcon.clearAnimation();
				saveResult();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						soundPool.play(wellDoneSoundId, 1, 1, 1, 0, 1);
					}
				}, 1000);
				// finishResult is set before the delayed popup, so onResume can show it if the
				// screen is paused in between.
				finishResult = 2;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (activityActive) {
							showFinishPopup(true);
						}
					}
				}, 3000);

			} else {
				// The timer stays cancelled during the 2 s gap and showQuestion rebuilds it when
				// the next fragment appears, so the gap does not use up the budget.
				if (diamondMode) {
					if(questionTimer!=null) {
						questionTimer.cancel();
					}
				}
				advanceTypeIndex();
				advanceQuestionSet();
				showQuestion(nextType, currentQuestion, 2000);
			}
		}
	}

	/**
	 * A mistake also counts as an answered question. When mistakeCount reaches mistakeLimit the
	 * run is lost: with a limit of 1 the first mistake ends it, and with the extra life the second
	 * does. A mistake below the limit is absorbed, and the run goes on or ends as a win.
	 */
	@Override
	public void onMistake(boolean mistake) {

		if (mistake) {
			mistakeCount++;
			correctCount++;
			updateTrophyImage();
			updateProgress();
			if (mistakeCount == mistakeLimit) {
				bubbleIcon.setVisibility(View.GONE);
				bubbleIcon.setEnabled(false);
				bubbleIcon.clearAnimation();
				extraLifeIcon.setVisibility(View.GONE);
				extraLifeIcon.setEnabled(false);
				extraLifeIcon.clearAnimation();
				if (diamondMode) {
					// Stops the diamond timer and marks the game ended, so onResume will not
					// rebuild the timer.
					gameEnded = true;
					if(questionTimer!=null) {
						questionTimer.cancel();
					}
					failedByWrong = true;
					Bundle params = new Bundle();
					params.putString("name",trophyType+"_diamond_fallo");
					analytics.logEvent("exam_trophy", params);
				} else {
					failedByWrong = true;
					Bundle params = new Bundle();
					params.putString("name",trophyType+"_fallo");
					analytics.logEvent("exam_trophy", params);
				}
				new Handler().postDelayed(new Runnable() {
					public void run() {
						soundPool.play(bamWrongSoundId, 1, 1, 1, 0, 1);
					}
				}, 1000);
				finishResult = 1;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (activityActive) {
							showFinishPopup(false);
						}
					}
				}, 3500);
			} else {
				// If the absorbed mistake was the last answer, the run still counts as a win and
				// is saved the same way as in onCompleted.
				if (correctCount == totalQuestions) {
					saveResult();
					if (diamondMode) {
						gameEnded = true;
						if(questionTimer!=null) {
							questionTimer.cancel();
						}
						failedByTime = false;
						failedByWrong = false;
					} else {
						failedByWrong = false;
					}
					bubbleIcon.setVisibility(View.GONE);
					bubbleIcon.setEnabled(false);
					bubbleIcon.clearAnimation();
					extraLifeIcon.setVisibility(View.GONE);
					extraLifeIcon.setEnabled(false);
					extraLifeIcon.clearAnimation();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (activityActive) {
								soundPool.play(wellDoneSoundId, 1, 1, 1, 0, 1);
							}
						}
					}, 1000);

					finishResult = 2;
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (activityActive) {
								showFinishPopup(true);
							}
						}
					}, 3000);
				} else {
					if (diamondMode) {
						if(questionTimer!=null) {
							questionTimer.cancel();
						}
					}
					advanceTypeIndex();
					advanceQuestionSet();
					// The gap after a mistake is 2500 ms, against 2000 ms after a correct answer.
					showQuestion(nextType, currentQuestion, 2500);
				}
			}
		}

	}

	@Override
	public void awardCoins() {

	}

	/**
	 * Back does the same as the home button.
	 */
	@Override
	public void onBackPressed() {
		exitToTopics();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_trophy);
		overridePendingTransition(R.anim.entrada, R.anim.salida);

		analytics = FirebaseAnalytics.getInstance(this);
		prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
		feedbackDelayMs=200;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A preference of 0, which is also the default, keeps the full question counts.
		questionsSetting = prefs.getInt("num_preguntas", 0);

		Intent intent = getIntent();
		// trophyType must be present, since equals is called on it straight away.
		trophyType = intent.getStringExtra("type");

		// Bronze has 15 questions, or 10 when the setting is 1 or 2; silver has 25, or 20 when it
		// is 2; any other type has 50.
		if (trophyType.equals("bronze")) {
			totalQuestions = 15;
			if (questionsSetting==1 || questionsSetting==2){
				totalQuestions=15-5;
			}
		} else if (trophyType.equals("silver")) {
			totalQuestions = 25;
			if (questionsSetting==2){
				totalQuestions=25-5;
			}
		} else {
			totalQuestions = 50;
		}

		// Both flags are false unless this instance was started by restartActivity.
		failedByWrong = intent.getBooleanExtra("fallo_respuesta_incorrecta",false);
		failedByTime = intent.getBooleanExtra("fallo_por_tiempo",false);
		coins = prefs.getInt("num_monedas", 0);

		SQLiteOpenHelper admin = new StatsDatabase(this, "db_LearnFrench", null, 2);
		SQLiteDatabase bd = admin.getWritableDatabase();
		// A stored complete of 1 marks the trophy as won before, and 2 marks it as won in diamond
		// mode too; saveResult uses completedDiamond.
		Cursor fila = bd.rawQuery("SELECT complete FROM Trophy WHERE trophy=? ", new String[]{trophyType});
		if (fila.moveToFirst()) {
			if(fila.getInt(0)==1) {
				completedBefore = true;
			}
			if(fila.getInt(0)==2) {
				completedDiamond = true;
				completedBefore = true;
			}
		}
		fila.close();
		bd.close();
		admin.close();

		loadingScreen = (LinearLayout)findViewById(R.id.pantalla_loading);

		questionWords = new ArrayList<>();
		questionCounts = new ArrayList<>();

		// Bronze, silver and every other type each take their own word list and matching count
		// list from TopicData.
		if (trophyType.equals("bronze")){
			for (int i=0;i< TopicData.firstWords.length;i++){
				questionWords.add(TopicData.firstWords[i]);
				questionCounts.add(TopicData.firstCounts[i]);
			}
		}else if (trophyType.equals("silver")){
			for (int i=0;i< TopicData.secondWords.length;i++){
				questionWords.add(TopicData.secondWords[i]);
				questionCounts.add(TopicData.secondCounts[i]);
			}
		}else{
			for (int i=0;i< TopicData.thirdWords.length;i++){
				questionWords.add(TopicData.thirdWords[i]);
				questionCounts.add(TopicData.thirdCounts[i]);
			}
		}

		// Makes four copies of every word, each with its own variant number drawn from 1 to the
		// word's count; for example, nextInt(6) + 1 gives 1 to 6. Each redraw loop repeats until
		// it hits an unused number, so the four variants of a word differ, which needs every count
		// to be at least 4.
		ArrayList<ArrayList<String>> copySet1 = new ArrayList<>();
		ArrayList<ArrayList<String>> copySet2 = new ArrayList<>();
		ArrayList<ArrayList<String>> copySet3 = new ArrayList<>();
		ArrayList<ArrayList<String>> copySet4 = new ArrayList<>();
		for (int i = 0; i < questionWords.size(); i++) {
			ArrayList<String> questionSet1 = new ArrayList<>();
			ArrayList<String> questionSet2 = new ArrayList<>();
			ArrayList<String> questionSet3 = new ArrayList<>();
			ArrayList<String> questionSet4 = new ArrayList<>();
			questionSet1.add(questionWords.get(i));
			questionSet2.add(questionWords.get(i));
			questionSet3.add(questionWords.get(i));
			questionSet4.add(questionWords.get(i));
			int wordCount = Integer.parseInt(questionCounts.get(i));
			questionSet1.add(String.valueOf(wordCount));
			questionSet2.add(String.valueOf(wordCount));
			questionSet3.add(String.valueOf(wordCount));
			questionSet4.add(String.valueOf(wordCount));
			ArrayList<Integer> usedNumbers = new ArrayList<Integer>();
			Random rand = new Random();
			int randomNum = rand.nextInt((wordCount - 1) + 1) + 1;
			questionSet1.add(String.valueOf(randomNum));
			usedNumbers.add(randomNum);
			while (usedNumbers.contains(randomNum)) {
				randomNum = rand.nextInt((wordCount - 1) + 1) + 1;
			}
			questionSet2.add(String.valueOf(randomNum));
			usedNumbers.add(randomNum);
			while (usedNumbers.contains(randomNum)) {
				randomNum = rand.nextInt((wordCount - 1) + 1) + 1;
			}
			questionSet3.add(String.valueOf(randomNum));
			usedNumbers.add(randomNum);
			while (usedNumbers.contains(randomNum)) {
				randomNum = rand.nextInt((wordCount - 1) + 1) + 1;
			}
			questionSet4.add(String.valueOf(randomNum));
			copySet1.add(questionSet1);
			copySet2.add(questionSet2);
			copySet3.add(questionSet3);
			copySet4.add(questionSet4);
		}
		// Each block of copies is shuffled on its own and the blocks are joined, so every word
		// appears once before any word repeats; 20 words give 80 sets, and positions 0 to 19 hold
		// each word once.
		Collections.shuffle(copySet1);
		Collections.shuffle(copySet2);
		Collections.shuffle(copySet3);
		Collections.shuffle(copySet4);
		questionSets = new ArrayList<>();
		questionSets.addAll(copySet1);
		questionSets.addAll(copySet2);
		questionSets.addAll(copySet3);
		questionSets.addAll(copySet4);
		// Removes sets whose string resource is longer than 10 characters or has more than one
		// space; indexOf equals lastIndexOf for zero or one space. "le chat" stays, while "la
		// belle maison" goes for its two spaces. i-- makes the element that shifted into the
		// removed slot get checked too.
		for (int i = 0; i < questionSets.size(); i++) {
			String wordName = questionSets.get(i).get(0);
			String wordNumber = questionSets.get(i).get(2);
			// The string resource uses the same word-plus-variant name as the raw sound that
			// loadSounds loads.
			String str = this.getResources().getString(this.getResources().getIdentifier("@string/" + wordName + wordNumber, "string", getApplicationContext().getPackageName()));
			boolean atMostOneSpace = false;
			if ((str.lastIndexOf(" ") == str.indexOf(" "))) {
				atMostOneSpace = true;
			}else{
				atMostOneSpace = false;
			}
			if (str.length() > 10 || atMostOneSpace==false)
			{
				questionSets.remove(i);
				i--;
			}
		}
		// Four shuffled runs of 1 to 9 give 36 entries, so each type appears once in each block of
		// nine questions that starts at a run boundary.
		typeOrder = new ArrayList<>();
		ArrayList<Integer> copyTypes0 = new ArrayList<>();
		ArrayList<Integer> copyTypes1 = new ArrayList<>();
		ArrayList<Integer> copyTypes2 = new ArrayList<>();
		ArrayList<Integer> copyTypes3 = new ArrayList<>();
		for (int i = 1; i < 10; i++) {
			copyTypes0.add(i);
		}
		for (int i = 1; i < 10; i++) {
			copyTypes1.add(i);
		}
		for (int i = 1; i < 10; i++) {
			copyTypes2.add(i);
		}
		for (int i = 1; i < 10; i++) {
			copyTypes3.add(i);
		}
		Collections.shuffle(copyTypes0);
		Collections.shuffle(copyTypes1);
		Collections.shuffle(copyTypes2);
		Collections.shuffle(copyTypes3);
		typeOrder.addAll(copyTypes0);
		typeOrder.addAll(copyTypes1);
		typeOrder.addAll(copyTypes2);
		typeOrder.addAll(copyTypes3);
		questionSetIndex = 0;
		typeIndex = 0;
		experienceBar = (ProgressBar) findViewById(R.id.pBExp);
		experienceText = (TextView) findViewById(R.id.tvExp);
		headText = (TextView) findViewById(R.id.tv_head);
		headBackground = (LinearLayout)findViewById(R.id.background_head);
		examBackground = (LinearLayout)findViewById(R.id.background_exam_trophy);
		experienceBackground = (LinearLayout)findViewById(R.id.background_pbexperience);

		if (prefs.getInt("tipografia",0)==0){
			bodyTypeface = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
		} else{
			bodyTypeface = Typeface.createFromAsset(getAssets(), "fonts/proxima_nova_regular.otf");
		}
		titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf");
		// All text sizes below are fractions of this base size.
		textBaseSize = ScreenUtils.getTextBaseSize(this);
		experienceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.021));
		experienceText.setTypeface(bodyTypeface);
		loadingText = findViewById(R.id.loading_text);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));
		loadingText.setTypeface(bodyTypeface);
		headText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));
		headText.setTypeface(titleTypeface);
		headText.setText(getResources().getIdentifier("@string/" + trophyType, "string", getApplicationContext().getPackageName()));
		headBackground.setBackgroundResource(getResources().getIdentifier("@drawable/shape_head_" + trophyType, "drawable", getApplicationContext().getPackageName()));
		examBackground.setBackgroundResource(getResources().getIdentifier("@drawable/shape_background_" + trophyType, "drawable", getApplicationContext().getPackageName()));

		minigameSpace = findViewById(R.id.espacio_minijuegos);
		minigameSpace.setVisibility(View.GONE);
		coinsText = (TextView) findViewById(R.id.tv_num_monedas);
		coinImage = findViewById(R.id.iv_coin);

		diamondMode = intent.getBooleanExtra("diamond",false);

		bubbleIcon = findViewById(R.id.icon_bubble_star);
		extraLifeIcon = findViewById(R.id.icon_extra_life);
		// The time bubble image is only needed in diamond mode, where a timer exists.
		if (diamondMode) {
			bubbleIcon.setImageResource(getResources().getIdentifier("@drawable/icon_bubble_time_"+trophyType, "drawable", getApplicationContext().getPackageName()));
		}
		extraLifeIcon.setImageResource(getResources().getIdentifier("@drawable/icon_extra_life_"+trophyType, "drawable", getApplicationContext().getPackageName()));

		bubbleIcon.setVisibility(View.GONE);
		bubbleIcon.setEnabled(false);
		extraLifeIcon.setVisibility(View.GONE);
		extraLifeIcon.setEnabled(false);

		// The extra life is offered only after a restart that followed a loss on wrong answers.
		// Using it raises the mistake limit to 2, shows the extra-life trophy image and hides the
		// icon for good.
		if (failedByWrong) {
			extraLifeIcon.setEnabled(true);
			extraLifeIcon.setVisibility(View.VISIBLE);
			extraLifeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.star_infinite);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (activityActive) {
						extraLifeIcon.startAnimation(extraLifeAnimation);
					}
				}
			}, 200);
			extraLifeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (diamondMode) {
						trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_" + trophyType + "_diamond_extralife", "drawable", getApplicationContext().getPackageName()));
						Bundle params = new Bundle();
						params.putString("name", "EXTRA_LIFE_diamond_"+trophyType);
						analytics.logEvent("ayuda_extra", params);
					} else {
						trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_" + trophyType + "_extralife", "drawable", getApplicationContext().getPackageName()));
						Bundle params = new Bundle();
						params.putString("name", "EXTRA_LIFE_trophy_"+trophyType);
						analytics.logEvent("ayuda_extra", params);
					}
					// Clicks only come after onCreate, so the mistakeLimit = 1 set further down
					// does not overwrite this value.
					mistakeLimit=2;
					playStarSound();
					extraLifeIcon.setVisibility(View.GONE);
					extraLifeIcon.setEnabled(false);
					extraLifeIcon.clearAnimation();
				}
			});
		}

		coinsText.setText(String.valueOf(coins));
		coinsText.setTypeface(titleTypeface);
		coinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.014));
		coinsText.setTextColor(Color.WHITE);
		coinImage.setImageResource(R.drawable.coin);
		// While it plays, this animation shows the sparkling coin, and it restores the plain coin
		// when it ends.
		coinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_coin);
		coinAnimation.setAnimationListener((new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {

				coinImage.setImageResource(R.drawable.coin_destello);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {

				coinImage.setImageResource(R.drawable.coin);
			}
		}));

		// onHelpUsed starts this animation when coins are spent.
		coinSendAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_coin_send);

		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitToTopics();
			}
		});

		// The first question is added at once with add rather than through showQuestion's delayed
		// replace. Setting fragmentShown keeps onResume from showing it a second time.
		currentQuestion = new String[3];
		Bundle arguments = new Bundle();
		advanceTypeIndex();
		advanceQuestionSet();
		Fragment fragment = createQuestionFragment(arguments, nextType, currentQuestion);
		fragmentShown = true;
		// shows the first question
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.fl_fragment_dinamico, fragment);
		fragmentTransaction.commit();

		correctCount = 0;
		mistakeCount = 0;
		mistakeLimit = 1;

		// The progress bar counts answered questions out of totalQuestions.
		experienceBar.setMax(totalQuestions);
		updateProgress();
		// Diamond runs get a timer: 60000 ms for bronze, 100000 ms for silver and 200000 ms for
		// gold. The first question does not go through showQuestion, so the delayed start below
		// begins the first timer; timerStarted lets onResume rebuild it after a pause.
		if (diamondMode) {
			timerLayout = findViewById(R.id.timer);
			timerLayout.setVisibility(View.VISIBLE);
			timerBar = (ProgressBar) findViewById(R.id.progressbar_timer);
			timerText = (TextView) findViewById(R.id.tv_timer);
			timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.016));
			timerText.setTypeface(bodyTypeface);
			if (trophyType.equals("bronze")) {
				timerBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_ring_timer_bronze));
				timeLimitMs = 60000;
			} else if (trophyType.equals("silver")) {
				timerBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_ring_timer_silver));
				timeLimitMs = 100000;
			} else if (trophyType.equals("gold")) {
				timerBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_ring_timer_gold));
				timeLimitMs = 200000;
			}
			gameEnded = false;
			resetTimerProgress();
			timerStarted = true;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (activityActive) {
						startQuestionTimer();
						questionTimer.start();
					}
				}
			}, 1000);

		}

		trophyImage = findViewById(R.id.trophy);
		if (trophyType.equals("bronze")) {
			if (diamondMode) {
				trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_bronze_diamond", "drawable", getApplicationContext().getPackageName()));
				// timerText exists only in diamond mode, which is the only branch that sets its
				// colour.
				timerText.setTextColor(0xFFE55E21);
			} else {
				trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_bronze", "drawable", getApplicationContext().getPackageName()));
			}
			experienceBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbbronze));
			experienceText.setTextColor(0xFFE55E21);
		} else if (trophyType.equals("silver")) {
			if (diamondMode) {
				trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_silver_diamond", "drawable", getApplicationContext().getPackageName()));
				timerText.setTextColor(0xFF626D7F);
			} else {
				trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_silver", "drawable", getApplicationContext().getPackageName()));
			}
			experienceBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbsilver));
			experienceText.setTextColor(0xFF626D7F);
		} else {
			if (diamondMode) {
				trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_gold_diamond", "drawable", getApplicationContext().getPackageName()));
				timerText.setTextColor(0xFFFF9801);
			} else {
				trophyImage.setImageResource(getResources().getIdentifier("@drawable/trophy_gold", "drawable", getApplicationContext().getPackageName()));
			}
			experienceBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbgold));
			experienceText.setTextColor(0xFFFF9801);
		}

		trophyImage.setVisibility(View.VISIBLE);

		// Only users who are not premium get a banner, sized by getAdSize to the full screen
		// width.
		if (prefs.getBoolean("isPremium", false) == false) {
			adContainer = findViewById(R.id.ad_view_container);
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.banner_id_topics));
			adContainer.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			AdSize adSize = getAdSize();
			// banner height in pixels
			adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(this)));
			adView.setAdSize(adSize);
			adView.loadAd(adRequest);
		}

		// The interstitial is requested now, and it is used only if it has loaded by the time the
		// popup closes. loadSounds comes last, after questionSets and totalQuestions are final.
		loadInterstitial();
		loadSounds();

	}


}
