package app.wordgame;

public interface GameCallback {
    /**
     * pointEarned goes with the win flag of a finished round.
     */
    void onResult(boolean win, int pointEarned);
    void setLocked(boolean lock);
    boolean isReady();
    void setEnabled2(boolean enabled);
    void showMessage(String message);
    void reset();
}
