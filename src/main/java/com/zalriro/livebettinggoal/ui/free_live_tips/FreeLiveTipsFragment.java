/*
 * Shows the free live tips by fetching the free tips path as a JSON array and appending the rows
 * built by VipLiveTipsViewModel.fromJson to a VipLiveTipsAdapter in a ListView. Each onCreateView
 * checks the network first. Offline it shows the no-network layout at once; a failed request shows
 * that layout with the server_error text. A tap on that layout or a pull-down refresh detaches and
 * attaches this fragment, which rebuilds the view and repeats the check and the request.
 */
package com.zalriro.livebettinggoal.ui.free_live_tips;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalriro.livebettinggoal.R;
import com.zalriro.livebettinggoal.config.Config;
import com.zalriro.livebettinggoal.ui.vip_live_tips.VipLiveTipsAdapter;
import com.zalriro.livebettinggoal.ui.vip_live_tips.VipLiveTipsViewModel;
import com.zalriro.livebettinggoal.utils.NetworkUtil;
import com.github.ybq.android.spinkit.SpinKitView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the free live tips, the start screen of MainActivity. Offline or on a failed request it
 * shows the no-network layout, which reloads the fragment when tapped.
 */
public class FreeLiveTipsFragment extends Fragment {
    /**
     * Each of these fields is replaced whenever onCreateView runs again after a refresh.
     */
    private VipLiveTipsAdapter liveTipsAdapter;
    private SpinKitView spinKitView;
    private FrameLayout no_network;
    private TextView no_network_text;

    public View onCreateView
            (LayoutInflater inflater,
             ViewGroup container,
             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_live_tips, container, false);
        spinKitView = v.findViewById(R.id.spin_kit);
        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        no_network = v.findViewById(R.id.no_network);
        no_network_text = v.findViewById(R.id.no_network_text);

        //refresh fragment when pulled down
        swipeRefreshLayout.setOnRefreshListener(() -> {
            spinKitView.setVisibility(View.VISIBLE);
            refreshFragment();
        });

        // Offline, no request is made and the no-network layout shows with the text it already
        // has.
        if (NetworkUtil.hasNetwork(getContext())) {
            ListView listView = v.findViewById(R.id.matches);
            // Starts empty; the server's rows are appended when the answer arrives.
            liveTipsAdapter = new VipLiveTipsAdapter(getContext(), 0, new ArrayList<VipLiveTipsViewModel>());
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            client.addHeader("X-Requested-With", "XMLHttpRequest");
            // The call returns at once and the handler runs later, so the adapter set below is in
            // place before any rows come.
            client.get(Config.base_url + "/freeLiveTip", new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Only a failed request sets server_error, which tells it from the offline
                    // case.
                    no_network_text.setText(R.string.server_error);
                    showNoNetwork();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // The spinner hides even when parsing fails; the list then stays empty and no
                    // error view shows.
                    spinKitView.setVisibility(View.GONE);
                    try {
                        liveTipsAdapter.addAll(VipLiveTipsViewModel.fromJson(new JSONArray(responseString)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            listView.setAdapter(liveTipsAdapter);
        } else {
            showNoNetwork();
        }
        return v;
    }

    /**
     * Hides the spinner and makes the no-network layout act as a button: a tap shows the spinner
     * and rebuilds the fragment, repeating the network check and the request.
     */
    private void showNoNetwork() {
        spinKitView.setVisibility(View.GONE);
        no_network.setVisibility(View.VISIBLE);
        no_network.setOnClickListener(v -> {
            spinKitView.setVisibility(View.VISIBLE);
            refreshFragment();
        });
    }

    private void refreshFragment() {
        // Detaching and attaching the same fragment destroys and recreates its view, so
        // onCreateView runs again with fresh fields and a new request.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // With reordering off, the detach and attach run as two steps instead of cancelling each
        // other out, which is what rebuilds the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        ft.detach(FreeLiveTipsFragment.this).attach(FreeLiveTipsFragment.this).commit();
    }
}
