/*
 * Credits one market slot's coins to the saved total and starts the animated count. The popup
 * posts this runnable about a second after a slot is clicked. It checks that the popup is still
 * resumed, plays the slot's coin animation and saves the new total. It then marks that slot as
 * used and schedules a FlashEffect that moves the coins across in steps.
 */
package com.weltano.learnfrenchfree.game;

import android.content.SharedPreferences;

class CoinSender implements Runnable {
    final Popup_market_coins popup;   // referencia a la activity original
    final int iconIndex;
    final int coins;

    CoinSender(Popup_market_coins popup, int iconIndex, int coins) {
        this.popup = popup;
        this.iconIndex = iconIndex;
        this.coins = coins;
    }

    @Override
    public void run() {
        // If the popup paused during the posted delay, nothing is saved or marked.
        if (popup.isActivityVisible(popup)) {
            popup.image_coins.get(iconIndex).startAnimation(popup.anim_coins);

            // Obtener el número actual de monedas (antes de agregarlas)
            int currentCoins = popup.getPrefs(popup).getInt("num_monedas", 0);

            // The total is saved only below 99999; 99990 + 20 is skipped, yet the animation still
            // runs.
            if (coins + currentCoins < 99999) {
                SharedPreferences.Editor Ednum = popup.getPrefs(popup).edit();
                Ednum.putInt("num_monedas", coins + currentCoins);
                Ednum.commit();
            }

            // Index 0 is the free slot, 1 the rewarded slot, and any other index the premium slot;
            // the popup reads these flags to start cooldown timers and keep used icons disabled.
            if (iconIndex == 0) {
                SharedPreferences.Editor Ednum_coins_marketflag = popup.getPrefs(popup).edit();
                Ednum_coins_marketflag.putInt("click_icon_market_free", 1);
                Ednum_coins_marketflag.commit();
            } else if (iconIndex == 1) {
                SharedPreferences.Editor Ednum_coins_marketflag = popup.getPrefs(popup).edit();
                Ednum_coins_marketflag.putInt("click_icon_market_rewarded", 1);
                Ednum_coins_marketflag.commit();
            } else {
                SharedPreferences.Editor Ednum_coins_marketflag = popup.getPrefs(popup).edit();
                Ednum_coins_marketflag.putInt("click_icon_market_premium", 1);
                Ednum_coins_marketflag.commit();
            }

            // Twenty coins give a step of 2, so the transfer runs ten times.
            int step = coins / 10;

            // Llamar a la función para animar la transferencia de monedas
            new android.os.Handler().postDelayed(new FlashEffect(this, currentCoins, step), popup.getSendDelay(popup));
        }
    }
}
