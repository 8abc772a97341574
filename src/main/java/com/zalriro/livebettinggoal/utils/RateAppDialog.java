/*
 * Chains a set of rating dialogs. openDialog asks for a star rating, and its Submit button sends
 * four or more stars to rateOnPlayStoreDialog and anything lower to feedBackDialog. Those lead to
 * rateApp, which opens the store listing, and to sendFeedback, which starts an email with device
 * details appended. Every dialog is non-cancelable, and its buttons store the outcome in the
 * MyPref preferences: hasRateApp is set to true on rating, sending feedback or cancelling, and
 * counter is reset to 0 on Later.
 */
package com.zalriro.livebettinggoal.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalriro.livebettinggoal.R;

public class RateAppDialog {

    /**
     * Mode automatic adds a Later button and a longer prompt; any other mode shows only Submit and
     * Cancel with the short prompt. mode is compared with equals, so a null mode throws
     * NullPointerException.
     */
    public static void openDialog(String mode, Context context) {
                                  
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        String description="Please select your ratings";

        // Inflated with no parent because the dialog takes the view later through setView.
        View mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rating, null);
        RatingBar ratingBar = mView.findViewById(R.id.ratingBar);
        TextView rating_description = mView.findViewById(R.id.rating_description);

        if (mode.equals("automatic")){
            mBuilder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences MyPref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = MyPref.edit();
                    // Later only resets counter to 0 and leaves hasRateApp untouched, unlike
                    // Cancel.
                    editor.putInt("counter",0);
                    editor.apply();
                    dialog.dismiss();
                }
            });
            description="It seems you've been using live betting goal for a while now, would you mind taking a moment to rate it?";

        }

        mBuilder.setTitle("Rate App");

        mBuilder.setMessage(description);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // The rating is truncated to an int, so 3.5 stars shows the text for 3. A rating
                // of 0, or any value outside 1 to 5, clears the text.
                switch ((int) ratingBar.getRating()) {
                    case 1:
                        rating_description.setText(R.string.rating_very_bad);
                        break;
                    case 2:
                        rating_description.setText(R.string.rating_not_good);
                        break;
                    case 3:
                        rating_description.setText(R.string.rating_quite_ok);
                        break;
                    case 4:
                        rating_description.setText(R.string.rating_very_good);
                        break;
                    case 5:
                        rating_description.setText(R.string.rating_excellent);
                        break;
                    default:
                        rating_description.setText("");
                }
            }
        });

        mBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // For example, 4.0 or 4.5 stars lead to the store prompt and 3.5 leads to the
                // feedback form. This button writes no preference itself and leaves that to the
                // next dialog.
                if (ratingBar.getRating()>=4.0)
                {
                    rateOnPlayStoreDialog(context);
                }else {
                    feedBackDialog(context);
                }

            }
        });

        mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel records hasRateApp as true, the same flag that finishing the store prompt
                // or the feedback form sets.
                SharedPreferences MyPref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = MyPref.edit();
                editor.putBoolean("hasRateApp",true);
                editor.apply();
                dialog.dismiss();
            }
        });

        // Back presses and taps outside do not close the dialog, so the user has to pick one of
        // its buttons.
        mBuilder.setCancelable(false);

        mBuilder.setView(mView);

        mBuilder.show();

    }

    public static void feedBackDialog( Context context) {

            // Builds the feedback form in code: one four-line EditText with side margins inside a
            // vertical LinearLayout, which becomes the dialog's custom view.
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(40, 15, 40, 0);

            final EditText feedback_message = new EditText(context);
            feedback_message.setLines(4);
            feedback_message.setBackgroundResource(R.drawable.feedback_text_input);

            feedback_message.setHint("Write your feedback");
            feedback_message.setTextSize(16);
            feedback_message.setHintTextColor(Color.parseColor("#252525"));
            feedback_message.setTextColor(Color.parseColor("#060606"));
            feedback_message.setGravity( Gravity.TOP);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);

            feedback_message.setLayoutParams(params);

            layout.addView(feedback_message, layoutParams);
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);


            mBuilder.setTitle("Send Feedback");
            mBuilder.setMessage("We are sorry for the unpleasant experience \ud83d\ude22. Please tell us where we can improve");

            mBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences MyPref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = MyPref.edit();
                    editor.putBoolean("hasRateApp",true);
                    editor.apply();
                    // The preference is written before sendFeedback, so it stays set even if the
                    // user then abandons the email.
                    sendFeedback(context,String.valueOf(feedback_message.getText()));
                }
            });

            mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences MyPref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = MyPref.edit();
                editor.putBoolean("hasRateApp",true);
                editor.apply();
                dialog.dismiss();
                }
            });

        mBuilder.setNeutralButton("Change Ratings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Change Ratings reopens the rating dialog in automatic mode, so it has a Later
                // button whichever mode opened the first dialog.
                openDialog("automatic", context);
            }
        });

        mBuilder.setCancelable(false);

        mBuilder.setView(layout);

        mBuilder.show();
    }

    public static void rateOnPlayStoreDialog(Context context) {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle("Rate on playstore");

        mBuilder.setMessage("Can you spare another minute to rate the app on Playstore, Your feedback means a lot");

        mBuilder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences MyPref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = MyPref.edit();
                editor.putBoolean("hasRateApp",true);
                editor.apply();
                rateApp(context);
            }
        });

        mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences MyPref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = MyPref.edit();
                editor.putBoolean("hasRateApp",true);
                editor.apply();
                dialog.dismiss();
            }
        });

        mBuilder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences MyPref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = MyPref.edit();
                editor.putInt("counter",0);
                editor.apply();
                dialog.dismiss();
            }
        });

        mBuilder.setCancelable(false);

        mBuilder.show();
    }

    public static void rateApp(Context context) {
        // setPackage limits the intent to the store app. If that app is missing,
        // ActivityNotFoundException sends the same link to any app that can view it.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.zalriro.livebettinggoal");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.setPackage("com.android.vending");

        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.zalriro.livebettinggoal")));
        }
    }

    static void sendFeedback(Context context,String feedback) {
        // body stays null if the package lookup fails. The email then carries no text, and the
        // typed feedback is left out as well.
        String body = null;
        try {
            // The typed feedback comes first, followed by a marker line, then the OS release, the
            // app versionName, and the device brand, model and manufacturer.
            body = (feedback+"\n\n\n<---Please don't remove the information below--->\n Device OS: Android \n Device OS version: " +
                    Build.VERSION.RELEASE + "\n App Version: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "\n Device Brand: " + Build.BRAND +
                    "\n Device Model: " + Build.MODEL + "\n Device Manufacturer: " + Build.MANUFACTURER);
        } catch (PackageManager.NameNotFoundException e) {
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent .setType("plain/text");
        sendIntent .putExtra(Intent.EXTRA_EMAIL, new String[] { "support@feedback.example" });
        sendIntent .putExtra(Intent.EXTRA_SUBJECT, "Feedback from android app");
        sendIntent .putExtra(Intent.EXTRA_TEXT,body);

        try {
            // The intent is first bound to a single mail app package. If that app isn't installed,
            // the type becomes message/rfc822 and the package is cleared, so the chooser lists any
            // email client.
            sendIntent .setPackage("com.google.android.gm");
            context.startActivity(sendIntent );
        }catch (android.content.ActivityNotFoundException ex) {
            sendIntent .setType("message/rfc822");
            sendIntent .setPackage(null);
            context.startActivity(Intent.createChooser(sendIntent , "Choose an Email client"));
        }
    }

}
