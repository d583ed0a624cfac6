/*
 * Shows a grid of one topic's items, with the topic name and item count taken from the starting
 * intent, and records which items the user has tapped. Each tap shakes the tile and plays its
 * sound, and a first tap on an item marks it in SharedPreferences and advances the progress bar.
 * When every item is marked, the activity adds 10 coins with a counting animation and loads an
 * interstitial ad. After a short delay it then opens a popup that shows the topic's star level and
 * the follow-up activities. Closing the popup either shows the ad first or goes straight on, to
 * the chosen activity or back to the topic list. The resumed and visible flags follow the
 * lifecycle, so delayed steps stop while the activity is paused and a pending popup is shown again
 * on resume.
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class Learn_Abc extends Activity{

	/**
	 * Max is total and progress is clickedCount, both set through updateProgress.
	 */
	private ProgressBar pB;
	private TextView expText;
	/**
	 * Number of distinct items marked so far, stored under topic + "_numclickados" so it survives
	 * leaving the screen.
	 */
	private Integer clickedCount;
	private String topic;
	private GridView gridView;
	/**
	 * Item count parsed from the "num" extra; items are numbered 1..total, while sounds run
	 * 0..total with index 0 as the intro clip.
	 */
	private int total;
	SoundPool soundPool;
	/**
	 * Index 0 holds the intro clip played at start; index i (1..total) holds the clip for the tile
	 * whose tag is i.
	 */
	int[] soundIds;
	/**
	 * Tile width in pixels: 95% of the usable width split across the grid's 4 columns.
	 */
	private int itemSize;
	private SharedPreferences prefs;
	/**
	 * Holds two animation resources that are shuffled once in onCreate; the first one becomes the
	 * tap animation for this whole visit.
	 */
	private ArrayList<Integer> animationIds = new ArrayList<Integer>();
	private Animation shakeAnimation;
	/**
	 * Once true, the end of a tap animation no longer re-enables the grid, so it stays locked
	 * after completion.
	 */
	private boolean allCompleted = false;
	/**
	 * Set when the last item is marked, so onResume can still open the popup if the activity was
	 * paused before the delayed call ran.
	 */
	public boolean popupPending = false;
	/**
	 * Makes showStarsPopup run its body at most once per activity instance.
	 */
	public boolean popupShown = false;
	private TextView coinsText;
	/**
	 * Coin total on screen; it starts from the stored "num_monedas" and rises by one per tick in
	 * rewardCoin.
	 */
	private int coinCount;
	private ImageView coinIcon;
	private ImageView trophyIcon;
	private ImageView minigameSpace;
	/**
	 * Read from "mostrar_articulos" (default true); when set, each label is an article string
	 * followed by the item name.
	 */
	private boolean showArticles;
	private InterstitialAd interstitialAd;
	/**
	 * True from onResume until one of this activity's own navigations clears it; onPause uses it
	 * to decide how to set "exit_app" and whether to release sounds.
	 */
	private Boolean resumed;
	private ImageView loadingCircle;
	private TextView loadingText;
	private Animation loadingAnimation;
	private LinearLayout loadingScreen;
	private FrameLayout adContainer;
	private AdView bannerAd;
	private ImageView homeButton;
	/**
	 * True between onResume and onPause; the delayed runnables check it so they do nothing while
	 * the screen is paused.
	 */
	private Boolean visible;
	private Typeface titleTypeface;
	private Typeface mainTypeface;
	private double textBaseSize;
	private double screenHeight;

	private LinearLayout headBackground;
	private TextView headText;
	/**
	 * Suffix from the "shape" preference, appended to the grey tile drawable name to pick the tile
	 * outline.
	 */
	private String shape;
	private Animation coinAnimation;
	/**
	 * Counts down from 10 as the coin animation runs, and also selects the coins_numN drawable
	 * shown in trophyIcon.
	 */
	private int coinsLeft = 10;
	/**
	 * Stays false when the popup is closed without choosing an entry, which sends the user back to
	 * the topic list.
	 */
	private boolean actionChosen = false;
	/**
	 * Compared with contains() in openSelectedActivity; an empty value matches no branch.
	 */
	private String selectedAction = "";
	private int coinSoundId;
	/**
	 * Analytics name logged when the exam entry is chosen; derived from the star level read in
	 * showStarsPopup.
	 */
	private String examType = "";
	private int starSoundId;
	/**
	 * Set when star3 is 1 or 2; it makes the exam intent carry diamond=true.
	 */
	private boolean hasThreeStars = false;
	
	/**
	 * Shows the full-screen loading layer; it is called right after an interstitial is shown.
	 */
	private void showLoading(){
		
		loadingScreen.setVisibility(View.VISIBLE);
		
	}
	
	private FirebaseAnalytics analytics;
	/**
	 * Items marked for the first time during this instance. The ad is shown only when this exceeds
	 * 2, so finishing a topic with two or fewer new taps skips it.
	 */
	private int newlyClicked = 0;
	
	/**
	 * Guards startActivity so a second call to goToTopics does not launch the topic list twice.
	 */
	private boolean leaving = false;
	
	/**
	 * Returns to the topic list with extra envio=learn. Clearing resumed first makes onPause treat
	 * this as leaving and store exit_app=false.
	 */
	private void goToTopics(){
		soundPool.release();
		
		resumed = false;
		Intent topics = new Intent(this, Topics_new.class);
		topics.putExtra("envio", "learn");
		if(!leaving){
			startActivity(topics);
			leaving = true;
		}
		
		finish();
		overridePendingTransition(R.anim.entrada, R.anim.salida);
	}
	
	/**
	 * Each call plays the coin sound, lowers coinsLeft, shows coins_num{coinsLeft} and adds one to
	 * the displayed count, then reschedules itself 150 ms later. Starting at 10 gives ten ticks
	 * (9..0) and +10 on screen. A tick that finds the activity not visible stops the chain, and
	 * nothing restarts it.
	 */
	private void rewardCoin(){
		playCoinSound();
		coinsLeft--;
    	// The drawable name is built from the counter, e.g. coinsLeft 7 loads coins_num7.
    	trophyIcon.setImageResource(getResources().getIdentifier("@drawable/coins_num" + coinsLeft, "drawable", getApplicationContext().getPackageName()));
		
		coinsText.setText(String.valueOf(++coinCount));
		if(coinsLeft > 0){
			new Handler().postDelayed(new Runnable(){
	    	    public void run() {
	    	    	if(visible)
	    	    		rewardCoin();
	    	    }
	        }, 150L);
		}
	}
	
	/**
	 * Turned on and off around each tap animation so taps can't overlap, and turned off for good
	 * once the topic is complete.
	 */
	private void disableGrid(){
		gridView.setEnabled(false);
		gridView.setClickable(false);
	}
	
	private void enableGrid(){
	
		gridView.setEnabled(true);
		gridView.setClickable(true);
		
	}	
	
	/**
	 * Logs a "minijuegos" event whose "name" parameter identifies the chosen activity.
	 */
	private void logMinigameEvent(String minigame){
		
		Bundle params = new Bundle();
		params.putString("name", minigame);
		analytics.logEvent("minijuegos", params);
		
	}
	
	/**
	 * The "+10" label matches the 10 coins that addCoins adds.
	 */
	private void logCoinEvent(){

		Bundle params = new Bundle();
    	params.putString("name", "+10");
    	analytics.logEvent("monedas_in_out", params);	    	
		
	}
	
	/**
	 * Converts the screen width to dp for the adaptive banner, e.g. 1080 px at density 3.0 gives a
	 * width of 360.
	 */
	private AdSize getAdSize(){
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
	    
		float density = outMetrics.density;
		float adWidthPixels = outMetrics.widthPixels;
	    int adWidth = (int) (adWidthPixels / density);
	    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	
	/**
	 * Builds and shows the completion popup once. It reads the topic's star columns from the stats
	 * database to choose the star image, the exam entry's icon and examType. It shows check marks
	 * from the *_check preferences and animates the vocabulary entry. Every entry records
	 * selectedAction before dismissing, and the dismiss listener decides where to go, optionally
	 * after an ad.
	 */
	private void showStarsPopup(){
		if(!popupShown){
			popupShown = true;
			LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);  
			View popupView = layoutInflater.inflate(R.layout.popup_select_new2, null, false);
			
			// Full-screen and focusable, with a translucent dark backdrop; an outside touch
			// dismisses it, which counts as no choice.
			final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			popup.setBackgroundDrawable(new ColorDrawable(0x9F000000));
			popup.setFocusable(true);
			popup.setOutsideTouchable(true);
			popup.setAnimationStyle(R.style.Animation_Popup);

 			// Opens the stats database at version 2 and queries the three star columns of this
 			// topic's row separately.
 			StatsDatabase admin = new StatsDatabase(this, "db_LearnFrench", null, 2);
	        SQLiteDatabase BaseDeDatos = admin.getWritableDatabase();            

	        Cursor star1 = BaseDeDatos.rawQuery("SELECT star1 FROM Statistics WHERE topic=? ", new String[]{topic});
	        Cursor star2 = BaseDeDatos.rawQuery("SELECT star2 FROM Statistics WHERE topic=? ", new String[]{topic});
	        Cursor star3 = BaseDeDatos.rawQuery("SELECT star3 FROM Statistics WHERE topic=? ", new String[]{topic});
	        
        	ImageView iv = (ImageView) popupView.findViewById(R.id.iv_topic_select);
        	// The popup header uses the topic's index-0 drawable and string, the same "0" entries
        	// used by the screen header.
        	int idtopic = getResources().getIdentifier("@drawable/" + topic + "0", "drawable", getApplicationContext().getPackageName());
        	iv.setImageResource(idtopic);
        	
        	TextView tvTopic = (TextView) popupView.findViewById(R.id.tv_topic_select);
        	tvTopic.setTypeface(titleTypeface);
        	// Text size is 2.3% of the base text size, the same ratio as the screen header.
        	tvTopic.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ScreenUtils.getTextBaseSize(this) * 0.023));
			
        	// Here the article and name are split by a newline, whereas the screen header uses a
        	// space.
        	if(showArticles){
				int resId = getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName());
				String topicName = getString(resId);			
				String article = getString(getResources().getIdentifier("@string/" + topic + "0_art", "string", getApplicationContext().getPackageName()));
				SpannableString ss2 = new SpannableString(article);
				tvTopic.setText(ss2);	
				tvTopic.append("\n" + topicName);
	        }
        	else{
        		int id = getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName());
				tvTopic.setText(id);
        	}        	
        	
			ImageView ivStars = (ImageView) popupView.findViewById(R.id.iv_topic_stars_popup);
			ImageView ivDiamond = (ImageView) popupView.findViewById(R.id.iv_topic_diamond_popup);
			FrameLayout fl = (FrameLayout) popupView.findViewById(R.id.frame_shape_square_topic);
			fl.setBackgroundResource(R.drawable.shape_square_grey_2);
			
        	final ImageView learnImg = (ImageView) popupView.findViewById(R.id.learn);
        	final ImageView listeningImg = (ImageView) popupView.findViewById(R.id.listening);
        	final ImageView readingImg = (ImageView) popupView.findViewById(R.id.reading);	
        	final ImageView memoryImg = (ImageView) popupView.findViewById(R.id.memory);
        	final ImageView writingImg = (ImageView) popupView.findViewById(R.id.writing);
        	final ImageView examLineal = (ImageView) popupView.findViewById(R.id.exam_lineal);
			final ImageView starsImg = (ImageView) popupView.findViewById(R.id.stars);
			
        	// Each follow-up activity shows its checked icon when its topic-specific *_check
        	// preference equals 1.
        	if(prefs.getInt(topic + "listening_check", 0) == 1){
        		listeningImg.setImageResource(R.drawable.popup_minigames_new2_listening_check);        		
        	}
        	
        	if(prefs.getInt(topic + "reading_check", 0) == 1)
        		readingImg.setImageResource(R.drawable.popup_minigames_new2_reading_check);
        	if(prefs.getInt(topic + "memory_check", 0) == 1)
        		memoryImg.setImageResource(R.drawable.popup_minigames_new2_memory_check);
        	if(prefs.getInt(topic + "writing_check", 0) == 1)
        		writingImg.setImageResource(R.drawable.popup_minigames_new2_writing_check);
        	
        	// At the start of this animation the vocabulary entry switches to its checked icon and
        	// the star sound plays. The animation is started 1 s after the popup opens, and only
        	// if the screen is still visible.
        	final Animation scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_star_diamond_popup);
        	scaleAnimation.setAnimationListener(new AnimationListener(){
				public void onAnimationEnd(Animation animation){}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationStart(Animation animation){
					learnImg.setImageResource(R.drawable.popup_minigames_new2_vocabulary_check);
					playStarSound();
				}
        	});

			new Handler().postDelayed(new Runnable(){
				public void run(){
					if(visible){
						learnImg.startAnimation(scaleAnimation);
					}
				}
			}, 1000);
 			
			// Each cursor moves only if the earlier one had a row, and getInt(0) below reads the
			// current row. Levels are then chosen from highest to lowest: star3 == 2 means diamond
			// (exam_diamond_2), star3 == 1 means three stars (exam_diamond), then star2, then
			// star1, and otherwise zero stars (exam).
			if(star3.moveToFirst()){
				if(star2.moveToFirst()){
					star1.moveToFirst();					
				}
			}
			
        	//se pone en diamante
        	if(star3.getInt(0) == 2){
        		// Both the diamond and three-star states show the "3stars" entry and make the exam
        		// run with diamond=true.
        		hasThreeStars = true;
        		ivStars.setImageResource(R.drawable.topic_4star);
        		ivDiamond.setImageResource(R.drawable.topic_diamond);
        		examLineal.setImageResource(R.drawable.popup_minigames_new2_diamond_check);
        		starsImg.setVisibility(View.VISIBLE);
        		examType = "exam_diamond_2";
        	}
        	else{
        		// Three stars without the diamond: the diamond icon is grey and the exam entry
        		// shows the diamond icon.
        		if(star3.getInt(0) == 1){
            		hasThreeStars = true;
            		ivStars.setImageResource(R.drawable.topic_3star);
            		ivDiamond.setImageResource(R.drawable.topic_diamond_grey);
            		examLineal.setImageResource(R.drawable.popup_minigames_new2_diamond);
                	starsImg.setVisibility(View.VISIBLE);
            		examType = "exam_diamond";
            	}
        		else if(star2.getInt(0) == 1){
        			ivStars.setImageResource(R.drawable.topic_2star);
            		examLineal.setImageResource(R.drawable.popup_minigames_new2_exam);	
            		examType = "exam_2star";
            	}
            	else if(star1.getInt(0) == 1){
            		ivStars.setImageResource(R.drawable.topic_1star);
            		examLineal.setImageResource(R.drawable.popup_minigames_new2_exam);
            		examType = "exam_1star";
            	}
        		else{
        			ivStars.setImageResource(R.drawable.topic_0star);
        			examLineal.setImageResource(R.drawable.popup_minigames_new2_exam);
        			examType = "exam";
        		}
        	}
			
			// All star values have already been read into views and fields, so the cursors and
			// database can be closed here.
			star1.close();
			star2.close();
			star3.close();
			BaseDeDatos.close();
			admin.close();
			
			// Each entry only records its action and dismisses; the actual navigation happens in
			// the dismiss listener.
			starsImg.setOnClickListener(new OnClickListener(){

				public void onClick(View v){
					actionChosen = true;
					selectedAction = "3stars";
					popup.dismiss();	
				}
				
			});
			
			learnImg.setOnClickListener(new OnClickListener(){

				public void onClick(View v){
					actionChosen = true;
					selectedAction = "learn";
					popup.dismiss();	
				}
				
			});
 
			listeningImg.setOnClickListener(new OnClickListener(){

				public void onClick(View v){
					actionChosen = true;
					selectedAction = "listening";
					popup.dismiss();
				}
				
			});	
			
			readingImg.setOnClickListener(new OnClickListener(){

				public void onClick(View v){
					actionChosen = true;
					selectedAction = "reading";
					popup.dismiss();
				}
				
			});
			
			memoryImg.setOnClickListener(new OnClickListener(){

				public void onClick(View arg0){
					actionChosen = true;
					selectedAction = "memory";
					popup.dismiss();
				}
				
			});
			
			writingImg.setOnClickListener(new OnClickListener(){

				public void onClick(View v){
					actionChosen = true;
					selectedAction = "writing";
					popup.dismiss();
				}
				
			});
			
			examLineal.setOnClickListener(new OnClickListener(){

				public void onClick(View v){
					actionChosen = true;
					selectedAction = "exam_lineal";
					popup.dismiss();
				}
				
			});
			
			// Closing leaves actionChosen false, so dismissal returns to the topic list instead of
			// opening an activity.
			ImageView close = (ImageView) popupView.findViewById(R.id.close);
			close.setOnClickListener(new OnClickListener(){

				public void onClick(View arg0){
					popup.dismiss();
				}
				
			});
			
			popup.setOnDismissListener(new OnDismissListener(){
				public void onDismiss(){
					
					// Either shows the ad, if it is loaded, the user is not premium and
					// newlyClicked > 2, or navigates right away.
					showAdOrContinue();
					// The callback makes ad dismissal, or a failure to show, follow the same path
					// as the no-ad case: the chosen activity or the topic list.
					if(interstitialAd != null){
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							
							@Override
							public void onAdDismissedFullScreenContent (){
								
								if(!actionChosen){
									goToTopics();
								}
								else{
									
									openSelectedActivity();
									
								}
								
							}
							
							@Override
							public void onAdShowedFullScreenContent (){
								// Clearing the reference once shown keeps one loaded ad from being
								// shown again.
								interstitialAd = null;
							}
							
							@Override
							public void onAdFailedToShowFullScreenContent (com.google.android.gms.ads.AdError adError){
								// A failure to show is treated like a dismissal, so the user still
								// moves on.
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
	 * Shows progress as marked/total, e.g. 5 of 20 items gives "5/20" and a bar at a quarter.
	 */
	private void updateProgress(){
		
		pB.setProgress(clickedCount);
		expText.setText(clickedCount + "/" + total);

	}
	
	/**
	 * Builds intents for every target, each carrying type=topic and num=total, then starts the one
	 * matching selectedAction and finishes. Each branch clears resumed first so onPause treats the
	 * switch as leaving. The transition animation runs even when no branch matches.
	 */
	private void openSelectedActivity(){
		
		// Sounds are released before leaving, since this screen is finished right after.
		soundPool.release();
		
		Intent minigameIntent = new Intent(this, Minigames.class);
    	Intent minigame2Intent = new Intent(this, Minigame_2.class);
        Intent examIntent = new Intent(this, Exam.class);
        Intent topicIntent = new Intent(this, Learn.class);
        
        // Some topic keys map to their own learn screen ("letter_" reopens this class); any other
        // topic uses Learn.
        if(topic.equals("letter_"))
        	topicIntent = new Intent(this, Learn_Abc.class);
        else if(topic.equals("numero"))
        	topicIntent = new Intent(this, Learn_Numbers.class);
        else if(topic.equals("daysweek"))
        	topicIntent = new Intent(this, Learn_Daysweek.class);
        else if(topic.equals("month"))
        	topicIntent = new Intent(this, Learn_Months.class);
    	
        topicIntent.putExtra("type", topic);
        topicIntent.putExtra("num", String.valueOf(total));
        
    	minigameIntent.putExtra("type", topic);
    	minigame2Intent.putExtra("type", topic);
        examIntent.putExtra("type", topic);
        
        minigameIntent.putExtra("num", String.valueOf(total));
    	minigame2Intent.putExtra("num", String.valueOf(total));
        examIntent.putExtra("num", String.valueOf(total));

        // Set to false first, then overwritten to true when the topic already has three stars or
        // the diamond.
        examIntent.putExtra("diamond", false);
        
        if(hasThreeStars)
        	examIntent.putExtra("diamond", true);
        
        // The first matching branch wins; the three-star exam is a separate intent with
        // 3stars=true and diamond=false.
        if(selectedAction.contains("3stars")){
        	
        	Intent exam3StarsIntent = new Intent(this, Exam.class);
            exam3StarsIntent.putExtra("type", topic);
            exam3StarsIntent.putExtra("num", String.valueOf(total));
            exam3StarsIntent.putExtra("diamond", false);
            exam3StarsIntent.putExtra("3stars", true);
            
        	resumed = false;
    		startActivity(exam3StarsIntent);
    		logMinigameEvent("exam_3star");
    		finish();
        	
        }
        else if(selectedAction.contains("learn")){
        	
        	resumed = false;
    		logMinigameEvent("learn");
        	startActivity(topicIntent);
    		finish();
        	
        }
        else if(selectedAction.contains("listening")){
        	
        	resumed = false;
        	// The "minigame" extra picks the mode inside Minigames: "1" for listening, "4" for
        	// memory and "5" for writing; reading goes to Minigame_2 without it.
        	minigameIntent.putExtra("minigame", "1");
    		startActivity(minigameIntent);
    		logMinigameEvent("minijuego1");
    		finish();
        	
        }
        
        else if(selectedAction.contains("reading")){
        	
        	resumed = false;
    		logMinigameEvent("minijuego2");
    		startActivity(minigame2Intent);
    		finish();
        	
        }
        else if(selectedAction.contains("memory")){
        	
        	resumed = false;
        	minigameIntent.putExtra("minigame", "4");	
    		logMinigameEvent("minijuego4");
            startActivity(minigameIntent);
            finish();
        	
        }
        else if(selectedAction.contains("writing")){
        	
        	resumed = false;
        	minigameIntent.putExtra("minigame", "5");
    		logMinigameEvent("minijuego5");
            startActivity(minigameIntent);
            finish();
        	
        }
        else if(selectedAction.contains("exam_lineal")){
        	
        	resumed = false;
    		logMinigameEvent(examType);
        	startActivity(examIntent);
    		finish();
        	
        }

		overridePendingTransition(R.anim.entrada, R.anim.salida);
		
	}
	
	/**
	 * Adapter with count tiles where position p shows item p + 1: its drawable, its label and its
	 * marked state, read from preferences.
	 */
	public class TopicGridAdapter extends BaseAdapter{
		private Context context;
		private String topic;
		private Typeface typeface;
		private Double textScale;
		private Integer count;
		private LayoutParams tileParams;
		private int tileSize;

		public TopicGridAdapter(Context c, int tileSize, Double textScale, Typeface tf, Integer count, String topic){
			context = c;
			this.textScale = textScale;
			this.tileSize = tileSize;
			// Tile height is 1.35 × width, e.g. a 200 px tile is 270 px tall.
			tileParams = new LayoutParams(tileSize, (int) (tileSize * 1.35) );
			typeface = tf;
			this.count = count;
			this.topic = topic;
		}

		public int getCount(){
			return count;
		}

		/**
		 * Items are identified only by position; no separate data list exists.
		 */
		public Object getItem(int position){
			return position;
		}
	
		public long getItemId(int position){
			return position;
		}

		/**
		 * Reuses convertView when given. The grey background is set first and replaced by the blue
		 * check when the item is already marked, so recycled views never keep a stale check.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			View grid = null;
			
			if(convertView == null){
				LayoutInflater inflater = getLayoutInflater();
				grid = new View(context);
				grid = inflater.inflate(R.layout.mygrid, parent, false);
			}
			
			else{
				grid = convertView;
			}
					
			LinearLayout parentText = (LinearLayout) grid.findViewById(R.id.llhijo);
			LinearLayout parentRel = (LinearLayout) grid.findViewById(R.id.llnieto);
			LinearLayout backgroundShape = (LinearLayout) grid.findViewById(R.id.ll_shape);
			// The grey drawable name is "shape_square_grey" + shape, so an empty shape preference
			// gives the base drawable.
			backgroundShape.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey" + shape, "drawable", getApplicationContext().getPackageName()));;
			parentRel.setLayoutParams(tileParams);
		
			ImageView iv = (ImageView) grid.findViewById(R.id.iv);			
			TextView tv = (TextView) grid.findViewById(R.id.tv);
			
			// Resource names are topic + item number, e.g. position 0 loads topic + "1".
			int id = getResources().getIdentifier("@drawable/" + topic + (position + 1), "drawable", getApplicationContext().getPackageName());
			iv.setImageResource(id);
			
			// The preference key uses the activity's topic, the same value that onCreate passes
			// into this adapter.
			boolean clickado = prefs.getBoolean(Learn_Abc.this.topic + "_" + (position + 1) + "_clickada", false);
			
			if(clickado){
				backgroundShape.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_blue_check", "drawable", getApplicationContext().getPackageName()));
			}
			
			if(showArticles){
				String itemWithoutArt = getString(getResources().getIdentifier("@string/" + topic + (position + 1), 
						"string", getApplicationContext().getPackageName()));
				String itemArtStr = getString(getResources().getIdentifier("@string/" + topic + (position + 1) + "_art",
						"string", getApplicationContext().getPackageName()));
				SpannableString ss2 = new SpannableString(itemArtStr);
				ss2.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setText(ss2);			
				tv.append("\n" + itemWithoutArt);
			}
			else{
				int id2 = getResources().getIdentifier("@string/" + topic + (position + 1), "string", getApplicationContext().getPackageName());				
				tv.setText(id2);
			}
			// The tag is the 1-based item number; the click handler reads it from the clicked view
			// to build the preference key and the sound index.
			parentText.setTag(position + 1);
			tv.setTypeface(typeface);
			// textScale here is the grid width that onCreate passes in.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(textScale, tv, "Learn", showArticles));			
			
			return grid;
		}	
		
	}
	
	/**
	 * Starts the tap animation, whose listener locks the grid while it runs, and plays the tile's
	 * clip 200 ms later, e.g. tag 3 plays soundIds[3].
	 */
	private void animateTile(final LinearLayout finalParent){
		
		finalParent.startAnimation(shakeAnimation);		
		
    	new Handler().postDelayed(new Runnable() {
    	  @Override
    	  public void run() {
    		  soundPool.play(soundIds[(Integer) finalParent.getTag()],1,1,1,0,1);
    	  }
    	}, 200);
    	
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
	 * Builds a pool of 5 streams, using AudioAttributes from API 21 and the legacy constructor
	 * below it. It loads total + 1 clips named topic + index (20 items give 21 loads), then the
	 * coin and star sounds. Loading is asynchronous, which the 1 s delay before the intro clip
	 * allows for.
	 */
	private void loadSounds(){
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        AudioAttributes audioAttributes = new AudioAttributes.Builder()
	                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
	                .setUsage(AudioAttributes.USAGE_GAME)
	                .build();
	        soundPool = new SoundPool.Builder()
	                .setMaxStreams(5)
	                .setAudioAttributes(audioAttributes)
	                .build();
	    } else {
	        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	    }

		// One slot more than total, because index 0 is the topic's intro clip.
		soundIds = new int[total + 1];

		for(int i = 0; i < total + 1; i++){
			int id = getResources().getIdentifier("@raw/" + topic + i, "raw", getApplicationContext().getPackageName());
			soundIds[i] = soundPool.load(this, id, 0);
		}
		coinSoundId = soundPool.load(this, R.raw.sound_coin, 0);
		starSoundId = soundPool.load(this, R.raw.star_sound, 0);
		playStartSound();
	}
	
	/**
	 * Plays clip 0 one second after loading starts.
	 */
	private void playStartSound(){
		
	    new Handler().postDelayed(new Runnable() {
	      @Override
	      public void run() {
	    	  soundPool.play(soundIds[0],1,1,1,0,1);
	      }
	    }, 1000);
		
	}
	
	/**
	 * Loads asynchronously and stores the result in interstitialAd; a failure leaves it null, so
	 * showAdOrContinue navigates without an ad.
	 */
	public void loadInterstitial(){
		InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
	        @Override
	        public void onAdFailedToLoad(LoadAdError loadAdError){
	            interstitialAd = null;
	        }

	        @Override
	        public void onAdLoaded(InterstitialAd ad){
	        	interstitialAd = ad;
	        }
	    });		
	}
	
	public void showAdOrContinue(){
		// All three conditions must hold: the ad is loaded, "isPremium" is false, and more than
		// two items were newly marked this visit.
		if(interstitialAd != null && !prefs.getBoolean("isPremium", false) && newlyClicked > 2){
			interstitialAd.show(this);
			// The loading layer appears under the ad, covering the screen until the ad callback
			// navigates away.
			showLoading();
		}
		else{
			if(!actionChosen)
				goToTopics();
			else
				openSelectedActivity();
		}
	}
	
	public void playCoinSound(){
		soundPool.play(coinSoundId, 1, 1, 1, 0, 1);
	}
	
	public void playStarSound(){
		soundPool.play(starSoundId, 1, 1, 1, 0, 1);
	}
	
    /**
     * Logs the coin event, adds 10 to the stored "num_monedas" and then runs the display
     * animation. The sum is saved only while it stays below 99999, e.g. a stored 99995 would give
     * 100005 and is not saved, yet the screen still counts up by 10.
     */
    public void addCoins(){
    	
		logCoinEvent();

    	int coins = prefs.getInt("num_monedas", 0) + 10;
    	
    	if(coins < 99999){
        	SharedPreferences.Editor editor = prefs.edit();
    	 
    		editor.putInt("num_monedas", coins);
    	
    		editor.commit(); 
    	}
    	
    	rewardCoin();

    }

    /**
     * Same path as the home button: releases sounds, clears resumed and returns to the topic list.
     */
    @Override
    public void onBackPressed() {
    	soundPool.release();
    	resumed = false;
        Intent topics = new Intent(this, Topics_new.class);
        topics.putExtra("envio", "learn");
        startActivity(topics);
        finish();
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learn);
        // Applies the same enter and exit animations used for every transition in this activity.
        overridePendingTransition(R.anim.entrada, R.anim.salida);
        
		analytics = FirebaseAnalytics.getInstance(this);
        
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    	
        Intent i = getIntent();
    	topic = i.getStringExtra("type");    	
    	// The "num" extra must be a numeric string; it sets the tile count, the sound slots and
    	// the progress maximum.
    	total = Integer.parseInt(i.getStringExtra("num"));
    	showArticles = prefs.getBoolean("mostrar_articulos", true);
    	shape = prefs.getString("shape", "");
    	// A "tipografia" value of 0 selects one body font; any other value selects the
    	// alternative.
    	int tipo = prefs.getInt("tipografia", 0);

		if(tipo == 0){
			mainTypeface = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
		}
		else{
			mainTypeface = Typeface.createFromAsset(getAssets(), "fonts/proxima_nova_regular.otf");
		}
		
		titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf");
		
		// textBaseSize scales all text sizes on this screen; screenHeight is read but has no use
		// in this class.
		textBaseSize = ScreenUtils.getTextBaseSize(Learn_Abc.this);
		screenHeight = ScreenUtils.getScreenHeight(Learn_Abc.this);
		
    	// The displayed coin total starts from the stored value; rewardCoin then raises it on
    	// screen.
    	coinCount = prefs.getInt("num_monedas", 0);

    	pB = (ProgressBar) findViewById(R.id.pBExp);
		pB.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbblue));
    	expText = (TextView) findViewById(R.id.tvExp);
    	expText.setTextColor(0xFF0391F4);
    	expText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.021));
		expText.setTypeface(mainTypeface);

 		coinsText = (TextView) findViewById(R.id.tv_num_monedas);
 		coinsText.setTypeface(titleTypeface);
 		coinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.014));
 		coinIcon = (ImageView) findViewById(R.id.iv_coin);
 		trophyIcon = (ImageView) findViewById(R.id.trophy);
 		
 		loadingCircle = (ImageView) findViewById(R.id.loading_circle_pb); 		
 		loadingCircle.setVisibility(View.INVISIBLE);
		loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rotate_loading_minigames);

		loadingScreen = (LinearLayout) findViewById(R.id.pantalla_loading);
		loadingText = (TextView) findViewById(R.id.loading_text);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));
		loadingText.setTypeface(mainTypeface);
 		
		coinIcon.setImageResource(R.drawable.coin);
    	coinsText.setText(String.valueOf(coinCount));
    	
    	//resetear datos
    	boolean terminado = prefs.getInt(topic + "vocabulary_check_coins", 0) == 1;		
		
		// A coins flag of 1 means the topic was finished and rewarded before. The flag, the
		// counter and every item flag are cleared so the topic starts fresh, while
		// vocabulary_check stays 1.
		if(terminado){
			
        	SharedPreferences.Editor editor = prefs.edit();            
            editor.putInt(topic + "vocabulary_check_coins", 0);
            editor.commit();
            
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putInt(topic + "_numclickados", 0);
            editor2.commit(); 

            for(int j = 1; j < total + 1; j++){
            	
            	SharedPreferences.Editor editor3 = prefs.edit();    				
    			editor3.putBoolean(topic + "_" + j + "_clickada", false);
    			editor3.commit();     			
            	
            }		
            
		}
        
        // The minigame image is hidden on this screen; trophyIcon shows the coins_num10 image that
        // rewardCoin later counts down.
        minigameSpace = (ImageView) findViewById(R.id.espacio_minijuegos);
		minigameSpace.setVisibility(View.GONE);

		trophyIcon.setVisibility(View.VISIBLE);
		trophyIcon.setImageResource(R.drawable.coins_num10);

    	// Read after the reset above, so it is 0 whenever that reset ran.
    	clickedCount = prefs.getInt(topic + "_numclickados", 0);
    	
    	//resetear datos
    	if(total < clickedCount + 1){
    		
    		// Reached when the stored count is at least total (e.g. 20 of 20) without the coins
    		// flag. The topic is marked as checked and its progress is cleared without a reward.
    		SharedPreferences.Editor editor = prefs.edit();
    									
    		editor.putInt(topic + "vocabulary_check", 1);
    		editor.commit();
    						
    		SharedPreferences.Editor editor2 = prefs.edit();
        	editor2.putInt(topic + "vocabulary_check_coins", 0);
        	editor2.commit();
        	
        	SharedPreferences.Editor editor3 = prefs.edit();
        	editor3.putInt(topic + "_numclickados", 0);
        	editor3.commit(); 

            for(int j = 1; j < total + 1; j++){
            	
            	SharedPreferences.Editor editor4 = prefs.edit();    				
    			editor4.putBoolean(topic + "_" + j + "_clickada", false);
    			editor4.commit();     			
            	
            }        	
        	
        	clickedCount = 0;
        	
    	}
    	
    	// The maximum must be set before the first updateProgress so the bar is scaled to total.
    	pB.setMax(total);
    	updateProgress();
    	
		coinAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.in_out_coin);
    	
		// Shows the flash coin image while this animation runs and restores the plain coin when it
		// ends.
		coinAnimation.setAnimationListener(new AnimationListener( ){

        	public void onAnimationEnd(Animation animation){
        		coinIcon.setImageResource(R.drawable.coin);
	    	}

		 	public void onAnimationRepeat(Animation animation){
		 		
			}

		 	public void onAnimationStart(Animation animation){
		 		coinIcon.setImageResource(R.drawable.coin_destello);
		 	}
			
        });
		
		
		//size tile
		
		double gridWidth = ScreenUtils.getUsableWidth(Learn_Abc.this);

		// For example, a usable width of 1080 gives 1080 × 0.95 / 4 = 256 px per tile.
		itemSize = (int) ( (gridWidth * 0.95) / 4);
		
		
		homeButton = (ImageView) findViewById(R.id.home);

		homeButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Sounds are released before leaving, matching onBackPressed and goToTopics.
				soundPool.release();
				
				resumed = false;
		        Intent topics = new Intent(Learn_Abc.this, Topics_new.class);
		        topics.putExtra("envio", "learn");
		        startActivity(topics);
		        finish();
		        overridePendingTransition(R.anim.entrada, R.anim.salida);
			}
		});
		
		headText = (TextView) findViewById(R.id.tv_head);
		
		// Header text is article, space, name when articles are on, otherwise just the topic's "0"
		// string.
		if(showArticles){
			int resId = getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName());
			String topicName = getString(resId);			
			String article = getString(getResources().getIdentifier("@string/" + topic + "0_art", "string", getApplicationContext().getPackageName()));
			SpannableString ss2 = new SpannableString(article);
			headText.setText(ss2);	
			headText.append(" " + topicName);
        }
		else{
			int id = getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName());
			headText.setText(id);
		}
		
		headText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));
        
		headText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf"));
		
		headBackground = (LinearLayout) findViewById(R.id.background_head);
		headBackground.setBackgroundResource(R.drawable.shape_head_blue);
		gridView = (GridView) findViewById(R.id.gridview);
		// Four columns match the width division used for itemSize.
		gridView.setNumColumns(4);
		gridView.setAdapter(new TopicGridAdapter(this, itemSize, gridWidth, mainTypeface, total, topic));
		gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
    		
	    	// Every tap animates and plays the tile. Recording happens only while the coins flag
	    	// is 0 and the tapped item is not yet marked, so repeated taps don't inflate the
	    	// count.
	    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    		animateTile((LinearLayout) v);
	    		
	    		// After completion this flag is 1, which blocks recording until the next onCreate
	    		// resets it.
	    		if(prefs.getInt(topic + "vocabulary_check_coins", 0) == 0){
	    		
	    			Integer tag = (Integer) v.getTag();
	    		
	    			if(!prefs.getBoolean(topic + "_" + tag + "_clickada", false)){
		    		
	    				// Counts only first-time marks during this instance; showAdOrContinue
	    				// compares it with 2.
	    				newlyClicked++;
		    		
	    				LinearLayout shapeBack = (LinearLayout) v.findViewById(R.id.ll_shape);
	    				shapeBack.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_blue_check", "drawable", getApplicationContext().getPackageName()));
	    				SharedPreferences.Editor editor = prefs.edit();            
	    				editor.putBoolean(topic + "_" + tag + "_clickada", true);
	    				editor.commit();
		    		
	    				clickedCount++;
	    				
	    				updateProgress();

	    				SharedPreferences.Editor editor2 = prefs.edit();            
	    				editor2.putInt(topic + "_numclickados", clickedCount);
	    				editor2.commit();

		    		
	    				// The last new item sets both completion flags, locks the grid for good
	    				// through allCompleted, and flags the popup as pending. It then shows the
	    				// loading circle and starts loading the ad.
	    				if(clickedCount == total){
		    			
	    					SharedPreferences.Editor editor3 = prefs.edit();            
	    					editor3.putInt(topic + "vocabulary_check_coins", 1);
	    					editor3.commit();
		    			
	    					SharedPreferences.Editor editor4 = prefs.edit();
	    					editor4.putInt(topic + "vocabulary_check", 1);
	    					editor4.commit();
	    					
	    					allCompleted = true;
		    			
	    					popupPending = true;
	    					
	    					showLoadingCircle();
	    					
	    					loadInterstitial();
	    					
	    					// The interstitial loads during these 1 s + 2 s delays while the
	    					// loading circle shows. Past the coins, each step checks visible so
	    					// nothing more runs while paused.
	    					new Handler().postDelayed(new Runnable(){
	 	    	        	    public void run() {
	 	    	        	    	// Runs even if the activity is paused; the coin ticks that
	 	    	        	    	// follow then check visibility themselves.
	 	    	        	    	addCoins();
	 	    	        	    	if(visible){
	 		    					
	 	    	        	    		// allCompleted already keeps the tap animation from
	 	    	        	    		// re-enabling the grid; this disables it directly as well.
	 	    	        	    		disableGrid();
	 	    	        	    		
	 	    	        	    		new Handler().postDelayed(new Runnable(){
	 	 	    	 	    	        	    public void run() {
	 	 	    	 	    	        	    	if(visible){
	 		    	 	    	 	    	        	    	hideLoadingCircle();
	 		    	 	    	 	    	        	    	// If paused before this point, popupPending makes
	 		    	 	    	 	    	        	    	// onResume open the popup instead.
	 		    	 	    	 	    	        	    	showStarsPopup();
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

    	animationIds.add(R.anim.vibrate2);
    	animationIds.add(R.anim.in_out2);
    	// One of the two animations is picked at random per visit and used for every tap.
    	Collections.shuffle(animationIds);
    	
    	shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), animationIds.get(0));
    	
    	// Locks the grid when the animation starts and unlocks it 100 ms after it ends, unless the
    	// topic is complete.
    	shakeAnimation.setAnimationListener(new AnimationListener( ){

        	public void onAnimationEnd(Animation animation){
    	    	new Handler().postDelayed(new Runnable() {
    	    	  @Override
    	    	  public void run() {
    	    		  if(!allCompleted){
    	    			  enableGrid();
    	    		  }
    	    	  }
    	    	}, 100);
	    	}

		 	public void onAnimationRepeat(Animation animation){
		 		
			}

		 	public void onAnimationStart(Animation animation){
		 		disableGrid();
		 	}
		
    	});
    	
		// Non-premium users get an adaptive banner whose height in pixels comes from the chosen ad
		// size.
		if(!prefs.getBoolean("isPremium", false)){
			
	    	adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
	    	bannerAd = new AdView(this);
	    	bannerAd.setAdUnitId(getString(R.string.banner_id_topics));
	        adContainer.addView(bannerAd);
	        
	        AdRequest adRequest = new AdRequest.Builder().build();

	        AdSize adSize = getAdSize();
	        bannerAd.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,	adSize.getHeightInPixels(this)));
	        bannerAd.setAdSize(adSize);
	        bannerAd.loadAd(adRequest);
	       
	    }   
	    
		// Loading comes last because it needs topic and total and starts the delayed intro clip.
		loadSounds();
		
    }

    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pool is released on destroy as well as on each navigation path.
		soundPool.release();
	}

	/**
	 * If resumed was cleared by one of this activity's navigations, sounds are released and
	 * "exit_app" is set false; otherwise "exit_app" is set true. Either way visible turns false,
	 * so delayed steps stop.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    if(!resumed){
	    	soundPool.release();
	    	SharedPreferences.Editor editor = prefs.edit();
		 
	    	editor.putBoolean("exit_app", false);
	    	editor.commit(); 
	    }
	    else{
	    	SharedPreferences.Editor editor = prefs.edit();
			 
	    	editor.putBoolean("exit_app", true);
	    	editor.commit();
	    }
		
		visible = false;
	}
	
	/**
	 * Resets "exit_app", marks the screen visible and reopens the completion popup if it was due
	 * but never shown.
	 */
	@Override
    public void onResume(){
    	super.onResume();
    	
    	resumed = true;
    	SharedPreferences.Editor editor = prefs.edit();
		 
    	editor.putBoolean("exit_app", false);
    	editor.commit(); 
    	
    	visible = true;
    	
    	if(popupPending && !popupShown)
    		showStarsPopup();  	
    	
    }
	
}
