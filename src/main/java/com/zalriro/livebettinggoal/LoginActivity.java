/*
 * Collects an email and password, checks them locally with validate, and only then posts them as
 * form fields to the backend's user login path with loopj's async client. A success stores the
 * token under auth_token in the private MyPref preferences, where LbgApi reads it for its Bearer
 * header, subscribes to the vip messaging topic and replaces this screen with VipTipsActivity. A
 * failure turns the JSON error body into one message for a toast. The login button is disabled
 * while a request is out and enabled again on either answer.
 */
package com.zalriro.livebettinggoal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalriro.livebettinggoal.config.Config;
import com.zalriro.livebettinggoal.ui.VipTipsActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VIP login form. It posts the email and password, stores the returned token, and opens
 * VipTipsActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    EditText emailText;
    EditText passwordText;
    Button loginButton;
    TextView signupLink;
    View progress_bar;

    /**
     * Set only when the start intent carries a payment_id extra; it stays null otherwise and is
     * then not forwarded to signup.
     */
    String payment_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            payment_id = bundle.getString("payment_id");
        }

        loginButton = findViewById(R.id.btn_login);
        emailText = findViewById(R.id.input_email);
        passwordText = findViewById(R.id.input_password);
        signupLink = findViewById(R.id.link_signup);
        progress_bar = findViewById(R.id.progress_bar);

        loginButton.setOnClickListener(view -> login());

        signupLink.setOnClickListener(v -> {
            // Hands a received payment_id back to the signup form.
            Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
            if (payment_id != null) {
                intent.putExtra("payment_id", payment_id);
            }
            startActivity(intent);
            // Finishing here keeps back from returning from signup to this form.
            finish();
        });
    }

    public void login() {
        Log.d(TAG, "Login");

        // Both fields are checked before any request, so an invalid form never reaches the server
        // and its field errors stay on screen next to the toast.
        if (!validate()) {
            onLoginFailed("Your information is not valid");
            return;
        }

        // Disabling the button until an answer arrives keeps a second tap from sending a second
        // request; onLoginFailed and the success path enable it again.
        progress_bar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);

        RequestParams params = new RequestParams();
        params.put("email", emailText.getText().toString());
        params.put("password", passwordText.getText().toString());

        // The arguments leave loopj's no-HTTP-response workaround off and use ports 80 and 443 for
        // http and https URLs.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // Marks the call as ajax, as LbgApi does, so the error answers that onFailure parses come
        // back as JSON.
        client.addHeader("X-Requested-With", "XMLHttpRequest");

        client.post(Config.base_url + "/auth/user/login", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // Starts as the raw body, so a body that is not a JSON object with a token is
                // stored just as it came.
                String auth_token = response;
                try {
                    auth_token = new JSONObject(response).getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The same MyPref file that LbgApi reads, so later Retrofit calls carry this
                // token.
                SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                pref.edit().putString("auth_token", auth_token).apply();
                progress_bar.setVisibility(View.GONE);
                // Subscribing to the vip topic lets this device receive the messages sent to that
                // topic.
                FirebaseMessaging.getInstance().subscribeToTopic("vip");
                startActivity(new Intent(LoginActivity.this, VipTipsActivity.class));
                loginButton.setEnabled(true);
                // Finishing keeps back from VIP tips from returning to the login form.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The field errors come first, email before password, then the message.
                String error = "An error occurred while logging in";
                try {
                    // Worked cases: {"message":"Bad","errors":{"password":["too short"]}} gives
                    // "too short"; {"message":"Bad"} gives "Bad"; a body that is not JSON or has
                    // no message keeps the default text.
                    JSONObject response = new JSONObject(responseString);
                    error = response.getString("message");
                    JSONObject errors = response.optJSONObject("errors");
                    if (errors != null) {
                        // An errors object with neither key makes getJSONArray throw, which leaves
                        // the message in place; only the first error of the chosen field is shown.
                        error = errors.getJSONArray(errors.has("email") ? "email" : "password").getString(0);
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                progress_bar.setVisibility(View.GONE);
                onLoginFailed(error);
            }
        });
    }

    /**
     * Shows the message as a long toast and enables the button again; it serves both local
     * validation failures and failed requests.
     */
    public void onLoginFailed(String error) {
        Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
        loginButton.setEnabled(true);
    }

    /**
     * The same email and password rules as SignupActivity.
     */
    public boolean validate() {
        // Starts true and each failing check sets it false without returning early, so every call
        // sets or clears the error on both fields.
        boolean valid = true;

        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailText.setError("enter a valid email address");
            valid = false;
        } else {
            // Clearing removes a mark left by an earlier failed attempt.
            emailText.setError(null);
        }

        // Length must be 4 to 10 inclusive: 3 characters fail, 4 and 10 pass, 11 fail.
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            passwordText.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            passwordText.setError(null);
        }

        return valid;
    }
}
