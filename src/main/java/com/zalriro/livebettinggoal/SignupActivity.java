/*
 * Registers a VIP account. It checks the form locally, then posts the name, email, both password
 * fields, a payment id and a push token to the register endpoint. On success it stores the
 * returned token, subscribes to the vip topic and opens the VIP tips screen. The payment id comes
 * from the launching intent's extras and is kept in a field and in the "MyPref" preferences until
 * registration succeeds; the push token is fetched asynchronously in onCreate. The login link
 * passes the payment id on to LoginActivity, and server errors come back as JSON and are shown one
 * at a time as a toast.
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {
    private static final String TAG = "SignupActivity";

    EditText nameText;
    EditText emailText;
    EditText passwordText;
    EditText confirmPasswordText;
    Button signupButton;
    TextView loginLink;
    View   progress_bar;

//    declare variable to store our payment id
    String payment_id, firebase_token;
    /**
     * Assigned only when extras are present and again after a successful registration.
     */
    SharedPreferences pref;
    String auth_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // When extras exist but hold no payment_id, getString returns null and that null is what
        // gets stored.
        Bundle bundle =  getIntent().getExtras();
        if(bundle != null){
//           retrieve the paymentId
             payment_id = bundle.getString("payment_id");
//           put it in SharedPrefs for later use
            pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE); // 0 - for private mode
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("payment_id", payment_id);
            editor.apply();
        }


        signupButton = findViewById(R.id.btn_signup);
        emailText = findViewById(R.id.input_email);
        nameText = findViewById(R.id.input_name);
        passwordText = findViewById(R.id.input_password);
        confirmPasswordText = findViewById(R.id.input_confirm_password);
        loginLink = findViewById(R.id.link_login);
        progress_bar = findViewById(R.id.progress_bar);



//        handle signup when the signup button is pressed
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signup();
            }
        });

        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
//                we will make sure the payment id is not null first
                 if(payment_id != null){
                     intent.putExtra("payment_id", payment_id);
                 }

                startActivity(intent);
                // Finishing here means pressing back on the login screen does not return to this
                // sign-up form.
                finish();
            }
        });

        // Completes in the background, so a sign-up submitted before it finishes sends whatever
        // firebase_token holds at that moment.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        firebase_token = task.getResult().getToken();

                    }
                });
    }

    public void signup() {
        Log.d(TAG, "Signup");

        // validate has already marked each bad field; this toast is the same whichever check
        // failed.
        if (!validate()) {
            onSignupFailed("Your information is not valid");
            return;
        }

        // The button stays disabled until onSignupSuccess or onSignupFailed re-enables it, so
        // repeated taps cannot start a second request meanwhile.
        progress_bar.setVisibility(View.VISIBLE);
        signupButton.setEnabled(false);

        String name = nameText.getText().toString();
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        String confirmPassword = confirmPasswordText.getText().toString();


        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("email", email);
        params.put("password", password);
        params.put("password_confirmation", confirmPassword);
        params.put("payment_id", payment_id);
        params.put("notification_token", firebase_token);

        // Ports 80 and 443 are the HTTP and HTTPS ports; the first argument is the library's
        // fixNoHttpResponseException switch, left off.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("X-Requested-With", "XMLHttpRequest");

        client.post(Config.base_url+"/auth/user/register", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The raw body is the fallback: a body {"token":"abc"} yields abc, while a body
                // that is not JSON or lacks a token key is stored whole as auth_token.
                auth_token = response;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    auth_token = jsonObject.getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE); // 0 - for private mode
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("auth_token", auth_token);
                // payment_id is removed only on success, so after a failed attempt it stays stored
                // for the next try.
                editor.remove("payment_id");
                editor.apply();
                progress_bar.setVisibility(View.GONE);
                FirebaseMessaging.getInstance().subscribeToTopic("vip");
                Intent intent = new Intent(SignupActivity.this, VipTipsActivity.class);
                startActivity(intent);
                Toast.makeText(SignupActivity.this, "Welcome to Vip, thank you for subscribing", Toast.LENGTH_SHORT).show();
                // onSignupSuccess finishes this activity, leaving VipTipsActivity, started just
                // above, in front.
                onSignupSuccess();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
//                get the json object which is the value of the errors field in the response since the errors field is a json object also
                JSONObject errors = new JSONObject();
                try {
                    JSONObject response = new JSONObject(responseString);
                     errors = response.getJSONObject("errors");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

                // Keys are tried in the order password, email, payment_id, and only the first one
                // present is shown.
                try {
//            throws exception when key not found
                    String error = errors.getString("password");
                    // Each value is a JSON array read back as its text, so a value ["Too short"]
                    // of 13 characters becomes substring(2, 11), which is Too short.
                    error = error.substring(2, error.length() - 2);
                    onSignupFailed(error);
                } catch (JSONException e) {
                    try {
                        String error = errors.getString("email");
                        error = error.substring(2, error.length() - 2);
                        onSignupFailed(error);
                    } catch (JSONException e2) {
//                        lastly checks for the payment Id
                         try{
//                         trim the first and last two characters since it begins and ends with a square bracket
                            String error = errors.getString("payment_id");
                             error = error.substring(2, error.length() - 2);
                             onSignupFailed(error);
                         }catch (JSONException e3){
                             e3.printStackTrace();
                             // Reached when none of the three keys exists, including when the body
                             // could not be parsed at all.
                             onSignupFailed("An error occurred while processing payment");
                         }
                    }
                }
                // Hidden after every error path; the button was already re-enabled by
                // onSignupFailed.
                progress_bar.setVisibility(View.GONE);
            }
        });
    }


    public void onSignupSuccess() {
        signupButton.setEnabled(true);
        // Reports RESULT_OK with no data to whatever started this screen for a result.
        setResult(RESULT_OK, null);
        finish();
    }

    public void onSignupFailed(String error) {
        Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
        signupButton.setEnabled(true);
    }

    /**
     * All four checks always run, so every bad field shows its error at once instead of only the
     * first one.
     */
    public boolean validate() {
        boolean valid = true;

        String name = nameText.getText().toString();
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        String confirmPassword = confirmPasswordText.getText().toString();

        // The length test alone already rejects an empty name; names of 3 or more characters pass.
        if (name.isEmpty() || name.length() < 3) {
            nameText.setError("at least 3 characters");
            valid = false;
        } else {
            nameText.setError(null);
        }

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailText.setError("enter a valid email address");
            valid = false;
        } else {
            emailText.setError(null);
        }

        // Only the length is checked, 4 to 10 inclusive: abc fails, abcd passes, and an
        // 11-character password fails.
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            passwordText.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            passwordText.setError(null);
        }

        // A mismatch overwrites any length message on the password field, because both errors go
        // to passwordText and the confirm field gets none.
        if(!(password.equals(confirmPassword) )) {
            passwordText.setError("password do not match");
             valid = false;

        }

        return valid;
    }

}
