/*
 * Runs a vocabulary screen for one topic. It shows count tiles, each with a picture, a word and an
 * optional article, and plays the word's sound when a tile is tapped. Each newly tapped tile is
 * recorded in SharedPreferences, so progress in the current cycle survives leaving the screen.
 * onCreate restores or resets that per-topic progress, builds the tiles from resources named after
 * the topic and an index, and loads the sounds and a banner ad. When the last unchecked tile is
 * tapped, onClick marks the topic complete, loads an interstitial, awards 10 coins and opens a
 * popup for picking the next activity; closing the popup goes through finishOrContinue, which may
 * show the interstitial before launchSelectedActivity or goToTopics runs. The exiting and resumed
 * flags, set in onResume and onPause, decide whether the sound pool is released and whether
 * delayed Handler callbacks still act.
 */
package com.weltano.learnfrenchfree.game;

import android.app.Activity;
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
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.wordgame.StatsDatabase;
import app.wordgame.ScreenUtils;
import app.wordgame.TextSizeUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The activity is its own click listener, so tile taps and the home button share one handler,
 * while the popup's buttons use their own anonymous listeners.
 */
public class Learn_Months extends Activity implements OnClickListener {

    private ImageView minigamesSpace;
    private String topic;
    /**
     * Number of tiles, taken from the "num" extra; tile N uses the views tvN, ivN and llN, the
     * resources topic+N and sound index N, for N from 1 to count.
     */
    private int count;
    /**
     * Tiles checked in the current cycle; it is written to topic+"_numclickados" after every new
     * check so the next visit can restore it.
     */
    private Integer clickedCount;
    /**
     * Tile layouts in creation order, so the tile tagged N sits at index N-1; disableTiles and
     * enableTiles assume it holds exactly count entries.
     */
    private ArrayList<LinearLayout> tiles = new ArrayList<>();
    /**
     * Two candidate tile animations; one shuffle per visit decides which of them every tile uses.
     */
    private ArrayList<Integer> animationIds = new ArrayList<>();
    private Animation tileAnimation;
    /**
     * SoundPool sample ids: index 0 is the header word and indices 1..count are the tiles,
     * matching the tile tags.
     */
    int[] soundIds;
    SoundPool soundPool;
    private SharedPreferences prefs;
    private ProgressBar progressBar;
    private TextView expLabel;
    private ImageView homeButton;
    private TextView headText;
    private LinearLayout headBackground;
    private TextView coinsText;
    private Typeface mainFont;
    private Typeface boldFont;
    private Boolean showArticles;
    private String shapeSuffix;
    private int coinCount;
    private ImageView coinIcon;
    private Animation coinAnimation;
    private ImageView trophyImage;
    /**
     * Coins still to animate; it starts at 10 to match the coins_num10 trophy image set in
     * onCreate and counts down to 0 in awardCoin.
     */
    private int coinsLeft=10;
    /**
     * Set once every tile is checked; the tile animation listener then stops re-enabling the
     * tiles.
     */
    private boolean completed=false;
    /**
     * popupPending marks that the completion popup is owed, and popupShown makes showTopicPopup
     * run its body once, whether the delayed chain in onClick or onResume calls it first.
     */
    public boolean popupPending=false;
    public boolean popupShown=false;
    private AdView bannerAd;
    private int coinSoundId;
    private int starSoundId;
    /**
     * Set only by the popup's activity buttons, together with chosenMode; the close button leaves
     * it false, so navigation then goes to the topics screen.
     */
    private boolean minigameChosen=false;
    private FrameLayout adContainer;
    private InterstitialAd interstitialAd;
    private ImageView loadingCircle;
    private Animation loadingRotation;
    private LinearLayout loadingScreen;
    private TextView loadingText;
    private String chosenMode="";
    /**
     * Analytics name for the linear exam, picked from the topic's star row in showTopicPopup.
     */
    private String examKey="";
    /**
     * Set to false right before every navigation started from this screen, so onPause can tell
     * such a navigation apart from the user leaving the app.
     */
    private Boolean exiting;
    /**
     * True between onResume and onPause; every delayed Handler callback checks it, so coins,
     * popups and animations stop while the screen is in the background.
     */
    private Boolean resumed;
    /**
     * True when the topic's star3 value is 1 or 2; it is passed on as the exam's "diamond" extra.
     */
    private boolean diamond=false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Counts only tiles newly checked during this visit; finishOrContinue shows the interstitial
     * only when it exceeds 2.
     */
    private int clicksSinceAd=0;
    /**
     * Keeps goToTopics from starting the topics screen twice if it is reached by more than one
     * dismiss path.
     */
    private boolean topicsStarted=false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.learn_months);
        overridePendingTransition(R.anim.entrada, R.anim.salida);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load shared preferences
        prefs = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        //Get topic and number of items from intent
        topic = getIntent().getStringExtra("type");
        // The count arrives as a string; a missing or non-numeric extra makes parseInt throw
        // NumberFormatException, and the screen fails to start.
        count=Integer.parseInt(getIntent().getStringExtra("num"));
        //Determine whether articles should be shown
        showArticles=prefs.getBoolean("mostrar_articulos", true);
        // Appended to "shape_square_grey" to pick the drawable used as the unchecked tile
        // background.
        shapeSuffix=prefs.getString("shape","");

        // A stored value of 0 selects Quicksand, and any other value selects Proxima Nova.
        if (prefs.getInt("tipografia", 0)==0)//Quicksand
        {
            mainFont = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        }
        else//Proxima Nova
        {
            mainFont = Typeface.createFromAsset(getAssets(), "fonts/proxima_nova_regular.otf");
        }
        boldFont = Typeface.createFromAsset(getAssets(),  "fonts/comic_bold.ttf");

        // Text sizes below are fractions of this base; for example, a base of 1000 px gives the
        // progress label 21 px and the header 23 px.
        double textBaseSize=ScreenUtils.getTextBaseSize(this);

        coinCount =prefs.getInt("num_monedas", 0);

        progressBar=(ProgressBar) findViewById(R.id.pBExp);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbblue));
        expLabel=(TextView) findViewById(R.id.tvExp);
        expLabel.setTextColor(0xFF0391F4);
        expLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(textBaseSize*0.021));
        expLabel.setTypeface(mainFont);
        coinsText=(TextView)findViewById(R.id.tv_num_monedas);
        coinsText.setTypeface(boldFont);
        coinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(textBaseSize*0.014));
        coinIcon = (ImageView) findViewById(R.id.iv_coin);
        trophyImage=(ImageView) findViewById(R.id.trophy);
        loadingCircle=(ImageView) findViewById(R.id.loading_circle_pb);
        loadingCircle.setVisibility(View.INVISIBLE);
        loadingRotation = AnimationUtils.loadAnimation(this.getApplicationContext(),R.anim.rotate_loading_minigames);
        loadingScreen=(LinearLayout) findViewById(R.id.pantalla_loading);
        loadingText=(TextView)findViewById(R.id.loading_text);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(textBaseSize*0.023));
        loadingText.setTypeface(mainFont);
        coinIcon.setImageResource(R.drawable.coin);
        coinsText.setText(String.valueOf(coinCount));

        // A coin flag of 1 means the topic was completed on an earlier visit. Clearing it together
        // with the click count and every tile flag starts a fresh cycle, so taps count again and
        // the coin reward can be earned again.
        if (prefs.getInt(topic+"vocabulary_check_coins", 0)==1) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(topic+"vocabulary_check_coins", 0);
        editor.commit();
        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.putInt(topic+"_numclickados", 0);
        editor2.commit();
            for (int i=1; i<count+1; i++)
            {
                SharedPreferences.Editor editor3 = prefs.edit();
                editor3.putBoolean(topic+"_"+i+"_clickada", false);
                editor3.commit();
            }
        }

        minigamesSpace=(ImageView)findViewById(R.id.espacio_minijuegos);
        minigamesSpace.setVisibility(View.GONE);
        trophyImage.setVisibility(View.VISIBLE);
        trophyImage.setImageResource(R.drawable.coins_num10);

        //If the user finished a cycle, reset tiles to initial state
        clickedCount=prefs.getInt(topic+"_numclickados", 0);
        // Resets when the stored count already reaches count. For example, count 12 with 12 stored
        // gives 12 < 13, so every tile flag is cleared and the count goes back to 0, while
        // vocabulary_check is set to 1.
        if (count<clickedCount+1) {

            SharedPreferences.Editor editorA = prefs.edit();

            editorA.putInt(topic+"vocabulary_check", 1);
            editorA.commit();

            //Reset the coin flag and the click count
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(topic+"vocabulary_check_coins", 0);
            editor.commit();

            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putInt(topic+"_numclickados", 0);
            editor2.commit();

            for (int i=1; i<count+1; i++)
            {
                SharedPreferences.Editor editor3 = prefs.edit();
                editor3.putBoolean(topic+"_"+i+"_clickada", false);
                editor3.commit();
            }

            clickedCount=0;
        }
        //Initialize the progress bar
        progressBar.setMax(count);
        // Shows the restored count against the maximum of count, e.g. "5/12".
        updateProgress();

        //Initialize animation for coins
        coinAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(),R.anim.in_out_coin);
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

        double usableWidth= ScreenUtils.getUsableWidth(this);

        homeButton=(ImageView) findViewById(R.id.home);
        homeButton.setOnClickListener(this);

        headText=(TextView) findViewById(R.id.tv_head);
        if (showArticles) {

            // The header uses the resources topic+"0" and topic+"0_art". If a name is missing,
            // getIdentifier returns 0 and getString throws Resources.NotFoundException.
            String word=getString(getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName()));
            SpannableString articulo = new SpannableString(getString(getResources().getIdentifier("@string/" + topic + "0"+"_art", "string", getApplicationContext().getPackageName())));
            headText.setText(articulo);
            headText.append(" "+word);

        }
        else {
            headText.setText(getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName()));
        }

        headText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(textBaseSize*0.023));
        headText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf"));

        headBackground =(LinearLayout) findViewById(R.id.background_head);
        headBackground.setBackgroundResource(R.drawable.shape_head_blue);

        // i is incremented at the top of the body, so the body runs with i from 1 to count.
        for (int i=0; i<count;)
        {
            i++;
            TextView tv;
            tv=(TextView) findViewById(getResources().getIdentifier("tv"+i, "id", getPackageName()));
            if (showArticles) {

                String word=getString(getResources().getIdentifier("@string/" + topic + i, "string", getApplicationContext().getPackageName()));
                SpannableString articulo = new SpannableString(getString(getResources().getIdentifier("@string/" + topic + i+"_art", "string", getApplicationContext().getPackageName())));
                // The article is greyed over its full length and placed above the word on its own
                // line.
                articulo.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articulo.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(articulo);
                tv.append("\n"+word);
            }
            else {
                tv.setText(getResources().getIdentifier("@string/" + topic + i, "string", getApplicationContext().getPackageName()));
            }

            tv.setTypeface(mainFont);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextSizeUtils.getTextSize(usableWidth,tv,"Learn",showArticles));

            ImageView iv;
            iv=(ImageView) findViewById(getResources().getIdentifier("iv"+i, "id", getPackageName()));
            iv.setImageResource(getResources().getIdentifier("@drawable/" + topic + i, "drawable", getApplicationContext().getPackageName()));
            LinearLayout ll;
            ll = (LinearLayout) findViewById(getResources().getIdentifier("ll"+i, "id", getPackageName()));
            ll.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey"+shapeSuffix, "drawable", getApplicationContext().getPackageName()));
            tiles.add(ll);
            ll.setOnClickListener(this);
            // The tag links the tile to its sound index and its preference key, and onClick reads
            // it back.
            ll.setTag(i);

            // Tiles checked on an earlier visit in the same cycle are redrawn with the blue check
            // background.
            if (prefs.getBoolean(topic+"_"+i+"_clickada", false))
            {
                ll.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_blue_check", "drawable", getApplicationContext().getPackageName()));
            }


        }


        animationIds.add(R.anim.vibrate2);
        animationIds.add(R.anim.in_out2);
        Collections.shuffle(animationIds);

        // One Animation instance is shared by all tiles, so its listener acts on the whole grid.
        tileAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(),animationIds.get(0));
        tileAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                // Disabling every tile while any tile animates prevents overlapping taps and
                // sounds.
                disableTiles();
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                // Tiles are re-enabled 100 ms after the animation ends, but not once the topic is
                // completed, so the grid stays locked behind the reward and the popup.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!completed) {
                            enableTiles();
                        }
                    }
                }, 100);
            }
        });

        // Only non-premium users get the banner; its container height is set to the adaptive
        // banner's pixel height so the layout reserves that space.
        if (!prefs.getBoolean("isPremium",false)) {

            adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(getString(R.string.banner_id_topics));
            adContainer.addView(bannerAd);
            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = computeAdSize();
            bannerAd.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(this)));
            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(adRequest);
        }

        // Loads the samples and schedules the header word to play.
        loadSounds();

    }

	@Override
	public void onClick(View v)
	{
        // Any tile tap plays its sound and animation; whether it also counts as a check is decided
        // below.
        if (tiles.contains(v)) {

            playTileSound((Integer) v.getTag());

            LinearLayout layout = (LinearLayout) v;

            // After completion the flag is 1, so further taps only replay the sound until the next
            // visit resets the cycle.
            if (prefs.getInt(topic+"vocabulary_check_coins", 0)==0) {

                Integer val = (Integer) v.getTag();
                boolean alreadyChecked = prefs.getBoolean(topic + "_" + val + "_clickada", false);
                if (!alreadyChecked) {

                    clicksSinceAd++;
                    // The tile flag and the count are saved in separate commits, so the per-tile
                    // flags and topic+"_numclickados" stay in step after each check.
                    layout.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_blue_check", "drawable", getApplicationContext().getPackageName()));

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(topic + "_" + val + "_clickada", true);
                    editor.commit();

                    clickedCount++;
                    updateProgress();

                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.putInt(topic + "_numclickados", clickedCount);
                    editor2.commit();

                    //If the user clicked on every tile
                    if (clickedCount == count) {

                        //Mark the vocabulary of this topic as completed
                        SharedPreferences.Editor editor3 = prefs.edit();
                        editor3.putInt(topic + "vocabulary_check_coins", 1);
                        editor3.commit();

                        SharedPreferences.Editor editor4 = prefs.edit();
                        editor4.putInt(topic + "vocabulary_check", 1);
                        editor4.commit();

                        completed=true;
                        popupPending=true;

                        //Show loading animation and load interstitial
                        showLoadingCircle();
                        loadInterstitialAd();

                        //Initialize handler for updating coins
                        new Handler().postDelayed(new Runnable() {
                            public void run() {

                                // The coins are granted even if the user left during the delay.
                                // The popup is then still pending, and onResume shows it.
                                rewardCoins();
                                if(resumed) {
                                    // Keeps the tiles locked during the coin animation and while
                                    // the popup is open.
                                    disableTiles();

                                    //Show popup
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {

                                            if(resumed) {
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
        else if (v.getId()==R.id.home) {
            //Release sounds and return to topics screen
            soundPool.release();
            exiting=false;
            Intent i = new Intent(this, Topics_new.class);
            i.putExtra("envio", "learn");
            startActivity(i);
            finish();
            overridePendingTransition(R.anim.entrada, R.anim.salida);
        }

	}
    /**
     * Walks the first count entries of tiles, which holds one entry per tile created in onCreate.
     */
    private void disableTiles()
    {
        for (int i=0; i<count; i++)
        {
            tiles.get(i).setEnabled(false);
        }
    }

    private void enableTiles()
    {
        for (int i=0; i<count; i++)
        {
            tiles.get(i).setEnabled(true);
        }
    }
    /**
     * Animates one coin per call: it plays the coin sound, lowers coinsLeft, swaps the trophy
     * image to the matching coins_numN drawable and adds one to the shown total. It calls itself
     * again every 150 ms while coins remain and the screen is resumed. From 10, ten calls show
     * coins_num9 through coins_num0 and raise the shown total by 10; a pause stops the chain
     * early, although the stored total was already updated in rewardCoins.
     */
    private void awardCoin()
    {
        playCoinSound();
        coinsLeft--;
        trophyImage.setImageResource(getResources().getIdentifier("@drawable/coins_num" + coinsLeft, "drawable", getApplicationContext().getPackageName()));
        coinsText.setText(String.valueOf(++coinCount));

        if (coinsLeft>0)
        {
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    if(resumed) {
                        awardCoin();
                    }

                }
            }, 150);
        }
    }
    /**
     * Index 0 is the header word, which plays without any tile animation. For any other index, the
     * tile at i-1 animates, e.g. tag 3 animates tiles.get(2) and then plays soundIds[3]. The sound
     * starts 200 ms after the animation.
     */
    private void playTileSound(int i)
    {
        if (i != 0) {
            tiles.get(i - 1).startAnimation(tileAnimation);
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {

                soundPool.play(soundIds[i], 1, 1, 1, 0, 1);

            }
        }, 200);

    }
    /**
     * Refreshes the bar and the "checked/total" label from clickedCount and count.
     */
    private void updateProgress()
    {
        progressBar.setProgress(clickedCount);
        expLabel.setText(clickedCount+"/"+count);
    }
    /**
     * Uses the builder with speech and game attributes on API 21 and later, and the legacy
     * constructor before that; both allow 5 simultaneous streams.
     */
    private void loadSounds()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_GAME).build();

            soundPool = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(audioAttributes).build();
        }
        else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        // Sized count+1 so index 0 holds the header sample topic+"0" and indices 1..count hold the
        // tile samples.
        soundIds = new int[count+1];
        for (int i=0; i<count+1; i++)
        {
            soundIds[i]= soundPool.load(this, getResources().getIdentifier("@raw/" + topic + i, "raw", getApplicationContext().getPackageName()), 0);
        }
        // The coin and star samples share the pool, so releasing the pool silences them as well.
        coinSoundId=soundPool.load(this,R.raw.sound_coin, 0);
        starSoundId=soundPool.load(this,R.raw.star_sound, 0);

        //Play the header sound shortly after loading
        // The 800 ms delay gives the asynchronous SoundPool.load time to finish. Playing a sample
        // that has not loaded yet is silent.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                playTileSound(0);
            }
        }, 800);
    }
    /**
     * Builds the full-screen completion popup once. It reads the topic's star values from the
     * stats database, marks the activities already finished, and wires each button so that it
     * records a choice and dismisses the popup; all navigation then happens in the dismiss
     * listener.
     */
    private void showTopicPopup()
    {
        if (!popupShown) {
            popupShown = true;
            LayoutInflater li = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            final View popupView = li.inflate(R.layout.popup_select_new2, null);
            final PopupWindow pwindo = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pwindo.setBackgroundDrawable(new ColorDrawable(0x9F000000));
            pwindo.setFocusable(true);
            pwindo.setOutsideTouchable(true);
            pwindo.setAnimationStyle(R.style.Animation_Popup);

            // Three separate queries read star1, star2 and star3 for this topic from the
            // Statistics table.
            StatsDatabase admin = new StatsDatabase(this, "db_LearnFrench", null, 2);
            SQLiteDatabase bd = admin.getWritableDatabase();
            // Retrieve stars from the database
            Cursor fila = bd.rawQuery("SELECT star1 FROM Statistics WHERE topic=? ", new String[]{topic});
            Cursor fila2 = bd.rawQuery("SELECT star2 FROM Statistics WHERE topic=? ", new String[]{topic});
            Cursor fila3 = bd.rawQuery("SELECT star3 FROM Statistics WHERE topic=? ", new String[]{topic});
            //Modify popup window
            ImageView iv = (ImageView) popupView.findViewById(R.id.iv_topic_select);
            iv.setImageResource(getResources().getIdentifier("@drawable/" + topic + "0", "drawable", getApplicationContext().getPackageName()));
            //Topic name and article presence/absence
            TextView tv = (TextView) popupView.findViewById(R.id.tv_topic_select);
            tv.setTypeface(boldFont);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(ScreenUtils.getTextBaseSize(this)*0.023));
            if (showArticles) {

                String word=getString(getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName()));
                SpannableString articulo = new SpannableString(getString(getResources().getIdentifier("@string/" + topic + "0"+"_art", "string", getApplicationContext().getPackageName())));
                tv.setText(articulo);
                tv.append("\n"+word);

            }
            else {
                tv.setText(getResources().getIdentifier("@string/" + topic + "0", "string", getApplicationContext().getPackageName()));
            }
            //Stars and diamond display
            final ImageView topic_stars = (ImageView) popupView.findViewById(R.id.iv_topic_stars_popup);
            final ImageView topic_diamond = (ImageView) popupView.findViewById(R.id.iv_topic_diamond_popup);
            final FrameLayout coloredSquare=(FrameLayout) popupView.findViewById(R.id.frame_shape_square_topic);
            coloredSquare.setBackgroundResource(R.drawable.shape_square_grey_2);
            final ImageView learnImg = (ImageView) popupView.findViewById(R.id.learn);
            final ImageView listeningImg = (ImageView) popupView.findViewById(R.id.listening);
            final ImageView readingImg = (ImageView) popupView.findViewById(R.id.reading);
            final ImageView memoryImg = (ImageView) popupView.findViewById(R.id.memory);
            final ImageView writingImg = (ImageView) popupView.findViewById(R.id.writing);
            final ImageView examImg = (ImageView) popupView.findViewById(R.id.exam_lineal);
            final ImageView stars = (ImageView) popupView.findViewById(R.id.stars);

            //Display checkmarks based on previous performance
            if (prefs.getInt(topic+"listening_check",0)==1)
            {
                listeningImg.setImageResource(R.drawable.popup_minigames_new2_listening_check);
            }
            if (prefs.getInt(topic+"reading_check",0)==1)
            {
                readingImg.setImageResource(R.drawable.popup_minigames_new2_reading_check);
            }
            if (prefs.getInt(topic+"memory_check",0)==1)
            {
                memoryImg.setImageResource(R.drawable.popup_minigames_new2_memory_check);
            }
            if (prefs.getInt(topic+"writing_check",0)==1)
            {
                writingImg.setImageResource(R.drawable.popup_minigames_new2_writing_check);
            }

            //Animation on completing topic
            final Animation inOutCheckPopup = AnimationUtils.loadAnimation(this.getApplicationContext(),R.anim.in_out_star_diamond_popup);
            // When the animation starts, the learn icon switches to its check image and the star
            // sound plays, marking this screen's activity as done.
            inOutCheckPopup.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationEnd(Animation arg0) {
                }
                @Override
                public void onAnimationRepeat(Animation arg0) {
                }
                @Override
                public void onAnimationStart(Animation arg0) {
                    learnImg.setImageResource(R.drawable.popup_minigames_new2_vocabulary_check);
                    playStarSound();
                }
            });
            // The learn icon animates 1 s after the popup opens, and only if the screen is still
            // in the foreground.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    if(resumed) {
                        learnImg.startAnimation(inOutCheckPopup);
                    }

                }
            }, 1000);

            if (fila3.moveToFirst() && fila2.moveToFirst()) {
                fila.moveToFirst();
            }

            //Topic star mode
            if (fila3.getInt(0)==2)
            {
                diamond=true;

                topic_stars.setImageResource(R.drawable.topic_4star);
                topic_diamond.setImageResource(R.drawable.topic_diamond);
                examImg.setImageResource(R.drawable.popup_minigames_new2_diamond_check);

                // The 3-star exam button is made visible only in the two diamond cases.
                stars.setVisibility(View.VISIBLE);

                examKey="exam_diamond_2";
            }
            else if (fila3.getInt(0)==1)
            {
                diamond=true;

                topic_stars.setImageResource(R.drawable.topic_3star);
                topic_diamond.setImageResource(R.drawable.topic_diamond_grey);
                examImg.setImageResource(R.drawable.popup_minigames_new2_diamond);

                stars.setVisibility(View.VISIBLE);

                examKey="exam_diamond";
            }
            else if (fila2.getInt(0)==1)
            {
                topic_stars.setImageResource(R.drawable.topic_2star);
                examImg.setImageResource(R.drawable.popup_minigames_new2_exam);

                examKey="exam_2star";
            }
            else if (fila.getInt(0)==1)
            {
                topic_stars.setImageResource(R.drawable.topic_1star);
                examImg.setImageResource(R.drawable.popup_minigames_new2_exam);

                examKey="exam_1star";
            }
            else
            {
                topic_stars.setImageResource(R.drawable.topic_0star);
                examImg.setImageResource(R.drawable.popup_minigames_new2_exam);

                examKey="exam";
            }

            // The cursors and the database are closed here; the listeners below use only views and
            // fields.
            fila.close();
            fila2.close();
            fila3.close();
            bd.close();
            admin.close();

            // Each button stores its mode and dismisses the popup, and the dismiss listener
            // decides where to go.
            stars.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    minigameChosen=true;
                    chosenMode="3stars";
                    pwindo.dismiss();
                }
            });

            //Add on click listener to each image view
            learnImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    minigameChosen=true;
                    chosenMode="learn";
                    pwindo.dismiss();
                }
            });
            listeningImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    minigameChosen=true;
                    chosenMode="listening";
                    pwindo.dismiss();
                }
            });
            readingImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    minigameChosen=true;
                    chosenMode="reading";
                    pwindo.dismiss();
                }
            });
            memoryImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    minigameChosen=true;
                    chosenMode="memory";
                    pwindo.dismiss();
                }
            });
            writingImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    minigameChosen=true;
                    chosenMode="writing";
                    pwindo.dismiss();
                }
            });
            examImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    minigameChosen=true;
                    chosenMode="exam_lineal";
                    pwindo.dismiss();
                }
            });
            // Closing leaves minigameChosen false, so the dismiss path leads to the topics screen.
            ImageView close = (ImageView) popupView.findViewById(R.id.close);
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pwindo.dismiss();
                }
            });

            // finishOrContinue either navigates at once or shows the interstitial. The callback
            // attached afterwards repeats the same choice between topics and the chosen activity
            // when the ad closes or fails to show, and it clears the ad reference once the ad is
            // displayed.
            pwindo.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                public void onDismiss()
                {
                    finishOrContinue();
                    if (interstitialAd != null) {
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
                        {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                if (!minigameChosen) {
                                    goToTopics();
                                }
                                else {
                                    launchSelectedActivity();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError arg0) {
                                onAdDismissedFullScreenContent();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                interstitialAd = null;
                            }


                        });
                    }
                }
            });

            // The popup fills the window with a translucent dark background and takes focus.
            pwindo.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        }

    }
    private void showLoadingCircle() {
        loadingCircle.setVisibility(View.VISIBLE);
        loadingCircle.startAnimation(loadingRotation);
    }

    private void hideLoadingCircle() {
        loadingCircle.setVisibility(View.INVISIBLE);
        loadingCircle.clearAnimation();
    }
    /**
     * The full-screen loading view covers the activity while the interstitial is up.
     */
    private void showLoadingScreen() {loadingScreen.setVisibility(View.VISIBLE);}

    public void playCoinSound()
    {
        soundPool.play(coinSoundId, 1, 1, 1, 0, 1);
    }
    public void playStarSound()
    {
        soundPool.play(starSoundId, 1, 1, 1, 0, 1);
    }

    /**
     * Adds 10 to the stored coin total, but skips the write when the sum is 99999 or more; for
     * example, 99995 would give 100005 and nothing is saved. awardCoin still animates +10 on
     * screen either way.
     */
    public void rewardCoins()
    {
        logCoinEvent();
        int newCoins=prefs.getInt("num_monedas", 0)+10;
        if (newCoins < 99999) {
            SharedPreferences.Editor editorA = prefs.edit();
            editorA.putInt("num_monedas", newCoins);
            editorA.commit();
        }
        awardCoin();
    }

    /**
     * Back behaves like the home button: it releases the sounds and opens the topics screen with
     * the "learn" origin.
     */
    @Override
    public void onBackPressed() {

        soundPool.release();

        //Back button behaves as the home button
        exiting=false;
        Intent i = new Intent(this, Topics_new.class);
        i.putExtra("envio", "learn");
        startActivity(i);
        finish();

        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Builds every candidate intent with the topic and count, then starts the one matching
     * chosenMode. The modes are tested with contains in a fixed order, with "3stars" first.
     */
    private void launchSelectedActivity()
    {
        // This release must come before the new activity starts. onPause will release the pool
        // again because exiting is false.
        soundPool.release();

        Intent minigames = new Intent(this, Minigames.class);
        Intent minigame2 = new Intent(this, Minigame_2.class);
        Intent exam = new Intent(this, Exam.class);

        Intent learn;

        // The learn intent depends on the topic; "month" starts a fresh instance of this same
        // class with the same extras.
        if (topic.equals("letter_")) {
            learn = new Intent(this, Learn_Abc.class);
        }
        else if (topic.equals("numero")) {
            learn = new Intent(this, Learn_Numbers.class);
        }
        else if (topic.equals("daysweek")) {
            learn = new Intent(this, Learn_Daysweek.class);
        }
        else if (topic.equals("month")) {
            learn = new Intent(this, Learn_Months.class);
        }
        else {
            learn = new Intent(this, Learn.class);
        }
        learn.putExtra("type", topic);
        learn.putExtra("num", String.valueOf(count));

        minigames.putExtra("type", topic);
        minigame2.putExtra("type", topic);
        exam.putExtra("type", topic);
        minigames.putExtra("num", String.valueOf(count));
        minigame2.putExtra("num", String.valueOf(count));
        exam.putExtra("num", String.valueOf(count));
        // The linear exam carries the diamond flag, while the 3-star exam always sends diamond
        // false with "3stars" true.
        exam.putExtra("diamond", false);
        if (diamond) {exam.putExtra("diamond", true);}


        //Start whatever the user picked in the popup
        if(chosenMode.contains("3stars"))
        {
            Intent exam3star = new Intent(this, Exam.class);
            exam3star.putExtra("type", topic);
            exam3star.putExtra("num", String.valueOf(count));
            exam3star.putExtra("diamond", false);
            exam3star.putExtra("3stars", true);

            exiting=false;
            startActivity(exam3star);
            logMinigameEvent("exam_3star");
            finish();
        }
        else if(chosenMode.contains("learn"))
        {
            exiting=false;
            logMinigameEvent("learn");
            startActivity(learn);
            finish();
        }
        else if(chosenMode.contains("listening"))
        {
            exiting=false;
            // Listening, memory and writing share the Minigames screen and are told apart by the
            // "minigame" extra values 1, 4 and 5; reading uses Minigame_2 without that extra.
            minigames.putExtra("minigame", "1");
            startActivity(minigames);
            logMinigameEvent("minijuego1");
            finish();
        }
        else if(chosenMode.contains("reading"))
        {
            exiting=false;
            logMinigameEvent("minijuego2");
            startActivity(minigame2);
            finish();
        }
        else if(chosenMode.contains("memory"))
        {
            exiting=false;
            minigames.putExtra("minigame", "4");
            logMinigameEvent("minijuego4");
            startActivity(minigames);
            finish();
        }
        else if(chosenMode.contains("writing"))
        {
            exiting=false;
            minigames.putExtra("minigame", "5");
            logMinigameEvent("minijuego5");
            startActivity(minigames);
            finish();
        }
        else if(chosenMode.contains("exam_lineal"))
        {
            exiting=false;
            logMinigameEvent(examKey);
            startActivity(exam);
            finish();
        }

        // The transition applies after whichever branch started an activity.
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Releases the sounds, opens the topics screen at most once, and always finishes this screen.
     */
    private void goToTopics()
    {
        soundPool.release();

        exiting=false;
        Intent i = new Intent(this, Topics_new.class);
        i.putExtra("envio", "learn");
        if (!topicsStarted) {
            startActivity(i);
            topicsStarted=true;
        }

        finish();
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Logs a "minijuegos" event with the chosen activity's name.
     */
    private void logMinigameEvent(String name) {
        Bundle params = new Bundle();
        params.putString("name", name);
        mFirebaseAnalytics.logEvent("minijuegos", params);
    }

    /**
     * Logs the 10-coin reward as a "monedas_in_out" event.
     */
    private void logCoinEvent() {
        Bundle params = new Bundle();
        params.putString("name", "+10");
        mFirebaseAnalytics.logEvent("monedas_in_out", params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pool may already have been released by a navigation or by onPause.
        soundPool.release();
    }

    @Override
    protected void onPause(){
        // When exiting is still true, no navigation was started from here, so "exit_app" is stored
        // as true; a navigation instead releases the sounds and stores false.
        super.onPause();
        // exiting is true from onResume until a navigation sets it to false. It is null if
        // the activity pauses before the first onResume, and then unboxing throws.
        if(exiting==false)
        {soundPool.release();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("exit_app", false);
        editor.commit();}
        else
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("exit_app", true);
            editor.commit();
        }
        // Clearing this stops every pending Handler chain from acting while the screen is in the
        // background.
        resumed=false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Every resume re-arms exiting and clears "exit_app", so only a later pause without a
        // navigation sets it again.
        exiting=true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("exit_app", false);
        editor.commit();
        resumed=true;

        // Catches the case where completion happened while the screen was paused: the delayed
        // chain skipped the popup, so it is shown now.
        if (popupPending&&(!popupShown)) {
            showTopicPopup();
        }

    }
    /**
     * Converts the screen width to dp for the adaptive banner; for example, 1080 px at density
     * 2.75 gives 392.7, which truncates to 392 dp.
     */
    private AdSize computeAdSize() {
        // Determine the screen width to use for the ad width.
        final Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Loading is asynchronous: the field is filled on success and cleared on failure, so
     * finishOrContinue sees an ad only if it has loaded by the time the popup is dismissed.
     */
    public void loadInterstitialAd ()
    {
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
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
     * The interstitial is shown only when it has loaded, the user is not premium and at least 3
     * tiles were newly checked in this visit. Navigation then waits for the ad's callback behind
     * the loading screen; otherwise this goes straight to the topics screen or the chosen
     * activity.
     */
    public void finishOrContinue() {
        if (interstitialAd!=null && !prefs.getBoolean("isPremium",false) && clicksSinceAd>2) {
            interstitialAd.show(this);
            showLoadingScreen();
        }
        else {
            if (!minigameChosen) {
                goToTopics();
            }
            else {
                launchSelectedActivity();
            }
        }

    }
	
}
