package com.zalriro.livebettinggoal.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zalriro.livebettinggoal.LoginActivity;
import com.zalriro.livebettinggoal.R;
import com.zalriro.livebettinggoal.SignupActivity;

/**
 * The VIP page for visitors: what VIP is, the way to sign up and the way to log in.
 */
public class VipActivity extends PageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(R.id.text, R.string.vip_text, null);
        show(R.id.button, R.string.join_vip, v -> startActivity(new Intent(this, SignupActivity.class)));
        show(R.id.link, R.string.link_login, v -> startActivity(new Intent(this, LoginActivity.class)));
    }
}
