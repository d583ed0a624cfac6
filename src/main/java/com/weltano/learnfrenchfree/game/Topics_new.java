/*
 * Runs the topic selection screen of a French vocabulary game. It shows a grid of topic, level and
 * trophy cells taken from the TopicData tables for the chosen design, and colours each cell by the
 * progress stored in the Statistics and Trophy tables of the local SQLite database. onCreate reads
 * SharedPreferences and calls loadStatistics and then loadTopicProgress, which fill the star and
 * diamond totals, the trophy flags and the per-cell star codes. It then decides which silver and
 * gold topic groups stay locked, and only after that attaches TopicGridAdapter, which reads all of
 * this state when it draws a cell and when a cell is tapped. Taps open popups built in code: topic
 * activities, level progress, unlock offers with a rewarded ad, the user profile, and rating
 * prompts. Every popup either starts another activity and finishes this one, or writes preferences
 * that later runs of onCreate read again.
 */
package com.weltano.learnfrenchfree.game;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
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
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.wordgame.ScreenUtils;
import app.wordgame.StatsDatabase;
import app.wordgame.TopicData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * The activity implements OnClickListener only through the empty onClick at the end; every real
 * click is handled by an anonymous listener attached to a specific view.
 */
public class Topics_new extends Activity implements OnClickListener {

    private AdView bannerAd;
    /**
     * coinsHead is enabled only when the coin market preference is 2 or 3. Tapping it hides the
     * coin icon and count and opens the market activity, and onResume shows them again through
     * refreshCoinsHeader.
     */
    private ImageView homeButton, coinsHead, marketAlarmIcon, marketFingerIcon;
    /**
     * These header counters are looked up in loadStatistics, not in onCreate directly. Code that
     * touches them must therefore run after loadStatistics.
     */
    TextView expTextView, diamondTextView, coinsTextView;
    private TextView avatarName;
    /**
     * activityVisible is true between onResume and onPause. Every delayed Handler task in this
     * class checks it before touching views, so that a task firing after the user has left does
     * not animate or show popups on a hidden screen. The trophy flags are set by loadStatistics
     * from the Trophy table.
     */
    private boolean activityVisible, bronzeTrophy, silverTrophy, goldTrophy;
    private GridView topicsGrid;
    /**
     * Each row of topicNames holds exactly three cell keys, one per layout slot of
     * mygrid_topics_new. A key is a topic name, a placeholder starting with "vacio", a level key,
     * a trophy key, "newapplink" or "verbtenses". The adapter's row count is the length of this
     * array.
     */
    String[][] topicNames;
    /**
     * Parallel to topicNames. Each entry is 0 to 3 stars, or 4 when the topic's diamond exam is
     * complete. It is filled by loadTopicProgress and drives the cell background, the star badge
     * and the diamond badge.
     */
    int[][] topicStars;
    /**
     * textBaseSize is the screen-dependent base for popup and header text. Sizes are set in raw
     * pixels as fractions of it, for example textBaseSize * 0.023 for popup titles.
     */
    private double textBaseSize;
    /**
     * usableWidth is the screen width from ScreenUtils. The two-column designs shrink it in
     * onCreate on less elongated screens, and it is handed to the adapter as the base for grid
     * text size. screenRatio is stored in onCreate but nothing in this class reads it afterwards.
     */
    double usableWidth, screenRatio;
    private Typeface typefaceProximaNova, typefaceComic;
    ImageView starHeadIcon, diamondHeadIcon;
    private ImageView avatarHead;
    /**
     * clickAnimation plays on a tapped topic, level or app-link cell. starAnimation and
     * diamondAnimation swap the header icons to a glow image while they run and back when they
     * end.
     */
    private Animation starAnimation, diamondAnimation, clickAnimation;
    /**
     * The topic keys whose cells carry a lock overlay until the silver or gold unlock preference
     * turns false. Both lists are copied from TopicData in onCreate before the adapter is created.
     */
    ArrayList<String> silverTopics, goldTopics;
    /**
     * lockMode comes from the "bloqueo_tematicas" preference. Values 1 to 4 set the star goals for
     * unlocking (10 and 25, or 15 and 30) and whether a rewarded ad may unlock. Any other value
     * unlocks everything and sets both goals to zero.
     */
    private int silverStarGoal, goldStarGoal, lockMode;
    private boolean bronzeDiamond, silverDiamond, goldDiamond, rewardedAdsEnabled;
    /**
     * showArticles is a boxed Boolean filled from preferences in onCreate. When it is true, topic
     * titles are shown with their article string on a grey first line above the noun.
     */
    private Boolean showArticles;
    /**
     * shape is a suffix appended to every background drawable name, so one preference switches all
     * cell shapes. It defaults to an empty suffix.
     */
    private String shape;
    /**
     * Topic key lists filled by loadTopicProgress. A topic appears in at most one of the three
     * star lists: the highest star it reached wins. diamondTopics is independent of the star lists
     * and overrides them when cell codes are assigned.
     */
    ArrayList<String> threeStarTopics = new ArrayList<>();
    ArrayList<String> twoStarTopics = new ArrayList<>();
    ArrayList<String> oneStarTopics = new ArrayList<>();
    ArrayList<String> diamondTopics = new ArrayList<>();
    /**
     * openTopic sets suppressPopups to true. The rating popups check it before showing, so a
     * rating prompt scheduled by onCreate never appears on top of a topic popup once one has been
     * opened.
     */
    private boolean suppressPopups = false;

    /**
     * explanationStep tracks the first-run tutorial in the topic popup. openTopic sets it to 1
     * when the tutorial starts, and each tap on the tutorial overlay advances it through steps 2,
     * 3, 4 and then any higher value, which ends the tutorial.
     */
    private int explanationStep;
    private SharedPreferences prefs;
    private FirebaseAnalytics analytics;

    private LinearLayout marketExplanationLayout, headLayout;

    /**
     * Filled by loadStatistics. maxStars is three per Statistics row and maxDiamonds is one per
     * row. The unlock rules, the unlock popup counter and the user popup bars all read these
     * values.
     */
    int totalStars, totalDiamonds, maxStars, maxDiamonds;
    private FrameLayout adContainer;

    /**
     * rewardedAd is null until loadRewardedAd's callback delivers an ad, and is set to null again
     * when a load fails or after a shown ad is dismissed or fails to show. showUnlockPopup hides
     * the video option while it is null.
     */
    private RewardedAd rewardedAd;
    /**
     * Parallel to topicNames. Each entry is the number string passed as the "num" extra to every
     * activity a topic opens. The "play topics" search in showUnlockPopup skips cells whose number
     * is "0".
     */
    String[][] topicNumbers;

    /**
     * itemSize is the cell edge in pixels computed in onCreate from usableWidth and the design.
     * The adapter derives all slot sizes from it.
     */
    int itemSize;

    /**
     * Logs a "minijuegos" analytics event whose name parameter identifies which activity the topic
     * popup launched.
     */
    private void logMinigame(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        analytics.logEvent("minijuegos", bundle);
    }

    /**
     * Logs a "tematicas" analytics event whose name is prefixed with "topico_". It records topic
     * opens, trophy and level taps, blocked taps and user popup actions.
     */
    private void logTopicEvent(String topicName) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "topico_" + topicName);
        analytics.logEvent("tematicas", bundle);
    }

    // MY TOPIC ADAPTER
    public class TopicGridAdapter extends BaseAdapter {

        /**
         * Adapter for the topic grid, created in onCreate and rebuilt after a rewarded unlock.
         * Each item is one row of topicNames, drawn as three slots inside mygrid_topics_new. The
         * slot views are found by resource names that end in the slot number 1, 2 or 3, so the
         * layout must keep those names. It reads the activity's progress lists, trophy flags, lock
         * preferences and shape suffix directly, so it must be created after loadStatistics,
         * loadTopicProgress and the lock resolution in onCreate.
         */
        private Context mContext;
        private Double screenSize;
        private Typeface typeface;
        private int elementSize;
        private LinearLayout.LayoutParams ivBackgroundShapeParams, llNietoEmpty1Params,
                ivEspacioTrofeoParams, llEmptyEspaciosParams, ivEspacioLevelsParams, ivLinkParams;

        /**
         * Precomputes the LayoutParams that getView assigns to each kind of slot, all as multiples
         * of elementSize. With elementSize 352 (a 1080 px usable width in a three-column design),
         * a normal topic slot is 352 by 492 (×1.4), a trophy slot is 457 square (×1.3), a level
         * slot is 457 by 140, and the app-link slot is 704 by 352. Designs 13 and 14 use two
         * columns. For them the topic slot stays at ×1.3 in height, the narrow "vacio2" spacer is
         * halved to ×0.15 in width, trophy slots shrink to ×1.2 and level slots to ×1.1 in width.
         * The same params objects are shared by every row.
         */
        public TopicGridAdapter(Context c, int elementSize, Double screenSize, Typeface typeface) {
            mContext = c;
            this.screenSize = screenSize;
            this.elementSize = elementSize;
            this.typeface = typeface;

            // For 3 items per row length

            // Square linear layout
            ivBackgroundShapeParams = new LinearLayout.LayoutParams(elementSize, (int) (elementSize * 1.3));
            // Empty square

            llNietoEmpty1Params = new LinearLayout.LayoutParams((int) (elementSize * 0.3),
                    (int) (elementSize * 1.3));
            // Trophies square
            ivEspacioTrofeoParams = new LinearLayout.LayoutParams((int) (elementSize * 1.3),
                    (int) (elementSize * 1.3));
            // Empty linear layout
            llEmptyEspaciosParams = new LinearLayout.LayoutParams(elementSize, (int) (elementSize * 0.15));

            // Level linear layout
            ivEspacioLevelsParams = new LinearLayout.LayoutParams((int) (elementSize * 1.3),
                    (int) (elementSize * 0.4));

            // Link1 linear layout
            ivLinkParams = new LinearLayout.LayoutParams(elementSize * 2, elementSize);

            // For 2 items per row length
            if (prefs.getInt("topics_new_design", 0) == 13 || prefs.getInt("topics_new_design", 0) == 14) {

                // Empty square
                llNietoEmpty1Params = new LinearLayout.LayoutParams((int) (elementSize * 0.15),
                        (int) (elementSize * 1.3));
                // Trophies and Level square
                ivEspacioTrofeoParams = new LinearLayout.LayoutParams((int) (elementSize * 1.2),
                        (int) (elementSize * 1.2));
                // Level linear layout
                ivEspacioLevelsParams = new LinearLayout.LayoutParams((int) (elementSize * 1.1),
                        (int) (elementSize * 0.4));
            } else {
                // Square linear layout
                ivBackgroundShapeParams = new LinearLayout.LayoutParams(elementSize, (int) (elementSize * 1.4));
            }
        }

        /**
         * One grid item per row of topicNames, not per cell, because each item draws three cells.
         */
        public int getCount() {
            return topicNames.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates or reuses a row view and configures each of its three slots. For each slot it
         * attaches the tap handler, resets the shared visibility state, chooses the background
         * from the star code, and then applies the branch for the cell's key: placeholder, special
         * link, trophy, level or ordinary topic.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View gridView;
            // A recycled convertView keeps whatever the previous row set, which is why every slot
            // is reset to a default state further down before any branch runs.
            if (convertView == null) {
                gridView = new View(mContext);
                LayoutInflater layoutInflater = getLayoutInflater();
                gridView = layoutInflater.inflate(R.layout.mygrid_topics_new, parent, false);
            } else {
                gridView = convertView;
            }

            // Slots are numbered 1 to 3 to match the view id suffixes, while the data arrays are
            // indexed 0 to 2, hence the i - 1 everywhere.
            for (int i = 1; i < 4; i++) {
                FrameLayout llNiet = (FrameLayout) gridView
                        .findViewById(getResources().getIdentifier("llnieto" + i, "id", getPackageName()));
                // The key and number are copied into a final array so that the anonymous click
                // listener captures this slot's values and not the loop variable.
                final String[] topic = new String[2];
                topic[0] = topicNames[position][i - 1];
                topic[1] = topicNumbers[position][i - 1];

                // ACCION DE ABRIR LA TEMATICA Y MOSTRAR POPUP
                llNiet.setOnClickListener(new OnClickListener() {
                    // Dispatches a tap by the slot's key. Placeholders ("vacio…") and "verbtenses"
                    // do nothing. Level cells open the level popup and "newapplink" opens the app
                    // popup. Trophy exams start Exam_trophy and finish this activity, and ordinary
                    // topics open the topic popup unless their group is still locked.
                    @Override
                    public void onClick(View v) {

                        if (!topic[0].contains("vacio")) {

                            // This test uses contains rather than equals, so any key containing
                            // "level" is routed to showLevelPopup. The key must come before the
                            // trophy and topic branches.
                            if (topic[0].contains("level")) {
                                llNiet.startAnimation(clickAnimation);
                                showLevelPopup(topic[0]);

                            } else if (topic[0].equals("newapplink")) {
                                llNiet.startAnimation(clickAnimation);
                                showNewAppPopup();

                            } else if (topic[0].equals("verbtenses")) {

                            } else if (topic[0].equals("bronze")) {
                                // The bronze exam has no prerequisite. The Intent carries the
                                // trophy type and whether this is the diamond version of the exam.
                                Intent exam = new Intent(Topics_new.this, Exam_trophy.class);
                                exam.putExtra("type", "bronze");
                                exam.putExtra("diamond", false);
                                logTopicEvent("bronze");
                                startActivity(exam);
                                finish();

                            } else if (topic[0].equals("bronze_diamond")) {
                                // The diamond variants launch without checking their trophy here.
                                // getView hides those cells (GONE) until the matching base trophy
                                // is earned, so they cannot be tapped before that.
                                Intent exam = new Intent(Topics_new.this, Exam_trophy.class);
                                exam.putExtra("type", "bronze");
                                exam.putExtra("diamond", true);
                                logTopicEvent("bronze_diamond");
                                startActivity(exam);
                                finish();

                            } else if (topic[0].equals("silver")) {
                                // The silver exam requires the bronze trophy, and the gold exam
                                // below requires both bronze and silver. A blocked tap is logged
                                // with a "_blocked" suffix and shows the explanation popup instead
                                // of starting the exam.
                                if (bronzeTrophy) {
                                    Intent exam = new Intent(Topics_new.this, Exam_trophy.class);
                                    exam.putExtra("type", "silver");
                                    exam.putExtra("diamond", false);
                                    logTopicEvent("silver");
                                    startActivity(exam);
                                    finish();

                                } else {
                                    logTopicEvent("silver_blocked");

                                    showExplanationPopup(topic[0]);
                                }

                            } else if (topic[0].equals("silver_diamond")) {
                                Intent exam = new Intent(Topics_new.this, Exam_trophy.class);
                                exam.putExtra("type", "silver");
                                exam.putExtra("diamond", true);
                                logTopicEvent("silver_diamond");
                                startActivity(exam);
                                finish();

                            } else if (topic[0].equals("gold")) {
                                if (bronzeTrophy && silverTrophy) {
                                    Intent exam = new Intent(Topics_new.this, Exam_trophy.class);
                                    exam.putExtra("type", "gold");
                                    exam.putExtra("diamond", false);
                                    logTopicEvent("gold");
                                    startActivity(exam);
                                    finish();

                                } else {
                                    logTopicEvent("gold_blocked");

                                    showExplanationPopup(topic[0]);
                                }

                            } else if (topic[0].equals("gold_diamond")) {
                                Intent exam = new Intent(Topics_new.this, Exam_trophy.class);
                                exam.putExtra("type", "gold");
                                exam.putExtra("diamond", true);
                                logTopicEvent("gold_diamond");
                                startActivity(exam);
                                finish();

                            } else {
                                // An ordinary topic. If it belongs to a locked group whose lock
                                // preference is still true (the default when unset), the unlock
                                // popup for that group is shown instead of the topic popup.
                                llNiet.startAnimation(clickAnimation);

                                if (silverTopics.contains(topic[0])) {
                                    if (!prefs.getBoolean("topics_lock_silver", true)) {
                                        openTopic(topic[0], topic[1]);
                                    } else {
                                        showUnlockPopup("silver");
                                    }

                                } else if (goldTopics.contains(topic[0])) {
                                    if (!prefs.getBoolean("topics_lock_gold", true)) {
                                        openTopic(topic[0], topic[1]);
                                    } else {
                                        showUnlockPopup("gold");
                                    }

                                } else {
                                    openTopic(topic[0], topic[1]);

                                }
                            }
                        }
                    }
                });
                // The inner background layout carries the star colour, while llNiet, the outer
                // frame, carries the slot size and the click handler.
                final LinearLayout iv_background = (LinearLayout) gridView.findViewById(
                        getResources().getIdentifier("ll_background_shape" + i, "id", getPackageName()));
                // Every slot starts at the ordinary topic size. The placeholder, link, trophy and
                // level branches below replace it, so recycled slots always get their size
                // reassigned.
                llNiet.setLayoutParams(ivBackgroundShapeParams);

                final ImageView iv = (ImageView) gridView
                        .findViewById(getResources().getIdentifier("iv" + i, "id", getPackageName()));
                final TextView tv = (TextView) gridView
                        .findViewById(getResources().getIdentifier("tv" + i, "id", getPackageName()));
                final ImageView starsIcon = (ImageView) gridView
                        .findViewById(getResources().getIdentifier("iv_topic_star" + i, "id", getPackageName()));
                final ImageView diamondIcon = (ImageView) gridView.findViewById(
                        getResources().getIdentifier("iv_topic_diamond" + i, "id", getPackageName()));

                final String topicText = topicNames[position][i - 1];

                final LinearLayout lockedOverlay = (LinearLayout) gridView.findViewById(
                        getResources().getIdentifier("tematica_bloqueada" + i, "id", getPackageName()));
                final ImageView iv_lock = (ImageView) gridView.findViewById(
                        getResources().getIdentifier("lock_silver_gold" + i, "id", getPackageName()));

                final ImageView iv_espacio_trofeo1 = (ImageView) gridView.findViewById(
                        getResources().getIdentifier("espacio_trofeo" + i + "_1", "id", getPackageName()));
                final ImageView iv_espacio_trofeo2 = (ImageView) gridView.findViewById(
                        getResources().getIdentifier("espacio_trofeo" + i + "_2", "id", getPackageName()));

                final ImageView iv_espacio_level1 = (ImageView) gridView.findViewById(
                        getResources().getIdentifier("espacio_level" + i + "_1", "id", getPackageName()));
                final ImageView iv_espacio_level2 = (ImageView) gridView.findViewById(
                        getResources().getIdentifier("espacio_level" + i + "_2", "id", getPackageName()));

                final ImageView iv_check_trophy = (ImageView) gridView.findViewById(
                        getResources().getIdentifier("iv_checktrophy" + i, "id", getPackageName()));

                // Resets each view that some branch below changes, so that a recycled row that
                // previously held a trophy, lock or diamond does not carry those views into this
                // cell.
                llNiet.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
                starsIcon.setVisibility(View.INVISIBLE);
                diamondIcon.setVisibility(View.INVISIBLE);
                lockedOverlay.setVisibility(View.GONE);
                iv_espacio_trofeo1.setVisibility(View.GONE);
                iv_espacio_trofeo2.setVisibility(View.GONE);

                iv_espacio_level1.setVisibility(View.GONE);
                iv_espacio_level2.setVisibility(View.GONE);

                iv_check_trophy.setVisibility(View.INVISIBLE);
                iv.setAlpha(1f);

                // The star code picks the background colour: 4 uses the diamond shape, 3 uses
                // yellow, and 0 to 2 use grey. Trophy and level branches overwrite this background
                // afterwards.
                int starNum = topicStars[position][i - 1];

                // Para cada estrella se selecciona forma y color del fondo
                if (starNum == 4) {
                    // Drawable names are assembled at runtime with the shape suffix. getIdentifier
                    // returns 0 when no resource has that name, so every shape suffix needs
                    // matching diamond, yellow and grey drawables.
                    iv_background.setBackgroundResource(getResources().getIdentifier(
                            "@drawable/shape_square_diamond_topics" + shape, "drawable", getApplicationContext().getPackageName()));
                } else if (starNum == 3) {
                    iv_background.setBackgroundResource(getResources().getIdentifier(
                            "@drawable/shape_square_yellow_topics" + shape, "drawable", getApplicationContext().getPackageName()));

                } else {
                    iv_background.setBackgroundResource(getResources().getIdentifier(
                            "@drawable/shape_square_grey" + shape, "drawable", getApplicationContext().getPackageName()));

                }

                // Placeholder cells pad the rows. "vacio1" takes no space, "vacio2" is an
                // invisible narrow spacer as tall as a topic, and "vacio3" is an invisible short
                // strip (elementSize × 0.15 high).
                if (topicText.equals("vacio1")) {
                    llNiet.setVisibility(View.GONE);

                } else if (topicText.equals("vacio2")) {
                    llNiet.setLayoutParams(llNietoEmpty1Params);
                    llNiet.setVisibility(View.INVISIBLE);

                } else if (topicText.equals("vacio3")) {
                    llNiet.setLayoutParams(llEmptyEspaciosParams);
                    llNiet.setVisibility(View.INVISIBLE);

                } else if (topicText.equals("verbtenses")) {

                    // "verbtenses" shows only its icon and title. It gets none of the star,
                    // diamond or lock decoration that ordinary topics receive.
                    iv.setImageResource(getResources().getIdentifier("@drawable/verbtenses0", "drawable", getApplicationContext().getPackageName()));
                    tv.setText(getResources().getIdentifier("@string/" + topicText + "0", "string", getApplicationContext().getPackageName()));
                    tv.setTypeface(typeface);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (screenSize * 0.035));

                } else if (topicText.equals("newapplink")) {

                    iv.setImageResource(getResources().getIdentifier("@drawable/newapplink_ic_launcher", "drawable", getApplicationContext().getPackageName()));
                    tv.setVisibility(View.GONE);
                    llNiet.setLayoutParams(ivLinkParams);

                } else if (topicText.equals("bronze")) {

                    // Trophy cells show a check badge and a metal background once earned.
                    // Otherwise the icon is dimmed to 80% alpha on a grey circle. The title is
                    // hidden and the two side spacers are shown around the larger trophy slot.
                    if (bronzeTrophy) {
                        iv_check_trophy.setVisibility(View.VISIBLE);
                        iv_check_trophy.setImageResource(R.drawable.trophy_bronze_check);
                        iv.setImageResource(getResources().getIdentifier("@drawable/trophy_bronze", "drawable", getApplicationContext().getPackageName()));
                        iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_bronze_topics" + shape + "_circle", "drawable", getApplicationContext().getPackageName()));
                    } else {
                        iv.setImageResource(getResources().getIdentifier("@drawable/trophy_bronze", "drawable", getApplicationContext().getPackageName()));
                        iv.setAlpha(0.8f);
                        iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey_circle" + shape, "drawable", getApplicationContext().getPackageName()));
                    }

                    tv.setVisibility(View.GONE);
                    llNiet.setLayoutParams(ivEspacioTrofeoParams);
                    iv_espacio_trofeo1.setVisibility(View.VISIBLE);
                    iv_espacio_trofeo2.setVisibility(View.VISIBLE);

                } else if (topicText.equals("bronze_diamond")) {

                    // A diamond trophy cell exists only after its base trophy is earned; until
                    // then it is GONE and takes no space. The inner "else if (bronzeTrophy)" is
                    // always true at that point, so an earned diamond shows a check and an
                    // unearned one is dimmed.
                    if (!bronzeTrophy) {
                        llNiet.setVisibility(View.GONE);
                    } else {
                        if (bronzeDiamond) {
                            iv_check_trophy.setVisibility(View.VISIBLE);
                            iv_check_trophy.setImageResource(R.drawable.trophy_bronze_check);
                            iv.setImageResource(getResources().getIdentifier("@drawable/trophy_bronze_diamond", "drawable", getApplicationContext().getPackageName()));
                            iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_bronze_topics" + shape + "_circle", "drawable", getApplicationContext().getPackageName()));
                        } else if (bronzeTrophy) {
                            iv.setImageResource(getResources().getIdentifier("@drawable/trophy_bronze_diamond", "drawable", getApplicationContext().getPackageName()));
                            iv.setAlpha(0.8f);
                            iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey_circle" + shape, "drawable", getApplicationContext().getPackageName()));
                        }
                        tv.setVisibility(View.GONE);
                        llNiet.setLayoutParams(ivEspacioTrofeoParams);
                        iv_espacio_trofeo1.setVisibility(View.VISIBLE);
                        iv_espacio_trofeo2.setVisibility(View.VISIBLE);
                    }


                } else if (topicText.equals("silver")) {

                    if (silverTrophy) {
                        iv_check_trophy.setVisibility(View.VISIBLE);
                        iv_check_trophy.setImageResource(R.drawable.trophy_silver_check);
                        iv.setImageResource(getResources().getIdentifier("@drawable/trophy_silver", "drawable", getApplicationContext().getPackageName()));
                        iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_silver_topics" + shape + "_circle", "drawable", getApplicationContext().getPackageName()));
                    } else {
                        // An unearned silver trophy looks different depending on the level below
                        // it: a dimmed silver cup when bronze is held, otherwise the locked silver
                        // image. The gold branch does the same with silver.
                        if (bronzeTrophy) {
                            iv.setImageResource(getResources().getIdentifier("@drawable/trophy_silver", "drawable", getApplicationContext().getPackageName()));
                            iv.setAlpha(0.8f);
                        } else {
                            iv.setImageResource(getResources().getIdentifier("@drawable/trophy_silver_lock", "drawable", getApplicationContext().getPackageName()));
                        }

                        iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey_circle" + shape, "drawable", getApplicationContext().getPackageName()));
                    }
                    tv.setVisibility(View.GONE);
                    llNiet.setLayoutParams(ivEspacioTrofeoParams);
                    iv_espacio_trofeo1.setVisibility(View.VISIBLE);
                    iv_espacio_trofeo2.setVisibility(View.VISIBLE);

                } else if (topicText.equals("silver_diamond")) {

                    if (!silverTrophy) {
                        llNiet.setVisibility(View.GONE);
                    } else {
                        if (silverDiamond) {
                            iv_check_trophy.setVisibility(View.VISIBLE);
                            iv_check_trophy.setImageResource(R.drawable.trophy_silver_check);
                            iv.setImageResource(getResources().getIdentifier("@drawable/trophy_silver_diamond", "drawable", getApplicationContext().getPackageName()));
                            iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_silver_topics" + shape + "_circle", "drawable", getApplicationContext().getPackageName()));
                        } else if (silverTrophy) {
                            iv.setImageResource(getResources().getIdentifier("@drawable/trophy_silver_diamond", "drawable", getApplicationContext().getPackageName()));
                            iv.setAlpha(0.8f);
                            iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey_circle" + shape, "drawable", getApplicationContext().getPackageName()));
                        }
                        tv.setVisibility(View.GONE);
                        llNiet.setLayoutParams(ivEspacioTrofeoParams);
                        iv_espacio_trofeo1.setVisibility(View.VISIBLE);
                        iv_espacio_trofeo2.setVisibility(View.VISIBLE);
                    }

                } else if (topicText.equals("gold")) {

                    if (goldTrophy) {
                        iv_check_trophy.setVisibility(View.VISIBLE);
                        iv_check_trophy.setImageResource(R.drawable.trophy_gold_check);
                        iv.setImageResource(getResources().getIdentifier("@drawable/trophy_gold", "drawable", getApplicationContext().getPackageName()));
                        iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_gold_topics" + shape + "_circle", "drawable", getApplicationContext().getPackageName()));
                    } else {
                        if (silverTrophy) {
                            iv.setImageResource(getResources().getIdentifier("@drawable/trophy_gold", "drawable", getApplicationContext().getPackageName()));
                            iv.setAlpha(0.8f);
                        } else {

                            iv.setImageResource(getResources().getIdentifier("@drawable/trophy_gold_lock", "drawable", getApplicationContext().getPackageName()));
                        }

                        iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey_circle" + shape, "drawable", getApplicationContext().getPackageName()));
                    }
                    tv.setVisibility(View.GONE);
                    llNiet.setLayoutParams(ivEspacioTrofeoParams);
                    iv_espacio_trofeo1.setVisibility(View.VISIBLE);
                    iv_espacio_trofeo2.setVisibility(View.VISIBLE);

                } else if (topicText.equals("gold_diamond")) {

                    if (!goldTrophy) {
                        llNiet.setVisibility(View.GONE);
                    } else {
                        if (goldDiamond) {
                            iv_check_trophy.setVisibility(View.VISIBLE);
                            iv_check_trophy.setImageResource(R.drawable.trophy_gold_check);
                            iv.setImageResource(getResources().getIdentifier("@drawable/trophy_gold_diamond", "drawable", getApplicationContext().getPackageName()));
                            iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_gold_topics" + shape + "_circle", "drawable", getApplicationContext().getPackageName()));
                        } else if (goldTrophy) {
                            iv.setImageResource(getResources().getIdentifier("@drawable/trophy_gold_diamond", "drawable", getApplicationContext().getPackageName()));
                            iv.setAlpha(0.8f);
                            iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey_circle" + shape, "drawable", getApplicationContext().getPackageName()));
                        }
                        tv.setVisibility(View.GONE);
                        llNiet.setLayoutParams(ivEspacioTrofeoParams);
                        iv_espacio_trofeo1.setVisibility(View.VISIBLE);
                        iv_espacio_trofeo2.setVisibility(View.VISIBLE);
                    }

                } else if (topicText.contains("level")) {

                    // Level cells pick an icon and a background colour by level number. The title
                    // is hidden and the level spacers are shown. A key that contains "level" but
                    // is not level1, level2 or level3 keeps the grey background and whatever icon
                    // the recycled view had.
                    if (topicText.equals("level1")) {
                        iv.setImageResource(getResources().getIdentifier("@drawable/icon_level1", "drawable", getApplicationContext().getPackageName()));
                        iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_bronze_topics" + shape, "drawable", getApplicationContext().getPackageName()));
                    } else if (topicText.equals("level2")) {
                        iv.setImageResource(getResources().getIdentifier("@drawable/icon_level2", "drawable", getApplicationContext().getPackageName()));
                        iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_silver_topics" + shape, "drawable", getApplicationContext().getPackageName()));
                    } else if (topicText.equals("level3")) {
                        iv.setImageResource(getResources().getIdentifier("@drawable/icon_level3", "drawable", getApplicationContext().getPackageName()));
                        iv_background.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_gold_topics" + shape, "drawable", getApplicationContext().getPackageName()));
                    }

                    tv.setVisibility(View.GONE);
                    llNiet.setLayoutParams(ivEspacioLevelsParams);
                    iv_espacio_level1.setVisibility(View.VISIBLE);
                    iv_espacio_level2.setVisibility(View.VISIBLE);

                } else {
                    // Ordinary topics. The icon drawable and the title string are both named as
                    // the key followed by "0", and the optional article string adds "_art".
                    String tematica = topicText + "0";
                    // The lock overlay is drawn only while the group's preference is still true.
                    // The lock image branches on lockMode the same way onCreate pairs the star
                    // goals: modes 1 and 3 use one image and modes 2 and 4 the other. A key listed
                    // in both groups would end with the gold image, because the gold check runs
                    // second.
                    if (prefs.getBoolean("topics_lock_silver", true) && silverTopics.contains(topicText)) {
                        lockedOverlay.setVisibility(View.VISIBLE);
                        lockedOverlay.setBackgroundResource(getResources().getIdentifier(
                                "@drawable/shape_square_grey_blocked" + shape, "drawable", getApplicationContext().getPackageName()));

                        if (lockMode == 1 || lockMode == 3) {
                            iv_lock.setImageResource(R.drawable.unlock_lock10);
                        } else {
                            iv_lock.setImageResource(R.drawable.unlock_lock15);
                        }
                    }
                    if (prefs.getBoolean("topics_lock_gold", true) && goldTopics.contains(topicText)) {
                        lockedOverlay.setVisibility(View.VISIBLE);
                        lockedOverlay.setBackgroundResource(getResources().getIdentifier(
                                "@drawable/shape_square_grey_blocked" + shape, "drawable", getApplicationContext().getPackageName()));

                        if (lockMode == 1 || lockMode == 3) {
                            iv_lock.setImageResource(R.drawable.unlock_lock25);
                        } else {
                            iv_lock.setImageResource(R.drawable.unlock_lock30);
                        }
                    }

                    iv.setImageResource(getResources().getIdentifier("@drawable/" + tematica, "drawable", getApplicationContext().getPackageName()));
                    starsIcon.setVisibility(View.VISIBLE);
                    // The star badge drawable is named from the star code, so codes 0 to 4 each
                    // need a "topic_<n>star" drawable. The diamond badge appears only at code 3
                    // (grey, not yet earned) or code 4 (earned).
                    starsIcon.setImageResource(getResources().getIdentifier(
                            "@drawable/topic_" + topicStars[position][i - 1] + "star", "drawable", getApplicationContext().getPackageName()));

                    if (topicStars[position][i - 1] == 4) {
                        diamondIcon.setVisibility(View.VISIBLE);
                        diamondIcon.setImageResource(R.drawable.topic_diamond);
                    } else if (topicStars[position][i - 1] == 3) {
                        diamondIcon.setVisibility(View.VISIBLE);
                        diamondIcon.setImageResource(R.drawable.topic_diamond_grey);
                    }

                    if (showArticles) {

                        String topicTitle = getString(getResources().getIdentifier("@string/" + topicText + "0", "string", getApplicationContext().getPackageName()));
                        Spannable topicTitleArticle = new SpannableString(getString(getResources().getIdentifier("@string/" + topicText + "0_art", "string", getApplicationContext().getPackageName())));

                        // Only the article line is coloured grey. The span covers the whole
                        // article string, and the title appended after the newline keeps the
                        // default colour.
                        topicTitleArticle.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, topicTitleArticle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        tv.setText(topicTitleArticle);
                        tv.append("\n" + topicTitle);
                    } else {
                        tv.setText(getResources().getIdentifier("@string/" + topicText + "0", "string", getApplicationContext().getPackageName()));
                    }
                    tv.setTypeface(typeface);

                    // Grid text size is a fraction of the usableWidth passed in as screenSize. For
                    // example, 1080 × 0.035 ≈ 37.8 px in three-column designs, and a slightly
                    // larger 0.038 factor in the two-column designs.
                    if (prefs.getInt("topics_new_design", 0) == 13 || prefs.getInt("topics_new_design", 0) == 14) {
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (screenSize * 0.038000000000000006));
                    } else {
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (screenSize * 0.035));
                    }
                }
            }
            return gridView;
        }
    }

    /**
     * Converts the per-topic star columns into the three star lists, the diamond list and the
     * topicStars codes. The highest star wins: a topic with star1, star2 and star3 all set to 1
     * lands only in threeStarTopics. A star3 value of 2 marks a diamond, and that topic's code
     * becomes 4 regardless of its star list.
     */
    private void loadTopicProgress() {

        // CARGAR PROGRESO DE CADA TEMATICA
        StatsDatabase statsdb = new StatsDatabase(Topics_new.this, "db_LearnFrench", null, 2);
        SQLiteDatabase db = statsdb.getWritableDatabase();

        // The four queries are independent. Diamond and three-star lists are filled first so that
        // the two-star pass can skip topics already counted as three-star, and the one-star pass
        // can skip both higher lists.
        Cursor c1 = db.rawQuery("SELECT topic FROM Statistics WHERE star1=1 ", null);
        Cursor c2 = db.rawQuery("SELECT topic FROM Statistics WHERE star2=1 ", null);
        Cursor c3 = db.rawQuery("SELECT topic FROM Statistics WHERE star3=1 ", null);
        // star3 = 2 is read as a completed diamond exam, which is why openTopic also treats a
        // star3 value of 2 as the top state.
        Cursor c4 = db.rawQuery("SELECT topic FROM Statistics WHERE star3=2 ", null);

        if (c4.moveToFirst()) {
            diamondTopics.add(c4.getString(0));
            while (c4.moveToNext()) {
                diamondTopics.add(c4.getString(0));
            }

        }

        if (c3.moveToFirst()) {
            threeStarTopics.add(c3.getString(0));
            while (c3.moveToNext()) {
                threeStarTopics.add(c3.getString(0));
            }
        }

        // A topic already in threeStarTopics is not added again here. A diamond topic whose star3
        // is 2 is not in threeStarTopics, so if its star2 is 1 it lands in twoStarTopics. The
        // code-4 override further down hides that for the grid.
        if (c2.moveToFirst()) {
            if (!threeStarTopics.contains(c2.getString(0)))
                twoStarTopics.add(c2.getString(0));
            while (c2.moveToNext()) {
                if (!threeStarTopics.contains(c2.getString(0)))
                    twoStarTopics.add(c2.getString(0));
            }
        }

        if (c1.moveToFirst()) {
            if (!twoStarTopics.contains(c1.getString(0)) && !threeStarTopics.contains(c1.getString(0)))
                oneStarTopics.add(c1.getString(0));
            while (c1.moveToNext()) {
                if (!twoStarTopics.contains(c1.getString(0)) && !threeStarTopics.contains(c1.getString(0)))
                    oneStarTopics.add(c1.getString(0));
            }
        }

        // The cursors and database are closed before the arrays are filled because only the lists
        // are needed from here on. Each call opens a fresh StatsDatabase helper.
        c1.close();
        c2.close();
        c3.close();
        c4.close();
        db.close();
        statsdb.close();

        // Each cell key is matched against the lists. Keys that are not topics (placeholders,
        // trophies, levels) match nothing and get code 0, which only affects their background
        // before their own branch overrides it.
        for (int i = 0; i < topicNames.length; i++) {
            for (int j = 0; j < 3; j++) {
                if (oneStarTopics.contains(topicNames[i][j])) {
                    topicStars[i][j] = 1;
                } else if (twoStarTopics.contains(topicNames[i][j])) {
                    topicStars[i][j] = 2;
                } else if (threeStarTopics.contains(topicNames[i][j])) {
                    topicStars[i][j] = 3;
                } else {
                    topicStars[i][j] = 0;
                }

                if (diamondTopics.contains(topicNames[i][j])) {
                    topicStars[i][j] = 4;
                }
            }
        }
    }

    /**
     * Filled asynchronously by the review request in onCreate. launchReviewFlow does nothing while
     * reviewInfo is still null.
     */
    ReviewInfo reviewInfo;
    ReviewManager reviewManager;

    /**
     * Starts the Play in-app review flow with the ReviewInfo obtained earlier. The completion
     * listener is empty, so the result of the flow is not used.
     */
    private void launchReviewFlow() {

        if (reviewInfo != null) {
            Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                }
            });
        }
    }

    /**
     * Shows the progress of one level: the level's topics, the stars and diamonds earned in them,
     * and the level's trophy and diamond trophy. Each level counts only the topics that are new to
     * it, so a topic listed in several levels is counted in the lowest one. The bars and counters
     * animate from zero, with the diamond animation starting after the star animation ends.
     */
    private void showLevelPopup(String level) {

        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_level, null);
        // The popup fills the whole screen over a translucent black background. Focusable lets it
        // take key input, and the outside ImageViews in the layout dismiss it when tapped.
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // TRANSPARENCIA DE FONDO TRAS POPUP
        ColorDrawable background = new ColorDrawable(0x5f000000);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.Animation_Popup);

        // The level key is logged through the topic event, so level taps appear as "topico_level1"
        // and so on.
        logTopicEvent(level);
        ImageView ivLevel = popupView.findViewById(R.id.iv_level);
        int id = getResources().getIdentifier("@drawable/icon_" + level, "drawable", getApplicationContext().getPackageName());
        ivLevel.setImageResource(id);

        ArrayList<String> levelTopics = new ArrayList<>();
        // Copies are made so that the design-specific additions below do not modify the shared
        // TopicData arrays. Designs 13 and 14 count "body" in level 1 and "city" in level 2 in
        // addition to the listed topics.
        ArrayList<String> levelArrayList1 = new ArrayList<>(Arrays.asList(TopicData.levelOneTopics));
        if (prefs.getInt("topics_new_design", 0) == 13 || prefs.getInt("topics_new_design", 0) == 14) {
            levelArrayList1.add("body");
        }
        ArrayList<String> levelArrayList2 = new ArrayList<>(Arrays.asList(TopicData.levelTwoTopics));
        if (prefs.getInt("topics_new_design", 0) == 13 || prefs.getInt("topics_new_design", 0) == 14) {
            levelArrayList2.add("city");
        }
        ArrayList<String> levelArrayList3 = new ArrayList<>(Arrays.asList(TopicData.levelThreeTopics));

        // Any level string other than level1 or level2 falls through to the level 3 list.
        if (level.equals("level1")) {
            for (int i = 0; i < levelArrayList1.size(); i++) {
                levelTopics.add(levelArrayList1.get(i));
            }
        } else if (level.equals("level2")) {
            // Level 2 drops topics already in level 1, and level 3 drops topics in either earlier
            // level. For example, if level 2 lists 12 topics and 4 of them are also in level 1,
            // level 2 counts 8.
            for (int i = 0; i < levelArrayList2.size(); i++) {
                if (!levelArrayList1.contains(levelArrayList2.get(i))) {
                    levelTopics.add(levelArrayList2.get(i));
                }
            }
        } else {
            for (int i = 0; i < levelArrayList3.size(); i++) {
                if (!levelArrayList1.contains(levelArrayList3.get(i)) && !levelArrayList2.contains(levelArrayList3.get(i))) {
                    levelTopics.add(levelArrayList3.get(i));
                }
            }
        }

        int totalStarsLevel = 0;
        int totalDiamondsLevel = 0;

        // A diamond topic counts 3 stars and 1 diamond. Otherwise the topic gets the value of its
        // star list. Topics in no list add nothing.
        for (int k = 0; k < levelTopics.size(); k++) {
            String name = levelTopics.get(k);
            if (diamondTopics.contains(name)) {
                totalStarsLevel = totalStarsLevel + 3;
                totalDiamondsLevel = totalDiamondsLevel + 1;
            } else {
                if (threeStarTopics.contains(name)) {
                    totalStarsLevel = totalStarsLevel + 3;
                } else if (twoStarTopics.contains(name)) {
                    totalStarsLevel = totalStarsLevel + 2;
                } else if (oneStarTopics.contains(name)) {
                    totalStarsLevel = totalStarsLevel + 1;
                }
            }
        }

        // LOAD BAR STAR DATA
        ProgressBar pb = (ProgressBar) popupView.findViewById(R.id.pBExp_stars_popuplevel);
        pb.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbyellow));

        TextView tv_stars_expPopup = (TextView) popupView.findViewById(R.id.tv_stars_popuplevel);
        tv_stars_expPopup.setTypeface(typefaceComic);
        tv_stars_expPopup.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.019));


        // Each topic can give 3 stars. The bar is scaled ten times so that the integer progress
        // animation has finer steps. Example: 10 topics with 17 stars gives max 30, a bar max of
        // 300, target progress 170, and an animation that lasts 17 × 50 = 850 ms after a 500 ms
        // delay.
        int maximumStars = levelTopics.size() * 3;
        int textAnimTime = totalStarsLevel * 50;
        pb.setMax(maximumStars * 10);
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", totalStarsLevel * 10);
        animation.setDuration(textAnimTime);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setStartDelay(500);
        animation.start();

        // The text starts at "0/max", and the ValueAnimator then rewrites it on every frame
        // through updateStarCountText with the same timing as the bar.
        tv_stars_expPopup.setText("0/" + maximumStars);

        ValueAnimator valueAnimatorStars = new ValueAnimator();
        valueAnimatorStars.setObjectValues(0, totalStarsLevel);
        valueAnimatorStars.setDuration(textAnimTime);
        valueAnimatorStars.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimatorStars.setStartDelay(500);
        valueAnimatorStars.addUpdateListener(animator -> updateStarCountText(tv_stars_expPopup, maximumStars, animator));
        valueAnimatorStars.start();

        // LOAD BAR TOPICS DIAMOND DATA
        ProgressBar pbDiamond = (ProgressBar) popupView.findViewById(R.id.pBExp_diamonds_popuplevel);
        pbDiamond.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbdiamond));

        TextView tv_diamond_expPopup = (TextView) popupView.findViewById(R.id.tv_diamonds_popuplevel);
        tv_diamond_expPopup.setTypeface(typefaceComic);
        tv_diamond_expPopup.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.019));

        // Diamonds are scaled by 100 and take 100 ms each. The start delay of 500 + textAnimTime
        // makes the diamond bar begin when the star bar finishes; with 17 stars that is 1350 ms.
        // When no diamonds are earned the duration is 0 and the bar stays at 0.
        int maximumDiamonds = levelTopics.size();
        int textAnimTimeDiamond = totalDiamondsLevel * 100;
        pbDiamond.setMax(maximumDiamonds * 100);
        ObjectAnimator animationDiamond = ObjectAnimator.ofInt(pbDiamond, "progress", totalDiamondsLevel * 100);
        animationDiamond.setDuration(textAnimTimeDiamond);
        animationDiamond.setInterpolator(new AccelerateDecelerateInterpolator());
        animationDiamond.setStartDelay(500 + textAnimTime);
        animationDiamond.start();

        tv_diamond_expPopup.setText("0/" + maximumDiamonds);

        ValueAnimator valueAnimatorDiamond = new ValueAnimator();
        valueAnimatorDiamond.setObjectValues(0, totalDiamondsLevel);
        valueAnimatorDiamond.setDuration(textAnimTimeDiamond);
        valueAnimatorDiamond.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimatorDiamond.setStartDelay(500 + textAnimTime);
        valueAnimatorDiamond.addUpdateListener(animator -> updateDiamondCountText(tv_diamond_expPopup, maximumDiamonds, animator));
        valueAnimatorDiamond.start();

        ImageView trophy = popupView.findViewById(R.id.iv_trophy_popuplevel);
        ImageView diamond = popupView.findViewById(R.id.iv_diamond_popuplevel);

        // Both images start as grey placeholders. The coloured trophy replaces its placeholder
        // only when the trophy is earned, and the coloured diamond trophy only when both the
        // trophy and its diamond are earned.
        if (level.equals("level1")) {
            trophy.setImageResource(R.drawable.trophy_bronze_grey);
            diamond.setImageResource(R.drawable.trophy_bronze_diamond_grey);

            if (bronzeTrophy) {
                trophy.setImageResource(R.drawable.trophy_bronze);
                if (bronzeDiamond) {
                    diamond.setImageResource(R.drawable.trophy_bronze_diamond);
                }
            }
        } else if (level.equals("level2")) {
            trophy.setImageResource(R.drawable.trophy_silver_grey);
            diamond.setImageResource(R.drawable.trophy_silver_diamond_grey);

            if (silverTrophy) {
                trophy.setImageResource(R.drawable.trophy_silver);
                if (silverDiamond) {
                    diamond.setImageResource(R.drawable.trophy_silver_diamond);
                }
            }
        } else if (level.equals("level3")) {
            trophy.setImageResource(R.drawable.trophy_gold_grey);
            diamond.setImageResource(R.drawable.trophy_gold_diamond_grey);

            if (goldTrophy) {
                trophy.setImageResource(R.drawable.trophy_gold);
                if (goldDiamond) {
                    diamond.setImageResource(R.drawable.trophy_gold_diamond);
                }
            }
        }

        // Three views close the popup: the two outside areas and the close button. All three only
        // dismiss it.
        ImageView ivClose1 = (ImageView) popupView.findViewById(R.id.popup_outside1);
        ivClose1.setOnClickListener(new OnClickListener() {
            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        ImageView ivClose2 = (ImageView) popupView.findViewById(R.id.popup_outside2);
        ivClose2.setOnClickListener(new OnClickListener() {
            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        ImageView ivClose = (ImageView) popupView.findViewById(R.id.close);
        ivClose.setOnClickListener(new OnClickListener() {
            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // SHOW THE POPUP
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Legacy rating prompt. "Yes" and "No" both set rate_googlePlay, which stops onCreate from
     * scheduling the prompt again. "Later" and close leave the flag unset, so the prompt can come
     * back.
     */
    private void showRatePopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_rate, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        ColorDrawable background = new ColorDrawable(0x5f000000);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        TextView tv_title = (TextView) popupView.findViewById(R.id.rate_googleplay_tv);
        tv_title.setTypeface(typefaceProximaNova);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.028));

        TextView btnRateYes = (TextView) popupView.findViewById(R.id.button_rate);
        btnRateYes.setTypeface(typefaceProximaNova);
        btnRateYes.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.066));

        TextView btnRateNo = (TextView) popupView.findViewById(R.id.button_no);
        btnRateNo.setTypeface(typefaceProximaNova);
        btnRateNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.035));

        TextView btnRateLater = (TextView) popupView.findViewById(R.id.button_later);
        btnRateLater.setTypeface(typefaceProximaNova);
        btnRateLater.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.035));

        // LISTENERS BUTTONS POP-UP
        btnRateYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is stored before the store Intent
                // leaves this activity.
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("rate_googlePlay", true);
                editPrefs.commit();
                try {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    // The Intent is restricted to the Play Store package. If no activity can
                    // handle it, startActivity throws and the exception is swallowed, so the popup
                    // is simply dismissed.
                    goToMarket.setPackage("com.android.vending");
                    startActivity(goToMarket);
                } catch (Exception e) {
                }

                popupWindow.dismiss();
            }
        });

        btnRateNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("rate_googlePlay", true);
                editPrefs.commit();
                popupWindow.dismiss();
            }
        });

        btnRateLater.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        ImageView ivClose = (ImageView) popupView.findViewById(R.id.close);
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

		/* SHOW THE POPUP */
        if (!suppressPopups) {
            // The popup is built in full but shown only if no topic has been opened since the
            // rating was scheduled. Otherwise it is never displayed.
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Star-rating prompt. One to three stars reveal a feedback field with a send button. Four or
     * five stars reveal an emoji line and a button that opens the store. Every action except close
     * and the star taps themselves sets rate_googlePlay so that the prompt is not scheduled again.
     */
    private void showNewRatePopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_rate_new, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // TRANSPARENCIA DE FONDO TRAS POPUP
        ColorDrawable background = new ColorDrawable(0x5f000000);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setAnimationStyle(R.style.Animation_Popup);

        TextView tv_title = (TextView) popupView.findViewById(R.id.rate_googleplay_tv);
        tv_title.setTypeface(typefaceComic);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));

        ImageView emoji = popupView.findViewById(R.id.emoji_happy);

        TextView tv_text = (TextView) popupView.findViewById(R.id.text_after_stars);
        tv_text.setTypeface(typefaceComic);
        tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));

        TextView btnRateNo = (TextView) popupView.findViewById(R.id.button_no);
        btnRateNo.setTypeface(typefaceComic);
        btnRateNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));

        TextView btnRate = (TextView) popupView.findViewById(R.id.rate);
        btnRate.setTypeface(typefaceComic);
        btnRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));

        TextView btnSend = (TextView) popupView.findViewById(R.id.send_feedback);
        btnSend.setTypeface(typefaceComic);
        btnSend.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));

        EditText etFeedback = (EditText) popupView.findViewById(R.id.edittext);
        etFeedback.setTypeface(typefaceComic);
        etFeedback.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.016));
        // The feedback field and the emoji line start invisible and keep their space, so the popup
        // does not change size when a star is tapped.
        etFeedback.setVisibility(View.INVISIBLE);

        LinearLayout emojitext = popupView.findViewById(R.id.llemoji_text);
        emojitext.setVisibility(View.INVISIBLE);


        // The star area is forced to a square as wide as the usable screen width.
        int layoutSize = (int) ScreenUtils.getUsableWidth(this);
        LinearLayout layoutstars = popupView.findViewById(R.id.view_layoutparams);
        layoutstars.setLayoutParams(new LinearLayout.LayoutParams(layoutSize, layoutSize));

        ImageView star1View = popupView.findViewById(R.id.star1);
        ImageView star2View = popupView.findViewById(R.id.star2);
        ImageView star3View = popupView.findViewById(R.id.star3);
        ImageView star4View = popupView.findViewById(R.id.star4);
        ImageView star5View = popupView.findViewById(R.id.star5);

        // Each star tap paints all stars up to and including itself green and the rest empty. The
        // three low ratings all show the same feedback controls.
        star1View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                star1View.setImageResource(R.drawable.star_verde);
                star2View.setImageResource(R.drawable.star_vacio);
                star3View.setImageResource(R.drawable.star_vacio);
                star4View.setImageResource(R.drawable.star_vacio);
                star5View.setImageResource(R.drawable.star_vacio);
                etFeedback.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.VISIBLE);
                btnRateNo.setVisibility(View.VISIBLE);
                emojitext.setVisibility(View.INVISIBLE);
                btnRate.setVisibility(View.INVISIBLE);
            }
        });
        star2View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                star1View.setImageResource(R.drawable.star_verde);
                star2View.setImageResource(R.drawable.star_verde);
                star3View.setImageResource(R.drawable.star_vacio);
                star4View.setImageResource(R.drawable.star_vacio);
                star5View.setImageResource(R.drawable.star_vacio);
                etFeedback.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.VISIBLE);
                btnRateNo.setVisibility(View.VISIBLE);
                emojitext.setVisibility(View.INVISIBLE);
                btnRate.setVisibility(View.INVISIBLE);
            }
        });
        star3View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                star1View.setImageResource(R.drawable.star_verde);
                star2View.setImageResource(R.drawable.star_verde);
                star3View.setImageResource(R.drawable.star_verde);
                star4View.setImageResource(R.drawable.star_vacio);
                star5View.setImageResource(R.drawable.star_vacio);
                etFeedback.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.VISIBLE);
                btnRateNo.setVisibility(View.VISIBLE);
                emojitext.setVisibility(View.INVISIBLE);
                btnRate.setVisibility(View.INVISIBLE);
            }
        });

        // The high ratings hide the feedback controls and show a different emoji for four and for
        // five stars. btnRateNo is made invisible and then visible again in the same handler, so
        // it ends up visible.
        star4View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                star1View.setImageResource(R.drawable.star_verde);
                star2View.setImageResource(R.drawable.star_verde);
                star3View.setImageResource(R.drawable.star_verde);
                star4View.setImageResource(R.drawable.star_verde);
                star5View.setImageResource(R.drawable.star_vacio);
                etFeedback.setVisibility(View.INVISIBLE);
                btnSend.setVisibility(View.INVISIBLE);
                btnRateNo.setVisibility(View.INVISIBLE);
                emojitext.setVisibility(View.VISIBLE);
                emoji.setImageResource(R.drawable.emoji_happy);
                btnRate.setVisibility(View.VISIBLE);
                btnRateNo.setVisibility(View.VISIBLE);
            }
        });

        star5View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                star1View.setImageResource(R.drawable.star_verde);
                star2View.setImageResource(R.drawable.star_verde);
                star3View.setImageResource(R.drawable.star_verde);
                star4View.setImageResource(R.drawable.star_verde);
                star5View.setImageResource(R.drawable.star_verde);
                etFeedback.setVisibility(View.INVISIBLE);
                btnSend.setVisibility(View.INVISIBLE);
                btnRateNo.setVisibility(View.INVISIBLE);
                emojitext.setVisibility(View.VISIBLE);
                emoji.setImageResource(R.drawable.emoji_happy2);
                btnRate.setVisibility(View.VISIBLE);
                btnRateNo.setVisibility(View.VISIBLE);
            }
        });


        // LISTENERS BUTTONS POP-UP
        btnRateNo.setOnClickListener(new OnClickListener() {
            // Declining writes the same flag as rating, so both end future prompts.
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("rate_googlePlay", true);
                editPrefs.commit();

                popupWindow.dismiss();

            }
        });

        btnRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("rate_googlePlay", true);
                editPrefs.commit();
                // If the store cannot be opened, a toast asks the user to install it, and the
                // popup is still dismissed below.
                try {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    goToMarket.setPackage("com.android.vending");
                    startActivity(goToMarket);
                } catch (Exception e) {

                    showToast("Please install GooglePlay");
                }

                popupWindow.dismiss();
            }
        });

        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending disables every control in the popup so that it cannot be sent twice. The
                // popup then dismisses itself after 1.5 seconds.
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("rate_googlePlay", true);
                editPrefs.commit();

                showToast("Message sent!");
                btnRateNo.setAlpha(0.6f);
                btnRateNo.setEnabled(false);
                etFeedback.setAlpha(0.8f);
                etFeedback.setEnabled(false);
                btnSend.setAlpha(0.6f);
                btnSend.setEnabled(false);
                star1View.setEnabled(false);
                star2View.setEnabled(false);
                star3View.setEnabled(false);
                star4View.setEnabled(false);
                star5View.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This delayed dismiss runs only if the activity is still in the
                        // foreground and the popup is still showing, so a popup already closed by
                        // the user is not touched.
                        if (activityVisible && popupWindow != null && popupWindow.isShowing())
                            popupWindow.dismiss();
                    }
                }, 1500);


            }
        });

        ImageView ivClose = (ImageView) popupView.findViewById(R.id.close);
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

		/* SHOW THE POPUP */
        if (!suppressPopups) {
            // Shown under the same suppressPopups rule as the legacy prompt.
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Offers two ways past a locked silver or gold topic group: watching a rewarded ad, when
     * lockMode allows it and an ad has loaded, or opening the first topic that still lacks three
     * stars. The counter shows current stars against the group's goal, for example "12/15" for
     * silver in lockMode 2.
     */
    private void showUnlockPopup(String type) {

        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_unlock, null);
        final PopupWindow popupUnlock = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // TRANSPARENCIA DE FONDO TRAS POPUP
        ColorDrawable background = new ColorDrawable(0x5f000000);
        popupUnlock.setBackgroundDrawable(background);
        popupUnlock.setFocusable(true);
        popupUnlock.setOutsideTouchable(true);
        popupUnlock.setAnimationStyle(R.style.Animation_Popup);

        ImageView ivUnlock = popupView.findViewById(R.id.unlock_silver_gold_topics);

        if (type.equals("silver")) {
            ivUnlock.setImageResource(R.drawable.unlock_silver_topics);
        } else {
            ivUnlock.setImageResource(R.drawable.unlock_gold_topics);
        }

        TextView popupNumStars = popupView.findViewById(R.id.num_stars_popup_unlock);
        popupNumStars.setTypeface(typefaceProximaNova);
        popupNumStars.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.028));

        if (type.equals("silver")) {
            popupNumStars.setText(totalStars + "/" + silverStarGoal);
        } else {
            popupNumStars.setText(totalStars + "/" + goldStarGoal);
        }

        ImageView videoRewarded1 = popupView.findViewById(R.id.division_rewarded_playtopics);
        ImageView videoRewarded2 = popupView.findViewById(R.id.click_open_video_rewarded);

        // The video option appears only when rewarded ads are enabled and an ad has finished
        // loading. The click listener is attached whenever ads are enabled but checks rewardedAd
        // again, because the field can change after the popup is built.
        if (rewardedAdsEnabled) {
            if (rewardedAd == null) {
                videoRewarded2.setVisibility(View.GONE);
                videoRewarded1.setVisibility(View.GONE);
            }

            videoRewarded2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle vibundle = new Bundle();
                    vibundle.putString("name", "click_rewarded");
                    analytics.logEvent("Rewarded", vibundle);

                    if (rewardedAd != null) {
                        rewardedAd.show(Topics_new.this, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {

                                // Earning the reward clears the group's lock preference
                                // permanently. No other code in this class sets it back to true.
                                if (type.equals("silver")) {
                                    SharedPreferences.Editor editPrefs = prefs.edit();
                                    editPrefs.putBoolean("topics_lock_silver", false);
                                    editPrefs.commit();

                                    Bundle vibundle = new Bundle();
                                    vibundle.putString("name", "rewarded_completado_silver");
                                    analytics.logEvent("Rewarded", vibundle);
                                } else {
                                    SharedPreferences.Editor editPrefs = prefs.edit();
                                    editPrefs.putBoolean("topics_lock_gold", false);
                                    editPrefs.commit();

                                    Bundle vibundle = new Bundle();
                                    vibundle.putString("name", "rewarded_completado_gold");
                                    analytics.logEvent("Rewarded", vibundle);
                                }

                                // The adapter is recreated so that the lock overlays disappear at
                                // once. The scroll position is restored from gv_position, which
                                // onPause writes, falling back to the current first visible row.
                                topicsGrid.setAdapter(new TopicGridAdapter(Topics_new.this, itemSize, usableWidth, typefaceComic));
                                topicsGrid.setSelection(prefs.getInt("gv_position", topicsGrid.getFirstVisiblePosition()));
                                popupUnlock.dismiss();
                            }
                        });
                        // After the ad closes or fails to show, the popup is dismissed. A new ad
                        // is requested only while some group is still locked, so no ad is fetched
                        // once both groups are open.
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Bundle vibundle = new Bundle();
                                vibundle.putString("name", "rewarded_cerrado");
                                analytics.logEvent("Rewarded", vibundle);

                                if (prefs.getBoolean("topics_lock_silver", true) || prefs.getBoolean("topics_lock_gold", true)) {
                                    rewardedAd = null;
                                    loadRewardedAd();
                                }

                                popupUnlock.dismiss();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Bundle vibundle = new Bundle();
                                vibundle.putString("name", "rewarded_fail");
                                analytics.logEvent("Rewarded", vibundle);

                                if (prefs.getBoolean("topics_lock_silver", true) || prefs.getBoolean("topics_lock_gold", true)) {
                                    rewardedAd = null;
                                    loadRewardedAd();
                                }

                                popupUnlock.dismiss();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });

                    }
                }
            });
        } else {
            videoRewarded2.setVisibility(View.GONE);
            videoRewarded1.setVisibility(View.GONE);
        }

        // Searches rows top to bottom and slots left to right for the first cell with fewer than
        // three stars and a number other than "0", and opens its topic popup. The labelled break
        // exits both loops at the first match. When nothing matches, the popup is only dismissed.
        ImageView ivStarsTopics = popupView.findViewById(R.id.play_topics_get_stars);
        ivStarsTopics.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle vibundle = new Bundle();
                vibundle.putString("name", "click_topics_get_stars");
                analytics.logEvent("Rewarded", vibundle);

                // Open the first topic that still lacks three stars
                search:
                for (int j = 0; j < topicNames.length; j++) {
                    int k = 0;
                    while (k < 3) {
                        // Trophy and level cells have code 0 from loadTopicProgress, so they are
                        // selected here unless their topicNumbers entry is "0".
                        if (topicStars[j][k] < 3 && !topicNumbers[j][k].equals("0")) {
                            openTopic(topicNames[j][k], topicNumbers[j][k]);
                            break search;
                        }
                        k++;
                    }
                }
                popupUnlock.dismiss();
            }
        });

        ImageView ivClose = (ImageView) popupView.findViewById(R.id.close);
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle vibundle = new Bundle();
                vibundle.putString("name", "click_close");
                analytics.logEvent("Rewarded", vibundle);

                popupUnlock.dismiss();
            }
        });

        popupUnlock.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Tells the user why a trophy exam is blocked. The topic argument is not used, so silver and
     * gold show the same image, and tapping the image or any close area dismisses the popup.
     */
    private void showExplanationPopup(String topic) {

        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_explanation, null);
        final PopupWindow popupExplanation = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // TRANSPARENCIA DE FONDO TRAS POPUP
        ColorDrawable background = new ColorDrawable(0x5f000000);
        popupExplanation.setBackgroundDrawable(background);
        popupExplanation.setFocusable(true);
        popupExplanation.setOutsideTouchable(true);
        popupExplanation.setAnimationStyle(R.style.Animation_Popup);

        ImageView ivExplanation = popupView.findViewById(R.id.explanation);
        ivExplanation.setImageResource(R.drawable.explanation_trophy);
        ivExplanation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                popupExplanation.dismiss();
            }
        });

        ImageView ivClose1 = (ImageView) popupView.findViewById(R.id.popup_outside1);
        ivClose1.setOnClickListener(new OnClickListener() {
            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupExplanation.dismiss();
            }
        });
        ImageView ivClose2 = (ImageView) popupView.findViewById(R.id.popup_outside2);
        ivClose2.setOnClickListener(new OnClickListener() {
            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupExplanation.dismiss();
            }
        });

        ImageView ivClose = (ImageView) popupView.findViewById(R.id.close);
        ivClose.setOnClickListener(new OnClickListener() {

            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupExplanation.dismiss();
            }
        });

        popupExplanation.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Builds the activity-choice popup for one topic. It prepares Intents for the learning screen,
     * the two minigame activities and the exam, and reads the topic's star columns to choose the
     * exam mode and badges. It marks each finished activity from preferences, and on first use
     * runs a step-by-step tutorial. Any choice starts its activity and finishes this one a second
     * later.
     */
    private void openTopic(final String topicGet, String num) {

        // This is set before anything else so that a rating popup already scheduled by onCreate
        // will not show once a topic has been opened.
        suppressPopups = true;
        logTopicEvent(topicGet);

        final Intent lMini = new Intent(this, Minigames.class);
        final Intent lMini2 = new Intent(this, Minigame_2.class);
        final Intent lvTest = new Intent(this, Exam.class);
        Intent lvCat;

        // Four topic keys have dedicated learning screens and all others use Learn. The key and
        // number extras are the same for every Intent built here.
        if (topicGet.equals("letter_")) {
            lvCat = new Intent(this, Learn_Abc.class);

        } else if (topicGet.equals("numero")) {
            lvCat = new Intent(this, Learn_Numbers.class);

        } else if (topicGet.equals("daysweek")) {
            lvCat = new Intent(this, Learn_Daysweek.class);

        } else if (topicGet.equals("month")) {
            lvCat = new Intent(this, Learn_Months.class);

        } else {
            lvCat = new Intent(this, Learn.class);
        }

        lvCat.putExtra("type", topicGet);
        lvCat.putExtra("num", num);

        lMini.putExtra("type", topicGet);
        lMini2.putExtra("type", topicGet);
        lvTest.putExtra("type", topicGet);
        lMini.putExtra("num", num);
        lMini2.putExtra("num", num);
        lvTest.putExtra("num", num);
        lvTest.putExtra("diamond", false);

        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_select_new2, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // TRANSPARENCIA DE FONDO TRAS POPUP
        ColorDrawable background = new ColorDrawable(0x5f000000);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.Animation_Popup);

        // The star columns are read with a bound topic parameter. Each query is expected to return
        // a single row for the topic.
        StatsDatabase statsdb = new StatsDatabase(Topics_new.this, "db_LearnFrench", null, 2);
        SQLiteDatabase db = statsdb.getWritableDatabase();

        Cursor c1 = db.rawQuery("SELECT star1 FROM Statistics WHERE topic=? ", new String[]{topicGet});
        Cursor c2 = db.rawQuery("SELECT star2 FROM Statistics WHERE topic=? ", new String[]{topicGet});
        Cursor c3 = db.rawQuery("SELECT star3 FROM Statistics WHERE topic=? ", new String[]{topicGet});

        ImageView ivTopic = (ImageView) popupView.findViewById(R.id.iv_topic_select);
        // The popup icon uses the same "<key>0" drawable as the grid cell.
        ivTopic.setImageResource(getResources().getIdentifier("@drawable/" + topicGet + "0", "drawable", getApplicationContext().getPackageName()));

        ImageView ls_stars = popupView.findViewById(R.id.iv_topic_stars_popup);
        ImageView ls_diamond = popupView.findViewById(R.id.iv_topic_diamond_popup);

        FrameLayout borderShapeSquare = popupView.findViewById(R.id.frame_shape_square_topic);

        borderShapeSquare.setBackgroundResource(R.drawable.shape_square_grey_2);

        ImageView ivLearn = (ImageView) popupView.findViewById(R.id.learn);
        ImageView ivlisten = (ImageView) popupView.findViewById(R.id.listening);
        ImageView ivreading = (ImageView) popupView.findViewById(R.id.reading);
        ImageView ivmemory = (ImageView) popupView.findViewById(R.id.memory);
        ImageView ivwrite = (ImageView) popupView.findViewById(R.id.writing);
        ImageView ivTest = popupView.findViewById(R.id.exam_lineal);
        ImageView ivPlainExam = popupView.findViewById(R.id.stars);


        // Per-activity completion flags are stored in preferences under the topic key plus a
        // suffix. The vocabulary entry accepts either of two keys.
        if (prefs.getInt(topicGet + "vocabulary_check_coins", 0) == 1
                || prefs.getInt(topicGet + "vocabulary_check", 0) == 1)
            ivLearn.setImageResource(R.drawable.popup_minigames_new2_vocabulary_check);

        if (prefs.getInt(topicGet + "listening_check", 0) == 1)
            ivlisten.setImageResource(R.drawable.popup_minigames_new2_listening_check);

        if (prefs.getInt(topicGet + "reading_check", 0) == 1)
            ivreading.setImageResource(R.drawable.popup_minigames_new2_reading_check);

        if (prefs.getInt(topicGet + "memory_check", 0) == 1)
            ivmemory.setImageResource(R.drawable.popup_minigames_new2_memory_check);

        if (prefs.getInt(topicGet + "writing_check", 0) == 1)
            ivwrite.setImageResource(R.drawable.popup_minigames_new2_writing_check);

        LinearLayout llExplanation = popupView.findViewById(R.id.linear_explanation);
        View llExplanationClick = popupView.findViewById(R.id.linear_explanation_click);

        ImageView fingerLearn = popupView.findViewById(R.id.iv_finger_learn);
        ImageView fingerMinigames = popupView.findViewById(R.id.iv_finger_minigames);
        ImageView fingerCoins = popupView.findViewById(R.id.iv_finger_coin);
        ImageView fingerTest = popupView.findViewById(R.id.iv_finger_test);

        LinearLayout llstarsdiamond = popupView.findViewById(R.id.iv_finger_star_diamond);
        ImageView fingerStar1 = popupView.findViewById(R.id.iv_finger_star1);
        ImageView fingerStar2 = popupView.findViewById(R.id.iv_finger_star2);
        ImageView fingerStar3 = popupView.findViewById(R.id.iv_finger_star3);

        Animation animFinger = AnimationUtils.loadAnimation(this.getApplicationContext(),
                R.anim.in_out_finger);

        TextView tvExplanation = popupView.findViewById(R.id.tv_tutorial);

        // The tutorial appears only when no grid position has ever been saved (onPause writes
        // gv_position) and it has not been shown before. The flag is written at once, so closing
        // the popup early still counts as shown.
        if (!prefs.contains("gv_position") && !prefs.getBoolean("explicacion_mostrada", false)) {
            tvExplanation.setTypeface(typefaceComic);
            tvExplanation.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.028));
            llExplanation.setVisibility(View.VISIBLE);

            SharedPreferences.Editor editPrefs = prefs.edit();
            editPrefs.putBoolean("explicacion_mostrada", true);
            editPrefs.commit();

            // The pointing finger is set to invisible and then animated after 500 ms, and only
            // while the activity and the popup are still visible. The other options are dimmed so
            // that only the learning button stands out.
            fingerLearn.setVisibility(View.INVISIBLE);

            fingerLearn.setImageResource(R.drawable.icon_finger_explanation1);
            ivlisten.setAlpha(0.3f);
            ivreading.setAlpha(0.3f);
            ivmemory.setAlpha(0.3f);
            ivwrite.setAlpha(0.3f);
            ivTest.setAlpha(0.3f);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activityVisible && popupWindow != null && popupWindow.isShowing())
                        fingerLearn.startAnimation(animFinger);
                }
            }, 500);
            explanationStep = 1;
        } else {
            // Without the tutorial, the flag is still set to true, so a user who already has a
            // saved grid position is never shown it later.
            llExplanation.setVisibility(View.GONE);

            if (!prefs.getBoolean("explicacion_mostrada", false)) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("explicacion_mostrada", true);
                editPrefs.commit();
            }
        }

        llExplanationClick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap on the overlay advances the step. Step 2 highlights the minigames and
                // shows a coin, step 3 highlights the exam and the star row, step 4 swaps in the
                // diamond images, and any later step restores all options and hides the overlay.
                explanationStep++;
                if (explanationStep == 2) {
                    fingerLearn.clearAnimation();
                    fingerLearn.setVisibility(View.INVISIBLE);
                    ivLearn.setAlpha(0.3f);
                    fingerMinigames.setVisibility(View.INVISIBLE);

                    fingerMinigames.setImageResource(R.drawable.icon_finger_explanation2);
                    ivlisten.setAlpha(1f);
                    ivreading.setAlpha(1f);
                    ivmemory.setAlpha(1f);
                    ivwrite.setAlpha(1f);

                    fingerMinigames.startAnimation(animFinger);
                    fingerCoins.setImageResource(R.drawable.coin);

                } else if (explanationStep == 3) {
                    fingerMinigames.clearAnimation();
                    fingerMinigames.setVisibility(View.INVISIBLE);
                    fingerCoins.setVisibility(View.INVISIBLE);
                    ivLearn.setAlpha(0.3f);
                    ivlisten.setAlpha(0.3f);
                    ivreading.setAlpha(0.3f);
                    ivmemory.setAlpha(0.3f);
                    ivwrite.setAlpha(0.3f);

                    llstarsdiamond.setVisibility(View.VISIBLE);
                    ivTest.setAlpha(1f);
                    fingerTest.setVisibility(View.INVISIBLE);
                    fingerTest.setImageResource(R.drawable.icon_finger_explanation3);
                    fingerTest.startAnimation(animFinger);

                } else if (explanationStep == 4) {
                    fingerStar1.setVisibility(View.INVISIBLE);
                    fingerStar2.setImageResource(R.drawable.diamond);
                    fingerStar3.setVisibility(View.INVISIBLE);
                    ivTest.setImageResource(R.drawable.popup_minigames_new2_diamond);

                    fingerTest.setImageResource(R.drawable.icon_finger_explanation4);
                    fingerTest.setRotation(90);

                } else {
                    fingerTest.clearAnimation();
                    ivLearn.setAlpha(1f);
                    ivlisten.setAlpha(1f);
                    ivreading.setAlpha(1f);
                    ivmemory.setAlpha(1f);
                    ivwrite.setAlpha(1f);

                    ivTest.setImageResource(R.drawable.popup_minigames_new2_exam);
                    llExplanation.setVisibility(View.GONE);
                }
            }
        });

        // The cursors are positioned only when the earlier queries have rows: c2 only if c3 has
        // one, and c1 only if both do. The reads below assume all three are on their first row.
        if (c3.moveToFirst()) {
            if (c2.moveToFirst()) {
                c1.moveToFirst();
            }
        }

        // The exam mode is chosen from the highest reached state. star3 = 2 means the diamond exam
        // is done, and a plain exam button then appears so the normal exam can be retaken. star3 =
        // 1 makes the main exam the diamond version. Lower states keep the plain exam and show the
        // star badge. logTest records which state was tapped.
        final String logTest;

        if (c3.getInt(0) == 2) {
            lvTest.putExtra("diamond", true);
            ls_stars.setImageResource(R.drawable.topic_4star);
            ls_diamond.setImageResource(R.drawable.topic_diamond);
            ivTest.setImageResource(R.drawable.popup_minigames_new2_diamond_check);
            ivPlainExam.setVisibility(View.VISIBLE);
            logTest = "exam_diamond_2";

        } else if (c3.getInt(0) == 1) {
            lvTest.putExtra("diamond", true);
            ls_stars.setImageResource(R.drawable.topic_3star);
            ls_diamond.setImageResource(R.drawable.topic_diamond_grey);
            ivTest.setImageResource(R.drawable.popup_minigames_new2_diamond);
            ivPlainExam.setVisibility(View.VISIBLE);
            logTest = "exam_diamond";

        } else if (c2.getInt(0) == 1) {
            ls_stars.setImageResource(R.drawable.topic_2star);
            ivTest.setImageResource(R.drawable.popup_minigames_new2_exam);
            logTest = "exam_2star";

        } else if (c1.getInt(0) == 1) {
            ls_stars.setImageResource(R.drawable.topic_1star);
            ivTest.setImageResource(R.drawable.popup_minigames_new2_exam);
            logTest = "exam_1star";

        } else {
            ls_stars.setImageResource(R.drawable.topic_0star);
            ivTest.setImageResource(R.drawable.popup_minigames_new2_exam);
            logTest = "exam";

        }

        // The cursors and database are closed before the title is built, because all
        // database-derived choices have been made by this point.
        c1.close();
        c2.close();
        c3.close();
        db.close();
        statsdb.close();

        // LOAD THE TITLE TOPIC POPUP
        TextView tvtopic = (TextView) popupView.findViewById(R.id.tv_topic_select);
        tvtopic.setTypeface(typefaceComic);
        tvtopic.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.023));

        // Here the article line is not recoloured, unlike the grid cell title.
        if (showArticles) {

            String topicTitle = getString(getResources().getIdentifier("@string/" + topicGet + "0", "string", getApplicationContext().getPackageName()));
            Spannable topicTitleArticle = new SpannableString(getString(getResources().getIdentifier("@string/" + topicGet + "0_art", "string", getApplicationContext().getPackageName())));

            tvtopic.setText(topicTitleArticle);
            tvtopic.append("\n" + topicTitle);
        } else {
            tvtopic.setText(getResources().getIdentifier("@string/" + topicGet + "0", "string", getApplicationContext().getPackageName()));
        }

        // ON EXAM CLICK ACTION
        final Intent lvPlainExam = new Intent(this, Exam.class);
        // A separate plain exam Intent always runs with diamond false, while lvTest may have been
        // switched to the diamond version above.
        lvPlainExam.putExtra("type", topicGet);
        lvPlainExam.putExtra("num", num);
        lvPlainExam.putExtra("diamond", false);

        ivPlainExam.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(lvPlainExam);
                logMinigame("exam_3star");

                // The target activity is started at once, while the popup and this activity stay
                // up for one second before being dismissed and finished. Because this activity
                // finishes, returning from the target does not come back to this screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popupWindow != null && popupWindow.isShowing())
                            popupWindow.dismiss();

                        finish();
                    }
                }, 1000);
            }
        });

        // ON LEARN CLICK ACTION
        ivLearn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logMinigame("learn");
                startActivity(lvCat);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popupWindow != null && popupWindow.isShowing())
                            popupWindow.dismiss();

                        finish();
                    }
                }, 1000);
            }
        });

        // ON LISTENING CLICK ACTION
        ivlisten.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listening and memory buttons share the lMini Intent and differ only in the
                // "minigame" extra, which is overwritten on each tap ("1" or "4"). Reading uses
                // Minigame_2 instead.
                lMini.putExtra("minigame", "1");
                startActivity(lMini);
                logMinigame("minijuego1");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popupWindow != null && popupWindow.isShowing())
                            popupWindow.dismiss();

                        finish();
                    }
                }, 1000);
            }
        });

        // ON READING CLICK ACTION
        ivreading.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logMinigame("minijuego2");
                startActivity(lMini2);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popupWindow != null && popupWindow.isShowing())
                            popupWindow.dismiss();

                        finish();
                    }
                }, 1000);
            }
        });

        // ON MEMORY CLICK ACTION
        ivmemory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lMini.putExtra("minigame", "4");
                logMinigame("minijuego4");
                startActivity(lMini);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popupWindow != null && popupWindow.isShowing())
                            popupWindow.dismiss();

                        finish();
                    }
                }, 1000);
            }
        });

        // ON WRITING CLICK ACTION
        ivwrite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lMini.putExtra("minigame", "5");
                logMinigame("minijuego5");
                startActivity(lMini);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popupWindow != null && popupWindow.isShowing())
                            popupWindow.dismiss();

                        finish();
                    }
                }, 1000);
            }
        });

        // ON TEST CLICK ACTION
        ivTest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // logTest was fixed when the popup was built, so the logged event matches the exam
                // mode that lvTest carries.
                logMinigame(logTest);
                startActivity(lvTest);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popupWindow != null && popupWindow.isShowing())
                            popupWindow.dismiss();

                        finish();
                    }
                }, 1000);
            }
        });

        // CLOSE THE POPUP
        ImageView ivClose = (ImageView) popupView.findViewById(R.id.close);
        // Closing only dismisses the popup. suppressPopups stays true for the rest of this
        // activity's life.
        ivClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // SHOW THE POPUP
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the profile popup: name and avatar editing, plus animated totals for stars, diamonds,
     * an overall progress percentage, coins and trophies. On first access it opens straight into
     * the edit panel, and saving there closes the popup. Later visits open on the info panel, and
     * tapping the avatar, the name or the edit icon switches to editing.
     */
    private void showUserPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_user, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // TRANSPARENCIA DE FONDO TRAS POPUP
        ColorDrawable background = new ColorDrawable(0x5f000000);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.Animation_Popup);

        logTopicEvent("popup_user_show");

        LinearLayout llInfo = popupView.findViewById(R.id.ll_popup_user_info);
        LinearLayout llEdit = popupView.findViewById(R.id.ll_popup_user_edit);

        if (prefs.getInt("primer_accesso_popup_user", 0) == 0) {
            llEdit.setVisibility(View.VISIBLE);
            llInfo.setVisibility(View.GONE);

        } else {
            llEdit.setVisibility(View.GONE);
            llInfo.setVisibility(View.VISIBLE);
        }

        final ImageView iv_avatar_edit = (ImageView) popupView.findViewById(R.id.iv_avatar_popupuser_edit);
        // Avatar drawables are named "icon_avatar_<n>". The preview shows the stored number, which
        // defaults to 0, so an icon_avatar_0 drawable is expected.
        iv_avatar_edit.setImageResource(getResources().getIdentifier(
                "@drawable/icon_avatar_" + prefs.getInt("imagen_avatar_numero", 0), "drawable", getApplicationContext().getPackageName()));

        // The choices are the fifteen views "icon_avatar_1" to "icon_avatar_15". Each stores its
        // number as a tag, and a tap copies that tag to the preview so that OK can save it.
        for (int i = 1; i < 16; i++) {
            final ImageView iv_avatar_choose = (ImageView) popupView
                    .findViewById(getResources().getIdentifier("icon_avatar_" + i, "id", getApplicationContext().getPackageName()));
            iv_avatar_choose.setTag(i);

            iv_avatar_choose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nameImage = "@drawable/icon_avatar_" + iv_avatar_choose.getTag();
                    iv_avatar_edit.setImageResource(getResources().getIdentifier(nameImage, "drawable", getApplicationContext().getPackageName()));
                    iv_avatar_edit.setTag(iv_avatar_choose.getTag());
                }
            });
        }

        final EditText editT = (EditText) popupView.findViewById(R.id.et_name_popupuser);
        editT.setTypeface(typefaceComic);
        editT.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.016));

        // A first-time user gets only a hint, so leaving the field empty saves no name and the
        // default "USER" stays in use.
        if (prefs.getInt("primer_accesso_popup_user", 0) == 0) {
            editT.setHint("USER           ");
        } else {
            editT.setText(prefs.getString("nombre_avatar", "USER"));
        }

        TextView tvMax15 = (TextView) popupView.findViewById(R.id.tv_max15);
        tvMax15.setTypeface(typefaceComic);
        tvMax15.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.014));

        ImageView ok = (ImageView) popupView.findViewById(R.id.iv_popupuser_ok);

        final ImageView ivAvatarInfo = (ImageView) popupView.findViewById(R.id.iv_avatar_popupuser);
        TextView tvNameInfo = (TextView) popupView.findViewById(R.id.tv_name_popupuser);

        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name and the avatar are saved only if they were set. An empty field keeps
                // the old name, and an untouched preview (tag still null) keeps the old avatar.
                if (!editT.getText().toString().isEmpty()) {
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    editPrefs.putString("nombre_avatar", editT.getText().toString());
                    editPrefs.commit();

                    logTopicEvent("popup_user_ok_name");
                }

                if (iv_avatar_edit.getTag() != null) {
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    editPrefs.putInt("imagen_avatar_numero", (Integer) iv_avatar_edit.getTag());
                    editPrefs.commit();

                    logTopicEvent("popup_user_ok_avatar");
                }

                // AVATAR INFO UPDATE
                editT.onEditorAction(EditorInfo.IME_ACTION_DONE);

                // The popup's info panel and the activity header are both refreshed from the saved
                // preferences, so they show the same values as the next launch will.
                ivAvatarInfo.setImageResource(getResources().getIdentifier(
                        "@drawable/icon_avatar_" + prefs.getInt("imagen_avatar_numero", 0), "drawable", getApplicationContext().getPackageName()));
                tvNameInfo.setText(prefs.getString("nombre_avatar", "USER"));

                avatarHead.setImageResource(getResources().getIdentifier(
                        "@drawable/icon_avatar_" + prefs.getInt("imagen_avatar_numero", 0), "drawable", getApplicationContext().getPackageName()));
                avatarName.setText(prefs.getString("nombre_avatar", "USER"));

                // CHANGE FROM EDIT TO INFO
                if (prefs.getInt("primer_accesso_popup_user", 0) == 0) {
                    // The first successful OK marks the profile as set up and closes the popup.
                    // Later OKs switch back to the info panel instead.
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    editPrefs.putInt("primer_accesso_popup_user", 1);
                    editPrefs.commit();

                    popupWindow.dismiss();

                } else {
                    llEdit.setVisibility(View.GONE);
                    llInfo.setVisibility(View.VISIBLE);
                }
            }
        });

        ivAvatarInfo.setImageResource(getResources().getIdentifier(
                "@drawable/icon_avatar_" + prefs.getInt("imagen_avatar_numero", 0), "drawable", getApplicationContext().getPackageName()));
        tvNameInfo.setTypeface(typefaceComic);
        tvNameInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.016));
        tvNameInfo.setText(prefs.getString("nombre_avatar", "USER"));

        // ACTION CHANGE FROM INFO TO EDIT
        ImageView iv_edit_name = (ImageView) popupView.findViewById(R.id.iv_edit_name);
        iv_edit_name.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                llEdit.setVisibility(View.VISIBLE);
                llInfo.setVisibility(View.GONE);
            }
        });

        ivAvatarInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                llEdit.setVisibility(View.VISIBLE);
                llInfo.setVisibility(View.GONE);
            }
        });

        tvNameInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                llEdit.setVisibility(View.VISIBLE);
                llInfo.setVisibility(View.GONE);
            }
        });

        // BAR STAR DATA USER POPUP
        ProgressBar pb = (ProgressBar) popupView.findViewById(R.id.pBExp_popupuser);
        // The overall bar is a percentage with max 100. It is set once without animation, after
        // the trophy bonus is known.
        pb.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbuser));
        pb.setMax(100);

        TextView tv_experiencia = (TextView) popupView.findViewById(R.id.tv_percent_popupuser);
        tv_experiencia.setTypeface(typefaceComic);
        tv_experiencia.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.019));

        // LOAD BAR STAR DATA USER POPUP
        ProgressBar pbStars = (ProgressBar) popupView.findViewById(R.id.pBExp_stars_popupuser);
        pbStars.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbyellow));

        TextView tv_stars_expPopup = (TextView) popupView.findViewById(R.id.tv_stars_popupuser);
        tv_stars_expPopup.setTypeface(typefaceComic);
        tv_stars_expPopup.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.019));

        // Same scheme as the level popup, applied to all topics: progress scaled ×10, but 25 ms
        // per star. For example, 60 stars animate over 1.5 seconds after a 500 ms delay.
        int maximumStars = maxStars;
        int textAnimTime = totalStars * 25;
        pbStars.setMax(maximumStars * 10);
        ObjectAnimator animation = ObjectAnimator.ofInt(pbStars, "progress", totalStars * 10);
        animation.setDuration(textAnimTime);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setStartDelay(500);
        animation.start();

        tv_stars_expPopup.setText("0/" + maximumStars);

        ValueAnimator valueAnimatorStars = new ValueAnimator();
        valueAnimatorStars.setObjectValues(0, totalStars);
        valueAnimatorStars.setDuration(textAnimTime);
        valueAnimatorStars.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimatorStars.setStartDelay(500);
        valueAnimatorStars.addUpdateListener(animator -> updateUserStarText(tv_stars_expPopup, maximumStars, animator));
        valueAnimatorStars.start();

        // LOAD BAR TOPICS DIAMOND DATA
        ProgressBar pbDiamond = (ProgressBar) popupView.findViewById(R.id.pBExp_diamonds_popupuser);
        pbDiamond.setProgressDrawable(getResources().getDrawable(R.drawable.shape_pbdiamond));

        TextView tv_diamond_expPopup = (TextView) popupView.findViewById(R.id.tv_diamonds_popupuser);
        tv_diamond_expPopup.setTypeface(typefaceComic);
        tv_diamond_expPopup.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.019));

        int maximumDiamonds = maxDiamonds;
        // Diamonds take 75 ms each and start when the star animation ends, at 500 + totalStars ×
        // 25 ms.
        int textAnimTimeDiamond = totalDiamonds * 75;
        pbDiamond.setMax(maximumDiamonds * 100);
        ObjectAnimator animationDiamond = ObjectAnimator.ofInt(pbDiamond, "progress", totalDiamonds * 100);
        animationDiamond.setDuration(textAnimTimeDiamond);
        animationDiamond.setInterpolator(new AccelerateDecelerateInterpolator());
        animationDiamond.setStartDelay(500 + textAnimTime);
        animationDiamond.start();

        tv_diamond_expPopup.setText("0/" + maximumDiamonds);

        ValueAnimator valueAnimatorDiamond = new ValueAnimator();
        valueAnimatorDiamond.setObjectValues(0, totalDiamonds);
        valueAnimatorDiamond.setDuration(textAnimTimeDiamond);
        valueAnimatorDiamond.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimatorDiamond.setStartDelay(500 + textAnimTime);
        valueAnimatorDiamond.addUpdateListener(animator -> updateUserDiamondText(tv_diamond_expPopup, maximumDiamonds, animator));
        valueAnimatorDiamond.start();

        ImageView trophy1_bronze = popupView.findViewById(R.id.iv_trophy_popupuserlevel1);
        ImageView diamond1_bronze = popupView.findViewById(R.id.iv_diamond_popupuserlevel1);
        ImageView trophy2_silver = popupView.findViewById(R.id.iv_trophy_popupuserlevel2);
        ImageView diamond2_silver = popupView.findViewById(R.id.iv_diamond_popupuserlevel2);
        ImageView trophy3_gold = popupView.findViewById(R.id.iv_trophy_popupuserlevel3);
        ImageView diamond3_gold = popupView.findViewById(R.id.iv_diamond_popupuserlevel3);

        // Trophy points add up to at most 20: bronze 2 plus 3 for its diamond, silver 3 plus 4,
        // and gold 4 plus 4. A diamond bonus counts only together with its trophy.
        float progressBonusUser = 0;

        if (bronzeTrophy) {
            trophy1_bronze.setImageResource(R.drawable.trophy_bronze);
            progressBonusUser = progressBonusUser + 2;

            if (bronzeDiamond) {
                diamond1_bronze.setImageResource(R.drawable.trophy_bronze_diamond);
                progressBonusUser = progressBonusUser + 3;
            }
        }

        if (silverTrophy) {
            trophy2_silver.setImageResource(R.drawable.trophy_silver);
            progressBonusUser = progressBonusUser + 3;

            if (silverDiamond) {
                diamond2_silver.setImageResource(R.drawable.trophy_silver_diamond);
                progressBonusUser = progressBonusUser + 4;
            }
        }

        if (goldTrophy) {
            trophy3_gold.setImageResource(R.drawable.trophy_gold);
            progressBonusUser = progressBonusUser + 4;

            if (goldDiamond) {
                diamond3_gold.setImageResource(R.drawable.trophy_gold_diamond);
                progressBonusUser = progressBonusUser + 4;
            }
        }

        // The percentage is the trophy points plus up to 40 for the diamond share and up to 40 for
        // the star share, truncated to int. Example: bronze with its diamond (5), 10 of 50
        // diamonds (8.0) and 60 of 150 stars (16.0) gives 29%. Everything earned gives 20 + 40 +
        // 40 = 100.
        int percentProgressUser = (int) (progressBonusUser + (40.0F / maxDiamonds * totalDiamonds)
                + (40.0F / maxStars * totalStars));
        pb.setProgress(percentProgressUser);
        tv_experiencia.setText(percentProgressUser + "%");

        TextView tv_coins_expPopup = (TextView) popupView.findViewById(R.id.tv_coins_popupuser);
        tv_coins_expPopup.setTypeface(typefaceComic);
        tv_coins_expPopup.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.019));
        // The coin count is read directly from preferences and, unlike the other counters, is not
        // animated.
        tv_coins_expPopup.setText(String.valueOf(prefs.getInt("num_monedas", 0)));

        ImageView coins_icon = (ImageView) popupView.findViewById(R.id.iv_coins_popupuser);

        // CLOSE BUTTONS
        ImageView ivClose1 = (ImageView) popupView.findViewById(R.id.popup_outside1);
        ivClose1.setOnClickListener(new OnClickListener() {
            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        ImageView ivClose2 = (ImageView) popupView.findViewById(R.id.popup_outside2);
        ivClose2.setOnClickListener(new OnClickListener() {
            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        ImageView ivClose = (ImageView) popupView.findViewById(R.id.close);
        ivClose.setOnClickListener(new OnClickListener() {

            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // SHOW THE POPUP
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows a popup advertising another app. Tapping the image logs the click, dismisses the popup
     * and opens the app's store page in the Play Store, and any failure to start that activity is
     * ignored.
     */
    private void showNewAppPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_newapp_link, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // TRANSPARENCIA DE FONDO TRAS POPUP
        ColorDrawable background = new ColorDrawable(0x5f000000);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.Animation_Popup);

        logTopicEvent("new_app_link");

        ImageView ivNewAppLink = popupView.findViewById(R.id.link_app_king);
        ivNewAppLink.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    logTopicEvent("new_app_link_CLICK");
                    popupWindow.dismiss();
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.LearnFrenchFreeforBeginnersKing"));
                    goToMarket.setPackage("com.android.vending");
                    startActivity(goToMarket);
                } catch (Exception localActivityNotFoundException) {
                }
            }
        });

        ImageView ivClose1 = (ImageView) popupView.findViewById(R.id.popup_outside1);
        ivClose1.setOnClickListener(new OnClickListener() {
            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        ImageView ivClose2 = (ImageView) popupView.findViewById(R.id.popup_outside2);
        ivClose2.setOnClickListener(new OnClickListener() {
            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        ImageView ivClose = (ImageView) popupView.findViewById(R.id.close);
        ivClose.setOnClickListener(new OnClickListener() {

            // CLOSE ACTION
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Called on every frame of the level popup's star animator. It writes the current animated
     * count over the fixed maximum, as in "7/30".
     */
    private static void updateStarCountText(TextView tvStarCount, int maximumStars, ValueAnimator animation) {
        String animatedValue = animation.getAnimatedValue() + "/" + maximumStars;
        tvStarCount.setText(animatedValue);
    }

    /**
     * Frame callback for the level popup's diamond counter, writing "current/max".
     */
    private static void updateDiamondCountText(TextView tvDiamondCount, int maximumDiamonds, ValueAnimator animation) {
        String animatedValueDiamond = animation.getAnimatedValue() + "/" + maximumDiamonds;
        tvDiamondCount.setText(animatedValueDiamond);
    }

    /**
     * Frame callback for the user popup's star counter. It formats the same way as the level popup
     * version.
     */
    private static void updateUserStarText(TextView tvStarCountUser, int maximumStarsUser, ValueAnimator animationUser) {
        String animatedValueUser = animationUser.getAnimatedValue() + "/" + maximumStarsUser;
        tvStarCountUser.setText(animatedValueUser);
    }

    /**
     * Frame callback for the user popup's diamond counter.
     */
    private static void updateUserDiamondText(TextView tvDiamondCountUser, int maximumDiamondsUser, ValueAnimator animationUserDiamond) {
        String animatedValueUserDiamond = animationUserDiamond.getAnimatedValue() + "/" + maximumDiamondsUser;
        tvDiamondCountUser.setText(animatedValueUserDiamond);
    }

    /**
     * Keeps the stored star and diamond counts as high-water marks and logs an analytics event
     * only when a new maximum is reached. For example, with 12 stored and 14 now, it writes 14 and
     * logs "stars_14". A lower total from the database leaves the stored value unchanged and logs
     * nothing.
     */
    private void recordStarsAndDiamonds(int totalStars, int totalDiamonds) {
        // STARS RECORD
        if (totalStars > prefs.getInt("num_estrellas", 0)) {
            // ALGO HE AVANZADO
            SharedPreferences.Editor editPrefs = prefs.edit();
            editPrefs.putInt("num_estrellas", totalStars);
            editPrefs.commit();

            Bundle bundle = new Bundle();
            bundle.putString("name", "stars_" + totalStars);
            analytics.logEvent("Stars", bundle);
        }

        // DIAMONDS RECORD
        if (totalDiamonds > prefs.getInt("num_diamonds", 0)) {
            // ALGO HE AVANZADO
            SharedPreferences.Editor editPrefs = prefs.edit();
            // The diamond record follows the same rule as the stars and is written independently,
            // so one can advance without the other.
            editPrefs.putInt("num_diamonds", totalDiamonds);
            editPrefs.commit();
            Bundle bundle = new Bundle();
            bundle.putString("name", "diamonds_" + totalDiamonds);
            analytics.logEvent("Diamonds", bundle);
        }
    }

    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    private void showToast(String sms) {
        Toast.makeText(getApplicationContext(), sms, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the coin icon and count again (the market tap hides them) and logs the balance as a
     * bucket. Each run of onResume logs one "monedas" event.
     */
    private void refreshCoinsHeader() {
        coinsHead.setVisibility(View.VISIBLE);
        coinsTextView.setVisibility(View.VISIBLE);

        int monedas = prefs.getInt("num_monedas", 0);
        coinsTextView.setText(String.valueOf(monedas));

        Bundle bundle = new Bundle();
        // Buckets are checked from the top down and the first bound exceeded wins. For example, 37
        // coins are logged as "+30", and 5 coins fall through to "0-5". A negative balance matches
        // no branch, and the event is logged without a name.
        if (monedas > 1000) {
            bundle.putString("name", "+1000");
        } else if (monedas > 500) {
            bundle.putString("name", "+500");
        } else if (monedas > 100) {
            bundle.putString("name", "+100");
        } else if (monedas > 75) {
            bundle.putString("name", "+75");
        } else if (monedas > 50) {
            bundle.putString("name", "+50");
        } else if (monedas > 40) {
            bundle.putString("name", "+40");
        } else if (monedas > 30) {
            bundle.putString("name", "+30");
        } else if (monedas > 20) {
            bundle.putString("name", "+20");
        } else if (monedas > 10) {
            bundle.putString("name", "+10");
        } else if (monedas > 5) {
            bundle.putString("name", "+5");
        } else if (monedas > 0) {
            bundle.putString("name", "0-5");
        } else if (monedas == 0) {
            bundle.putString("name", "0");
        }
        analytics.logEvent("monedas", bundle);
    }

    /**
     * Computes the global totals and the trophy flags from the database, then sets up the three
     * header counters and records new highs. onCreate runs it before loadTopicProgress and before
     * the lock rules, which compare totalStars with the star goals.
     */
    private void loadStatistics() {

        StatsDatabase statsdb = new StatsDatabase(Topics_new.this, "db_LearnFrench", null, 2);
        SQLiteDatabase db = statsdb.getWritableDatabase();

        // maxStars and maxDiamonds come from the number of Statistics rows: three stars and one
        // diamond per row. An empty table leaves both at 0.
        Cursor cAll = db.rawQuery("SELECT * FROM Statistics", null);
        Cursor c1 = db.rawQuery("SELECT * FROM Statistics WHERE star1=1 ", null);
        Cursor c2 = db.rawQuery("SELECT * FROM Statistics WHERE star2=1 ", null);
        Cursor c3 = db.rawQuery("SELECT * FROM Statistics WHERE star3=1 ", null);
        Cursor c4 = db.rawQuery("SELECT * FROM Statistics WHERE star3=2 ", null);

        // In the Trophy table, complete = 1 means the trophy was earned and complete = 2 means its
        // diamond version was also passed.
        Cursor c5 = db.rawQuery("SELECT trophy FROM Trophy WHERE complete=1 ", null);
        Cursor c6 = db.rawQuery("SELECT trophy FROM Trophy WHERE complete=2 ", null);

        totalStars = 0;

        maxStars = 0;
        totalDiamonds = 0;

        maxDiamonds = 0;

        if (cAll.moveToFirst()) {
            maxStars = cAll.getCount() * 3;
            maxDiamonds = cAll.getCount();
        }

        // Each star column set counts as one star, and a star3 value of 2 counts as one extra. For
        // example, a topic with star1 = 1, star2 = 1 and star3 = 2 adds 3 stars and 1 diamond,
        // because star3 = 1 is not matched. The condition only skips the sum when every cursor is
        // empty, which leaves both totals at 0.
        if (c1.moveToFirst() || c2.moveToFirst() || c3.moveToFirst() || c4.moveToFirst()) {
            totalStars = c1.getCount() + c2.getCount() + c3.getCount() + c4.getCount();
            totalDiamonds = c4.getCount();
        }

        // The flags are reset before scanning, so rows for other trophy names are ignored and an
        // empty table leaves every trophy unearned.
        bronzeTrophy = false;
        silverTrophy = false;
        goldTrophy = false;
        if (c5.moveToFirst()) {
            if (c5.getString(0).equals("bronze")) {
                // Has completed bronze
                bronzeTrophy = true;
            } else if (c5.getString(0).equals("silver")) {
                // Has completed silver
                silverTrophy = true;
            } else if (c5.getString(0).equals("gold")) {
                // Has completed gold
                goldTrophy = true;
            }
            while (c5.moveToNext()) {
                if (c5.getString(0).equals("bronze")) {
                    // Has completed bronze
                    bronzeTrophy = true;
                } else if (c5.getString(0).equals("silver")) {
                    // Has completed silver
                    silverTrophy = true;
                } else if (c5.getString(0).equals("gold")) {
                    // Has completed gold
                    goldTrophy = true;
                }
            }
        }

        bronzeDiamond = false;
        silverDiamond = false;
        goldDiamond = false;

        // A completed diamond trophy also sets its base trophy, so a complete = 2 row alone
        // unlocks the same cells and exams as a complete = 1 row.
        if (c6.moveToFirst()) {
            if (c6.getString(0).equals("bronze")) {
                // Has completed bronze diamond
                bronzeDiamond = true;
                bronzeTrophy = true;
            } else if (c6.getString(0).equals("silver")) {
                // Has completed silver diamond
                silverDiamond = true;
                silverTrophy = true;
            } else if (c6.getString(0).equals("gold")) {
                // Has completed gold diamond
                goldDiamond = true;
                goldTrophy = true;
            }
            while (c6.moveToNext()) {
                if (c6.getString(0).equals("bronze")) {
                    // Has completed bronze diamond
                    bronzeDiamond = true;
                    bronzeTrophy = true;
                } else if (c6.getString(0).equals("silver")) {
                    // Has completed silver diamond
                    silverDiamond = true;
                    silverTrophy = true;
                } else if (c6.getString(0).equals("gold")) {
                    // Has completed gold diamond
                    goldDiamond = true;
                    goldTrophy = true;
                }
            }
        }

        cAll.close();
        c1.close();
        c2.close();
        c3.close();
        c4.close();
        c5.close();
        c6.close();
        db.close();
        statsdb.close();

        // The header counters are looked up and styled here, so this method needs textBaseSize and
        // typefaceComic set first; onCreate does that before calling it.
        expTextView = (TextView) findViewById(R.id.tvExp);
        expTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.014));
        expTextView.setTypeface(typefaceComic);
        diamondTextView = (TextView) findViewById(R.id.tvExp_diamond);
        diamondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.014));
        diamondTextView.setTypeface(typefaceComic);
        coinsTextView = (TextView) findViewById(R.id.tvExp_coins);
        coinsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.014));
        coinsTextView.setTypeface(typefaceComic);

        expTextView.setText(String.valueOf(totalStars));
        diamondTextView.setText(String.valueOf(totalDiamonds));

        recordStarsAndDiamonds(totalStars, totalDiamonds);
    }

    /**
     * Requests a rewarded ad asynchronously. rewardedAd is replaced when loading finishes, which
     * is why showUnlockPopup checks for null both when it builds the popup and when the video
     * button is tapped.
     */
    public void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // The loaded ad is kept until it is shown. The dismissal and failure
                        // callbacks in showUnlockPopup clear it and may start a new load.
                        rewardedAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardedAd = null;
                    }
                });
    }

    /**
     * Only defers to the superclass. Banner and rewarded ad objects are not released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back does not return to a previous screen on the stack. It always starts Main with "envio"
     * set to "topics" and finishes this activity with the custom transition, exactly like the home
     * button.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Topics_new.this, Main.class);
        intent.putExtra("envio", "topics");
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.entrada, R.anim.salida);
    }

    /**
     * Sets up the screen in a fixed order. Preferences, fonts and sizes come first, then the grid
     * data for the chosen design, then the header. loadStatistics and loadTopicProgress follow,
     * then the lock groups and the unlock rules, and only then the grid adapter, which reads all
     * of them. After that come the rating or review scheduling, the banner ad and the rewarded ad
     * preload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topics_new);
        overridePendingTransition(R.anim.entrada, R.anim.salida);
        analytics = FirebaseAnalytics.getInstance(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // LOAD SHARED PREFERENCES
        prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        // Both values are read once per creation, so changing them elsewhere takes effect the next
        // time this activity starts.
        showArticles = prefs.getBoolean("mostrar_articulos", true);
        shape = prefs.getString("shape", "");

        // Preference 0 selects the Quicksand font for typefaceProximaNova and any other value
        // selects Proxima Nova. The field name stays the same either way.
        if (prefs.getInt("tipografia", 0) == 0) {
            typefaceProximaNova = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        } else {
            typefaceProximaNova = Typeface.createFromAsset(getAssets(), "fonts/proxima_nova_regular.otf");
        }

        typefaceComic = Typeface.createFromAsset(getAssets(), "fonts/comic_bold.ttf");
        usableWidth = ScreenUtils.getUsableWidth(this);
        activityVisible = true;

        // The "topics_new_design" preference selects one of five grid layouts from TopicData.
        // Designs 11, 12 and the default use three columns with 98% of the usable width, so 1080
        // px gives itemSize 352.
        if (prefs.getInt("topics_new_design", 0) == 11) {
            topicNames = TopicData.design11TopicNames;
            topicNumbers = TopicData.design11TopicNumbers;
            topicStars = new int[topicNames.length][3];


            itemSize = (int)(usableWidth * 0.98 / 3);

        } else if (prefs.getInt("topics_new_design", 0) == 12) {
            topicNames = TopicData.design12TopicNames;
            topicNumbers = TopicData.design12TopicNumbers;
            topicStars = new int[topicNames.length][3];


            itemSize = (int)(usableWidth * 0.98 / 3);

        } else if (prefs.getInt("topics_new_design", 0) == 13) {
            topicNames = TopicData.design13TopicNames;
            topicNumbers = TopicData.design13TopicNumbers;
            topicStars = new int[topicNames.length][3];

            // For the two-column designs, the cell size shrinks on less elongated screens, and
            // usableWidth is also reduced there. usableWidth is passed to the adapter as the
            // base for text size.
            if (ScreenUtils.getAspectRatio(this) > 1.8) {
                // In the two-column designs the cell shrinks as the aspect ratio falls. For 1080
                // px, a ratio above 1.8 gives 405, above 1.4 gives 378 with the text base reduced
                // to 972, and otherwise 324 with the text base at 810.
                itemSize = (int) (usableWidth * 0.75 / 2);

            } else if (ScreenUtils.getAspectRatio(this) > 1.4) {
                itemSize = (int) (usableWidth * 0.7 / 2);

                usableWidth = usableWidth * 0.9;
            } else {
                itemSize = (int) (usableWidth * 0.6 / 2);

                usableWidth = usableWidth * 0.75;
            }

        } else if (prefs.getInt("topics_new_design", 0) == 14) {
            topicNames = TopicData.design14TopicNames;
            topicNumbers = TopicData.design14TopicNumbers;
            topicStars = new int[topicNames.length][3];

            if (ScreenUtils.getAspectRatio(this) > 1.8) {
                itemSize = (int) (usableWidth * 0.75 / 2);

            } else if (ScreenUtils.getAspectRatio(this) > 1.4) {
                itemSize = (int) (usableWidth * 0.7 / 2);

                usableWidth = usableWidth * 0.9;
            } else {
                itemSize = (int) (usableWidth * 0.6 / 2);

                usableWidth = usableWidth * 0.75;
            }

        } else {
            topicNames = TopicData.defaultTopicNames;
            topicNumbers = TopicData.defaultTopicNumbers;
            topicStars = new int[topicNames.length][3];

            itemSize = (int)(usableWidth * 0.98 / 3);
        }

        // textBaseSize has to be set before loadStatistics and before any popup, because they size
        // their text from it.
        textBaseSize = ScreenUtils.getTextBaseSize(this);

        headLayout = (LinearLayout) findViewById(R.id.background_head);
        headLayout.setBackgroundResource(R.drawable.shape_head_blue);

        avatarHead = (ImageView) findViewById(R.id.iv_avatar_head);
        // The header avatar and name come from the same preferences that the user popup edits and
        // refreshes.
        avatarHead.setImageResource(getResources().getIdentifier(
                "@drawable/icon_avatar_" + prefs.getInt("imagen_avatar_numero", 0), "drawable", getApplicationContext().getPackageName()));
        // The avatar, the name, the star icon and the diamond icon in the header all open the user
        // popup.
        avatarHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserPopup();
            }
        });
        avatarName = (TextView) findViewById(R.id.tv_avatar_name_head);
        avatarName.setTypeface(typefaceComic);
        avatarName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textBaseSize * 0.014));
        avatarName.setText(prefs.getString("nombre_avatar", "USER"));
        avatarName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserPopup();
            }
        });

        starHeadIcon = (ImageView) findViewById(R.id.star_head);
        starHeadIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTUALIZAR DATOS AVATAR
                showUserPopup();
            }
        });

        diamondHeadIcon = (ImageView) findViewById(R.id.diamond_head);
        diamondHeadIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTUALIZAR DATOS AVATAR
                showUserPopup();
            }
        });

        coinsHead = (ImageView) findViewById(R.id.coins_head);
        marketAlarmIcon = (ImageView) findViewById(R.id.market_alarm_head);
        marketExplanationLayout = (LinearLayout) findViewById(R.id.LL_explanation_market);
        marketFingerIcon = (ImageView) findViewById(R.id.iv_finger_explanation_market);

        // On API level 26 the coin market is turned off by resetting its preference to 0 before
        // the check below, so the market icon stays hidden and the coin icon cannot be tapped.
        if (android.os.Build.VERSION.SDK_INT == 26) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            editPrefs.putInt("market_coins", 0);
            editPrefs.commit();

            marketAlarmIcon.setVisibility(View.GONE);
            coinsHead.setEnabled(false);
        }

        // Market modes 2 and 3 enable the coin icon. The market badge warns when the balance is
        // zero. The pointing hint is shown until the user has tapped the market once: always in
        // mode 3, and in mode 2 only when this screen was opened from somewhere other than Main.
        if (prefs.getInt("market_coins", 0) == 2 || prefs.getInt("market_coins", 0) == 3) {
            marketAlarmIcon.setVisibility(View.VISIBLE);
            coinsHead.setEnabled(true);

            if (prefs.getInt("num_monedas", 0) == 0) {
                marketAlarmIcon.setImageResource(R.drawable.icon_market_alarm);
            } else {
                marketAlarmIcon.setImageResource(R.drawable.icon_market_head);
            }

            if (prefs.getInt("market_coins", 0) == 3) {
                if (!prefs.getBoolean("click_market_coins", false)) {
                    Animation animFingerMarket = AnimationUtils.loadAnimation(this.getApplicationContext(),
                            R.anim.in_out_finger_market);
                    marketExplanationLayout.setVisibility(View.VISIBLE);
                    marketFingerIcon.setImageResource(R.drawable.icon_finger_market_coins);
                    marketFingerIcon.setVisibility(View.INVISIBLE);
                    // The finger animation starts after 500 ms, and only if the activity is still
                    // visible, so a quick exit does not start it on a hidden view.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityVisible) {
                                marketFingerIcon.startAnimation(animFingerMarket);
                            }
                        }
                    }, 500);
                }
            } else {
                // market_coins=2

                if (getIntent().getStringExtra("envio") != null && !getIntent().getStringExtra("envio").equals("main")) {
                    if (!prefs.getBoolean("click_market_coins", false)) {
                        Animation animFingerMarket = AnimationUtils.loadAnimation(this.getApplicationContext(),
                                R.anim.in_out_finger_market);
                        marketExplanationLayout.setVisibility(View.VISIBLE);
                        marketFingerIcon.setImageResource(R.drawable.icon_finger_market_coins);
                        marketFingerIcon.setVisibility(View.INVISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activityVisible) {
                                    marketFingerIcon.startAnimation(animFingerMarket);
                                }
                            }
                        }, 500);
                    }
                }
            }

        } else {
            marketAlarmIcon.setVisibility(View.GONE);
            coinsHead.setEnabled(false);
        }

        // The tap hides the coin icon and count until onResume calls refreshCoinsHeader. It
        // records that the market has been opened, which stops the hint, and passes this class
        // name as the origin.
        coinsHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                coinsHead.setVisibility(View.INVISIBLE);
                coinsTextView.setVisibility(View.INVISIBLE);

                marketAlarmIcon.setImageResource(R.drawable.icon_market_head);
                marketExplanationLayout.setVisibility(View.GONE);
                if (!prefs.getBoolean("click_market_coins", false)) {
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    editPrefs.putBoolean("click_market_coins", true);
                    editPrefs.commit();
                }

                Intent intent = new Intent(Topics_new.this, Popup_market_coins.class);
                intent.putExtra("origin", Topics_new.class.getSimpleName());
                intent.putExtra("click_coins_or_ayuda", "coins");
                startActivity(intent);
            }
        });

        homeButton = (ImageView) findViewById(R.id.home);
        // ON CLICK BACK ACTION
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Topics_new.this, Main.class);
                intent.putExtra("envio", "topics");
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.entrada, R.anim.salida);
            }
        });

        // The order matters: loadStatistics sets totalStars and the trophy flags that the unlock
        // rules below use, and loadTopicProgress fills topicStars before the adapter is created.
        loadStatistics();
        loadTopicProgress();

        clickAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(),
                R.anim.in_out_click_topic);

        starAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(),
                R.anim.in_out_star_diamond);

        // While the star animation runs, the header star shows the glow image, and it switches
        // back to the plain image when the animation ends.
        starAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                starHeadIcon.setImageResource(R.drawable.star_color_brillo);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                starHeadIcon.setImageResource(R.drawable.star_color);
            }
        });

        diamondAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(),
                R.anim.in_out_star_diamond);

        diamondAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                diamondHeadIcon.setImageResource(R.drawable.diamond_brillo);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                diamondHeadIcon.setImageResource(R.drawable.diamond);
            }
        });

        lockMode = prefs.getInt("bloqueo_tematicas", 0);

        // Modes 1 and 3 unlock silver at 10 stars and gold at 25. Modes 2 and 4 need 15 and 30.
        // Modes 3 and 4 also allow a rewarded ad to unlock. Any other mode sets both goals to 0
        // and is handled below as fully unlocked.
        if (lockMode == 1) {
            silverStarGoal = 10;
            goldStarGoal = 25;
            rewardedAdsEnabled = false;
        } else if (lockMode == 2) {
            silverStarGoal = 15;
            goldStarGoal = 30;
            rewardedAdsEnabled = false;
        } else if (lockMode == 3) {
            silverStarGoal = 10;
            goldStarGoal = 25;
            rewardedAdsEnabled = true;
        } else if (lockMode == 4) {
            silverStarGoal = 15;
            goldStarGoal = 30;
            rewardedAdsEnabled = true;
        } else {
            silverStarGoal = 0;
            goldStarGoal = 0;
            rewardedAdsEnabled = false;
        }

        silverTopics = new ArrayList<>();
        goldTopics = new ArrayList<>();

        for (int i = 0; i < TopicData.silverLockedTopics.length; i++) {
            silverTopics.add(TopicData.silverLockedTopics[i]);
        }

        for (int i = 0; i < TopicData.goldLockedTopics.length; i++) {
            goldTopics.add(TopicData.goldLockedTopics[i]);
        }

        // SHARED PREFERENCES TOPICS LOCK
        if (!prefs.getBoolean("isPremium", false) && lockMode != 0) {
            // THE APP IS NOT IN PREMIUM MODE
            // THE APP IS NOT IN TOPICS UNLOCKED MODE

            // SILVER TOPICS
            if ((totalStars > silverStarGoal - 1 || bronzeTrophy) && prefs.getBoolean("topics_lock_silver", true)) {
                // totalStars > goal − 1 means at least the goal. With lockMode 2, 15 stars unlock
                // silver, and so does holding the bronze trophy with fewer stars. Gold opens at 30
                // stars or with the silver trophy. An unlock is written only once, while the
                // preference is still true.
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("topics_lock_silver", false);
                editPrefs.commit();
            }

            // GOLD TOPICS
            if ((totalStars > goldStarGoal - 1 || silverTrophy) && prefs.getBoolean("topics_lock_gold", true)) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("topics_lock_gold", false);
                editPrefs.commit();
            }

        } else {
            // THE APP IS IN PREMIUM MODE
            // OR IN TOPICS UNLOCKED MODE

            // SILVER TOPICS
            if (prefs.getBoolean("topics_lock_silver", true)) {
                // Premium users, and lock modes outside 1 to 4, have both groups unlocked
                // permanently on their first visit here.
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("topics_lock_silver", false);
                editPrefs.commit();
            }

            // GOLD TOPICS
            if (prefs.getBoolean("topics_lock_gold", true)) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putBoolean("topics_lock_gold", false);
                editPrefs.commit();
            }
        }

        // GET THE SCREENSIZE
        screenRatio = ScreenUtils.getAspectRatio(this);

        topicsGrid = (GridView) findViewById(R.id.gridview);
        // SET THE GRIDVIEW ADAPTER
        topicsGrid.setAdapter(new TopicGridAdapter(this, itemSize, usableWidth, typefaceComic));
        // Restores the first visible row saved by onPause, so returning to this screen keeps the
        // scroll position.
        topicsGrid.setSelection(prefs.getInt("gv_position", topicsGrid.getFirstVisiblePosition()));

        // Rating modes 5 and 6 schedule a random prompt when this screen was opened from somewhere
        // other than Main and the user has not rated yet. nextInt(n) gives 0 to n − 1 and only 1
        // triggers, so with the default of 20 the chance is 1 in 20 per visit. A stored value of 1
        // or less disables it.
        if ((prefs.getInt("MessageRate0_InAppReview1", 0) == 5 || prefs.getInt("MessageRate0_InAppReview1", 0) == 6)
                && getIntent().getStringExtra("envio") != null && !getIntent().getStringExtra("envio").equals("main")) {
            if (!prefs.getBoolean("rate_googlePlay", false)) {
                Random rand = new Random();
                int starsVal = prefs.getInt("num_estrellas_valoracion", 20);
                if (starsVal > 1) {
                    int n = rand.nextInt(starsVal);
                    if (n == 1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The prompt is re-checked 2.5 seconds later. It is skipped if the
                                // user has left or the activity is finishing, and the popup
                                // methods themselves also skip it once a topic has been opened.
                                if (activityVisible && !isFinishing()) {
                                    if (prefs.getInt("MessageRate0_InAppReview1", 0) == 5) {
                                        showRatePopup();
                                    } else {
                                        showNewRatePopup();
                                    }
                                }
                            }
                        }, 2500);
                    }
                }
            }
        }
        // VALORACION IN APP KING
        if (getIntent().getBooleanExtra("usuario_contento", false)) {
            // When the caller passes "usuario_contento", a prompt is due once the user's counter
            // exceeds the stored threshold. Mode 1 uses the Play in-app review on API levels above
            // 21. Modes 0 and 2 use the legacy popup and modes 3 and 4 use the star popup; those
            // four modes also require that the user has not rated yet.
            if (prefs.getInt("MessageRate0_InAppReview1", 0) == 1) {
                if (android.os.Build.VERSION.SDK_INT > 21
                        && prefs.getInt("my_num_estrellas_valoracion", 0) > prefs.getInt("num_estrellas_valoracion", 20)) {

                    // The review info is requested right away, and the flow is launched 2.5
                    // seconds later. If the request has not succeeded by then, launchReviewFlow
                    // finds reviewInfo null and nothing is shown, but the counter is still reset.
                    reviewManager = ReviewManagerFactory.create(this);
                    Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                        @Override
                        public void onComplete(Task<ReviewInfo> task) {
                            if (task.isSuccessful()) {
                                // We can get the ReviewInfo object
                                reviewInfo = task.getResult();
                            }
                        }
                    });

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityVisible) {
                                SharedPreferences.Editor editPrefs = prefs.edit();
                                editPrefs.putInt("my_num_estrellas_valoracion", 0);
                                editPrefs.commit();
                                launchReviewFlow();
                            }
                        }
                    }, 2500);
                }
            } else if (prefs.getInt("MessageRate0_InAppReview1", 0) == 0
                    || prefs.getInt("MessageRate0_InAppReview1", 0) == 2) {
                // The counter is reset when the delayed task runs, even if the activity is
                // finishing and no popup is shown, so the next prompt needs a full new count.
                if (prefs.getInt("my_num_estrellas_valoracion", 0) > prefs.getInt("num_estrellas_valoracion", 20)
                        && !prefs.getBoolean("rate_googlePlay", false)) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityVisible) {
                                SharedPreferences.Editor editPrefs = prefs.edit();
                                editPrefs.putInt("my_num_estrellas_valoracion", 0);
                                editPrefs.commit();
                                if (!isFinishing()) {
                                    showRatePopup();
                                }
                            }
                        }
                    }, 2500);
                }
            } else if (prefs.getInt("MessageRate0_InAppReview1", 0) == 3
                    || prefs.getInt("MessageRate0_InAppReview1", 0) == 4) {
                if (prefs.getInt("my_num_estrellas_valoracion", 0) > prefs.getInt("num_estrellas_valoracion", 20)
                        && !prefs.getBoolean("rate_googlePlay", false)) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityVisible) {
                                SharedPreferences.Editor editPrefs = prefs.edit();
                                editPrefs.putInt("my_num_estrellas_valoracion", 0);
                                editPrefs.commit();
                                if (!isFinishing()) {
                                    showNewRatePopup();
                                }
                            }
                        }
                    }, 2500);
                }
            }
        }

        // if premium = 1 !--- publi ---!
        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);

        // Non-premium users get an adaptive banner sized for the current width. Its height is set
        // in pixels from the computed ad size before the request is made. Premium users have the
        // container hidden.
        if (!prefs.getBoolean("isPremium", false)) {
            adContainer = (FrameLayout) findViewById(R.id.ad_view_container);

            // Create the adView.
            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(getString(R.string.banner_id_topics));

            adContainer.addView(bannerAd);

            // SET THE ADAPTED AD SIZE
            AdRequest adRequest = new AdRequest.Builder().build();

            AdSize adSize = createAdSize();
            bannerAd.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(this)));
            bannerAd.setAdSize(adSize);

            // REQUEST THE ADVERT
            bannerAd.loadAd(adRequest);
        } else {
            adContainer.setVisibility(View.GONE);
        }


        // Preload the rewarded ad while some topics are still locked
        if (rewardedAdsEnabled) {
            // The rewarded ad is preloaded only when ads may unlock topics and at least one group
            // is still locked, so that the unlock popup can offer the video as soon as it opens.
            if (prefs.getBoolean("topics_lock_silver", true) || prefs.getBoolean("topics_lock_gold", true)) {
                loadRewardedAd();
            }
        }
    }

    /**
     * Converts the display width from pixels to dp, which the adaptive banner API expects. For
     * example, 1080 px at density 2.625 gives 411 dp.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Calculate the screen width in pixels to dp(device-independent pixels)
        float widthPixels = metrics.widthPixels;
        float density = metrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Saves the first visible grid row so that onCreate and the rewarded-unlock rebuild can
     * restore it. Its presence also tells openTopic that the tutorial should not run.
     * activityVisible is cleared here so that pending delayed tasks do nothing after the user
     * leaves.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // SAVE FIRST VIEW ON GRIDVIEW
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putInt("gv_position", topicsGrid.getFirstVisiblePosition());
        editPrefs.commit();

        activityVisible = false;
    }

    /**
     * Marks the activity visible again for delayed tasks, refreshes and logs the coin balance
     * (coins may change in the market), and hides the banner container if the user became premium
     * while away.
     */
    @Override
    public void onResume() {
        super.onResume();
        activityVisible = true;


        refreshCoinsHeader();

        // if premium == true
        if (prefs.getBoolean("isPremium", false)) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Required by the OnClickListener interface but never used for dispatch, since every view gets
     * its own listener.
     */
    @Override
    public void onClick(View v) {
    }
}
