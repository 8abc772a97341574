/*
 * Drives the VIP screens under Robolectric by launching activities, typing into their fields and
 * clicking. Each test then checks the activity started next, the auth_token in pref, the
 * FirebaseMessaging topic set or the latest toast. The helpers chain: signupForm fills the form,
 * signUp also marks its payment paid in BACKEND and waits for the token, and vipTips and
 * vipResults then open the member screens. BACKEND is static and its users, tokens and used
 * payments stay between tests, so each test signs up its own email. The tests that change
 * Config.base_url or the tip list restore them in finally blocks.
 */
package com.zalriro.livebettinggoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalriro.livebettinggoal.config.Config;
import com.zalriro.livebettinggoal.ui.VipActivity;
import com.zalriro.livebettinggoal.ui.VipTipsActivity;
import com.zalriro.livebettinggoal.ui.vip_live_tips.VipLiveTipsViewModel;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The VIP page, signup, login, VIP tips and VIP results against the backend stand-in, whose paid
 * payments and ended subscriptions are set here alone.
 */
@RunWith(RobolectricTestRunner.class)
public class VipTest extends Harness {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills every field with a valid name and a matching password, so only the payment id and the
     * email vary between calls. A null paymentId leaves the extra off the intent entirely.
     */
    private SignupActivity signupForm(String paymentId, String email) {
        Intent intent = new Intent(context, SignupActivity.class);
        if (paymentId != null) intent.putExtra("payment_id", paymentId);
        SignupActivity signup = launch(SignupActivity.class, intent);
        type(signup, R.id.input_name, "Ann Lee");
        type(signup, R.id.input_email, email);
        type(signup, R.id.input_password, "secret1");
        type(signup, R.id.input_confirm_password, "secret1");
        return signup;
    }

    /** Signs up through the form with a payment that the billing stand-in is told is paid. */
    private SignupActivity signUp(String email) {
        // The paid id is built from the email, so no two signups share one; Backend refuses an id
        // that has already been used.
        BACKEND.paidPayments.add("paid-" + email);
        SignupActivity signup = signupForm("paid-" + email, email);
        click(signup.findViewById(R.id.btn_signup));
        // The token is saved only after the server's reply is handled, so once this returns the
        // signup has completed and the next started activity can be read.
        waitFor(() -> pref.getString("auth_token", null) != null);
        return signup;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so two calls in a row check two
     * successive starts in order.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Polls rather than asserting once, because the toast appears only after the server's reply is
     * handled.
     */
    private void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void vipPageLeadsToSignupAndLogin() {
        VipActivity vip = launch(VipActivity.class, null);
        click(vip.findViewById(R.id.button));
        assertEquals(SignupActivity.class.getName(), next(vip));
        click(vip.findViewById(R.id.link));
        assertEquals(LoginActivity.class.getName(), next(vip));
    }

    @Test
    public void signupStoresTheTokenSubscribesToVipAndOpensVipTips() {
        SignupActivity signup = signUp("ann@example.com");
        assertEquals(VipTipsActivity.class.getName(), next(signup));
        assertNull(pref.getString("payment_id", null));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("vip"));
        assertTrue(signup.isFinishing());
    }

    @Test
    public void signupShowsTheServersEmailErrorBeforeItsPaymentError() {
        signUp("taken@example.com");
        // "unpaid" is not in paidPayments and the email is already taken, so Backend returns both
        // an email error and a payment_id error, in that order. The toast must show the email one.
        click(signupForm("unpaid", "taken@example.com").findViewById(R.id.btn_signup));
        waitForToast("The email has already been taken.");
        // With a fresh email, only the payment error is left; with no payment id at all, Backend
        // reports the field as required.
        click(signupForm("unpaid", "new@example.com").findViewById(R.id.btn_signup));
        waitForToast("The payment id has not been paid.");
        click(signupForm(null, "new@example.com").findViewById(R.id.btn_signup));
        waitForToast("The payment id field is required.");

        String url = Config.base_url;
        // Nothing is expected to listen on port 1, so the request fails without any server reply.
        // The app must show its own payment message and enable the button again for a retry.
        // base_url is static, hence the restore in finally.
        Config.base_url = "http://127.0.0.1:1";
        try {
            SignupActivity unreached = signupForm("unpaid", "new@example.com");
            click(unreached.signupButton);
            waitForToast("An error occurred while processing payment");
            assertTrue(unreached.signupButton.isEnabled());
        } finally {
            Config.base_url = url;
        }
    }

    @Test
    public void signupChecksEachFieldAndKeepsEachError() {
        SignupActivity signup = signupForm(null, "not an email");
        // Both the name (two characters) and the email are wrong here, and both errors must be
        // set, so validate checks every field rather than stopping at the first failure.
        type(signup, R.id.input_name, "An");
        assertFalse(signup.validate());
        assertEquals("at least 3 characters", signup.nameText.getError());
        assertEquals("enter a valid email address", signup.emailText.getError());

        type(signup, R.id.input_name, "Ann");
        type(signup, R.id.input_email, "ann@example.com");
        type(signup, R.id.input_password, "ab");
        type(signup, R.id.input_confirm_password, "ab");
        assertFalse(signup.validate());
        // A two-character password fails the length rule before the match rule is reached.
        assertEquals("between 4 and 10 alphanumeric characters", signup.passwordText.getError());

        type(signup, R.id.input_password, "abcd");
        assertFalse(signup.validate());
        // Once the length is valid, the mismatch with the confirmation "ab" is reported, and it
        // lands on the password field rather than the confirmation field.
        assertEquals("password do not match", signup.passwordText.getError());

        type(signup, R.id.input_confirm_password, "abcd");
        assertTrue(signup.validate());
        // A passing validate clears the error left on the password field from the earlier check.
        assertNull(signup.passwordText.getError());
    }

    private LoginActivity login(String email, String password) {
        Intent intent = new Intent(context, LoginActivity.class).putExtra("payment_id", "paid-1");
        LoginActivity login = launch(LoginActivity.class, intent);
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        click(login.findViewById(R.id.btn_login));
        return login;
    }

    @Test
    public void loginStoresTheTokenOrShowsTheServersError() {
        signUp("bob@example.com");
        // This clears what signUp stored, so the checks below show that login itself saves the
        // token and subscribes to vip.
        pref.edit().clear().commit();
        FirebaseMessaging.getInstance().unsubscribeFromTopic("vip");

        login("bob@example.com", "wrong1");
        waitForToast("These credentials do not match our records.");
        // This is read right after the click with no wait, so the message has to be there at once;
        // "bob" is not a valid email address.
        login("bob", "secret1");
        assertEquals("Your information is not valid", ShadowToast.getTextOfLatestToast());

        LoginActivity login = login("bob@example.com", "secret1");
        waitFor(() -> pref.getString("auth_token", null) != null);
        assertEquals(VipTipsActivity.class.getName(), next(login));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("vip"));

        // A subscriptionEnd of 0 makes Backend's expired check true, so the correct password now
        // gets a 403 carrying the expiry message.
        BACKEND.users.get("bob@example.com").subscriptionEnd = 0;
        login("bob@example.com", "secret1");
        waitForToast("Your subscription has expired");
    }

    @Test
    public void loginsSignupLinkHandsThePaymentIdBack() {
        // The payment_id the login screen received must reach the signup screen unchanged.
        LoginActivity login = launch(LoginActivity.class, new Intent(context, LoginActivity.class).putExtra("payment_id", "p-7"));
        click(login.findViewById(R.id.link_signup));
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("p-7", started.getStringExtra("payment_id"));
    }

    private VipTipsActivity vipTips() {
        return launch(VipTipsActivity.class, null);
    }

    @Test
    public void vipTipsListTheServersTipsForAMember() {
        signUp("cat@example.com");
        ListView tips = vipTips().findViewById(R.id.matches);
        // Exactly two rows are expected, the live vip tips the server lists; a count that settles
        // higher would leave this wait unmet.
        waitFor(() -> tips.getCount() == 2);
    }

    @Test
    public void vipTipsLogOutWhenTheServerRejectsTheTokenOrTheSubscription() {
        // Backend has no user for this token, so it answers 401. The app must show a toast, drop
        // the token, leave the vip topic and open login.
        pref.edit().putString("auth_token", "unknown").commit();
        FirebaseMessaging.getInstance().subscribeToTopic("vip");
        VipTipsActivity rejected = vipTips();
        waitForToast("Please login");
        assertNull(pref.getString("auth_token", null));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("vip"));
        assertEquals(LoginActivity.class.getName(), next(rejected));

        signUp("dan@example.com");
        // A known token whose subscription has ended gets a 403 instead, and it must also clear
        // the token and open login.
        BACKEND.users.get("dan@example.com").subscriptionEnd = 0;
        VipTipsActivity expired = vipTips();
        waitForToast("Your subscription has expired");
        assertNull(pref.getString("auth_token", null));
        assertEquals(LoginActivity.class.getName(), next(expired));
    }

    /**
     * The live tab and the results tab both use the id matches, as a ListView and a RecyclerView
     * respectively, so the wait is over only once the view under that id is the RecyclerView.
     */
    private RecyclerView vipResults(VipTipsActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.vip_nav_view)).setSelectedItemId(R.id.navigation_vip_results);
        waitFor(() -> activity.findViewById(R.id.matches) instanceof RecyclerView);
        return activity.findViewById(R.id.matches);
    }

    @Test
    public void vipResultsOfOnePageShowNoFooterAndAskForNoMore() throws InterruptedException {
        signUp("eve@example.com");
        RecyclerView results = vipResults(vipTips());
        // Three results fit within one page of five, so the count must stay at three after
        // scrolling past the end. The sleep gives any wrongly started load time to add a footer
        // row before the count is checked again.
        waitFor(() -> results.getAdapter().getItemCount() == 3);
        results.scrollBy(0, 5000);
        Thread.sleep(300);
        waitFor(() -> results.getAdapter().getItemCount() == 3);
    }

    @Test
    public void vipResultsPageOnAfterARefusedPageOrARefreshAndStopAtTheLastPage() throws Exception {
        signUp("ivy@example.com");
        Backend.User ivy = BACKEND.users.get("ivy@example.com");
        List<String[]> older = new ArrayList<>();
        // With the three results counted in the test above, these four make seven vip results:
        // page one holds five and page two holds two.
        for (int day = 1; day <= 4; day++) older.add(new String[]{"vip", "2026-12-0" + day + " 20:00:00", "Older tip " + day, "Won"});
        BACKEND.tips.addAll(older);
        try {
            VipTipsActivity activity = vipTips();
            vipResults(activity);
            // A second pull while the first one's page is on its way: page one is shown once.
            refresh(activity);
            RecyclerView results = refresh(activity);
            // Six items are the five results of page one plus one more row, the footer; page one
            // shown twice would give more than six.
            waitFor(() -> results.getAdapter().getItemCount() == 6);
            // The sleep and the looper idle let a late reply to the first pull arrive before the
            // count is checked again.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(6, results.getAdapter().getItemCount());

            long end = ivy.subscriptionEnd;
            // With the subscription ended, the page-two request gets a 403, and the footer must
            // switch to its error view.
            ivy.subscriptionEnd = 0;
            results.scrollBy(0, 5000);
            waitFor(() -> footer(results).findViewById(R.id.loadmore_error).getVisibility() == View.VISIBLE);
            // The end date is restored before the retry click, so page two succeeds: 5 + 2 = 7
            // items. No footer remains, because page two is the last page.
            ivy.subscriptionEnd = end;
            click(footer(results).findViewById(R.id.loadmore_error));
            waitFor(() -> results.getAdapter().getItemCount() == 7);

            // A refresh starts again from page one (six items), and scrolling then loads page two
            // as before.
            RecyclerView refreshed = refresh(activity);
            waitFor(() -> refreshed.getAdapter().getItemCount() == 6);
            refreshed.scrollBy(0, 5000);
            waitFor(() -> refreshed.getAdapter().getItemCount() == 7);

            // The server's last page fell below the page asked for: paging ends there.
            RecyclerView shrunk = refresh(activity);
            waitFor(() -> shrunk.getAdapter().getItemCount() == 6);
            // With the extra tips gone, the server has three results, so page two comes back with
            // no data and last_page 1. The footer is removed and the count falls from 6 to 5.
            BACKEND.tips.removeAll(older);
            shrunk.scrollBy(0, 5000);
            waitFor(() -> shrunk.getAdapter().getItemCount() == 5);
        } finally {
            // This runs even when a wait fails, so the added tips never reach later tests.
            BACKEND.tips.removeAll(older);
        }
    }

    @Test
    public void vipResultsOnUnauthenticatedRemoveTheTokenAndOpenLogin() {
        signUp("fay@example.com");
        VipTipsActivity activity = vipTips();
        // The token is swapped after the tips tab has loaded, so only the results request meets
        // the 401.
        pref.edit().putString("auth_token", "unknown").commit();
        vipResults(activity);
        waitForToast("Please login");
        assertNull(pref.getString("auth_token", null));
        assertEquals(LoginActivity.class.getName(), next(activity));

        signUp("gus@example.com");
        VipTipsActivity expired = vipTips();
        waitFor(() -> ((ListView) expired.findViewById(R.id.matches)).getCount() == 2);
        BACKEND.users.get("gus@example.com").subscriptionEnd = 0;
        vipResults(expired);
        // Backend sends "Your subscription has expired", but the results tab must show its own
        // wording, "is expired", rather than the server's message.
        waitForToast("Your subscription is expired");
    }

    @Test
    public void fromJsonSkipsEntriesThatAreNotObjects() throws Exception {
        JSONArray json = new JSONArray("[{\"tip\":\"Home win\",\"created_at\":\"2026-12-17 19:05:00\"}, 5, \"text\"]");
        // Only the first element is a JSON object; the number and the string are skipped, which
        // leaves one entry.
        assertEquals(1, VipLiveTipsViewModel.fromJson(json).size());
    }
}
