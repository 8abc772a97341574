package com.zalriro.livebettinggoal.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalriro.livebettinggoal.R;

/**
 * VIP live tips and VIP results in a bottom navigation. Its fragments show the Up arrow, which
 * finishes it.
 */
public class VipTipsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_tips);
        BottomNavigationView navView = findViewById(R.id.vip_nav_view);
        NavigationUI.setupWithNavController(navView, Navigation.findNavController(this, R.id.vip_nav_host_fragment));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
