/*
 * Fills the shared page layout with the contact text, which takes no tap, and a button that opens
 * the contact web page in a browser.
 */
package com.zalriro.livebettinggoal.ui;

import android.os.Bundle;

import com.zalriro.livebettinggoal.R;

public class ContactAdminActivity extends PageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(R.id.text, R.string.contact_admin_text, null);
        show(R.id.button, R.string.contact_admin_button, v -> openLink("https://livetips.example/contact"));
    }
}
