/*
 * Shows VIP live tip results as a paged RecyclerView list, fetched one page at a time through
 * LbgService. onCreateView builds the list and calls loadFirstPage. The scroll listener raises
 * currentPage and calls loadNextPage, and both loads build their request in
 * callVipLiveTipResultApi. That method records the request in pendingCall so onDestroyView can
 * cancel it. currentPage, isLoading, isLastPage and TOTAL_PAGES are shared by the listener and the
 * response callbacks, while swipe refresh and a tap on the error view both rebuild the view
 * through refreshFragment, which starts again at page one.
 */
package com.zalriro.livebettinggoal.ui.vip_live_tips_results;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalriro.livebettinggoal.LoginActivity;
import com.zalriro.livebettinggoal.R;
import com.zalriro.livebettinggoal.api.LbgApi;
import com.zalriro.livebettinggoal.api.LbgService;
import com.zalriro.livebettinggoal.models.Result;
import com.zalriro.livebettinggoal.models.TipsResults;
import com.zalriro.livebettinggoal.ui.TipsResultsPaginationAdapter;
import com.zalriro.livebettinggoal.ui.VipTipsActivity;
import com.zalriro.livebettinggoal.utils.NetworkUtil;
import com.zalriro.livebettinggoal.utils.PaginationAdapterCallback;
import com.zalriro.livebettinggoal.utils.PaginationScrollListener;
import com.github.ybq.android.spinkit.SpinKitView;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VipLiveTipsResultsFragment extends Fragment implements PaginationAdapterCallback {

    private static final String TAG = "VipLiveTipsResults";

    private TipsResultsPaginationAdapter adapter;
    private LinearLayoutManager linearLayoutManager;

    private FrameLayout error_layout;
    private TextView error_layout_text;
    private SharedPreferences pref;
    private SpinKitView spinKitView;

    private static final int PAGE_START = 1;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Static, so one value is shared by every instance of this fragment and kept across rebuilds;
     * it starts at 5 and is replaced in fetchResults by the last page number of each successful
     * response.
     */
    private static int TOTAL_PAGES = 5;
    private int currentPage = PAGE_START;
    /**
     * The request in flight, cancelled when the view is destroyed so that its answer can't reach
     * the rebuilt one.
     */
    private Call<TipsResults> pendingCall;

    private LbgService lbgService;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_live_tips_results, container, false);

       //get fragment toolbar
        ((VipTipsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((VipTipsActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        spinKitView=view.findViewById(R.id.spin_kit);

        final SwipeRefreshLayout mySwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        RecyclerView recyclerView = view.findViewById(R.id.matches);
        error_layout = view.findViewById(R.id.no_network);
        error_layout_text =view.findViewById(R.id.no_network_text);
        // The adapter is given this fragment as its PaginationAdapterCallback, whose retryPageLoad
        // here requests the current page again.
        adapter = new TipsResultsPaginationAdapter(getContext(),this);

        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);

        // isLoading is set before the request and cleared only when a next page arrives
        // successfully or page one is loaded again, so the listener does not start another load
        // while one is pending.
        recyclerView.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                isLoading = true;
                // Incremented before loadNextPage because callVipLiveTipResultApi reads
                // currentPage when it builds the call.
                currentPage += 1;

                loadNextPage();
            }

            @Override
            public int getTotalPageCount() {
                return TOTAL_PAGES;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        mySwipeRefreshLayout.setOnRefreshListener(
                () -> {

                    spinKitView.setVisibility(View.VISIBLE);
                    // Refreshing rebuilds the whole view, so a new adapter is made and page one is
                    // requested again.
                    refreshFragment();

                });

        // The service must exist before loadFirstPage runs, because callVipLiveTipResultApi calls
        // it.
        lbgService = LbgApi.getClient(this.getContext()).create(LbgService.class);

        loadFirstPage();
        try {
            // handleResponseError uses these preferences to clear the auth token on an
            // unauthenticated reply; any exception here is swallowed and leaves pref unchanged.
            pref = this.getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        } catch (Exception w) {
            // do nothing
        }
        return view;

    }

    /**
     * Load Initial data from API
     */
    private void loadFirstPage() {
        hideErrorView();

        // These fields belong to the fragment instance, which survives refreshFragment, so they
        // are reset here so paging starts at page one with no load counted as pending.
        currentPage = PAGE_START;
        isLastPage = false;
        isLoading = false;

        callVipLiveTipResultApi().enqueue(new Callback<TipsResults>() {
            @Override
            public void onResponse(Call<TipsResults> call, Response<TipsResults> response) {
                // Got data. Send it to adapter
                hideErrorView();

                if(response.isSuccessful()) {

                    List<Result> results = fetchResults(response);
                    spinKitView.setVisibility(View.GONE);
                    adapter.addAll(results);

                    // The footer is added only when more pages follow; otherwise paging stops.
                    if (currentPage < TOTAL_PAGES) adapter.addLoadingFooter();
                    else isLastPage = true;

                } else {
                    spinKitView.setVisibility(View.GONE);
                    if(response.errorBody()!=null){
                        handleResponseError(response);
                    }
                }
            }

            @Override
            public void onFailure(Call<TipsResults> call, Throwable t) {
                // A call cancelled by onDestroyView ends here, so its failure does not touch the
                // views of a destroyed layout.
                if (call.isCanceled()) return;
                t.printStackTrace();
                showErrorView(t);
            }
        });
    }

    /**
     * @param response extracts List<{@link Result}> from response
     */
    private List<Result> fetchResults(Response<TipsResults> response) {
        TipsResults tipsResults = response.body();
        // Every successful response updates the page count. For example, lastPage 3 gives a
        // loading footer after pages 1 and 2; after page 3 the test 3 < 3 fails, so isLastPage
        // becomes true and scrolling stops asking for pages.
        TOTAL_PAGES = tipsResults.getLastPage();
        return tipsResults.getData();
    }

    /**
     * @param response
     * Pop up message error to show user
     */
    private void handleResponseError(Response response) {
        // error_message stays null when the body is not JSON or has no message field, which leads
        // to the generic branch below.
        String error_message = null;
        try {
            JSONObject jObjError = new JSONObject(response.errorBody().string());
            error_message = jObjError.getString("message");

        } catch (JSONException|IOException e) {
            e.printStackTrace();
        }
        // The messages are matched exactly, including the trailing period. An unauthenticated
        // reply clears the stored auth_token and opens LoginActivity.
        if ("Unauthenticated.".equals(error_message)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("auth_token", null);
            editor.apply();
            Intent loginIntent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
            startActivity(loginIntent);
            Toast.makeText(getActivity().getApplicationContext(), "Please login", Toast.LENGTH_SHORT).show();
        } else if ("Your subscription has expired".equals(error_message)) {
            Toast.makeText(getActivity().getApplicationContext(), "Your subscription is expired", Toast.LENGTH_LONG).show();
        } else {
            // error body could not be parsed, fall back to a generic message
            if (error_message == null) {
                error_message = getResources().getString(R.string.error_msg_unknown);
            }
            Toast.makeText(getActivity().getApplicationContext(), error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param error Calculate Error response and displays error message to user
     */
    private void showErrorView(Throwable error) {

        spinKitView.setVisibility(View.GONE);

        error_layout.setVisibility(View.VISIBLE);
        error_layout_text.setText(fetchErrorMessage(error));

        error_layout.setOnClickListener(view -> {

            spinKitView.setVisibility(View.VISIBLE);
            refreshFragment();

        });
    }

    /**
     * @param throwable to identify the type of error
     * @return appropriate error message
     */
    private String fetchErrorMessage(Throwable throwable) {
        // Checked in order, so the no-network message wins even when the throwable is a timeout. A
        // timeout while online gets the timeout text, and any other throwable returns the literal
        // unknown and is logged.
        String errorMsg = getResources().getString(R.string.error_msg_unknown);
        if (!NetworkUtil.hasNetwork(getContext())) {
            errorMsg = getResources().getString(R.string.error_msg_no_internet);
        } else if (throwable instanceof SocketTimeoutException) {
            errorMsg = getResources().getString(R.string.error_msg_timeout);
        }else{
            errorMsg = "unknown";
            Log.d(TAG,"fetchErrorMessage: "+throwable);
        }
        return errorMsg;
    }

    /**
     * to refresh fragment
     */
    private void refreshFragment(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        // Detaching and reattaching the same instance runs onDestroyView, which cancels
        // pendingCall. It then runs onCreateView, which makes a new adapter and calls
        // loadFirstPage.
        ft.detach(this).attach(this).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pendingCall.cancel();
    }

    /**
     * to hide error to user
     */
    private void hideErrorView() {
        // The spinner is shown here as well, so each call starts the loading indicator;
        // loadFirstPage hides it again once a response arrives.
        spinKitView.setVisibility(View.VISIBLE);
        error_layout.setVisibility(View.GONE);
    }

    /**
     * Load the next page from API
     */
    private void loadNextPage() {

        callVipLiveTipResultApi().enqueue(new Callback<TipsResults>() {
            @Override
            public void onResponse(Call<TipsResults> call, Response<TipsResults> response) {

                if(response.isSuccessful()) {

                    // The footer is taken away before the new rows are appended, so it can be
                    // added back at the end of the list when more pages remain.
                    adapter.removeLoadingFooter();
                    isLoading = false;

                    List<Result> results = fetchResults(response);
                    adapter.addAll(results);

                    if (currentPage < TOTAL_PAGES) adapter.addLoadingFooter();
                    else isLastPage = true;

                } else {

                    if(response.errorBody()!=null){
                        handleResponseError(response);
                    }
                    // As for a failed request, the footer offers a retry of the same page.
                    adapter.showRetry(true, getResources().getString(R.string.error_msg_unknown));
                }
            }

            @Override
            public void onFailure(Call<TipsResults> call, Throwable t) {
                if (call.isCanceled()) return;
                t.printStackTrace();
                adapter.showRetry(true, fetchErrorMessage(t));
            }
        });
    }

    /**
     * @return perform api call
     */
    private Call<TipsResults> callVipLiveTipResultApi() {
        // The request is built for currentPage as it is at this moment. It replaces any earlier
        // call in pendingCall, so onDestroyView cancels only the latest one.
        return pendingCall = lbgService.getVipLiveTipResult(
                currentPage
        );
    }

    @Override
    public void retryPageLoad() {
        // currentPage is not raised here, so a retry asks again for the page that failed.
        loadNextPage();
    }

}
