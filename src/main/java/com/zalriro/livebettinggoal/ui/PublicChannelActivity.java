/*
 * Shows the public channel text, which takes no tap, and a button that opens the channel web page
 * through a view intent.
 */
package com.zalriro.livebettinggoal.ui;

import android.os.Bundle;

import com.zalriro.livebettinggoal.R;

public class PublicChannelActivity extends PageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(R.id.text, R.string.public_channel_text, null);
        show(R.id.button, R.string.public_channel_button, v -> openLink("https://livetips.example/channel"));
    }
}
