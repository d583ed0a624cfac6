package app.wordgame;

public interface GameCallback {
    /**
     * progress goes with the correct flag: the number of right answers so far in the round.
     */
    void onResult(boolean correct, int progress);
    void onMistake(boolean mistake);
    boolean isReady();
    void onCompleted(boolean completed);
    void onHelpUsed(String help);
    void awardCoins();
}
