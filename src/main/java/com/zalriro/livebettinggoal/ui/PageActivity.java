package com.zalriro.livebettinggoal.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalriro.livebettinggoal.R;

/**
 * A screen of the shared activity_page layout: a text and, where a screen shows them, a button
 * and a link. Up finishes it.
 */
abstract class PageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    void show(int viewId, int textId, View.OnClickListener listener) {
        TextView view = findViewById(viewId);
        view.setText(textId);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(listener);
    }

    void openLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
