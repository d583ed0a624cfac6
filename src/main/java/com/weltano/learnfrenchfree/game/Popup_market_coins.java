package com.weltano.learnfrenchfree.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.wordgame.BillingManager;
import app.wordgame.ScreenUtils;

import java.util.ArrayList;

/**
 * Popup activity offering three coin sources by index: 0 free, 1 rewarded video, 2 premium. Each
 * index matches the same slot in market_icons, market_coins, image_coins and text_coins.
 */
public class Popup_market_coins extends Activity{

	private FirebaseAnalytics analytics;

	private SharedPreferences prefs;
	private String click_coins_or_ayuda;
	private String origen;
	private Typeface font;

	/**
	 * Stays null until the first onPause or onResume. Every delayed callback checks it before
	 * touching views, so no work runs while the activity is paused.
	 */
	private Boolean isResumed; //controla el flojode resume - pause del juego activo
	private double scale;
	ImageView coins_icon;
	TextView coins_number;
	ArrayList <ImageView> market_icons;
	ArrayList <LinearLayout> market_coins;
	ArrayList <ImageView> image_coins;
	ArrayList <TextView> text_coins;
	LinearLayout premium_check;
	BillingManager billingHelper;
	private CountDownTimer premiumTimer;
	LinearLayout rewarded_loadingGO;
	ImageView loading_videoRewarded;
	TextView loading_videoRewarded_text;

	LinearLayout rewarded_timer;
	TextView rewarded_timer_text;
	long rewarded_timer_duracion;
	CountDownTimer timer_rewarded;

	/**
	 * Started only when the rewarded icon is clicked before any ad has loaded. It polls for the ad
	 * and grants the coins anyway after 10 seconds.
	 */
	CountDownTimer videoFallbackTimer; //eviar monedas si el video tarda demasiado o no abre

	LinearLayout free_timer;
	TextView free_timer_text;
	long free_timer_duracion;
	CountDownTimer timer_free;

	private FrameLayout progressOverlay;
	private ProgressBar progressBar;

	SoundPool sp;
	private int rewarded_coins;
	private int free_coins;
	private int premium_coins;
	private int num_icons;
	private TextView helpUs;
	private RewardedAd mRewardedAd;
	private Boolean rewarded_video_success;
	private Boolean ads_loading; // Indica si un anuncio se está cargando
	int coinSound, starSound;
	Animation anim_free_rewarded, anim_coins;
	private int millis_initialtransition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_market);
		overridePendingTransition(R.anim.entrada_popup_coins, R.anim.salida_popup);

		analytics = FirebaseAnalytics.getInstance(this);
		//audio
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		//define preferencias
		prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
		origen = getIntent().getStringExtra("origin");
		click_coins_or_ayuda = getIntent().getStringExtra("click_coins_or_ayuda");
		//tipografias
		font = Typeface.createFromAsset(getAssets(),  "fonts/comic_bold.ttf");
		//scalarizacion
		scale=(ScreenUtils.getTextBaseSize(Popup_market_coins.this));
		//definir items de la interfaz - x n items.
		coins_icon = findViewById(R.id.iv_coins_popupmarket);
		coins_number = findViewById(R.id.tv_coins_popupmarket);
		market_icons = new ArrayList<ImageView>();
		market_icons.add((ImageView) findViewById(R.id.icon_market_free));
		market_icons.add((ImageView) findViewById(R.id.icon_market_videoreward));
		market_icons.add((ImageView) findViewById(R.id.icon_market_premium));
		market_coins = new ArrayList<LinearLayout>();
		market_coins.add((LinearLayout) findViewById(R.id.ll_coins_free));
		market_coins.add((LinearLayout) findViewById(R.id.ll_coins_rewarded));
		market_coins.add((LinearLayout) findViewById(R.id.ll_coins_premium));
		image_coins = new ArrayList<ImageView>();
		image_coins.add((ImageView) findViewById(R.id.iv_coins_free));
		image_coins.add((ImageView) findViewById(R.id.iv_coins_rewarded));
		image_coins.add((ImageView) findViewById(R.id.iv_coins_premium));
		text_coins = new ArrayList<TextView>();
		text_coins.add((TextView) findViewById(R.id.tv_coins_free));
		text_coins.add((TextView) findViewById(R.id.tv_coins_rewarded));
		text_coins.add((TextView) findViewById(R.id.tv_coins_premium));
		//espera de video - info de codigo.
		rewarded_loadingGO = (LinearLayout) findViewById(R.id.ll_loading_videoreward);
		loading_videoRewarded = (ImageView) findViewById(R.id.loading_videoreward);
		loading_videoRewarded_text = (TextView) findViewById(R.id.tv_loading_videoreward);
		//timer de casilla - free y rewaded
		rewarded_timer = (LinearLayout) findViewById(R.id.ll_timer_videoreward);
		rewarded_timer_text = (TextView) findViewById(R.id.tv_timer_rewarded);
		free_timer = (LinearLayout) findViewById(R.id.ll_timer_free);
		free_timer_text = (TextView) findViewById(R.id.tv_timer_free);
		//chulo premium
		premium_check = (LinearLayout) findViewById(R.id.ll_coins_premium_check);
		//animaciones
		anim_free_rewarded = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_casilla_market);
		anim_coins = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_out_coin_send_market);

		//bandeador
		progressBar = findViewById(R.id.progressBar);
		progressOverlay = findViewById(R.id.FrameLayout_popup_progressBar);

		helpUs = findViewById(R.id.tv_help_us_supporting);

		//limite para llenar el market
		num_icons = 3;
		free_coins = 20;
		rewarded_coins = 20;
		premium_coins = 1000;

		// Escalado de los elementos del juego.
		coins_number.setTypeface(font);
		coins_number.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (scale * 0.014));
		coins_number.setText(String.valueOf(prefs.getInt("num_monedas",0)));
		rewarded_timer_text.setTypeface(font);
		rewarded_timer_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (scale * 0.023));
		free_timer_text.setTypeface(font);
		free_timer_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (scale * 0.023));
		loading_videoRewarded_text.setTypeface(font);
		loading_videoRewarded_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (scale * 0.023));
		for (int i=0; i<num_icons; i++) {
			text_coins.get(i).setTypeface(font);
			text_coins.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (scale * 0.023));
		}
		helpUs.setTypeface(font);
		helpUs.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (scale * 0.01));
		//retraso entre pasos de la transferencia de monedas
		millis_initialtransition = 100;

		//inicializacion de sonido
		initSounds();
		//variables de exito o no luego de preguntr por el video recompensa
		ads_loading = rewarded_video_success=false;

		// A stored value of 2 doubles both cooldowns: rewarded goes from 59 s to 119 s and free
		// from 5 min to 10 min.
		if(prefs.getInt("market_coins",0) == 2){
			rewarded_timer_duracion = 119000;
			free_timer_duracion = 600000;
		}else{
			rewarded_timer_duracion = 59000;
			free_timer_duracion = 300000;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sp.release();
		// The billing connection is ended only if a premium purchase was started and the client
		// reports ready.
		if (billingHelper != null && billingHelper.billingClient != null && billingHelper.billingClient.isReady()) {
			billingHelper.billingClient.endConnection();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Timers are cancelled and nulled here and rebuilt by setupMarket on resume. Their end
		// times live in prefs, so a countdown continues across pauses.
		isResumed = false;
		// Cancelar todos los temporizadores cuando la actividad se pause
		if (timer_free != null) {
			timer_free.cancel();
			timer_free = null;
		}
		if (timer_rewarded != null) {
			timer_rewarded.cancel();
			timer_rewarded = null;
		}
		if (videoFallbackTimer != null) {
			videoFallbackTimer.cancel();
			videoFallbackTimer = null;
		}
		if (premiumTimer != null) {
			premiumTimer.cancel();
			premiumTimer = null;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		// Rebuilds every icon state and click listener from prefs on each resume. This also picks
		// up a purchase that finished while the billing screen was in front.
		setupMarket();
		if (billingHelper != null) {
			logPremiumEvents(billingHelper.getStatusMessage());
			if (billingHelper.getStatusMessage().contains("ERROR")) {
				showToast("ERROR... Try Again");
			}
			// Actualizar estado premium si el usuario ha obtenido premium
			if (billingHelper.isPremium()) {
				awardCoins(2);
				billingHelper.resetPremium();
			}
		}
	}
	/**
	 * Resets all icons to plain and enabled first, then applies each slot's state from the
	 * click_icon_market_* flags. An earlier dim or animation does not survive.
	 */
	private void setupMarket(){
		//transinios iniciales
		for (int j=0; j<num_icons; j++){
			restoreMarketIconToInitialState(j, false);
			market_coins.get(j).setVisibility(View.GONE);
		}
		//niveles
		rewarded_loadingGO.setVisibility(View.GONE);
		rewarded_timer.setVisibility(View.GONE);
		free_timer.setVisibility(View.GONE);
		premium_check.setVisibility(View.GONE);
		progressOverlay.setVisibility(View.GONE);

////////free coins//////////
		if (prefs.getInt("click_icon_market_free",0) == 0){
			animateMarketIcon(0);
		}else {
			startFreeTimer();
		}
		market_icons.get(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logMarketClick(Popup_market_coins.this, 0);
				awardCoinsOf(Popup_market_coins.this, 0);
			}
		});
////////video coins rewarded//////////
		if (prefs.getInt("click_icon_market_rewarded",0) == 0){
			// Preloads only when no ad is held and none is loading, so a resume never starts a
			// second load.
			if (mRewardedAd == null && !ads_loading) {
				// Carga el anuncio si no hay uno cargado ni cargándose
				// NOTIFIQUE A ANALYTICS
				logRewardedEvents("Rewarded_loading");
				ensureRewardedAdLoaded();
			}
			// The rewarded icon animates only after the free slot has been used, which steers the
			// user to claim free coins first.
			if(prefs.getInt("click_icon_market_free",0) == 1){
				market_icons.get(1).setImageResource(R.drawable.icon_market_videoreward2);
				market_icons.get(1).startAnimation(anim_free_rewarded);
			}
		}else {
			startRewardedTimer();
		}
		// Cargar la animación desde el XML
		final Animation anim_loading_rewardedcoins = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_loading_rewardedcoins);
		market_icons.get(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logMarketClick(Popup_market_coins.this, 1);
				logRewardedEvents( "Rewarded_click");
				SharedPreferences prefs = getPrefs(Popup_market_coins.this);
				// En caso de premium, evitar mostrar el anuncio y enviar las monedas directamente
				if (prefs.getBoolean("isPremium", false)) {
					awardCoins(1); // Enviar monedas sin anuncio
				} else {
					// Muestra la animación de loading
					rewarded_loadingGO.setVisibility(View.VISIBLE);
					loading_videoRewarded.startAnimation(anim_loading_rewardedcoins);
					// Bloquear iconos durante el anuncio
					disableIcons(Popup_market_coins.this);

					// Cambiar la imagen de la casilla e indicar que está procesando el videoAd
					dimIconOf(Popup_market_coins.this, 1);
					// The 2 s delay keeps the loading spinner on screen before the ad is shown. If
					// the activity is paused by then, the ad is not shown and the icons stay
					// disabled.
					if (getRewardedAd(Popup_market_coins.this) != null) {
						// Mostrar el anuncio si está disponible
						new android.os.Handler().postDelayed(new Runnable() {
							public void run() {
								if(isActivityVisible(Popup_market_coins.this)) {
									logRewardedEvents("Rewarded_show");
									rewarded_loadingGO.setVisibility(View.GONE);
									loading_videoRewarded.clearAnimation();
									enableIcons(Popup_market_coins.this);
									getRewardedAd(Popup_market_coins.this).show(Popup_market_coins.this, new OnUserEarnedRewardListener() {
										@Override
										public void onUserEarnedReward(RewardItem rewardItem) {
											// Se verificó que el usuario vió el video completo y se le otorga su recompensa en la app.
											setRewardEarned(Popup_market_coins.this, true);
										}
									});
								}
							}
						}, 2000); // Retraso de 2 segundos
					} else {
						//INSTANCIA UN TIMER SI FALLA EL EVENTO ON FAILED TO LOAD
						final Activity activity = Popup_market_coins.this; // Guarda la referencia de la actividad
						// Ticks once per second for up to 10 s. The first tick that finds a loaded
						// ad cancels the timer, so onFinish only runs when no ad arrived.
						videoFallbackTimer = new CountDownTimer(10000, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {
								// Verificar si la actividad está visible antes de proceder
								if(isActivityVisible(Popup_market_coins.this)) {
									// Verificar si el anuncio se cargó
									if (getRewardedAd(Popup_market_coins.this) != null) {
										// Mostrar el anuncio
										logRewardedEvents("Rewarded_show");
										this.cancel();
										rewarded_loadingGO.setVisibility(View.GONE);
										loading_videoRewarded.clearAnimation();
										enableIcons(Popup_market_coins.this);
										getRewardedAd(Popup_market_coins.this).show(activity, new OnUserEarnedRewardListener() {
											@Override
											public void onUserEarnedReward(RewardItem rewardItem) {
												// Se verificó que el usuario vió el video completo y se le otorga su recompensa en la app.
												setRewardEarned(Popup_market_coins.this, true);
											}
										});
									}
								}
							}
							@Override
							public void onFinish() {
								// Si el tiempo termina y la actividad sigue visible, dar las monedas directamente
								if(isActivityVisible(Popup_market_coins.this)) {
									logRewardedEvents("Rewarded_fail_sendcoins");
									rewarded_loadingGO.setVisibility(View.GONE);
									loading_videoRewarded.clearAnimation();
									enableIcons(Popup_market_coins.this);
									// Entregar las monedas
									awardCoins(1);
								}
							}
						};
						videoFallbackTimer.start();
					}
				}
			}
		});
////////premium//////////
		boolean isPremium = prefs.getBoolean("isPremium", false);
		// If premium coins were already claimed, the slot stays dimmed with a check mark and gets
		// no listener.
		if (isPremium) {
			if (prefs.getInt("click_icon_market_premium",0) == 1){
				dimIcon(2);
				premium_check.setVisibility(View.VISIBLE);
			}else {
				market_icons.get(2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						awardCoinsOf(Popup_market_coins.this, 2);
					}
				});
			}
		} else {
			market_icons.get(2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logMarketClick(Popup_market_coins.this, 2);
					logPremiumEvents("Premium_click");
					SharedPreferences prefs = getPrefs(Popup_market_coins.this);
					showPremiumLoading();
					disableIcons(Popup_market_coins.this);
					billingHelper = new BillingManager(prefs, Popup_market_coins.this);
					billingHelper.startConnection();
					// Polls every second for up to 10 s until launchBillingFlow succeeds, because
					// startConnection finishes asynchronously.
					setPremiumTimer(Popup_market_coins.this, new CountDownTimer(10000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							if(isActivityVisible(Popup_market_coins.this)) {
								if (billingHelper.launchBillingFlow()) {
									this.cancel();
									hidePremiumLoading();
									enableIcons(Popup_market_coins.this);
								}
							}
						}
						@Override
						public void onFinish() {
							if(isActivityVisible(Popup_market_coins.this)) {
								showToastOf(Popup_market_coins.this, "ERROR... Try Again");
								// El tiempo se acabó y no se pudo iniciar el flujo de facturación
								hidePremiumLoading();
								enableIcons(Popup_market_coins.this);
							}
						}
					});
					getPremiumTimer(Popup_market_coins.this).start();
				}
			});
		}
		//CERRAR EL POPUP
		ImageView popup_outside1 = (ImageView) findViewById(R.id.popup_outside1);
		popup_outside1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				requestClose(Popup_market_coins.this);
			}
		});
		ImageView popup_outside2 = (ImageView) findViewById(R.id.popup_outside2);
		popup_outside2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				requestClose(Popup_market_coins.this);
			}
		});
		LinearLayout ll_whitebg_border = (LinearLayout) findViewById(R.id.ll_coins_popupmarket);
		ll_whitebg_border.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				requestClose(Popup_market_coins.this);
			}
		});
		ImageView close = (ImageView) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				requestClose(Popup_market_coins.this);
			}
		});
	}
	/**
	 * Both branches allow up to 5 sounds at once. AudioAttributes require API 21, and older
	 * devices use the legacy constructor.
	 */
	private void initSounds() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.setUsage(AudioAttributes.USAGE_GAME)
					.build();
			sp = new SoundPool.Builder()
					.setMaxStreams(5)  // Maximum number of streams playing simultaneously
					.setAudioAttributes(audioAttributes)
					.build();
		} else {
			// Use the deprecated constructor for lower API levels (less than API 21)
			sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);  // Constructor without AudioAttributes
		}
		// Load sound effects
		coinSound = sp.load(this, R.raw.sound_coin, 0);  // Coin sound effect
		starSound = sp. load (this,R.raw.star_sound,0);  // Star sound effect
	}
	private void ensureRewardedAdLoaded() {
		loadRewardedAd();
	}
	/**
	 * Index 0 gives free_coins, 1 gives rewarded_coins, and any other value gives premium_coins.
	 * Every icon is disabled first so no second award can start during the animation.
	 */
	private void awardCoins(int i) {
		int num_coins;
		if(i==0){
			num_coins = free_coins;
		} else if(i==1){
			num_coins = rewarded_coins;
		} else{
			num_coins = premium_coins;
		}
		logCoinDropouts(num_coins);
		// Desactivar todos los íconos del mercado para evitar múltiples clics durante la animación
		disableAllIcons();
		dimIcon(i);
		market_icons.get(i).clearAnimation();
		market_coins.get(i).setVisibility(View.VISIBLE);
		text_coins.get(i).setText(String.valueOf(num_coins));
		// CoinSender runs after 1 s. It saves the coins and the slot's used flag, then starts the
		// count-up animation.
		new android.os.Handler().postDelayed(new CoinSender(Popup_market_coins.this, i, num_coins), 1000);
	}
	private void showToast(String errorMessage) {
		Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
	}
	private void animateMarketIcon(int i) {
		if(i==0){
			market_icons.get(i).setImageResource(R.drawable.icon_market_free2);
		} else if(i==1){
			market_icons.get(i).setImageResource(R.drawable.icon_market_videoreward2);
		}
		market_icons.get(i).startAnimation(anim_free_rewarded);
	}
	private void closePopup() {
		logMarketClick(Popup_market_coins.this,4);
		// Limpia las animaciones de los iconos
		for (int j = 0; j < num_icons; j++) {
			market_icons.get(j).clearAnimation();
		}
		// The SoundPool is released here, before finish, so no sound may be played after this
		// point.
		sp.release();
		finish();
		overridePendingTransition(R.anim.entrada_popup_coins, R.anim.salida_popup);
	}
	/**
	 * Runs once per animation step. It moves step coins from the slot to the total and reposts
	 * itself until the slot reaches 0. Example: 20 coins with step 2 take 10 steps of 100 ms.
	 */
	private void animateCoinTransfer(final int iconIndex, int slotCoins, int total, final int step) {

		playCoinSound();
		final int remainingCoins = slotCoins - step;
		text_coins.get(iconIndex).setText(String.valueOf(remainingCoins));
		final int newTotal = total + step;
		coins_number.setText(String.valueOf(newTotal));

		// Ends only when the count hits exactly 0 or below. A step of 0, which happens when coins
		// is under 10, would never finish, so the amounts given must be at least 10.
		if(remainingCoins > 0){
			// Si aún hay monedas, continuar la animación
			new android.os.Handler().postDelayed(new Runnable() {
				public void run() {
					if(isActivityVisible(Popup_market_coins.this)) {
						transferCoins(Popup_market_coins.this, iconIndex, remainingCoins, newTotal, step);
					}
				}
			}, millis_initialtransition);
		}else{
			// Transferencia completa, rehabilitar íconos

			enableAvailableIcons();
			dimIcon(iconIndex);
			market_coins.get(iconIndex).setVisibility(View.GONE);
			playStarSound();
			coins_icon.setImageResource(R.drawable.coin);

			// Lógica adicional (como iniciar temporizadores)
			if (iconIndex == 0) {
				startFreeTimer();
				if (prefs.getInt("click_icon_market_rewarded", 0) == 0) {
					market_icons.get(1).setImageResource(R.drawable.icon_market_videoreward2);
					market_icons.get(1).startAnimation(anim_free_rewarded);
				}
			} else if (iconIndex == 1) {
				startRewardedTimer();
			} else {
				dimIcon(2);
				premium_check.setVisibility(View.VISIBLE);
			}
		}
	}
	private void startFreeTimer() {
		dimIcon(0);
		free_timer.setVisibility(View.VISIBLE);
		long timeleftinmillis;
		long endtime;
		// The deadline is an absolute time in prefs, so the countdown keeps running while the
		// popup is closed. A saved end time of 0 means no countdown is running.
		timeleftinmillis = prefs.getLong("timeLeftInMillis_free", free_timer_duracion);
		endtime = prefs.getLong("endTime_free",0);
		if(endtime==0){
			endtime = System.currentTimeMillis() + timeleftinmillis;
			SharedPreferences.Editor Ednum_endtime = prefs.edit();
			Ednum_endtime.putLong("endTime_free",endtime);
			Ednum_endtime.commit();
		}else{
			timeleftinmillis = endtime - System.currentTimeMillis();
			if (timeleftinmillis < 0) {
				timeleftinmillis = 0;
			}
		}
		int tiempo = (int) (timeleftinmillis / 1000);
		// Calculamos los minutos restantes
		int minutos = tiempo/ 60;
		// Rounds minutes up for display. Example: 299 s left gives 4 + 1, so it shows "5 min".
		minutos = minutos +1;
		free_timer_text.setText(minutos+" min");
		// Creamos el temporizador con el tiempo restante (en milisegundos)
		timer_free = new CountDownTimer(timeleftinmillis, 1000) {
			// Se ejecuta cada segundo con el tiempo restante en milisegundos
			public void onTick(long millisUntilFinished) {
				if(isActivityVisible(Popup_market_coins.this)) {
					// Calculamos los minutos restantes
					int tiempo = (int) (millisUntilFinished / 1000);
					int minutos = tiempo / 60;
					minutos = minutos + 1;
					free_timer_text.setText(minutos + " min");
				}
			}
			public void onFinish() {
				if(isActivityVisible(Popup_market_coins.this)) {
					// Mostramos 0 min
					free_timer_text.setText(0 + " min");
					//reiniciamos el market
					resetMarketFreeIconAfterTimer(free_timer_duracion);
				}
			}
		};
		// Iniciamos el temporizador
		timer_free.start();
	}
	// Método para cargar un anuncio de video recompensado
	public void loadRewardedAd() {
		// Clearing the earned flag before loading stops a reward from an earlier ad carrying over
		// to the new one.
		rewarded_video_success = false; // define estados de fallo
		ads_loading = true; // El anuncio está cargando

		RewardedAd.load(Popup_market_coins.this, "YOUR_REWARDED_AD_UNIT_ID",
				new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Anuncio falló al cargar
						setRewardedAd(Popup_market_coins.this,  null);
						setAdLoading(Popup_market_coins.this,  false); // Ya no está cargando
						setRewardEarned(Popup_market_coins.this, false);
					}
					@Override
					public void onAdLoaded(RewardedAd rewardedAd) {
						setRewardedAd(Popup_market_coins.this, rewardedAd); //me guardo el objeto mRewardedAd
						getRewardedAd(Popup_market_coins.this).setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdShowedFullScreenContent() { }
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// MOSTRANDO EL ANUNCIO, HUBO FALLO EN ANUNCIO DE GOOGLE ADMOB
								setRewardedAd(Popup_market_coins.this,  null);
								setAdLoading(Popup_market_coins.this, false); // Ya no está cargando
								setRewardEarned(Popup_market_coins.this, false);
							}
							@Override
							public void onAdDismissedFullScreenContent() {
								// Si el usuario completó el video, se le entregan las monedas
								if(isRewardEarned(Popup_market_coins.this)){
									disableIcons(Popup_market_coins.this);
									new android.os.Handler().postDelayed(new Runnable() {
										public void run() {
											if(isActivityVisible(Popup_market_coins.this)) {
												//inserta en Firebase a analytics
												logRewardedEvents("Rewarded_sendcoins");
												//funcion entrgadora de monedas
												awardCoins(1);
												// Ad state is cleared after granting, so the next
												// offer must load a new ad.
												setRewardedAd(Popup_market_coins.this, null);
												setAdLoading(Popup_market_coins.this, false); // Ya no está cargando
												setRewardEarned(Popup_market_coins.this, false);
											}
										}
									}, 500); // Retraso de 0.5 segundos
								}else{
									//se cerro sin completar el video.
									setRewardedAd(Popup_market_coins.this,  null);
									setAdLoading(Popup_market_coins.this, false); // Ya no está cargando
									setRewardEarned(Popup_market_coins.this, false);
								}
							}
							@Override
							public void onAdImpression() { }
							@Override
							public void onAdClicked() { }
						});}});}
	public void showPremiumLoading() {
		progressBar.setIndeterminate(true);
		progressOverlay.setVisibility(View.VISIBLE);
	}
	public void hidePremiumLoading() {
		progressOverlay.setVisibility(View.GONE);
	}
	public void playCoinSound() {
		sp.play(coinSound, 1, 1, 1, 0, 1f);  // Play sound once
	}
	public void playStarSound() {
		sp.play(starSound, 1, 1, 1, 0, 1f);  // Play sound once
	}
	private void logClickEvent(int i){
		// Registra en analytics el clic en el market y las monedas actuales
		Bundle bundle = new Bundle();
		bundle.putString("name", i == 0 ? "click_free" : i == 1 ? "click_rewarded" : i == 2 ? "click_premium" : "click_back");
		int num_monedas = prefs.getInt("num_monedas", 0);
		// Groups the balance into buckets for analytics. Example: 37 goes into "+30". A negative
		// balance matches no branch and sends no bucket.
		if (num_monedas > 5000) {
			bundle.putString("num_monedas", "+5000");
		} else if (num_monedas > 1000) {
			bundle.putString("num_monedas", "+1000");
		} else if (num_monedas > 500) {
			bundle.putString("num_monedas", "+500");
		} else if (num_monedas > 100) {
			bundle.putString("num_monedas", "+100");
		} else if (num_monedas > 75) {
			bundle.putString("num_monedas", "+75");
		} else if (num_monedas > 50) {
			bundle.putString("num_monedas", "+50");
		} else if (num_monedas > 40) {
			bundle.putString("num_monedas", "+40");
		} else if (num_monedas > 30) {
			bundle.putString("num_monedas", "+30");
		} else if (num_monedas > 20) {
			bundle.putString("num_monedas", "+20");
		} else if (num_monedas > 10) {
			bundle.putString("num_monedas", "+10");
		} else if (num_monedas > 5) {
			bundle.putString("num_monedas", "+5");
		} else if (num_monedas > 0) {
			bundle.putString("num_monedas", "0-5");
		} else if (num_monedas == 0) {
			bundle.putString("num_monedas", "0");
		}
		bundle.putString("screen_origin", origen);
		analytics.logEvent("monedas_market", bundle);
	}
	private void logPremiumEvents(String name){
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		analytics.logEvent("monedas_market_premium", bundle);
	}
	private void logRewardedEvents(String name){
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		analytics.logEvent("monedas_market_rewarded", bundle);
	}
	private void logCoinDropouts(int coins){
		Bundle bundle = new Bundle();
		bundle.putString("name", "+"+coins);
		analytics.logEvent("monedas_in_out", bundle);
	}
	/**
	 * Clears the stored deadline and used flag so the free slot can be claimed again. If rewarded
	 * is on cooldown, the free icon animates.
	 */
	private void resetMarketFreeIconAfterTimer(long duration){
		//reseteo de tiempo
		SharedPreferences.Editor Ednum_timeleft= prefs.edit();
		Ednum_timeleft.putLong("timeLeftInMillis_free", duration);
		Ednum_timeleft.commit();
		SharedPreferences.Editor Ednum_endtime= prefs.edit();
		Ednum_endtime.putLong("endTime_free", 0);
		Ednum_endtime.commit();
		SharedPreferences.Editor Ednum_coins_marketflag= prefs.edit();
		Ednum_coins_marketflag.putInt("click_icon_market_free", 0);
		Ednum_coins_marketflag.commit();
		//Restaurar icono y habilitar el no disponible porque ya son las 00:00
		free_timer.setVisibility(View.GONE);

		if (prefs.getInt("click_icon_market_rewarded",0) == 1){
			restoreMarketIconToInitialState(0,true);
		}else{
			restoreMarketIconToInitialState(0,false);
		}
	}
	private void disableAllIcons() {
		// Deshabilitar todos los íconos del mercado temporalmente
		for (int l = 0; l < num_icons; l++) {
			market_icons.get(l).setEnabled(false);
		}
	}
	/**
	 * Dimming also disables the icon and resets it to the base image. Use
	 * restoreMarketIconToInitialState to undo it.
	 */
	private void dimIcon(int l) {
		// Deshabilita y atenúa el icono
		market_icons.get(l).setEnabled(false);  // No disponible
		market_icons.get(l).setAlpha(0.3f);  // Atenuar icono
		market_icons.get(l).clearAnimation();  // Limpiar cualquier animación anterior
		if (l==0){
			market_icons.get(l).setImageResource(R.drawable.icon_market_free);
		} else if (l==1){
			market_icons.get(l).setImageResource(R.drawable.icon_market_videoreward);
		} else {
			market_icons.get(l).setImageResource(R.drawable.icon_market_premium);
		}
	}
	/**
	 * Re-enables only slots whose used flag is still 0. Slots that are used or on cooldown stay
	 * disabled.
	 */
	private void enableAvailableIcons() {
		// Rehabilitar los iconos que aún no se han usado
		if (prefs.getInt("click_icon_market_free",0) == 0 ){
			market_icons.get(0).setEnabled(true);  // Habilitar el icono
		}
		if (prefs.getInt("click_icon_market_rewarded",0) == 0 ){
			market_icons.get(1).setEnabled(true);  // Habilitar el icono
		}
		if (prefs.getInt("click_icon_market_premium",0) == 0 ){
			market_icons.get(2).setEnabled(true);  // Habilitar el icono
		}
	}
	private void restoreMarketIconToInitialState(int l, boolean animating) {
		// Habilita el icono y restaura su imagen
		market_icons.get(l).setEnabled(true);  // Habilitar el icono
		market_icons.get(l).setAlpha(1f); // Restaurar la opacidad
		if(animating) {
			animateMarketIcon(l);
		} else {
			if (l==0){
				market_icons.get(l).setImageResource(R.drawable.icon_market_free);
			} else if (l==1){
				market_icons.get(l).setImageResource(R.drawable.icon_market_videoreward);
			} else {
				market_icons.get(l).setImageResource(R.drawable.icon_market_premium);
			}
			market_icons.get(l).clearAnimation();
		}
	}
	private void startRewardedTimer() {
		dimIcon(1);
		rewarded_timer.setVisibility(View.VISIBLE);
		long timeleftinmillis;
		long endtime;

		timeleftinmillis = prefs.getLong("timeLeftInMillis_rewarded", rewarded_timer_duracion);
		endtime = prefs.getLong("endTime_rewarded",0);
		if(endtime==0){
			endtime = System.currentTimeMillis() + timeleftinmillis;
			SharedPreferences.Editor Ednum_endtime = prefs.edit();
			Ednum_endtime.putLong("endTime_rewarded",endtime);
			Ednum_endtime.commit();
		}else{
			timeleftinmillis = endtime - System.currentTimeMillis();
			if (timeleftinmillis < 0) {
				timeleftinmillis = 0;
			}
		}
		// Calculamos los minutos y los segundos restantes
		int tiempo = (int) (timeleftinmillis / 1000);
		int minutos = tiempo/ 60;
		int segundos = tiempo % 60;
		// Formateamos el tiempo en minutos y segundos
		String tiempoFormateado = String.format("%02d:%02d", minutos, segundos);
		// Mostramos el tiempo restante en el TextView
		rewarded_timer_text.setText(tiempoFormateado);
		// Creamos el temporizador con el tiempo restante (en milisegundos)
		timer_rewarded = new CountDownTimer(timeleftinmillis, 1000) {
			// Se ejecuta cada segundo con el tiempo restante en milisegundos
			public void onTick(long millisUntilFinished) {
				if(isActivityVisible(Popup_market_coins.this)) {
					// Calculamos los minutos y los segundos restantes
					int tiempo = (int) (millisUntilFinished / 1000);
					int minutos = tiempo / 60;
					int segundos = tiempo % 60;
					// Formateamos el tiempo en minutos y segundos
					String tiempoFormateado = String.format("%02d:%02d", minutos, segundos);
					// Mostramos el tiempo restante en el TextView
					rewarded_timer_text.setText(tiempoFormateado);
				}
			}
			public void onFinish() {
				if(isActivityVisible(Popup_market_coins.this)) {
					// Formateamos el tiempo 00:00
					String tiempoFormateado = String.format("%02d:%02d", 0, 0);
					rewarded_timer_text.setText(tiempoFormateado);
					//reset
					resetMarketRewardedIconAfterTimer(rewarded_timer_duracion);
				}
			}
		};
		// Iniciamos el temporizador
		timer_rewarded.start();
	}
	/**
	 * Starts preloading the next ad as soon as the rewarded cooldown ends, so it is ready when the
	 * user clicks.
	 */
	private void resetMarketRewardedIconAfterTimer(long duration){
		// Cargar el anuncio de rewarded coins con anticipación si no hay uno cargado ni cargándose
		if (mRewardedAd == null && !ads_loading) {
			logRewardedEvents( "Rewarded_loading");
			ensureRewardedAdLoaded();
		}
		//reseteo de tiempo
		SharedPreferences.Editor Ednum_timeleft= prefs.edit();
		Ednum_timeleft.putLong("timeLeftInMillis_rewarded", duration);
		Ednum_timeleft.commit();
		SharedPreferences.Editor Ednum_endtime= prefs.edit();
		Ednum_endtime.putLong("endTime_rewarded", 0);
		Ednum_endtime.commit();
		SharedPreferences.Editor Ednum_coins_marketflag= prefs.edit();
		Ednum_coins_marketflag.putInt("click_icon_market_rewarded", 0);
		Ednum_coins_marketflag.commit();
		//Restaurar icono y habilitar el no disponible porque ya son las 00:00
		rewarded_timer.setVisibility(View.GONE);
		if (prefs.getInt("click_icon_market_free",0) == 1){
			restoreMarketIconToInitialState(1,true);
		}else{
			restoreMarketIconToInitialState(1,false);
		}
	}
	@Override
	public void onBackPressed() {
		closePopup();
	}

	/**
	 * Static accessors used by the anonymous callbacks and by CoinSender and FlashEffect in the
	 * same package.
	 */
	static Boolean isActivityVisible(Popup_market_coins popup) {
		return popup.isResumed;
	}
	static RewardedAd getRewardedAd(Popup_market_coins popup) {
		return popup.mRewardedAd;
	}
	static Boolean isRewardEarned(Popup_market_coins popup) {
		return popup.rewarded_video_success;
	}
	static CountDownTimer getPremiumTimer(Popup_market_coins popup) {
		return popup.premiumTimer;
	}
	static SharedPreferences getPrefs(Popup_market_coins popup) {
		return popup.prefs;
	}
	static int getSendDelay(Popup_market_coins popup) {
		return popup.millis_initialtransition;
	}
	static void setRewardedAd(Popup_market_coins popup, RewardedAd rewardedAd) {
		popup.mRewardedAd = rewardedAd;
	}
	static void setRewardEarned(Popup_market_coins popup, Boolean earned) {
		popup.rewarded_video_success = earned;
	}
	static void setAdLoading(Popup_market_coins popup, Boolean loading) {
		popup.ads_loading = loading;
	}
	static void setPremiumTimer(Popup_market_coins popup, CountDownTimer timer) {
		popup.premiumTimer = timer;
	}
	static void requestClose(Popup_market_coins popup) {
		popup.closePopup();
	}
	static void transferCoins(Popup_market_coins popup, int iconIndex, int remaining, int total, int step) {
		popup.animateCoinTransfer(iconIndex, remaining, total, step);
	}
	static void resetFreeIconOf(Popup_market_coins popup, long duration) {
		popup.resetMarketFreeIconAfterTimer(duration);
	}
	static void resetRewardedIconOf(Popup_market_coins popup, long duration) {
		popup.resetMarketRewardedIconAfterTimer(duration);
	}
	static void disableIcons(Popup_market_coins popup) {
		popup.disableAllIcons();
	}
	static void dimIconOf(Popup_market_coins popup, int index) {
		popup.dimIcon(index);
	}
	static void enableIcons(Popup_market_coins popup) {
		popup.enableAvailableIcons();
	}
	static void logMarketClick(Popup_market_coins popup, int index) {
		popup.logClickEvent(index);
	}
	static void logPremiumEventOf(Popup_market_coins popup, String name) {
		popup.logPremiumEvents(name);
	}
	static void logRewardedEventOf(Popup_market_coins popup, String name) {
		popup.logRewardedEvents(name);
	}
	static void awardCoinsOf(Popup_market_coins popup, int index) {
		popup.awardCoins(index);
	}
	static void showToastOf(Popup_market_coins popup, String message) {
		popup.showToast(message);
	}
}
