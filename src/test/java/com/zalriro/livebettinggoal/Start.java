/*
 * Builds the splash activity and reuses the intent it started to build MainActivity. It then waits
 * for the tip list to fill, and prints three things: the toolbar title, each bottom-navigation tab
 * with the checked one marked, and one line per tip with its date and time.
 */
package com.zalriro.livebettinggoal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the host would, against the backend stand-in with its sample data, and prints
 * the main screen. Left out of the plain test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // BACKEND's URL is printed first, so the output shows which local port served the tips
        // listed below.
        System.out.println("backend stand-in at " + Harness.BACKEND.url());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity gives the intent the splash screen started, so MainActivity is
        // built from that intent rather than a fresh one, as it would be after the splash.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView tips = main.findViewById(R.id.matches);
        // The rows appear only once the list is filled, so without this wait the loop below could
        // see a count of zero and print no tips.
        Harness.waitFor(() -> tips.getCount() > 0);

        System.out.println("== " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle() + " ==");
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("[tab] " + menu.getItem(i).getTitle() + (menu.getItem(i).isChecked() ? " (shown)" : ""));
        }
        for (int i = 0; i < tips.getCount(); i++) {
            // Each row is built through the adapter with no recycled view, rather than read from
            // the ListView's children, so every tip is printed whether or not its row has been
            // laid out on screen.
            android.view.View row = tips.getAdapter().getView(i, null, tips);
            System.out.println("- " + ((TextView) row.findViewById(R.id.tip)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.date)).getText()
                    + " " + ((TextView) row.findViewById(R.id.time)).getText());
        }
    }
}
