package com.weltano.learnfrenchfree.game;

/**
 * First step of the count-up. It also swaps the header coin to its flash image, which
 * animateCoinTransfer restores when the count-up ends.
 */
class FlashEffect implements Runnable{
    final CoinSender sender;
    final int currentCoins;
    final int amount;
    FlashEffect(CoinSender sender, int currentCoins, int amount){this.sender = sender;this.currentCoins=currentCoins;this.amount=amount;}
    @Override
    public void run() {
        //inicia la transferencia
        if(sender.popup.isActivityVisible(sender.popup)) {
            Popup_market_coins.transferCoins(sender.popup, sender.iconIndex, sender.coins, currentCoins, amount);
            // Hace el destello de la moneda (el brillo de la moneda)
            sender.popup.coins_icon.setImageResource(R.drawable.coin_destello);  // Cambiar al nuevo diseño brillante
        }

    }
}
