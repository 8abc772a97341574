/*
 * Shows the guidelines text in the shared page layout, with no button, no link and no tap action.
 */
package com.zalriro.livebettinggoal.ui;

import android.os.Bundle;

import com.zalriro.livebettinggoal.R;

public class GuidelinesActivity extends PageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(R.id.text, R.string.guidelines_text, null);
    }
}
