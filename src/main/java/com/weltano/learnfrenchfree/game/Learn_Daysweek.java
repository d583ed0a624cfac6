/*
 * Shows a grid of vocabulary tiles for one topic, and each tile plays its recorded sound when
 * tapped. The first tap on each tile is saved in SharedPreferences and moves a progress bar
 * forward. When every tile has been tapped, the code marks the topic's vocabulary as done, adds 10
 * coins with a stepped animation, starts loading an interstitial ad and opens a popup for choosing
 * the next minigame or exam from the star columns of the Statistics table. Closing the popup goes
 * through showAdThenNavigate, which either shows the ad and navigates from its callback, or calls
 * launchNextScreen or returnHome directly. The lifecycle flags resumed and exiting gate the
 * delayed steps and set the exit_app preference.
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

import app.wordgame.ScreenUtils;
import app.wordgame.StatsDatabase;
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

public class Learn_Daysweek extends Activity implements OnClickListener{

	/**
	 * Tiles in tag order: index i holds the tile tagged i+1. onClick uses contains on this list to
	 * tell tile clicks apart from the home button.
	 */
	private ArrayList<LinearLayout> items;
	private ImageView homeButton;
	SoundPool soundPool;
	
	/**
	 * Has itemCount+1 entries. Index 0 is the topic title sound, played once after loading, and
	 * index n is the sound for the tile tagged n.
	 */
	int[] soundIds;
	
	private Typeface typeface;
	private Typeface type_bold;
	
	/**
	 * Comes from the "type" intent extra and is the prefix of every resource name and per-topic
	 * preference key used here.
	 */
	private String topic;
	private String shapeStyle;
	/**
	 * Parsed from the "num" intent extra. Layout ids tv1..tvN, iv1..ivN and ll1..llN must exist
	 * for N = itemCount.
	 */
	private int itemCount;
	/**
	 * Displayed coin total. It starts from num_monedas and rises by one on each step of
	 * animateCoinReward.
	 */
	private int coinCount;
	private Boolean showArticles;
	/**
	 * Set true in onResume and false just before each navigation. onPause reads it to decide
	 * whether to release sounds and what to write to exit_app.
	 */
	private Boolean exiting;
	private Animation itemAnimation;
	private Animation coinAnimation;
	private ArrayList<Integer> animList;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView coinText;
	private TextView headerText;
	private ImageView coinIcon;
	private ImageView trophy;
	private ImageView minigameSpace;
	private ImageView loadingCircle;
	private Animation loadingAnimation;
	private LinearLayout headerBackground;
	private LinearLayout loadingLayout;
	private TextView loadingText;
	private FrameLayout adContainer;
	
	/**
	 * Counts down from 10 during the coin animation and picks the coins_numN drawable shown in the
	 * trophy view.
	 */
	private int coinsLeft=10;
	/**
	 * Number of distinct tiles tapped. It is saved under topic_numclickados, so partial progress
	 * survives leaving the screen.
	 */
	private Integer completedCount;
	
	/**
	 * Once true, the end of a tile animation no longer re-enables the tiles.
	 */
	private boolean allDone = false;
	
	/**
	 * Set on completion so that onResume can open the popup if the screen was paused during the
	 * completion delays.
	 */
	public boolean vocabularyDone = false;
	/**
	 * Ensures the popup is built and shown at most once per activity instance.
	 */
	public boolean popupShown = false;
	/**
	 * Set by every popup button except close, before the popup is dismissed. The dismiss path
	 * reads it to choose between launchNextScreen and returnHome.
	 */
	private boolean minigameChosen = false;
	private String chosenMinigame = "";
	/**
	 * Possible values are exam, exam_1star, exam_2star, exam_diamond and exam_diamond_2. In
	 * launchNextScreen it is only passed to logMinigameEvent as the event name.
	 */
	private String examType = ""; //Para saber cual examen lanzar
	/**
	 * Becomes true when star3 is 1 or 2, and then becomes the "diamond" extra on the exam intent.
	 */
	private boolean diamondEarned = false; //Para ver si al examen se lanza con el diamante en juego
	
	/**
	 * First-time tile taps in this activity instance only. showAdThenNavigate needs more than 2
	 * before it shows the interstitial.
	 */
	private int tapCount = 0;
	
	private int coinSoundId;
	private int starSoundId;
	
	private InterstitialAd interstitialAd;
	/**
	 * Lets returnHome start Topics_new at most once, even if it is reached twice.
	 */
	private boolean navigated = false;
	
	private AdView bannerAd;
	private SharedPreferences prefs;
	/**
	 * Set true in onResume and false in onPause. Each delayed runnable checks it so that no UI
	 * work starts while the screen is paused.
	 */
	private Boolean resumed;
	
	//Para analytics
	private FirebaseAnalytics analytics;
	
	/**
	 * Reveals the loading layout, which stays up while the interstitial ad is being shown.
	 */
	private void showLoading(){
		loadingLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs one coin step and then calls itself again every 150 ms while coins remain. Starting
	 * from coinsLeft = 10, the trophy goes coins_num9, coins_num8 ... coins_num0 over ten steps,
	 * and the displayed total rises by 10, matching the +10 stored by addCoins. If the activity is
	 * paused, the next step is skipped and coinsLeft keeps its value at that moment.
	 */
	private void animateCoinReward(){
		playCoinSound();
		coinsLeft--;
		trophy.setImageResource(getResources().getIdentifier("@drawable/coins_num" + coinsLeft, "drawable", getApplicationContext().getPackageName()));
		coinCount++;
		coinText.setText(String.valueOf(coinCount));
		if(coinsLeft>0){
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(resumed)
						animateCoinReward();
					
				}
			}, 150);
		}
	}
	
	/**
	 * Blocks taps while a tile animation plays, so sounds and animations cannot overlap.
	 */
	private void disableItems(){
		for (int i = 0; i < itemCount; i++) {
			(items.get(i)).setEnabled(false);
		}
	}
	
	private void enableItems(){
		for (int i = 0; i < itemCount; i++) {
			(items.get(i)).setEnabled(true);
		}
	}
	
	/**
	 * Logs a "minijuegos" analytics event whose "name" parameter says which screen was chosen.
	 */
	private void logMinigameEvent(String name){
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		analytics.logEvent("minijuegos", bundle);
	}
	
	private void logCoinEvent(){
		Bundle bundle = new Bundle();
		bundle.putString("name", "+10");
		analytics.logEvent("monedas_in_out", bundle);
	}
	
	/**
	 * Converts the screen width to dp for the anchored adaptive banner. For example, 1080 px at
	 * density 3.0 gives 360 dp.
	 */
	private AdSize computeAdSize() {
		  Display display = getWindowManager().getDefaultDisplay();
		  DisplayMetrics outMetrics = new DisplayMetrics();
		  display.getMetrics(outMetrics);
		  
		  float density = outMetrics.density;

		  float adWidthPixels = outMetrics.widthPixels;
		  
		  int adWidth = (int) (adWidthPixels / density);
		  return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	
	/**
	 * Builds the popup for choosing the next activity: it shows the topic, its star and diamond
	 * state from the database, and per-minigame checkmarks from preferences. Each choice only
	 * records itself and dismisses the popup, and all navigation happens in the dismiss listener.
	 */
	private void showTopicPopup(){
		if(!popupShown){
			
			popupShown = true;
		    // Inflates a full-screen popup. Being focusable and touchable outside means a tap
		    // outside also dismisses it, which leads to returnHome unless a choice was made first.
		    LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    final View popupView = layoutInflater.inflate(R.layout.popup_select_new2, null);
		    final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		    
		    popupWindow.setBackgroundDrawable(new ColorDrawable(0x9F000000));
		    
		    popupWindow.setFocusable(true);
		    popupWindow.setOutsideTouchable(true);
		    popupWindow.setAnimationStyle(R.style.Animation_Popup);
		    
		    // Coger de la base de datos las estrellas y el diamante
			StatsDatabase popUpDatabase = new StatsDatabase(Learn_Daysweek.this, "db_LearnFrench", null, 2);
			// Each star column is read with a separate query filtered by the topic name.
			SQLiteDatabase bd = popUpDatabase.getWritableDatabase();	
			Cursor fila = bd.rawQuery("SELECT star1 FROM Statistics WHERE topic=? " , new String[] {topic}); //Estrella 1
			Cursor fila2 = bd.rawQuery("SELECT star2 FROM Statistics WHERE topic=? " , new String[] {topic}); //Estrella 2
			Cursor fila3 = bd.rawQuery("SELECT star3 FROM Statistics WHERE topic=? " , new String[] {topic}); //Estrella 3
			
			ImageView topicImage = (ImageView) popupView.findViewById(R.id.iv_topic_select);
			// The topic's picture and title resources use index 0, while the tiles use
			// 1..itemCount.
			topicImage.setImageResource(getResources().getIdentifier("@drawable/"+topic+"0", "drawable", getApplicationContext().getPackageName()));
			
			TextView topicText = (TextView) popupView.findViewById(R.id.tv_topic_select);
			topicText.setTypeface(type_bold);
			topicText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ScreenUtils.getTextBaseSize(this)*0.023));
			// With articles on, the article form comes first and the bare word follows on a new
			// line. Otherwise only the word string is set, by resource id.
			if(showArticles){
				String txtWord =  getString(getResources().getIdentifier("@string/"
						+topic+"0", "string", getApplicationContext().getPackageName()));
				String txtWithArticle =  getString(getResources().getIdentifier("@string/"
						+topic+"0_art", "string", getApplicationContext().getPackageName()));
				SpannableString sArticle = new SpannableString(txtWithArticle);
	
				topicText.setText(sArticle);
				topicText.append("\n"+txtWord);
			}
			else{
				topicText.setText(getResources().getIdentifier("@string/"
						+topic+"0", "string", getApplicationContext().getPackageName()));
			}
			
			final ImageView minigameStars = (ImageView) popupView.findViewById(R.id.iv_topic_stars_popup);
			final ImageView minigameDiamond = (ImageView) popupView.findViewById(R.id.iv_topic_diamond_popup);
			
			FrameLayout topicSquare = (FrameLayout) popupView.findViewById(R.id.frame_shape_square_topic);
			topicSquare.setBackgroundResource(R.drawable.shape_square_grey_2);
			
			final ImageView vocabularyCheck = (ImageView) popupView.findViewById(R.id.learn);
			final ImageView listeningCheck = (ImageView) popupView.findViewById(R.id.listening);
			final ImageView readingCheck =  (ImageView) popupView.findViewById(R.id.reading);
			final ImageView memoryCheck =  (ImageView) popupView.findViewById(R.id.memory);
			final ImageView writingCheck =  (ImageView) popupView.findViewById(R.id.writing);
			final ImageView examCheck =  (ImageView) popupView.findViewById(R.id.exam_lineal);
			ImageView star3Check =  (ImageView) popupView.findViewById(R.id.stars);
			
			// A minigame shows its checked image when its topic+"<name>_check" preference is 1.
			if(prefs.getInt(topic+"listening_check", 0)==1)
				listeningCheck.setImageResource(R.drawable.popup_minigames_new2_listening_check);
			
			if(prefs.getInt(topic+"reading_check", 0)==1)
				readingCheck.setImageResource(R.drawable.popup_minigames_new2_reading_check);
			
			if(prefs.getInt(topic+"memory_check", 0)==1)
				memoryCheck.setImageResource(R.drawable.popup_minigames_new2_memory_check);
			
			if(prefs.getInt(topic+"writing_check", 0)==1)
				writingCheck.setImageResource(R.drawable.popup_minigames_new2_writing_check);
			
			
			// The vocabulary checkmark is swapped in when this animation starts, so the image
			// change and the star sound happen together, one second after the popup opens.
			final Animation starCheckAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
			starCheckAnimation.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					vocabularyCheck.setImageResource(R.drawable.popup_minigames_new2_vocabulary_check);
					playStarSound();
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {}
			});		
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(resumed)
						vocabularyCheck.startAnimation(starCheckAnimation);
					
				}
			}, 1000);
	        

			// Moves the cursors to their first row. The getInt reads below expect each query to
			// have returned a row.
			if (fila3.moveToFirst() && fila2.moveToFirst()) {
				fila.moveToFirst();
			}
	        
			// The first match wins: star3 = 2, then star3 = 1, then star2 = 1, then star1 = 1,
			// else zero stars. For example, star1 = 1, star2 = 1, star3 = 0 gives topic_2star and
			// examType exam_2star.
			if(fila3.getInt(0)==2){
				diamondEarned = true;
				minigameStars.setImageResource(R.drawable.topic_4star);
				minigameDiamond.setImageResource(R.drawable.topic_diamond);
				
				examCheck.setImageResource(R.drawable.popup_minigames_new2_diamond_check);
				star3Check.setVisibility(ImageView.VISIBLE);
				
				examType = "exam_diamond_2";
			}					
			else if(fila3.getInt(0)==1){
				diamondEarned = true;
				minigameStars.setImageResource(R.drawable.topic_3star);
				minigameDiamond.setImageResource(R.drawable.topic_diamond_grey);
				
				examCheck.setImageResource(R.drawable.popup_minigames_new2_diamond);
				star3Check.setVisibility(ImageView.VISIBLE);
				
				examType = "exam_diamond";
			}					
			else if(fila2.getInt(0)==1){
				minigameStars.setImageResource(R.drawable.topic_2star);
				
				examCheck.setImageResource(R.drawable.popup_minigames_new2_exam);
				
				examType = "exam_2star";
			}
			else if(fila.getInt(0)==1){
				minigameStars.setImageResource(R.drawable.topic_1star);
				
				examCheck.setImageResource(R.drawable.popup_minigames_new2_exam);
				
				examType = "exam_1star";
			}	
			else{
				minigameStars.setImageResource(R.drawable.topic_0star);
				
				examCheck.setImageResource(R.drawable.popup_minigames_new2_exam);
				
				examType = "exam";
			}
			
			//Suelto los cursores y cierro la conexión
			fila.close();
			fila2.close();
			fila3.close();
			bd.close();
			popUpDatabase.close();
	        
			// Every option button follows the same pattern: record the choice, then dismiss. The
			// dismiss listener then navigates.
			star3Check.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					minigameChosen = true;
					chosenMinigame = "3stars";
					popupWindow.dismiss();
				}
			});
			
			vocabularyCheck.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					minigameChosen = true;
					chosenMinigame = "learn";

					popupWindow.dismiss();
					
				}
			});
			
			listeningCheck.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					minigameChosen = true;
					chosenMinigame = "listening";
	
					popupWindow.dismiss();				
					
				}
			});
			
			readingCheck.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					minigameChosen = true;
					chosenMinigame = "reading";
	
					popupWindow.dismiss();				
					
				}
			});
			
			memoryCheck.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					minigameChosen = true;
					chosenMinigame = "memory";
	
					popupWindow.dismiss();				
					
				}
			});
			
			writingCheck.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					minigameChosen = true;
					chosenMinigame = "writing";
	
					popupWindow.dismiss();				
					
				}
			});
			
			examCheck.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					minigameChosen = true;
					chosenMinigame = "exam_lineal";
	
					popupWindow.dismiss();				
					
				}
			});
			
			// Close dismisses without setting minigameChosen, so the dismiss path returns to the
			// topic list.
			ImageView exitButton = (ImageView) popupView.findViewById(R.id.close);
			exitButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					popupWindow.dismiss();					
				}
			});
			
			// showAdThenNavigate either navigates at once or requests the ad. When the ad is
			// shown, navigation happens in onAdDismissedFullScreenContent, which uses the same
			// choose-or-return logic. A failure to show is sent down that same path.
			popupWindow.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
					showAdThenNavigate();

					if(interstitialAd!=null){
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								if(!minigameChosen)
									returnHome();
								else
									launchNextScreen();
							}
							@Override
							public void onAdShowedFullScreenContent() {
								// Clears the reference once the ad is on screen, so the same
								// interstitial is not shown again.
								interstitialAd = null;
							}
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {onAdDismissedFullScreenContent();}
						});
					}
				}
				
			});
			
			popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		
		}//boolean poppupshown
	}
	
	/**
	 * Sets up a SoundPool with 5 streams, using the constructor below Lollipop and the builder
	 * with game audio attributes from Lollipop on. It then loads all tile, coin and star sounds.
	 */
	private void loadSounds(){
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
	    	soundPool = new SoundPool(5,AudioManager.STREAM_MUSIC,0);
	    } else {
	    	AudioAttributes audioAttrib = new AudioAttributes.Builder()
	          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
	          .setUsage(AudioAttributes.USAGE_GAME)
	          .build();
	    	soundPool = new SoundPool.Builder()
	          .setMaxStreams(5)
	          .setAudioAttributes(audioAttrib)
	          .build();
	    }
		// One extra slot so that the 1-based tile tag indexes directly into the array, with index
		// 0 for the title sound.
		soundIds = new int[itemCount+1];
		for (int i = 0; i < itemCount + 1; i++) {
			soundIds[i] = soundPool.load(this, getResources().getIdentifier("@raw/" + topic + i, "raw",
							getApplicationContext().getPackageName()), 0);
		}
		coinSoundId = soundPool.load(this, R.raw.sound_coin, 0);
		starSoundId = soundPool.load(this, R.raw.star_sound, 0);
		
		// Plays the title sound after 800 ms. Index 0 skips the tile animation in playItemSound.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				playItemSound(0);
			}
		}, 800);
	}
	
	private void hideLoadingCircle(){
		loadingCircle.setVisibility(View.INVISIBLE);
		loadingCircle.clearAnimation();
	}
	
	private void showLoadingCircle(){
		loadingCircle.setVisibility(View.VISIBLE);
		loadingCircle.startAnimation(loadingAnimation);
	}
	
	/**
	 * The bar's maximum was set to itemCount in onCreate. The text reads completed/total, for
	 * example 3/7.
	 */
	private void updateProgress(){
		progressBar.setProgress(completedCount);
		progressText.setText(completedCount+"/"+itemCount);
	}
	
	/**
	 * Releases the sounds and then starts the screen named by chosenMinigame, passing topic and
	 * itemCount as the "type" and "num" extras.
	 */
	private void launchNextScreen() {
		soundPool.release();
		
		Intent minigames = new Intent(this, Minigames.class);
		Intent minigame2 = new Intent(this, Minigame_2.class);
		Intent exam = new Intent(this, Exam.class);

		Intent learn;
		// Picks the learn screen by topic. "daysweek" maps back to this same class, so choosing
		// vocabulary again restarts this screen.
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
		learn.putExtra("num", String.valueOf(itemCount));
		minigames.putExtra("type", topic);
		minigame2.putExtra("type", topic);
		exam.putExtra("type", topic);
		minigames.putExtra("num", String.valueOf(itemCount));
		minigame2.putExtra("num",  String.valueOf(itemCount));
		exam.putExtra("num", String.valueOf(itemCount));
		// Defaults to false and switches to true only when the topic has a diamond state.
		exam.putExtra("diamond", false);
		if (diamondEarned)
			exam.putExtra("diamond", true);
		
		// Checked in order with contains. If chosenMinigame matches none of the branches, no
		// activity is started or finished, and only the transition is overridden.
		if(chosenMinigame.contains("3stars")){
			// The three-star exam always sends diamond false and the "3stars" flag true.
			Intent exam3star = new Intent(this, Exam.class);
			exam3star.putExtra("type", topic);
			exam3star.putExtra("num", String.valueOf(itemCount));
			exam3star.putExtra("diamond", false);
			exam3star.putExtra("3stars", true);
			exiting = false;
			startActivity(exam3star);
			
			logMinigameEvent("exam_3star");
			
			finish();
		}
		else if(chosenMinigame.contains("learn")){
			exiting = false;
			
			logMinigameEvent("learn");
			
			startActivity(learn);
			finish();
		}
		else if(chosenMinigame.contains("listening")){
			exiting = false;
			// Minigames receives its mode as a "minigame" string: "1" for listening, "4" for
			// memory and "5" for writing. Reading uses the separate Minigame_2 screen.
			minigames.putExtra("minigame",  "1");
			startActivity(minigames);
			
			logMinigameEvent("minijuego1");
			
			finish();
		}
			
		else if(chosenMinigame.contains("reading")){
			exiting = false;
			
			logMinigameEvent("minijuego2");
			
			startActivity(minigame2);
			finish();
		}
		
		else if(chosenMinigame.contains("memory")){
			exiting = false;
			minigames.putExtra("minigame",  "4");
			
			logMinigameEvent("minijuego4");
			
			startActivity(minigames);
			finish();
		}
		
		else if(chosenMinigame.contains("writing")){
			exiting = false;
			minigames.putExtra("minigame",  "5");
			
			logMinigameEvent("minijuego5");
			
			startActivity(minigames);
			finish();
		}
		
		else if(chosenMinigame.contains("exam_lineal")){
			exiting = false;
			
			logMinigameEvent(examType);
			
			startActivity(exam);
			finish();

		}
		
		overridePendingTransition(R.anim.entrada, R.anim.salida);
	}
	
	/**
	 * Index 0 plays the title sound only. Index n animates items[n-1], which is the tile tagged n,
	 * and plays soundIds[n] 200 ms later.
	 */
	private void playItemSound(final int index){
		
		if(index!=0){
			items.get(index-1).startAnimation(itemAnimation);
		}

		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				soundPool.play(soundIds[index], 1.0f, 1.0f, 1, 0, 1.0f);				
			}
		}, 200);
		
	}
	
    /**
     * Starts an asynchronous interstitial load when the topic is completed. The reference is kept
     * on success and cleared on failure, and showAdThenNavigate checks it.
     */
    public void initAds(){
    	AdRequest adRequest = new AdRequest.Builder().build();
		
    	InterstitialAd.load(this, 
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, 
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
     * Shows the ad only if it has loaded, the user is not premium and this instance counted at
     * least 3 first-time taps. For example, if 5 of 7 tiles were tapped in an earlier visit and 2
     * now, tapCount is 2, so navigation happens directly with no ad.
     */
    public void showAdThenNavigate(){
    	
    	if(interstitialAd!=null && !prefs.getBoolean("isPremium", false) && tapCount > 2){
    		interstitialAd.show(this);
    		showLoading();
    	}
    	else{
    		if(!minigameChosen){
    			returnHome();
    		}
			else
				launchNextScreen();
    	}
    }
	
	public void playCoinSound(){
		soundPool.play(coinSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}
	
	public void playStarSound(){
		soundPool.play(starSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	/**
	 * Finishes in every case, but starts Topics_new only on the first call.
	 */
	private void returnHome(){
		soundPool.release();
		exiting = false;
		Intent intent = new Intent(this, Topics_new.class);
		intent.putExtra("envio", "learn");
		if(!navigated){
			startActivity(intent);
			navigated = true;
		}
		finish();
		overridePendingTransition(R.anim.entrada, R.anim.salida);
	}

	/**
	 * Stores the 10 coins only if the new total stays below 99999. For example, 99990 would become
	 * 100000, so nothing is stored, yet the animation still adds 10 to the displayed count.
	 */
	public void addCoins(){
		
		logCoinEvent();
			
		int num_monedas = prefs
				.getInt("num_monedas", 0);
		if ((num_monedas + 10) < 99999) {
			SharedPreferences.Editor editor = prefs
					.edit();
			editor.putInt("num_monedas",
					num_monedas + 10);
			editor.commit();
			}
		animateCoinReward();
	}
	
	/**
	 * Returns to the topic list. exiting is set false so that onPause writes exit_app false.
	 */
	@Override
	public void onBackPressed() {
		soundPool.release();
		exiting = false;
		Intent intent = new Intent(this, Topics_new.class);
		intent.putExtra("envio", "learn");
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.entrada, R.anim.salida);
	}
	
	/**
	 * A tile tap always plays that tile's sound and animation. Progress counts only when the topic
	 * is not in its completed-coins state and the tile's clickada flag is still false.
	 */
	@Override
	public void onClick(View v) {
		
		if(items.contains(v)){
			playItemSound((Integer)v.getTag());
			LinearLayout clicked = (LinearLayout) v;
			
			//Comprobar si ya se han completado todos
			if(prefs.getInt(topic+"vocabulary_check_coins", 0)==0 && !prefs.getBoolean(topic + "_" + v.getTag() + "_clickada", false)){
				tapCount++;
				clicked.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_blue_check", "drawable", getApplicationContext().getPackageName()));

				SharedPreferences.Editor editor2 = prefs.edit();
				editor2.putBoolean(topic + "_" + v.getTag() + "_clickada", true);
				editor2.commit();
				
				// The count is saved after each new tile, so leaving half-way keeps the progress.
				completedCount++;
				updateProgress();
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(topic+"_numclickados",completedCount);
				editor.commit();
									
				// Completion sets the coin and vocabulary flags, shows the spinner and starts the
				// ad load. After 1 s it adds coins, and after 2 s more it hides the spinner and
				// opens the popup.
				if(completedCount==itemCount){
					
					//Monedas a 1
					SharedPreferences.Editor editorCoins = prefs.edit();
					editorCoins.putInt(topic+"vocabulary_check_coins", 1);
					editorCoins.commit();
					
					//Vocabulario a 1
					SharedPreferences.Editor editor3 = prefs.edit();
					editor3.putInt(topic+"vocabulary_check", 1);
					editor3.commit();
					
					allDone=true;
					vocabularyDone = true;
					showLoadingCircle();
					initAds();
					
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The coins are added in any case; the other delayed steps check
							// resumed, and if the screen was paused, onResume opens the popup
							// instead because vocabularyDone is already set.
							addCoins();
							if(resumed){
									disableItems();
							new Handler().postDelayed(new Runnable() {
									
								@Override
								public void run() {
									if(resumed){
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
		
		else if(v.getId() == R.id.home){
			soundPool.release();
			exiting = false;
			Intent intent = new Intent(this, Topics_new.class);
			intent.putExtra("envio", "learn");
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.entrada, R.anim.salida);
		}
		
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learn_daysweek);
		overridePendingTransition(R.anim.entrada, R.anim.salida);
		
		analytics = FirebaseAnalytics.getInstance(this);
		
		items = new ArrayList<LinearLayout>();
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
		
		topic = getIntent().getStringExtra("type");
		// Integer.parseInt throws if the "num" extra is missing or not numeric.
		itemCount = Integer.parseInt(getIntent().getStringExtra("num"));
		
		showArticles = prefs.getBoolean("mostrar_articulos", true);
		shapeStyle = prefs.getString("shape", "");
		
		// A tipografia value of 0 selects quicksand, and any other value selects
		// proxima_nova_regular.
		if (prefs.getInt("tipografia", 0) == 0)
			typeface = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
		else
			typeface = Typeface.createFromAsset(getAssets(), "fonts/proxima_nova_regular.otf");
		
		
		type_bold = Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf");
		
		double resolution = ScreenUtils.getTextBaseSize(this);
		
		coinCount = prefs.getInt("num_monedas",0); 
		
		progressBar = (ProgressBar) findViewById(R.id.pBExp);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbblue));
		progressText = (TextView) findViewById(R.id.tvExp);
		progressText.setTextColor(0xFF0391F4);
		progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (resolution*0.021));
		progressText.setTypeface(typeface);
		
		coinText = (TextView) findViewById(R.id.tv_num_monedas);
		coinText.setTypeface(type_bold);
		coinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (resolution*0.014));
		
		coinIcon = (ImageView) findViewById(R.id.iv_coin);
		trophy = (ImageView) findViewById(R.id.trophy);
		
		loadingCircle = (ImageView) findViewById(R.id.loading_circle_pb);
		loadingCircle.setVisibility(View.INVISIBLE);
		loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_loading_minigames);
		
		loadingLayout = (LinearLayout) findViewById(R.id.pantalla_loading);
		loadingText = (TextView) findViewById(R.id.loading_text);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (resolution*0.023));
		loadingText.setTypeface(typeface);
		
		coinIcon.setImageResource(R.drawable.coin);
		coinText.setText(String.valueOf(coinCount));
		
		
		// A coin flag still at 1 means the topic was completed on an earlier visit. The flag, the
		// count and every tile's clickada flag are cleared so the topic can be done again.
		if(prefs.getInt(topic+"vocabulary_check_coins", 0)==1){
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(topic+"vocabulary_check_coins", 0);				
			editor.commit();
			
			SharedPreferences.Editor estaeditor = prefs.edit();
			estaeditor.putInt(topic+"_numclickados", 0);
			estaeditor.commit();

			for(int i=1;i<itemCount+1;i++){
				
				SharedPreferences.Editor editor2 = prefs.edit();
				editor2.putBoolean(topic + "_" + i + "_clickada", false);
				editor2.commit();				
				
			}
		}	
		
		minigameSpace = (ImageView) findViewById(R.id.espacio_minijuegos);
		minigameSpace.setVisibility(View.GONE);
		trophy.setVisibility(View.VISIBLE);
		trophy.setImageResource(R.drawable.coins_num10);
		
		completedCount = prefs.getInt(topic+"_numclickados", 0);
		
		//Reseteo
		if(itemCount<completedCount+1){
						
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(topic+"vocabulary_check", 1);
			editor.commit();
			
			SharedPreferences.Editor editorcoins = prefs.edit();
			editorcoins.putInt(topic+"vocabulary_check_coins", 0);
			editorcoins.commit();
			
			SharedPreferences.Editor estaeditor = prefs.edit();
			estaeditor.putInt(topic+"_numclickados", 0);
			estaeditor.commit();
			
			for(int i=1;i<itemCount+1;i++){
				
				SharedPreferences.Editor editor2 = prefs.edit();
				editor2.putBoolean(topic + "_" + i + "_clickada", false);
				editor2.commit();
				
			}	
			completedCount = 0;
		}
		
		progressBar.setMax(itemCount);
		updateProgress();

		coinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_coin);
		coinAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				coinIcon.setImageResource(R.drawable.coin_destello);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationEnd(Animation arg0) {
				coinIcon.setImageResource(R.drawable.coin);
			}
		});
		
		// Tamaño de los items
		double size = ScreenUtils.getUsableWidth(this);
		
		homeButton = (ImageView) findViewById(R.id.home);
		homeButton.setOnClickListener(this);
		// Headers
		headerText = (TextView) findViewById(R.id.tv_head);
		if (showArticles) {
			String txtWord =  getString(getResources().getIdentifier("@string/"
					+topic+"0", "string", getApplicationContext().getPackageName()));
			String txtWithArticle =  getString(getResources().getIdentifier("@string/"
					+topic+"0_art", "string", getApplicationContext().getPackageName()));
			SpannableString sArticle = new SpannableString(txtWithArticle);

			headerText.setText(sArticle);
			headerText.append(" "+txtWord);
		}
		else{
			headerText.setText(getResources().getIdentifier("@string/"
					+topic+"0", "string", getApplicationContext().getPackageName()));
		}
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (float) (resolution*0.023)); 
		headerText.setTypeface( Typeface.createFromAsset(getAssets(),
				"fonts/comic_bold.ttf"));
		// Cabecera
		headerBackground = (LinearLayout) findViewById(R.id.background_head);
		headerBackground.setBackgroundResource(R.drawable.shape_head_blue);
		
		// Each tile is a square whose side is 40% of the usable width.
		int itemSize = (int)(0.4d * size);
		for (int i = 0; i < itemCount; i++) {
			TextView itemText = (TextView) findViewById(getResources().getIdentifier("tv" + (i + 1), "id", getPackageName()));
			if(showArticles){
				String txtWord =  getString(getResources().getIdentifier("@string/"
						+topic+ (i + 1), "string", getApplicationContext().getPackageName()));
				String txtWithArticle =  getString(getResources().getIdentifier("@string/"
						+topic+ (i + 1) + "_art", "string", getApplicationContext().getPackageName()));
				SpannableString sArticle = new SpannableString(txtWithArticle);
				// Only the article part is greyed. The word appended after the line break keeps
				// the default colour.
				sArticle.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, sArticle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				itemText.setText(sArticle);
				itemText.append("\n"+txtWord);
			}
			else{
				itemText.setText(getResources().getIdentifier("@string/"
						+topic+ (i + 1), "string", getApplicationContext().getPackageName()));
			}
			itemText.setTypeface(typeface);
			
			itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  TextSizeUtils.getTextSize(size, itemText, "Learn", showArticles));

			ImageView imageView = (ImageView) findViewById(getResources().getIdentifier("iv" + (i + 1), "id", getPackageName()));
			imageView.setImageResource(getResources().getIdentifier("@drawable/" + topic + (i + 1),
					"drawable", getApplicationContext().getPackageName()));
			
			LinearLayout itemLayout = (LinearLayout) findViewById(getResources().getIdentifier("ll" + (i + 1), "id", getPackageName()));
			// Layout params (tamaño)
			itemLayout.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
			itemLayout.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shapeStyle, "drawable", getApplicationContext().getPackageName()));
			items.add(itemLayout);
			
			itemLayout.setOnClickListener(this);
			// The tag is the 1-based tile number. It is used as the sound index and inside the
			// clickada preference key.
			itemLayout.setTag(i+1);
			
			// Tiles tapped on earlier visits get the blue check background back.
			if(prefs.getBoolean(topic+"_"+ (i + 1) + "_clickada", false)){
				itemLayout.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_blue_check", "drawable", getApplicationContext().getPackageName()));
			}
		}
		
		animList = new ArrayList<Integer>();
		animList.add(R.anim.vibrate2);
		animList.add(R.anim.in_out2);
		
		// One of the two animations is picked at random per visit and used for every tile.
		Collections.shuffle(animList);
		
		itemAnimation = AnimationUtils.loadAnimation(getApplicationContext(), animList.get(0));
		
		// Tiles are disabled for the length of the animation and re-enabled 100 ms after it ends,
		// unless the topic is already completed.
		itemAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				disableItems();
			}
			
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(!allDone)
							enableItems();					
					}
				}, 100);						
			}
		});
		
		
		// The banner is only created for users who are not premium. Its height comes from the
		// adaptive size computed for the current width.
		if(!prefs.getBoolean("isPremium", false)){
			//Banner ad 1
			adContainer = (FrameLayout) this.findViewById(R.id.ad_view_container);
			bannerAd = new AdView(this);
			bannerAd.setAdUnitId(getString(R.string.banner_id_topics));
			adContainer.addView(bannerAd);

			AdRequest adRequest = new AdRequest.Builder().build();
			
			AdSize adSize = computeAdSize();
			LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					adSize.getHeightInPixels(this));
			bannerAd.setLayoutParams(layoutParams);
			
			bannerAd.setAdSize(adSize);
			bannerAd.loadAd(adRequest);
			
		}	
		
		// Runs last because it needs topic and itemCount, and it plays the title sound.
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
		// exiting is false when this class started the navigation, so sounds are released and
		// exit_app is false. Any other pause writes exit_app true.
		if (!exiting) {
			soundPool.release();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("exit_app", false);
			editor.commit();
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("exit_app", true);
			editor.commit();
		}
		
		// Stops the coin animation, the checkmark and the delayed popup steps from running while
		// paused.
		resumed = false;
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets exiting to true again so that a pause not caused by this class's own navigation is
		// written as an exit.
		exiting = true;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("exit_app", false);
		editor.commit();
		
		resumed = true;
		
		// If completion happened while paused, the popup that the delayed step skipped is opened
		// here.
		if(vocabularyDone && !popupShown)
			showTopicPopup();
	}
	
}
