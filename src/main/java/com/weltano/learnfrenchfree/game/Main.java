package com.weltano.learnfrenchfree.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Home screen and launcher: its play button opens the topic screen.
 */
public class Main extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Settings that the screens read and nothing else writes; their readers' default switches them off
        SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each key is written only when absent, so a value stored earlier is never reset on a
        // later launch.
        if (!prefs.contains("market_coins")) {
            editor.putInt("market_coins", 3);
        }
        if (!prefs.contains("bloqueo_tematicas")) {
            editor.putInt("bloqueo_tematicas", 3);
        }
        // apply() updates the in-memory preferences at once, so the topic screen started below
        // already reads the seeded values.
        editor.apply();

        Button play = (Button) findViewById(R.id.button_play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Main.this, Topics_new.class);
                // Topics_new reads "envio" to learn which screen sent it; Exam sends "exam1".
                intent.putExtra("envio", "main");
                startActivity(intent);
                // Finishing takes this screen off the back stack, so Back from the topic screen
                // does not return here.
                finish();
            }
        });
    }
}
