/*
 * Applies the saved dark-mode choice from the default preferences, then hands straight over to
 * MainActivity and finishes itself so it is not left in the back stack. The value "on" forces
 * night mode, "off" forces day mode, and any other or missing value follows the system.
 */
package com.zalriro.livebettinggoal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//        set the default mode of the application
        setDefaultMode();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void setDefaultMode() {
//       first let's get the value of dark mode from our settings preference
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key gives null, so the first equals call throws and the catch below chooses
        // the system setting.
        String darkMode = sharedPreferences.getString("dark_mode", null);
        try {
            if (darkMode.equals("on")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            } else if (darkMode.equals("off")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        } catch (NullPointerException e) {
//            if the value is null, follow the system setting
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        }
    }
}
