/*
 * Launches the app's activities under Robolectric through Harness and drives them as a user would,
 * with clicks, scrolls and pulled-down refreshes, against the local backend that Harness starts.
 * It then checks the views, the started intents, the dialogs and the stored preferences.
 * Config.base_url is one static field shared by every test, so a test that aims it at a closed
 * port, a wrong path or a second server it stops saves the URL first and restores it in a finally
 * block. The test that removes backend tips puts them back the same way, and network answers are
 * awaited with waitFor.
 */
package com.zalriro.livebettinggoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalriro.livebettinggoal.config.Config;
import com.zalriro.livebettinggoal.ui.ContactAdminActivity;
import com.zalriro.livebettinggoal.ui.GuidelinesActivity;
import com.zalriro.livebettinggoal.ui.HelpActivity;
import com.zalriro.livebettinggoal.ui.PublicChannelActivity;
import com.zalriro.livebettinggoal.ui.SettingsActivity;
import com.zalriro.livebettinggoal.ui.VipActivity;
import com.zalriro.livebettinggoal.ui.VipTipsActivity;
import com.zalriro.livebettinggoal.utils.RateAppDialog;

import java.io.IOException;
import java.nio.file.Paths;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, the free tips and their results, the drawer, settings, rating and the ad, through
 * the app's own classes against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Harness {

    /**
     * Goes through Harness.launch with no intent, so closeAll destroys the activity after the
     * test.
     */
    private MainActivity launchMain() {
        return launch(MainActivity.class, null);
    }

    @Test
    public void splashAppliesTheSavedDarkModeAndOpensMain() {
        // Each saved value pairs by index with the mode the splash is expected to apply: on to
        // yes, off to no, any other string and a missing value to following the system. Putting
        // null removes the key, which covers the missing case.
        String[] saved = {"on", "off", "anything", null};
        int[] modes = {AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
        for (int i = 0; i < saved.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dark_mode", saved[i]).commit();
            // Built directly rather than with launch, so the loop destroys it at the end of each
            // round.
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            assertEquals(modes[i], AppCompatDelegate.getDefaultNightMode());
            // Whatever the saved mode, the splash is expected to start MainActivity and finish
            // itself.
            assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.get().isFinishing());
            splash.destroy();
        }
    }

    @Test
    public void settingsStoreTheDarkModeThatTheNextStartApplies() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The fragment replaced android.R.id.content, so that is the container it is found in.
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference darkMode = fragment.findPreference("dark_mode");
        // The stored values are on, off and system, the strings the splash maps in the previous
        // test.
        assertEquals("[on, off, system]", java.util.Arrays.toString(darkMode.getEntryValues()));
        // Setting the value persists it to the default preferences, where a fresh splash reads it
        // and applies night mode off.
        darkMode.setValue("off");
        settings.destroy();
        Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void freeTipsListTheLiveTipsOfTheServer() {
        // The start screen is the free tips fragment, whose ListView has the id matches; the wait
        // covers the asynchronous request until the three sample tips are in.
        ListView tips = launchMain().findViewById(R.id.matches);
        waitFor(() -> tips.getCount() == 3);
        // getView builds the first row directly, with no layout pass on the list.
        View row = tips.getAdapter().getView(0, null, tips);
        assertEquals("Northbridge vs Eastvale: over 1.5 goals", ((TextView) row.findViewById(R.id.tip)).getText().toString());
        assertEquals("2026-12-17", ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals("19:05", ((TextView) row.findViewById(R.id.time)).getText().toString());
    }

    /**
     * Switches to the results tab and waits until the view with id matches is a RecyclerView, the
     * results list, instead of the free tips ListView.
     */
    private RecyclerView showResults(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_free_tips_results);
        waitFor(() -> main.findViewById(R.id.matches) instanceof RecyclerView);
        return main.findViewById(R.id.matches);
    }

    /**
     * Reads the text of the no-network view of whichever tab is shown.
     */
    private String noNetworkText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.no_network_text)).getText().toString();
    }

    @Test
    public void offlineOrFailedBothTabsShowTheNoNetworkViewAndTapRetries() {
        String url = Config.base_url;
        // Port 1 on the loopback address has no server here, so each request fails and the free
        // tab takes its failure path.
        Config.base_url = "http://127.0.0.1:1";
        try {
            MainActivity main = launchMain();
            View noNetwork = main.findViewById(R.id.no_network);
            waitFor(() -> noNetwork.getVisibility() == View.VISIBLE);
            // Only a failed request sets server_error, which tells it from the offline case.
            assertEquals(context.getString(R.string.server_error), noNetworkText(main));
            // The URL is restored before the tap, so the rebuilt fragment's new request reaches
            // the backend and the list fills again.
            Config.base_url = url;
            click(noNetwork);
            waitFor(() -> ((ListView) main.findViewById(R.id.matches)).getCount() == 3);

            Config.base_url = "http://127.0.0.1:1";
            showResults(main);
            waitFor(() -> main.findViewById(R.id.no_network).getVisibility() == View.VISIBLE);
            // The results tab words an unreachable server as error_msg_unknown, not as
            // server_error.
            assertEquals(context.getString(R.string.error_msg_unknown), noNetworkText(main));
            // A base under /missing keeps the server reachable but points the page request at a
            // path it is expected not to serve, so the retry fails again.
            Config.base_url = BACKEND.url() + "/missing";
            click(main.findViewById(R.id.no_network));
            waitFor(() -> main.findViewById(R.id.no_network).getVisibility() == View.VISIBLE);
            Config.base_url = url;
            click(main.findViewById(R.id.no_network));
            // Back on the real URL, the retry fills the results list with rows.
            waitFor(() -> ((RecyclerView) main.findViewById(R.id.matches)).getAdapter().getItemCount() > 0);

            Config.base_url = "http://127.0.0.1:1";
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network NetworkUtil.hasNetwork is false, so the free tab goes to the
            // no-network view inside onCreateView and the check below needs no wait.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            MainActivity offline = launchMain();
            assertEquals(View.VISIBLE, offline.findViewById(R.id.no_network).getVisibility());
            showResults(offline);
            // Offline, the results tab shows error_msg_no_internet rather than the unknown-error
            // text.
            waitFor(() -> context.getString(R.string.error_msg_no_internet).equals(noNetworkText(offline)));
        } finally {
            Config.base_url = url;
        }
    }

    @Test
    public void freeResultsLoadPageByPageAndEndAtTheLastPageWithNoFooter() throws Exception {
        MainActivity main = launchMain();
        RecyclerView results = showResults(main);
        waitFor(() -> results.getAdapter().getItemCount() == 6);
        // Page 1 has 5 rows and the loading footer; scrolling to the footer loads page 2, the last.
        results.scrollBy(0, 5000);
        // Page two holds the two oldest results and is the last, so the footer goes: 5 plus 2 rows
        // make 7.
        waitFor(() -> results.getAdapter().getItemCount() == 7);
        // The pause and the idle give any further page request time to land; a count still at 7
        // shows that none was made.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no page after the last", 7, results.getAdapter().getItemCount());
        RecyclerView.Adapter adapter = results.getAdapter();
        // Row 6 is bound directly because it may be off screen after the scroll; it holds the
        // oldest free result.
        RecyclerView.ViewHolder last = adapter.createViewHolder(results, adapter.getItemViewType(6));
        adapter.bindViewHolder(last, 6);
        assertEquals("Elmstead vs Carrow: over 0.5 first half goals", ((TextView) last.itemView.findViewById(R.id.tip)).getText().toString());
        assertEquals("Won", ((TextView) last.itemView.findViewById(R.id.result)).getText().toString());

        // Refreshed after the last page, the list pages on again.
        RecyclerView refreshed = refresh(main);
        // The rebuilt list starts over at page one with its footer.
        waitFor(() -> refreshed.getAdapter().getItemCount() == 6);
        refreshed.scrollBy(0, 5000);
        waitFor(() -> refreshed.getAdapter().getItemCount() == 7);

        // With the two oldest results gone there is one page: it ends with no footer.
        java.util.List<String[]> pageTwo = new java.util.ArrayList<>();
        // Takes the free tips whose time text sorts before the cut-off; since that zero-padded
        // text sorts in time order, these are the two oldest, the rows of page two.
        for (String[] tip : BACKEND.tips) if (tip[0].equals("free") && tip[1].compareTo("2026-12-14 18") < 0) pageTwo.add(tip);
        // BACKEND.tips is what the server answers from, so the change shows on the next request,
        // and the finally puts the rows back for later tests.
        BACKEND.tips.removeAll(pageTwo);
        try {
            RecyclerView onePage = refresh(main);
            // With only five rows there is one page, which is also the last, so it gets no footer.
            waitFor(() -> onePage.getAdapter().getItemCount() == 5);
        } finally {
            BACKEND.tips.addAll(pageTwo);
        }
    }

    @Test
    public void aFailedNextPageShowsTheRetryFooterAndItsTapAsksAgain() throws IOException {
        // A second server with the same sample data, owned by this test, so it can be stopped
        // without touching the shared one.
        Backend stopping = new Backend(Paths.get("stubs/backend/tips.txt"));
        String url = Config.base_url;
        Config.base_url = stopping.url();
        try {
            RecyclerView results = showResults(launchMain());
            waitFor(() -> results.getAdapter().getItemCount() == 6);
            // Stopped after page one has arrived, so only the page-two request fails.
            stopping.stop();
            results.scrollBy(0, 5000);
            // Harness.footer binds position 5, the footer after the five rows, as the adapter
            // stands now.
            waitFor(() -> footer(results).findViewById(R.id.loadmore_error).getVisibility() == View.VISIBLE);
            TextView error = footer(results).findViewById(R.id.loadmore_error);
            assertEquals(context.getString(R.string.error_msg_unknown), error.getText().toString());
            // The tap switches the footer back to the spinner at once, before the repeated
            // request, so the next check needs no wait.
            error.performClick();
            assertEquals(View.VISIBLE, footer(results).findViewById(R.id.loadmore_progress).getVisibility());
            // The server is still down, so the retry fails and the error text returns; the count
            // stays at 6, five rows and the footer.
            waitFor(() -> footer(results).findViewById(R.id.loadmore_error).getVisibility() == View.VISIBLE);
            assertEquals(6, results.getAdapter().getItemCount());
        } finally {
            Config.base_url = url;
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = launchMain();
        DrawerLayout drawer = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout);
        // Indexed by drawer adapter position and clicked from 1 up; the null at 4 expects a
        // browser view intent for the results page instead of an app screen.
        Class<?>[] screens = {null, GuidelinesActivity.class, ContactAdminActivity.class, VipActivity.class,
                null, PublicChannelActivity.class, HelpActivity.class};
        for (int position = 1; position < screens.length; position++) {
            drawer.openDrawer(GravityCompat.START, false);
            RecyclerView items = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
            // Without a measure and layout pass the drawer list creates no view holders, and the
            // position lookup below finds none.
            items.measure(0, 0);
            items.layout(0, 0, 300, 2000);
            click(items.findViewHolderForAdapterPosition(position).itemView);
            // getNextStartedActivity takes the intent off the queue, so each round sees only its
            // own.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (screens[position] == null) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("https://livetips.example/results", started.getDataString());
            } else {
                assertEquals(screens[position].getName(), started.getComponent().getClassName());
            }
        }
        ViewGroup sticky = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_sticky_footer);
        java.util.List<View> stickyItems = new java.util.ArrayList<>();
        for (int i = 0; i < sticky.getChildCount(); i++) {
            // Only children with click listeners count as items, so the indexes below refer to the
            // first three tappable ones.
            if (sticky.getChildAt(i).hasOnClickListeners()) stickyItems.add(sticky.getChildAt(i));
        }
        // The first sticky item is expected to start a chooser, the second to show a dialog and
        // the third to open settings.
        click(stickyItems.get(0));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        click(stickyItems.get(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(stickyItems.get(2));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipLiveTipsOpenTheVipPageForVisitorsAndTheTipsForMembers() {
        MainActivity main = launchMain();
        DrawerLayout drawer = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout);
        // A null token removes the key; only the non-empty token opens the VIP tips, while a
        // missing or empty token leads to the visitors' VIP page.
        for (String token : new String[]{null, "", "a-token"}) {
            pref.edit().putString("auth_token", token).commit();
            drawer.openDrawer(GravityCompat.START, false);
            RecyclerView items = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
            items.measure(0, 0);
            items.layout(0, 0, 300, 2000);
            // Position 3 is the VIP live tips item, the one that opens VipActivity in the drawer
            // test.
            click(items.findViewHolderForAdapterPosition(3).itemView);
            Class<?> expected = "a-token".equals(token) ? VipTipsActivity.class : VipActivity.class;
            assertEquals(expected.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theRatePromptOpensFromTheSixteenthLaunchUntilTheAppIsRated() {
        // Starting at 14, the first launch brings the count to 15 with no prompt and the second to
        // 16 with the prompt, so each launch adds one.
        pref.edit().putInt("counter", 14).commit();
        launchMain();
        assertNull(ShadowDialog.getLatestDialog());
        launchMain();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(16, pref.getInt("counter", 0));
        // The neutral button starts the count over at 0 and stores hasRateApp as false.
        click(prompt.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(0, pref.getInt("counter", -1));
        assertFalse(pref.getBoolean("hasRateApp", true));

        // Once the app is rated, a launch neither prompts nor counts: the counter stays at 20,
        // past the threshold.
        pref.edit().putInt("counter", 20).putBoolean("hasRateApp", true).commit();
        // Clearing the latest dialog keeps the earlier prompt from passing for a new one.
        ShadowDialog.reset();
        launchMain();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(20, pref.getInt("counter", 0));
    }

    /**
     * Opens the rating dialog directly, sets the stars, checks the description for that count (one
     * to five, read at index stars - 1), presses the positive button and returns the dialog shown
     * next.
     */
    private AlertDialog rate(Activity activity, int stars) {
        RateAppDialog.openDialog("manual", activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        ratingBar.setRating(stars);
        String[] texts = {"Very bad", "Not good", "Quite ok", "Very good", "Excellent"};
        assertEquals(texts[stars - 1], ((TextView) dialog.findViewById(R.id.rating_description)).getText().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void fourStarsLeadToThePlayStoreAndFewerToTheFeedbackEmail() {
        MainActivity main = launchMain();
        // Four stars lead to a dialog whose positive button marks the app rated and opens the
        // store page.
        AlertDialog store = rate(main, 4);
        click(store.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(pref.getBoolean("hasRateApp", false));
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.zalriro.livebettinggoal", market.getDataString());

        // hasRateApp is cleared before each round, so every round starts unrated.
        pref.edit().putBoolean("hasRateApp", false).commit();
        // Three stars lead instead to a feedback mail whose text carries the device details.
        AlertDialog feedback = rate(main, 3);
        click(feedback.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(pref.getBoolean("hasRateApp", false));
        Intent email = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Device OS: Android"));

        // Without that mail app, the chooser offers every email app.
        ComponentName chooser = new ComponentName("android", "Chooser");
        // A chooser activity is registered and activity checks are turned on, so an intent no
        // installed app resolves is not started; the mail then goes out through the chooser, with
        // an inner intent tied to no package.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choosing = new IntentFilter(Intent.ACTION_CHOOSER);
        choosing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(chooser, choosing);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pref.edit().putBoolean("hasRateApp", false).commit();
        click(rate(main, 2).getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull(((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());

        pref.edit().putBoolean("hasRateApp", false).commit();
        RateAppDialog.openDialog("manual", main);
        // Declining with the negative button also marks the app as rated.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(pref.getBoolean("hasRateApp", false));
    }

    @Test
    public void visitorsSeeAnInterstitialOneStartInFiveAndMembersNever() {
        // Forty visitor launches count those that log under the InterstitialAd tag; one in five
        // would give about 8, and the test accepts anything from 1 to 23.
        int shown = 0;
        for (int i = 0; i < 40; i++) {
            // Clearing the log first makes each count cover a single launch.
            ShadowLog.clear();
            launchMain();
            // Idling the main looper runs what the launch posted before the log is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogsForTag("InterstitialAd").size() > 0) shown++;
        }
        assertTrue("shown " + shown, shown > 0 && shown < 24);
        // With a token stored, none of fifteen launches may log under that tag.
        pref.edit().putString("auth_token", "a-token").commit();
        for (int i = 0; i < 15; i++) {
            ShadowLog.clear();
            launchMain();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        }
    }
}
