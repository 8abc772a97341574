/*
 * Hosts the main screen: a toolbar and bottom navigation bound to one navigation controller, plus
 * a side drawer whose clicks open the other screens, a share sheet, the rating dialog or a results
 * page. onCreate wires the views first. Then, on fresh starts only, it updates a launch counter in
 * the "MyPref" preferences that can open the rating dialog. Finally it may load an interstitial
 * ad. The same preferences hold "auth_token", which both gates the ad and picks which VIP screen
 * the drawer opens. Ad loading and display are chained, because the ad shows itself from its own
 * load callback.
 */
package com.zalriro.livebettinggoal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.zalriro.livebettinggoal.ui.ContactAdminActivity;
import com.zalriro.livebettinggoal.ui.GuidelinesActivity;
import com.zalriro.livebettinggoal.ui.HelpActivity;
import com.zalriro.livebettinggoal.ui.PublicChannelActivity;
import com.zalriro.livebettinggoal.ui.SettingsActivity;
import com.zalriro.livebettinggoal.ui.VipActivity;
import com.zalriro.livebettinggoal.ui.VipTipsActivity;
import com.zalriro.livebettinggoal.utils.NetworkUtil;
import com.zalriro.livebettinggoal.utils.RateAppDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Kept as a field because setUpTheNavigationDrawer passes it to the drawer builder, so it must
     * be assigned before that method runs.
     */
    Toolbar toolbar;
    private static final String TAG = "MainActivity";
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Opened in onCreate and read later by the drawer click handler, so drawer clicks rely on
     * onCreate having assigned it.
     */
    private SharedPreferences pref;

    /**
     * Created anew by each loadInterstitialAd call and stays null when no ad was requested;
     * showInterstitial is reached only from that ad's own load callback.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Both bottom-navigation destinations are declared top level, so the action bar shows no
        // Up arrow on either of them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_free_tips,
                R.id.navigation_free_tips_results)
                .build();
        // The nav host fragment must be part of activity_main, which setContentView inflated just
        // above.
        NavController navController = Navigation.findNavController(this, R.id.free_tips_nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // Needs the toolbar field assigned above, since the drawer builder attaches to it.
        setUpTheNavigationDrawer();
        // Only obtains the analytics instance; the result is not kept here.
        FirebaseAnalytics.getInstance(this);
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        // Skipped when the activity is recreated, for example after rotation, so configuration
        // changes do not add to the launch count.
        if (savedInstanceState == null) {
//            let's show the dialog when there is counter is above 15 and rating is false

            SharedPreferences.Editor editor = pref.edit();
//            let's make sure it isn't true, if it isnt true use the default value which is false
            boolean hasReviewed = pref.getBoolean("hasRateApp", false);
            // Writes back the value just read, so the key is present in storage, as false, from
            // the first launch on.
            editor.putBoolean("hasRateApp", hasReviewed);
//            let's increment the counter if the app hasn't been rated yet
            if (!hasReviewed) {
                int counter = pref.getInt("counter", 0);
                counter += 1;
                editor.putInt("counter", counter);
                // The check follows the increment, so the dialog first opens on the 16th counted
                // launch (15 becomes 16) and again on every later fresh launch while hasRateApp
                // stays false.
                if (counter > 15) {
                    RateAppDialog.openDialog("automatic", this);
                }
            }
            // apply makes the new counter visible in pref at once and writes it to disk in the
            // background.
            editor.apply();
        }
        // All three must hold: a network is available, the one-in-five roll succeeds, and no
        // auth_token is stored, so users with a stored token never get the ad; shouldShowAd is
        // evaluated only after the network check passes.
        if (NetworkUtil.hasNetwork(this) && shouldShowAd() && pref.getString("auth_token", null) == null) {
            loadInterstitialAd();
        }

    }

    public void setUpTheNavigationDrawer() {

        // Every item below gets the same text and icon colours and differs only in name, icon,
        // identifier and whether it can be selected.
        final PrimaryDrawerItem freeLiveTips = new PrimaryDrawerItem().
                withName("Free Live Tips").
                withTextColor(getResources().getColor(R.color.textColor)).
                withSelectedTextColor(getResources().getColor(R.color.bottomNavCheckedItemColor)).
                withIcon(R.drawable.ic_free_live_tips).
                withIconColor(getResources().getColor(R.color.material_drawer_primary_icon));
        freeLiveTips.withSelectedIconColor(getResources().getColor(R.color.bottomNavCheckedItemColor));
        freeLiveTips.withIconTintingEnabled(true);

        final SecondaryDrawerItem guidelines = new SecondaryDrawerItem().
                withName("Guidelines").
                withTextColor(getResources().getColor(R.color.textColor)).
                withSelectedTextColor(getResources().getColor(R.color.bottomNavCheckedItemColor)).
                withIcon(R.drawable.ic_guidelines).
                withIconColor(getResources().getColor(R.color.material_drawer_primary_icon));
        guidelines.withSelectedIconColor(getResources().getColor(R.color.bottomNavCheckedItemColor));
        guidelines.withIconTintingEnabled(true);

        final SecondaryDrawerItem contactAdmin = new SecondaryDrawerItem().
                withName("Contact Admin").
                withTextColor(getResources().getColor(R.color.textColor)).
                withSelectedTextColor(getResources().getColor(R.color.bottomNavCheckedItemColor)).
                withIcon(R.drawable.ic_contact).
                withIconColor(getResources().getColor(R.color.material_drawer_primary_icon));
        contactAdmin.withSelectedIconColor(getResources().getColor(R.color.bottomNavCheckedItemColor));
        contactAdmin.withIconTintingEnabled(true);


        final SecondaryDrawerItem vipLiveTips = new SecondaryDrawerItem().
                withName("VIP Live Tips").
                withTextColor(getResources().getColor(R.color.textColor)).
                withSelectedTextColor(getResources().getColor(R.color.bottomNavCheckedItemColor)).
                withIcon(R.drawable.ic_vip).
                withIconColor(getResources().getColor(R.color.material_drawer_primary_icon));
        vipLiveTips.withSelectedIconColor(getResources().getColor(R.color.bottomNavCheckedItemColor));
        vipLiveTips.withIconTintingEnabled(true);

        // Not selectable, so clicking it opens the results page without moving the drawer's
        // highlight off the current item.
        final SecondaryDrawerItem vipResults = new SecondaryDrawerItem().
                withName("VIP Results").
                withSelectable(false).
                withTextColor(getResources().getColor(R.color.textColor)).
                withSelectedTextColor(getResources().getColor(R.color.bottomNavCheckedItemColor)).
                withIcon(R.drawable.ic_vip_results).
                withIconColor(getResources().getColor(R.color.material_drawer_primary_icon));
        vipResults.withSelectedIconColor(getResources().getColor(R.color.bottomNavCheckedItemColor));
        vipResults.withIconTintingEnabled(true);

        final SecondaryDrawerItem telegramPublicChannel = new SecondaryDrawerItem().
                withName("Telegram Public Channel").
                withTextColor(getResources().getColor(R.color.textColor)).
                withSelectedTextColor(getResources().getColor(R.color.bottomNavCheckedItemColor)).
                withIcon(R.drawable.ic_public_channel).
                withIconColor(getResources().getColor(R.color.material_drawer_primary_icon));
        telegramPublicChannel.withSelectedIconColor(getResources().getColor(R.color.bottomNavCheckedItemColor));
        telegramPublicChannel.withIconTintingEnabled(true);

        final SecondaryDrawerItem help = new SecondaryDrawerItem().
                withName("Help").
                withTextColor(getResources().getColor(R.color.textColor)).
                withSelectedTextColor(getResources().getColor(R.color.bottomNavCheckedItemColor)).
                withIcon(R.drawable.ic_help).
                withIconColor(getResources().getColor(R.color.material_drawer_primary_icon));
        help.withSelectedIconColor(getResources().getColor(R.color.bottomNavCheckedItemColor));
        help.withIconTintingEnabled(true);

        // Sets no identifier, unlike rateApp (-2) and settings (-3); the click handler matches it
        // under identifier -1.
        final SecondaryDrawerItem shareApp = new SecondaryDrawerItem().
                withTextColor(getResources().getColor(R.color.textColor)).
                withSelectedTextColor(getResources().getColor(R.color.bottomNavCheckedItemColor)).
                withIcon(R.drawable.ic_share).
                withIconColor(getResources().getColor(R.color.material_drawer_primary_icon)).
                withName("Share App").
                withIcon(R.drawable.ic_share).
                withSelectable(false);
        shareApp.withSelectedIconColor(getResources().getColor(R.color.bottomNavCheckedItemColor));
        shareApp.withIconTintingEnabled(true);

        final SecondaryDrawerItem rateApp = new SecondaryDrawerItem().
                withName("Rate App").
                withTextColor(getResources().getColor(R.color.textColor)).
                withSelectedTextColor(getResources().getColor(R.color.bottomNavCheckedItemColor)).
                withIcon(R.drawable.ic_rate).
                withIdentifier(-2).
                withIconColor(getResources().getColor(R.color.material_drawer_primary_icon)).
                withSelectable(false);
        rateApp.withSelectedIconColor(getResources().getColor(R.color.bottomNavCheckedItemColor));
        rateApp.withIconTintingEnabled(true);


        final SecondaryDrawerItem settings = new SecondaryDrawerItem().
                withName("Settings").
                withTextColor(getResources().getColor(R.color.textColor)).
                withSelectedTextColor(getResources().getColor(R.color.bottomNavCheckedItemColor)).
                withIcon(R.drawable.ic_settings).
                withIdentifier(-3).
                withIconColor(getResources().getColor(R.color.material_drawer_primary_icon));
        settings.withSelectedIconColor(getResources().getColor(R.color.bottomNavCheckedItemColor));
        settings.withIconTintingEnabled(true);


        // Main items get positions 0 to 6 in the order added here; sticky items arrive with
        // position -1 and are told apart in the handler.
        new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .addDrawerItems(
                        freeLiveTips,
                        guidelines,
                        contactAdmin,
                        vipLiveTips,
                        vipResults,
                        telegramPublicChannel,
                        help
                ).
                        addStickyDrawerItems(
                                shareApp,
                                rateApp,
                                settings
                        )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        Intent intent = null;
                        // Position 0, the free tips item, has no case and falls through to
                        // default, which only logs.
                        switch (position) {
                            case 1:
                                intent = new Intent(MainActivity.this, GuidelinesActivity.class);
                                startActivity(intent);
                                break;
                            case 2:
                                intent = new Intent(MainActivity.this, ContactAdminActivity.class);
                                startActivity(intent);
                                break;
                            case 3:
                                // A null token makes isEmpty throw and the catch opens
                                // VipActivity, the same screen an empty token gets; only a
                                // non-empty token opens VipTipsActivity.
                                try {
                                    String auth_token = pref.getString("auth_token", null);

                                    if (!auth_token.isEmpty()) {
                                        intent = new Intent(MainActivity.this, VipTipsActivity.class);
                                    } else {
                                        intent = new Intent(MainActivity.this, VipActivity.class);
                                    }
                                    startActivity(intent);
                                } catch (Exception e) {
                                    intent = new Intent(MainActivity.this, VipActivity.class);
                                    startActivity(intent);
                                }

                                break;

                            case 4:
                                // Sent as ACTION_VIEW, so whichever installed app handles web
                                // links shows the page.
                                String url = "https://livetips.example/results";
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                break;

                            case 5:
                                intent = new Intent(MainActivity.this, PublicChannelActivity.class);
                                startActivity(intent);
                                break;
                            case 6:
                                intent = new Intent(MainActivity.this, HelpActivity.class);
                                startActivity(intent);
                                break;
                            case -1:
                                // sticky items are told apart by their identifier
                                int identifier = (int) drawerItem.getIdentifier();
                                switch (identifier) {
                                    case -1:
                                        // Shares the store link as plain text through a system
                                        // chooser titled Share Via.
                                        Intent i = new Intent(Intent.ACTION_SEND);
                                        i.setType("text/plain");
                                        i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com" +
                                                ".zalriro.livebettinggoal");
                                        startActivity(Intent.createChooser(i, "Share Via"));
                                        break;
                                    case -2:
                                        // Opens the same dialog as the launch counter, but passes
                                        // "manual" instead of "automatic".
                                        RateAppDialog.openDialog("manual", MainActivity.this);
                                        break;
                                    case -3:
                                        intent = new Intent(MainActivity.this, SettingsActivity.class);
                                        startActivity(intent);
                                        break;
                                }
                                break;
                            default:
                                Log.d(TAG, "Item not found");

                        }
                        // Returns true for every item, unmatched ones included, marking the click
                        // as handled.
                        return true;
                    }
                })
                .build();
    }

    /**
     * nextInt(5) + 1 yields 1 to 5 with equal chance, so only a roll of 3 returns true, one time
     * in five; a roll of 2, for example, returns false.
     */
    private boolean shouldShowAd() {
        int valueToDisplayAd = 3;
        int randomInt = new Random().nextInt(5) + 1;
        return randomInt == valueToDisplayAd;
    }

    /**
     * Called only from onAdLoaded, so mInterstitialAd is already assigned when this runs.
     */
    private void showInterstitial() {
        // Show the ad if it's ready.

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }


    /**
     * Starts the load and registers a listener that shows the ad as soon as it loads, so the ad
     * can appear at any moment after onCreate; a failed load is ignored and nothing is shown.
     */
    public void loadInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(AD_UNIT_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });
    }


}
