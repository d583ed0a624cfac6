/*
 * Shows one picture with two or four shuffled word options and grades the tap. onCreateView reads
 * the question from the fragment arguments, styles the views and calls loadWords. onTouch sends a
 * tap to checkAnswer, which colours the option green or red. After a delay it tells the host
 * through GameCallback or, in practice mode, re-enables the options for another try. The colour
 * theme is always chosen in one order: trophy type, then exam mode (diamond or yellow), else
 * purple. Delayed callbacks check resumed, and work they skip waits in pendingAction until
 * onResume.
 */
package app.wordgame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltano.learnfrenchfree.game.Exam;
import com.weltano.learnfrenchfree.game.Exam_trophy;
import com.weltano.learnfrenchfree.game.Minigame_2;
import com.weltano.learnfrenchfree.game.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The fragment is the touch listener of all four option views, so a single onTouch tells them
 * apart by view id. The host activity must implement GameCallback, which onAttach checks by
 * casting.
 */
public class MinigameFragment extends Fragment implements View.OnTouchListener{

    /**
     * Inflated from layoutId in onCreateView; every findViewById below searches this view.
     */
    private View rootView;
    /**
     * coinImage and coinText are looked up only after loadWords has run, so nothing on the load
     * path may use them; only the help animation and the help click do, and both happen later.
     */
    private ImageView wordImage, emptySlot1, emptySlot2, emptySlot3, emptySlot4, helpButton, coinImage;
    /**
     * correctOption points at whichever of option1 to option4 loadWords gave the correct word
     * number. highlightCorrect and the help reveal both read it, so it must be set before either
     * runs.
     */
    TextView option1, option2, option3, option4, correctOption, coinText;
    LinearLayout wordLayout, level2Layout;
    Animation slideAnimation, wrongAnimation, loadingAnimation, helpAnimation;
    private SharedPreferences preferences;
    /**
     * shapeSuffix is appended to every shape drawable name used for backgrounds. wordType prefixes
     * every word string, article string and picture name, so word number 3 uses the names <type>3,
     * <type>3_art and the drawable <type>3.
     */
    String shapeSuffix, wordType;
    Typeface typeface;
    /**
     * resumed mirrors onPause and onResume so that the Handler callbacks of this instance can tell
     * whether the fragment is in the foreground. helpUsed is set on the first help click and never
     * cleared, so the help runs at most once per fragment.
     */
    boolean examMode, helpUsed = false, diamondMode, showArticles, resumed = true;
    /**
     * pendingAction holds work a delayed callback could not finish while paused: 0 means none, 1
     * means highlight the correct option (exam mode), 2 means re-enable the options (practice
     * mode), 3 means tell the host of a right answer. onResume replays it.
     */
    int correctIndex, wordCount, level, pendingAction = 0, articleLength;
    /**
     * Set in onAttach, which runs before onCreateView. It receives onHelpUsed from the help,
     * onCompleted after a right answer and onMistake after a wrong exam answer.
     */
    GameCallback listener;
    // The layout onCreateView inflates; PlainQuestionFragment sets its own.
    int layoutId = R.layout.minigame_3_fragment;
    /**
     * Spinner hidden when the view is created and shown by showLoading once an answer ends the
     * question.
     */
    private ImageView loadingCircle;
    /**
     * Base size taken from ScreenUtils. Text sizes here are fractions of it, such as 0.014 times
     * screenScale pixels for the coin label.
     */
    double screenScale;
    /**
     * Order matters here: arguments and preferences are read first because every style choice
     * depends on them. helpButton is found before loadWords starts the slide animation, whose
     * listener toggles the button in exam mode. The lint warning is suppressed because onTouch
     * handles taps itself and does not call performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Cargo el layout para el fragment
        rootView = inflater.inflate(layoutId,container,false);

        //Obtengo el tipo de palabra y la palabra concreta que se deberia elegir
        wordType = getArguments().getString("type");
        // Word numbers run from 1 to this count; pickOptions draws the wrong options from that
        // range.
        wordCount = getArguments().getInt("num");
        // The word number the user must find; its picture is shown and the option tagged with it
        // is the right one.
        correctIndex = getArguments().getInt("num_word");
        examMode = getArguments().getBoolean("exam");
        // Level 1 shows two options; any other level shows four.
        level = getArguments().getInt("level");
        showArticles = getArguments().getBoolean("mostrar_articulos");
        // articleLength is the length of word 1's article string. Every later colour span runs
        // from character 0 to articleLength, where the article line sits at the start of an
        // option's text. getIdentifier gives 0 for a missing name, and getString then throws.
        if(showArticles)
            articleLength = getString(getResources().getIdentifier("@string/" + wordType +
                    "1_art", "string", getActivity().getApplicationContext().getPackageName())).
                    length();

        // Comprobar si hay que cargar las preferencias al formato alternativo
        preferences = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        // The saved shape preference picks the drawable variant used for every option and box
        // background below.
        shapeSuffix = preferences.getString("shape","");

        // A stored value of 0, which is also the default when the key is missing, selects the
        // first asset font; any other value selects the second. Only the four options use it,
        // since initHelp gives the coin label its own font.
        if(preferences.getInt("tipografia", 0) == 0)
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/quicksand.otf");
        else
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proxima_nova_regular.otf");

        // Read once here and passed to initHelp and TextSizeUtils, so every text size in this
        // fragment scales with the same base.
        screenScale = ScreenUtils.getTextBaseSize(getActivity());
        // Obtener "handles" a los distintos elementos del layout
        wordImage = (ImageView) rootView.findViewById(R.id.iv_word);
        wordLayout = (LinearLayout) rootView.findViewById(R.id.ll_iv_word);

        // The four empty slot views are only shown or hidden by loadWords, depending on the level.
        emptySlot1 = (ImageView) rootView.findViewById(R.id.vacio1);
        emptySlot2 = (ImageView) rootView.findViewById(R.id.vacio2);
        emptySlot3 = (ImageView) rootView.findViewById(R.id.vacio3);
        emptySlot4 = (ImageView) rootView.findViewById(R.id.vacio4);

        // Each option is registered here, before loadWords writes its tag, text and colour.
        option1 = (TextView) rootView.findViewById(R.id.tv_opcion1);
        option1.setOnTouchListener(this);
        option2 = (TextView) rootView.findViewById(R.id.tv_opcion2);
        option2.setOnTouchListener(this);
        option3 = (TextView) rootView.findViewById(R.id.tv_opcion3);
        option3.setOnTouchListener(this);
        option4 = (TextView) rootView.findViewById(R.id.tv_opcion4);
        option4.setOnTouchListener(this);
        // Container that loadWords hides for level 1.
        level2Layout = (LinearLayout) rootView.findViewById(R.id.level2);

        // Found before loadWords runs, because disableOptions and enableOptions use it in exam
        // mode once the slide animation starts.
        helpButton = (ImageView) rootView.findViewById(R.id.icon_help_50);

        //Actualizar tipografia
        option1.setTypeface(typeface);
        option2.setTypeface(typeface);
        option3.setTypeface(typeface);
        option4.setTypeface(typeface);

        // Grey box behind the picture, in the chosen shape variant.
        wordLayout.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_grey_small" + shapeSuffix, "drawable",
                getActivity().getApplicationContext().getPackageName()));

        //Poner color a las preguntas
        if(getArguments().containsKey("type_trophy")){
            // Backgrounds are named shape_square_<type><suffix>. A name with no matching drawable
            // gives id 0, and setBackgroundResource(0) removes the background.
            String type = getArguments().getString("type_trophy");
            option1.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_"+type+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option2.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_"+type+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option3.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_"+type+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option4.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_"+type+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
        }else if (examMode){
            // diamond is read only in this branch, so diamondMode stays false when a trophy type
            // is given and outside exam mode. The later colour choices rely on that to match these
            // backgrounds.
            diamondMode = getArguments().getBoolean("diamond");
            if (diamondMode){
                option1.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option2.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option3.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option4.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
            }else {
                option1.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option2.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option3.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option4.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
            }

        }else {
            // Practice mode, meaning no trophy type and not exam, uses the purple shape.
            option1.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_purple"+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option2.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_purple"+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option3.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_purple"+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option4.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_purple"+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
        }

        // The slide-in animation locks the options for its whole run. disableOptions runs at its
        // start and enableOptions at its end, and the latter also resets option colours and
        // article spans. loadWords starts it on wordLayout.
        slideAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.minigame7);
        slideAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
                disableOptions();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enableOptions();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Shake played on a wrongly tapped option. It has no listener, so nothing waits for it to
        // end.
        wrongAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.vibrate_wrong);

        // Kept hidden until an answer ends the question.
        loadingCircle = (ImageView) rootView.findViewById(R.id.loading_circle);
        loadingCircle.setVisibility(View.INVISIBLE);
        // Rotation for the spinner; showLoading starts it and onPause clears it.
        loadingAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotate_loading_minigames);

        // Must run after every option view and the theme flags are set, since it writes tags,
        // texts and colours and starts the slide animation.
        loadWords();

        // The pulse that startHelp plays on the help icon. Its end listener uses coinImage and
        // coinText, which are assigned below before the click listener exists, so they are set
        // before any click can start the pulse.
        helpAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_out_help50);
        helpAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // When the help animation ends, the coin is hidden and the help icon switches to its
            // "2" variant, which marks the help as already used. Only exam mode offers the help,
            // so this never runs in practice.
            @Override
            public void onAnimationEnd(Animation animation) {
                coinImage.setVisibility(View.INVISIBLE);
                coinText.setVisibility(View.INVISIBLE);

                helpButton.setImageResource(helpIcon(MinigameFragment.this, true));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Looked up after loadWords; initHelp is the first code that uses them.
        coinImage = (ImageView) rootView.findViewById(R.id.iv_coin_help);
        coinText = (TextView) rootView.findViewById(R.id.tv_coin_help);
        // Help is only offered in exam mode when the saved coin balance is at least 5 (more than
        // 4), which matches the cost shown.
        initHelp(this, examMode && preferences.getInt("num_monedas", 0)>4, screenScale, helpButton, coinImage, coinText);

        // A click while helpUsed is already true does nothing. enableOptions re-enables the button
        // in exam mode after every slide, so this flag, not the enabled state, is what stops a
        // second charge.
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!helpUsed){
                    helpUsed=true;
                    // The tag minigame3 names this game to the host in onHelpUsed.
                    startHelp(MinigameFragment.this, listener, "minigame3", helpButton, helpAnimation, coinImage, coinText, new Runnable() {
                        @Override
                        public void run() {
                            // correctOption is read when the reveal runs, after the count-up, by
                            // which time loadWords has set it.
                            removeTwoOptions(correctOption, option1, option2, option3, option4);
                        }
                    });
                }
            }
        });
        // The inflated view is returned with every option filled and the slide animation started.
        return rootView;
    }

    /**
     * Sets up the paid 50% help views: the coin label shows the cost 5, and the help icon, coin and
     * label are shown (with the icon of the host's theme) only when offered, otherwise hidden.
     */
    public static void initHelp(Fragment fragment, boolean offered, double screenScale, ImageView helpButton,
                                ImageView coinImage, TextView coinText){
        // The label gets its own asset font and a size of 0.014 times screenScale pixels; a
        // screenScale of 2000 gives 28 px.
        coinText.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "fonts/comic_bold.ttf"));
        coinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.014 * screenScale));
        // The help costs 5 coins. The countdown in startHelp counts this shown value down.
        coinText.setText(String.valueOf(5));

        // Everything starts hidden and the button disabled, so when offered is false the help
        // neither shows nor reacts. The offered branch turns all three back on.
        helpButton.setVisibility(View.INVISIBLE);
        coinImage.setVisibility(View.INVISIBLE);
        coinText.setVisibility(View.INVISIBLE);
        helpButton.setEnabled(false);
        if(offered) {
            helpButton.setVisibility(View.VISIBLE);
            coinImage.setVisibility(View.VISIBLE);
            coinText.setVisibility(View.VISIBLE);
            helpButton.setEnabled(true);
            // The unused variant of the icon; the end of helpAnimation later swaps in the used
            // one.
            helpButton.setImageResource(helpIcon(fragment, false));
        }
    }

    /**
     * The 50% help icon of the host's theme: icon_help_50percent_ followed by the trophy type, or
     * diamond, or exam; used adds "2", the variant that marks the help as already used.
     */
    public static int helpIcon(Fragment fragment, boolean used){
        // Unlike the option backgrounds, the diamond argument is checked here whether or not exam
        // mode is set, though a trophy type still wins. With no type_trophy, diamond true and used
        // true, the name is icon_help_50percent_diamond2.
        String theme;
        if(fragment.getArguments().containsKey("type_trophy"))
            theme = fragment.getArguments().getString("type_trophy");
        else if(fragment.getArguments().getBoolean("diamond"))
            theme = "diamond";
        else
            theme = "exam";
        return fragment.getResources().getIdentifier("@drawable/icon_help_50percent_" + theme + (used ? "2" : ""), "drawable",
                fragment.getActivity().getApplicationContext().getPackageName());
    }

    /**
     * Runs a tap on the 50% help: the host is told (it charges the coins), the coin label counts
     * up to the cost, then the help icon pulses and reveal runs. Nothing runs while the fragment
     * is paused.
     */
    public static void startHelp(final Fragment fragment, GameCallback listener, String tag, final ImageView helpButton,
                                 final Animation helpAnimation, final ImageView coinImage, final TextView coinText,
                                 final Runnable reveal){
        // The host hears of the use at once, before any delay. If the fragment pauses before the
        // later steps, the host has still been told while the count-up and reveal do not happen.
        listener.onHelpUsed(tag);

        // 750 ms with a tick every 10 ms. Each tick shows 5 minus remaining/150 with integer
        // division, so the label rises from 0 to 5: 750 ms left shows 0, 600 shows 1 and 140 shows
        // 5.
        final CountDownTimer timer = new CountDownTimer(750, 10) {
            public void onTick(long millisUntilFinished) {
                // Ticks while paused are skipped, not queued; the next tick after resuming shows
                // the value for the time then left.
                if(fragment.isResumed())
                    coinText.setText(String.valueOf((5-(millisUntilFinished/150))));
            }

            public void onFinish() {
                // If the fragment is paused when the timer ends, neither the pulse nor the reveal
                // happens. Nothing replays them later, because the help does not use
                // pendingAction.
                if(fragment.isResumed()) {
                    helpButton.startAnimation(helpAnimation);
                    reveal.run();
                }
            }
        };

        // The timer and sparkle start 300 ms after the tap. The Handler posts to the looper of the
        // calling thread, and if the fragment is paused at that moment the timer never starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(fragment.isResumed()) {
                    timer.start();
                    // Swaps in the sparkle coin and a darker label colour for the count-up.
                    coinImage.setImageResource(R.drawable.icon_help_coin_destello);
                    coinText.setTextColor(fragment.getResources().getColor(R.color.black_grey));
                }
            }
        }, 300);
    }

    /**
     * Keeps the correct option and its partner in a fixed pairing of option1 with option4 and
     * option2 with option3. The other pair is dimmed to alpha 0.2 and disabled; for example a
     * correct option3 keeps 2 and 3 and dims 1 and 4. Android does not call the touch listener of
     * a disabled view, so dimmed options cannot be picked. correctOption must be set, or equals
     * throws.
     */
    public static void removeTwoOptions(View correctOption, View option1, View option2, View option3, View option4){
        if (correctOption.equals(option1) || correctOption.equals(option4)) {
            option2.setAlpha(0.2f);
            option2.setEnabled(false);
            option3.setAlpha(0.2f);
            option3.setEnabled(false);
        } else {
            option1.setAlpha(0.2f);
            option1.setEnabled(false);
            option4.setAlpha(0.2f);
            option4.setEnabled(false);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the spinner rotation but leaves the spinner visible.
        loadingCircle.clearAnimation();
        // Clearing the flag makes the Handler callbacks from checkAnswer defer their work into
        // pendingAction instead of updating the views.
        resumed = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The flag is set again before the replay, so callbacks that fire after this point act
        // directly.
        resumed = true;
        // Work a delayed callback had to skip while paused is done here. highlightCorrect clears
        // pendingAction itself, and cases 2 and 3 clear it before acting.
        if(pendingAction == 1)
            highlightCorrect();
        else if(pendingAction == 2){
            pendingAction=0;
            enableOptions();
        }else if(pendingAction == 3){
            pendingAction=0;
            listener.onCompleted(true);
        }
    }

    //El usuario ha seleccionado una opcion
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only ACTION_DOWN grades an option. The if covers just the checkAnswer call, and break
        // runs for every action. Returning true consumes every touch on these views, including
        // moves and ups. Android calls this listener only for enabled views, which is how
        // disableOptions blocks taps during the slide and after an answer.
        switch (v.getId())
        {
            case R.id.tv_opcion1: if (event.getAction()==MotionEvent.ACTION_DOWN)
                //Compruebo si ha acertado
                checkAnswer(option1);
                break;

            case R.id.tv_opcion2: if (event.getAction()==MotionEvent.ACTION_DOWN)
                checkAnswer(option2);
                break;

            case R.id.tv_opcion3: if (event.getAction()==MotionEvent.ACTION_DOWN)
                checkAnswer(option3);
                break;
            case R.id.tv_opcion4: if (event.getAction()==MotionEvent.ACTION_DOWN)
                checkAnswer(option4);
                break;
        }

        return true;
    }

    /**
     * The tag holds the word number loadWords gave this option. The cast unboxes it, so the
     * comparison is by value, for example tag 3 against correctIndex 3. The host is cast to
     * Exam_trophy, Exam or Minigame_2 according to the exam and trofeo arguments, so it must be
     * that class or the cast throws.
     */
    private void checkAnswer(TextView touchedOption){
        // Compruebo si la opcion elegida es correcta
        if(correctIndex == (Integer)touchedOption.getTag()){
            // MOSTRAR RUIDO
            if(examMode) {
                // The trofeo argument selects the host class. A trophy exam speaks the word at
                // posicion_array rather than at correctIndex.
                if(getArguments().getBoolean("trofeo")){
                    ((Exam_trophy) getActivity()).playRewardedSound();
                    // The word is spoken 500 ms after the reward sound and only if the fragment is
                    // still resumed; a pause drops it instead of parking it in pendingAction.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(resumed)
                                ((Exam_trophy) getActivity()).playWordSound(getArguments().getInt("posicion_array"));
                        }
                    }, 500);
                }else {
                    ((Exam) getActivity()).playRewardedSound();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(resumed)
                                ((Exam) getActivity()).playWordSound(correctIndex);
                        }
                    }, 500);
                }
            }
            else {
                ((Minigame_2) getActivity()).playCoinSound();
                // In practice mode the coin sound plays first and the word follows after the same
                // 500 ms, under the same resumed check.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(resumed)
                            ((Minigame_2) getActivity()).playWordSound(correctIndex);
                    }
                }, 500);
            }
            // MOSTRAR MODELO CORRECTO
            touchedOption.setBackgroundResource(getResources().getIdentifier("@drawable/shape_green_correct" + shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            // On the green shape, trophy, diamond and practice options switch from white to
            // black_grey text with the article in #6A6A6A. An exam option without diamond keeps
            // the black_grey that loadWords already gave it.
            if(getArguments().containsKey("type_trophy")) {
                touchedOption.setTextColor(getResources().getColor(R.color.black_grey));
                if(showArticles) {
                    Spannable text = new SpannableString(touchedOption.getText());
                    // The span covers characters 0 to articleLength, the article line at the start
                    // of the option text.
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    touchedOption.setText(text);
                }
            }
            else if(examMode) {
                if (diamondMode) {
                    touchedOption.setTextColor(getResources().getColor(R.color.black_grey));
                    if(showArticles) {
                        Spannable text = new SpannableString(touchedOption.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        touchedOption.setText(text);
                    }
                }
            }
            else {
                touchedOption.setTextColor(getResources().getColor(R.color.black_grey));
                if(showArticles) {
                    Spannable text = new SpannableString(touchedOption.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    touchedOption.setText(text);
                }
            }
            // After a correct answer the options stay disabled. After 500 ms the host is notified
            // through onCompleted, so moving on to the next question is handled there, not here.
            showLoading();
            // BLOQUEAR OPCIONES Y AVISAR A LA ACTIVIDAD TRAS 500 MS
            disableOptions();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the fragment is paused when this fires, onResume sends the notification.
                    if(resumed)
                        listener.onCompleted(true);
                    else
                        pendingAction = 3;
                }
            }, 500);

        }else{
            // Options lock first, so a second tap cannot grade again while the shake and the
            // delayed step run.
            disableOptions();
            // MOSTRAR RUIDO
            if(examMode) {
                if(getArguments().getBoolean("trofeo")){
                    ((Exam_trophy) getActivity()).playNoSound();
                }else {
                    ((Exam) getActivity()).playWrongSound();

                }
            }
            else {
                ((Minigame_2) getActivity()).playWrongSound();
            }
            // HACER VIBRAR LA OPCION SELECCIONADA Y PONERLA EN ROJO
            touchedOption.startAnimation(wrongAnimation);
            // Red shape in the chosen shape variant; it stays until enableOptions resets the
            // backgrounds.
            touchedOption.setBackgroundResource(getResources().getIdentifier("@drawable/shape_red_incorrect" + shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));

            // Text colours follow the same rule as for a right answer, now on the red shape.
            if(getArguments().containsKey("type_trophy")) {
                touchedOption.setTextColor(getResources().getColor(R.color.black_grey));
                if(showArticles) {
                    Spannable text = new SpannableString(touchedOption.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    touchedOption.setText(text);
                }
            }
            else if(examMode) {
                if (diamondMode) {
                    touchedOption.setTextColor(getResources().getColor(R.color.black_grey));
                    if(showArticles) {
                        Spannable text = new SpannableString(touchedOption.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        touchedOption.setText(text);
                    }
                }
            }
            else {
                touchedOption.setTextColor(getResources().getColor(R.color.black_grey));
                if(showArticles) {
                    Spannable text = new SpannableString(touchedOption.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    touchedOption.setText(text);
                }
            }
            // SI EL MODO ES EXAM, pongo la correcta en verde y avanzo a la PROXIMA PREGUNTA,
            // EN OTRO MODO, REINTENTAR LA PREGUNTA
            if(examMode) {
                // pendingAction is set before the resumed check and highlightCorrect clears it, so
                // only a paused fragment is left with 1 for onResume to replay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pendingAction = 1;
                        if(resumed)
                            highlightCorrect();
                    }
                }, 500);
            } else {
                // After 400 ms enableOptions restores the theme backgrounds and colours, which
                // also removes the red marking, so the user can try the same question again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pendingAction = 2;
                        if(resumed) {
                            pendingAction = 0;
                            enableOptions();
                        }
                    }
                }, 400);
            }
        }
    }

    /**
     * Exam-only end of a wrong answer: marks the correct option green, shows the spinner, and
     * tells the host of the mistake through onMistake(true).
     */
    private void highlightCorrect(){
        pendingAction=0;
        // The spinner and green shape match a right answer, but the host gets onMistake(true)
        // instead of onCompleted. The tapped option keeps its red shape beside the green one.
        showLoading();
        correctOption.setBackgroundResource(getResources().getIdentifier("@drawable/shape_green_correct" + shapeSuffix, "drawable",
                getActivity().getApplicationContext().getPackageName()));
        // Same theme rule as in checkAnswer: text colour changes except for the yellow exam shape.
        if(getArguments().containsKey("type_trophy")) {
            correctOption.setTextColor(getResources().getColor(R.color.black_grey));
            if(showArticles) {
                Spannable text = new SpannableString(correctOption.getText());
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                correctOption.setText(text);
            }
        }
        else if(examMode) {
            if(diamondMode) {
                correctOption.setTextColor(getResources().getColor(R.color.black_grey));
                if(showArticles) {
                    Spannable text = new SpannableString(correctOption.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    correctOption.setText(text);
                }
            }
        }
        else{
            correctOption.setTextColor(getResources().getColor(R.color.black_grey));
            if(showArticles) {
                Spannable text = new SpannableString(correctOption.getText());
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                correctOption.setText(text);
            }
        }
        // Options stay disabled here; what comes next is decided by the host.
        listener.onMistake(true);
    }
    /**
     * Locks all four options, plus the help button in exam mode, the only mode that offers help.
     * Runs at the start of every slide and on every graded tap.
     */
    private void disableOptions(){
        option1.setEnabled(false);
        option2.setEnabled(false);
        option3.setEnabled(false);
        option4.setEnabled(false);
        if(examMode)
            helpButton.setEnabled(false);
    }

    /**
     * Undoes disableOptions and any answer marking by restoring each option's theme background and
     * text colour. It then re-colours the article lines: #F0F0F0 on white text and #6A6A6A on
     * black_grey text, matching loadWords.
     */
    private void enableOptions(){
        option1.setEnabled(true);
        option2.setEnabled(true);
        option3.setEnabled(true);
        option4.setEnabled(true);
        if(examMode)
            helpButton.setEnabled(true);

        if(getArguments().containsKey("type_trophy")){
            String type = getArguments().getString("type_trophy");
            option1.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_"+type+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option2.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_"+type+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option3.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_"+type+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option4.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_"+type+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));

            // Trophy shapes use white text, as loadWords sets it.
            option1.setTextColor(Color.WHITE);
            option2.setTextColor(Color.WHITE);
            option3.setTextColor(Color.WHITE);
            option4.setTextColor(Color.WHITE);
            if(showArticles) {
                Spannable text = new SpannableString(option1.getText());
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                option1.setText(text);

                text = new SpannableString(option2.getText());
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                option2.setText(text);

                // Options 3 and 4 get the article span again only when level is exactly 2.
                if(level==2){
                    text = new SpannableString(option3.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option3.setText(text);

                    text = new SpannableString(option4.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option4.setText(text);
                }
            }
        }else if(examMode){
            if(diamondMode){
                option1.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option2.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option3.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option4.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_diamond"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));

                option1.setTextColor(Color.WHITE);
                option2.setTextColor(Color.WHITE);
                option3.setTextColor(Color.WHITE);
                option4.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option1.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option1.setText(text);

                    text = new SpannableString(option2.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option2.setText(text);

                    if(level==2){
                        text = new SpannableString(option3.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option3.setText(text);

                        text = new SpannableString(option4.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option4.setText(text);
                    }
                }
            }else {
                option1.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option2.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option3.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));
                option4.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_yellow"+shapeSuffix, "drawable",
                        getActivity().getApplicationContext().getPackageName()));

                // The yellow exam shape is the one theme with black_grey text.
                option1.setTextColor(getResources().getColor(R.color.black_grey));
                option2.setTextColor(getResources().getColor(R.color.black_grey));
                option3.setTextColor(getResources().getColor(R.color.black_grey));
                option4.setTextColor(getResources().getColor(R.color.black_grey));
                if(showArticles) {
                    Spannable text = new SpannableString(option1.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option1.setText(text);

                    text = new SpannableString(option2.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option2.setText(text);

                    if(level==2){
                        text = new SpannableString(option3.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option3.setText(text);

                        text = new SpannableString(option4.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option4.setText(text);
                    }
                }
            }
        }else {
            // Practice mode restores the purple shape with white text.
            option1.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_purple"+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option2.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_purple"+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option3.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_purple"+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));
            option4.setBackgroundResource(getResources().getIdentifier("@drawable/shape_square_purple"+shapeSuffix, "drawable",
                    getActivity().getApplicationContext().getPackageName()));

            option1.setTextColor(Color.WHITE);
            option2.setTextColor(Color.WHITE);
            option3.setTextColor(Color.WHITE);
            option4.setTextColor(Color.WHITE);
            if(showArticles) {
                Spannable text = new SpannableString(option1.getText());
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                option1.setText(text);

                text = new SpannableString(option2.getText());
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                option2.setText(text);

                if(level==2){
                    text = new SpannableString(option3.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option3.setText(text);

                    text = new SpannableString(option4.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option4.setText(text);
                }
            }
        }
    }

    /**
     * Picks the option word numbers, in display order: correctIndex and one (level 1) or three
     * (other levels) other words of 1..wordCount. Level 1 needs wordCount >= 2, and other levels
     * need wordCount >= 4; otherwise the otherWords.get calls below throw.
     */
    public static ArrayList<Integer> pickOptions(int correctIndex, int wordCount, int level){

        ArrayList<Integer> otherWords;
        otherWords = new ArrayList<Integer>();

        // Crear lista con los distintos índices de palabras excepto el correcto
        for (int i = 1; i <(wordCount + 1); i++) {
            if(i!=correctIndex)
                otherWords.add(i);
        }

        // Barajear el array para que el orden cambie
        Collections.shuffle(otherWords);

        // Seleccionar al azar una o tres palabras para que sirvan como opciones incorrectas
        ArrayList<Integer> optionsList = new ArrayList<Integer>();
        // The correct number goes in first, followed by the first one or three shuffled wrong
        // numbers, so no number repeats. After shuffling to [5, 1, 6, 2, 4], level 2 gives [3, 5,
        // 1, 6] before the final shuffle.
        optionsList.add(correctIndex);
        optionsList.add(otherWords.get(0));
        if(level!=1) {
            optionsList.add(otherWords.get(1));
            optionsList.add(otherWords.get(2));
        }

        //Barajear opciones
        Collections.shuffle(optionsList);
        // The final shuffle places the correct number at a random position, and loadWords maps
        // list index 0 to 3 onto option1 to option4.
        return optionsList;
    }

    /**
     * Builds the answer options. Word numbers run from 1 to wordCount, and the correct number is
     * always included.
     */
    void loadWords(){

        // correctOption is set for the one option whose list entry equals correctIndex. The ==
        // there compares an Integer with an int, so it unboxes and compares values.
        ArrayList<Integer> optionsList = pickOptions(correctIndex, wordCount, level);

        // Level 1 fills only option1 and option2 and hides slots 3 and 4 and the second row.
        if(level==1) {
            emptySlot3.setVisibility(View.GONE);
            emptySlot4.setVisibility(View.GONE);
            level2Layout.setVisibility(View.GONE);

            if(optionsList.get(0)==correctIndex) {
                correctOption = option1;
            }
            // The tag carries the word number that checkAnswer compares with correctIndex.
            option1.setTag(optionsList.get(0));
            // With articles the text is the article, a newline, then the word, so the article
            // takes the first characters that the colour spans cover. Without articles the word's
            // string id is passed straight to setText.
            if(showArticles) {
                String optionWord1 = getString(getResources().getIdentifier("@string/" + wordType +
                        optionsList.get(0), "string", getActivity().getApplicationContext().getPackageName()));

                option1.setText(new SpannableString(getString(getResources().getIdentifier("@string/" + wordType + optionsList.get(0) +
                        "_art", "string", getActivity().getApplicationContext().getPackageName()))));
                option1.append("\n"+optionWord1);
            }
            else
                option1.setText(getResources().getIdentifier("@string/" + wordType + optionsList.get(0),
                        "string", getActivity().getApplicationContext().getPackageName()));

            // Trophy, diamond and practice shapes get white text with a #F0F0F0 article; the
            // yellow exam shape gets black_grey with #6A6A6A. enableOptions restores these same
            // colours.
            if(getArguments().containsKey("type_trophy")) {
                option1.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option1.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option1.setText(text);
                }
            }
            else if(examMode) {
                if(diamondMode) {
                    option1.setTextColor(Color.WHITE);
                    if(showArticles) {
                        Spannable text = new SpannableString(option1.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option1.setText(text);
                    }
                }
                else {
                    option1.setTextColor(getResources().getColor(R.color.black_grey));
                    if(showArticles) {
                        Spannable text = new SpannableString(option1.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option1.setText(text);
                    }
                }
            }
            else{
                option1.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option1.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option1.setText(text);
                }
            }

            // The size is computed after the text is set, and TextSizeUtils receives the filled
            // option view together with the article setting.
            option1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(screenScale, option1, "Minigame_3_fragment", showArticles));


            // option2 is filled and coloured exactly like option1, from the second list entry.
            if(optionsList.get(1)==correctIndex) {
                correctOption = option2;
            }
            option2.setTag(optionsList.get(1));
            if(showArticles) {
                String optionWord2 = getString(getResources().getIdentifier("@string/" + wordType + optionsList.get(1),
                        "string", getActivity().getApplicationContext().getPackageName()));
                option2.setText(new SpannableString(getString(getResources().getIdentifier("@string/" + wordType + optionsList.get(1) +
                        "_art", "string", getActivity().getApplicationContext().getPackageName()))));
                option2.append("\n"+optionWord2);
            }
            else
                option2.setText(getResources().getIdentifier("@string/" + wordType + optionsList.get(1),
                        "string", getActivity().getApplicationContext().getPackageName()));
            if(getArguments().containsKey("type_trophy")) {
                option2.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option2.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option2.setText(text);
                }
            }
            else if(examMode) {
                if(diamondMode) {
                    option2.setTextColor(Color.WHITE);
                    if(showArticles) {
                        Spannable text = new SpannableString(option2.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option2.setText(text);
                    }
                }
                else {
                    option2.setTextColor(getResources().getColor(R.color.black_grey));
                    if(showArticles) {
                        Spannable text = new SpannableString(option2.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option2.setText(text);
                    }
                }
            }
            else {
                option2.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option2.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option2.setText(text);
                }
            }

            // Both sizes are set before the slide animation starts below.
            option2.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(screenScale, option2, "Minigame_3_fragment", showArticles));


            // Cargar animacion
            wordLayout.startAnimation(slideAnimation);

            // Coger imagen utilizando el numero de forma dinamica
            wordImage.setImageResource(getResources().getIdentifier("@drawable/" + wordType + correctIndex,
                    "drawable", getActivity().getApplicationContext().getPackageName()));

        }else{
            // Other levels show slots 3 and 4 instead of 1 and 2 and fill all four options the
            // same way.
            emptySlot2.setVisibility(View.GONE);
            emptySlot1.setVisibility(View.GONE);
            emptySlot3.setVisibility(View.VISIBLE);
            emptySlot4.setVisibility(View.VISIBLE);

            if(optionsList.get(0)==correctIndex){
                correctOption=option1;
            }
            option1.setTag(optionsList.get(0));
            if(showArticles) {
                String optionWord1 = getString(getResources().getIdentifier("@string/" + wordType +
                                optionsList.get(0), "string",
                        getActivity().getApplicationContext().getPackageName()));

                option1.setText(new SpannableString(getString(getResources().getIdentifier("@string/" + wordType + optionsList.get(0) +
                        "_art", "string", getActivity().getApplicationContext().getPackageName()))));
                option1.append("\n"+optionWord1);
            }
            else
                option1.setText(getResources().getIdentifier("@string/" + wordType + optionsList.get(0),
                        "string", getActivity().getApplicationContext().getPackageName()));
            if(getArguments().containsKey("type_trophy")) {
                option1.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option1.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option1.setText(text);
                }
            }
            else if(examMode) {
                if (diamondMode) {
                    option1.setTextColor(Color.WHITE);
                    if(showArticles) {
                        Spannable text = new SpannableString(option1.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option1.setText(text);
                    }
                } else {
                    option1.setTextColor(getResources().getColor(R.color.black_grey));
                    if(showArticles) {
                        Spannable text = new SpannableString(option1.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option1.setText(text);
                    }
                }
            }
            else {
                option1.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option1.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option1.setText(text);
                }
            }

            option1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(screenScale, option1, "Minigame_3_fragment", showArticles));


            if(optionsList.get(1)==correctIndex){
                correctOption=option2;
            }
            option2.setTag(optionsList.get(1));
            if(showArticles) {
                String optionWord2 = getString(getResources().getIdentifier("@string/" + wordType + optionsList.get(1), "string",
                        getActivity().getApplicationContext().getPackageName()));

                option2.setText(new SpannableString(getString(getResources().getIdentifier("@string/" + wordType + optionsList.get(1) +
                        "_art", "string", getActivity().getApplicationContext().getPackageName()))));
                option2.append("\n"+optionWord2);
            }
            else
                option2.setText(getResources().getIdentifier("@string/" + wordType + optionsList.get(1),
                        "string", getActivity().getApplicationContext().getPackageName()));

            if(getArguments().containsKey("type_trophy")) {
                option2.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option2.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option2.setText(text);
                }
            }
            else if(examMode) {
                if (diamondMode){
                    option2.setTextColor(Color.WHITE);
                    if(showArticles) {
                        Spannable text = new SpannableString(option2.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option2.setText(text);
                    }
                }
                else {
                    option2.setTextColor(getResources().getColor(R.color.black_grey));
                    if(showArticles) {
                        Spannable text = new SpannableString(option2.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option2.setText(text);
                    }
                }
            }
            else {
                option2.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option2.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option2.setText(text);
                }
            }

            option2.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(screenScale, option2, "Minigame_3_fragment", showArticles));


            // option3 takes the third list entry, which only exists for levels other than 1.
            if(optionsList.get(2)==correctIndex){
                correctOption=option3;
            }
            option3.setTag(optionsList.get(2));
            if(showArticles) {
                String optionWord3 = getString(getResources().getIdentifier("@string/" + wordType + optionsList.get(2), "string",
                        getActivity().getApplicationContext().getPackageName()));

                option3.setText(new SpannableString(getString(getResources().getIdentifier("@string/" + wordType + optionsList.get(2) +
                        "_art", "string", getActivity().getApplicationContext().getPackageName()))));
                option3.append("\n"+optionWord3);
            }
            else
                option3.setText(getResources().getIdentifier("@string/" + wordType + optionsList.get(2),
                        "string", getActivity().getApplicationContext().getPackageName()));

            if(getArguments().containsKey("type_trophy")) {
                option3.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option3.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option3.setText(text);
                }
            }
            else if(examMode) {
                if (diamondMode) {
                    option3.setTextColor(Color.WHITE);
                    if(showArticles) {
                        Spannable text = new SpannableString(option3.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option3.setText(text);
                    }
                }
                else {
                    option3.setTextColor(getResources().getColor(R.color.black_grey));
                    if(showArticles) {
                        Spannable text = new SpannableString(option3.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option3.setText(text);
                    }
                }

            }
            else {
                option3.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option3.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option3.setText(text);
                }
            }

            option3.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(screenScale, option3, "Minigame_3_fragment", showArticles));


            // option4 takes the fourth list entry; together the four tags hold the whole shuffled
            // list.
            if(optionsList.get(3)==correctIndex){
                correctOption=option4;
            }
            option4.setTag(optionsList.get(3));
            if(showArticles) {
                String optionWord4 = getString(getResources().getIdentifier("@string/" + wordType + optionsList.get(3), "string",
                        getActivity().getApplicationContext().getPackageName()));

                option4.setText(new SpannableString(getString(getResources().getIdentifier("@string/" + wordType + optionsList.get(3) +
                        "_art", "string", getActivity().getApplicationContext().getPackageName()))));
                option4.append("\n"+optionWord4);
            }
            else
                option4.setText(getResources().getIdentifier("@string/" + wordType + optionsList.get(3),
                        "string", getActivity().getApplicationContext().getPackageName()));

            if(getArguments().containsKey("type_trophy")) {
                option4.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option4.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option4.setText(text);
                }
            }
            else if(examMode) {
                if (diamondMode) {
                    option4.setTextColor(Color.WHITE);
                    if(showArticles) {
                        Spannable text = new SpannableString(option4.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option4.setText(text);
                    }
                }
                else {
                    option4.setTextColor(getResources().getColor(R.color.black_grey));
                    if(showArticles) {
                        Spannable text = new SpannableString(option4.getText());
                        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6A6A6A")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        option4.setText(text);
                    }
                }
            }
            else {
                option4.setTextColor(Color.WHITE);
                if(showArticles) {
                    Spannable text = new SpannableString(option4.getText());
                    text.setSpan(new ForegroundColorSpan(Color.parseColor("#F0F0F0")), 0, articleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    option4.setText(text);
                }
            }

            // As in level 1, the slide animation and the picture of the correct word follow once
            // every option is filled.
            option4.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(screenScale, option4, "Minigame_3_fragment", showArticles));


            // Cargar animacion
            wordLayout.startAnimation(slideAnimation);

            // Coger imagen utilizando el numero de forma dinamica
            wordImage.setImageResource(getResources().getIdentifier("@drawable/" + wordType + correctIndex,
                    "drawable", getActivity().getApplicationContext().getPackageName()));
        }

    }

    /**
     * Runs on every answer that ends the question; the spinner stays visible afterwards, and
     * onPause stops only its rotation.
     */
    private void showLoading(){
        loadingCircle.setVisibility(View.VISIBLE);
        loadingCircle.startAnimation(loadingAnimation);
    }

    /**
     * Runs before onCreateView, so listener is set before any touch or help callback uses it. A
     * host that is not a GameCallback fails here, with a message naming the activity, rather than
     * at first use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (GameCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameCallback");
        }
    }
}
