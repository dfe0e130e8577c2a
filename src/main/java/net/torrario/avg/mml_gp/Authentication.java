package net.torrario.avg.mml_gp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the game is bought, as the store last answered; kept across restarts.
 */
public class Authentication {
    public boolean bought;
    private SharedPreferences preferences;

    public Authentication(Context context) {
        preferences = context.getSharedPreferences("authentication", Context.MODE_PRIVATE);
        bought = preferences.getBoolean("bought", false);
    }

    public void save() {
        preferences.edit().putBoolean("bought", bought).apply();
    }
}
