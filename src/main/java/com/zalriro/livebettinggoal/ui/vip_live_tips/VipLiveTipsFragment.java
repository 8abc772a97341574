/*
 * Shows VIP live tips in a plain list, fetched in one request that carries the token saved in
 * shared preferences. With no connectivity it shows only a tappable no-network panel. A failed
 * request shows a server-error panel. If the reply says the user is unauthenticated or the
 * subscription has expired, it also clears the token, leaves the VIP topic and opens the login
 * screen. Pulling down, or tapping the panel, detaches and reattaches the fragment, so the view
 * and the request run again.
 */
package com.zalriro.livebettinggoal.ui.vip_live_tips;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalriro.livebettinggoal.LoginActivity;
import com.zalriro.livebettinggoal.R;
import com.zalriro.livebettinggoal.config.Config;
import com.zalriro.livebettinggoal.ui.VipTipsActivity;
import com.zalriro.livebettinggoal.utils.NetworkUtil;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipLiveTipsFragment extends Fragment {
    private VipLiveTipsAdapter vipLiveTipsAdapter;
    private SpinKitView spinKitView;
    private SharedPreferences pref;
    private FrameLayout no_network;
    private TextView no_network_text;

    public View onCreateView
            (LayoutInflater inflater,
             ViewGroup container,
             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_live_tips, container, false);
        ((VipTipsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((VipTipsActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        spinKitView = v.findViewById(R.id.spin_kit);
        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        no_network = v.findViewById(R.id.no_network);
        no_network_text = v.findViewById(R.id.no_network_text);
        //fetch auth_token from shared preferences
        try {
            // The "MyPref" file holds auth_token; it is read here for the request header and
            // cleared by logout.
            pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        } catch (Exception e) {
        }

        //refresh fragment when pulled down
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        spinKitView.setVisibility(View.VISIBLE);
                        refreshFragment();
                    }
                }
        );

        //check for network connectivity
        if (NetworkUtil.hasNetwork(getContext())) {
            //get view
            final ListView listView = v.findViewById(R.id.matches);
            //use view model class to store data
            ArrayList<VipLiveTipsViewModel> vipTips = new ArrayList<VipLiveTipsViewModel>();
            //initialize adapter
            vipLiveTipsAdapter = new VipLiveTipsAdapter(getContext(), 0, vipTips);
            //fetch vip tips
            String vip_token = pref.getString("auth_token", "");
            // The false argument leaves the library's no-response workaround off; 80 and 443 are
            // the HTTP and HTTPS ports.
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            client.addHeader("Authorization", "Bearer " + vip_token);
            client.addHeader("Content-Type", "application/json");
            client.addHeader("X-Requested-With", "XMLHttpRequest");
            // The callbacks fire later; by then the list view has the adapter set below, so addAll
            // updates the list on screen.
            client.get(Config.base_url + "/vipLiveTip", new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    //if err response code
                    no_network_text.setText(R.string.server_error);
                    showNoNetwork();
                    //get response message
                    String err_msg = null;
                    // err_msg is set only from a JSON body with a message field. A null body,
                    // non-JSON text or a missing field leaves it null, which matches neither check
                    // below, so only the error panel shows.
                    if (responseString != null) {
                        try {
                            JSONObject response = new JSONObject(responseString);
                            err_msg = response.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The server's exact messages are compared. Only these two log the user out,
                    // each with its own toast, and the expiry toast stays up longer.
                    if ("Unauthenticated.".equals(err_msg)) {
                        //remove auth token from sp
                        logout();
                        //message
                        Toast.makeText(getActivity().getApplicationContext(), "Please login", Toast.LENGTH_SHORT).show();
                    } else if ("Your subscription has expired".equals(err_msg)) {
                        //remove auth token from sp
                        logout();
                        //message
                        Toast.makeText(getActivity().getApplicationContext(), "Your subscription has expired", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    //stop progress
                    spinKitView.setVisibility(View.GONE);
                    // The spinner is already hidden, so a body that fails to parse just leaves the
                    // list empty.
                    try {
                        //convert json string to array
                        JSONArray jArray = new JSONArray(responseString);
                        //convert json array to list of tips
                        ArrayList<VipLiveTipsViewModel> fetchedTips = VipLiveTipsViewModel.fromJson(jArray);
                        //display tips
                        vipLiveTipsAdapter.addAll(fetchedTips);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            //put fetched results into list view object
            listView.setAdapter(vipLiveTipsAdapter);
        } else {
            // No request is made in this branch.
            showNoNetwork();
        }

        return v;
    }

    private void logout (){
        //remove active token
        SharedPreferences.Editor editor = pref.edit();
        // Writing null removes the key, so the next getString falls back to its default.
        editor.putString("auth_token", null);
        editor.apply();
        //unsubscribe from vip topic
        FirebaseMessaging.getInstance().unsubscribeFromTopic("vip");
        //redirect to login page
        startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
    }

    private void showNoNetwork () {
        spinKitView.setVisibility(View.GONE);
        no_network.setVisibility(View.VISIBLE);
        // Tapping the panel retries by rebuilding the whole fragment.
        no_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinKitView.setVisibility(View.VISIBLE);
                refreshFragment();
            }
        });
    }

    private void refreshFragment() {
        // Reload current fragment
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        // Detaching and then attaching tears the view down and recreates it, so onCreateView runs
        // again with a fresh adapter and a new request.
        ft.detach(VipLiveTipsFragment.this).attach(VipLiveTipsFragment.this).commit();
    }
}
