/*
 * Shows the free live tips results as a vertical list that loads one server page at a time.
 * Creating the view builds the list and its scroll listener, then requests page 1. Each later page
 * is requested when the scroll listener asks for more; the currentPage, isLoading and isLastPage
 * fields and the server-reported page count steer this. If page 1 fails, an error panel replaces
 * the list; if a later page fails, the adapter shows a retry row. Pulling down, or tapping the
 * error panel, detaches and reattaches the fragment, which rebuilds the view and starts again from
 * page 1.
 */
package com.zalriro.livebettinggoal.ui.free_live_tips_results;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalriro.livebettinggoal.R;
import com.zalriro.livebettinggoal.api.LbgApi;
import com.zalriro.livebettinggoal.api.LbgService;
import com.zalriro.livebettinggoal.models.Result;
import com.zalriro.livebettinggoal.models.TipsResults;
import com.zalriro.livebettinggoal.ui.TipsResultsPaginationAdapter;
import com.zalriro.livebettinggoal.utils.NetworkUtil;
import com.zalriro.livebettinggoal.utils.PaginationAdapterCallback;
import com.zalriro.livebettinggoal.utils.PaginationScrollListener;
import com.github.ybq.android.spinkit.SpinKitView;

import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Implementing PaginationAdapterCallback lets the adapter's retry row call back into
 * retryPageLoad.
 */
public class FreeLiveTipsResultsFragment extends Fragment implements PaginationAdapterCallback {

    final static private int PAGE_START = 1;
    final static private String TAG = "FreeLiveTipsResults";
    private TipsResultsPaginationAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private SpinKitView spinKitView;
    private FrameLayout error_layout;
    private TextView error_layout_text;
    private LbgService lbgService;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Static, so every instance shares the page count and it keeps the last server-reported value
     * across view rebuilds; each successful response overwrites it before it is compared with
     * currentPage.
     */
    private static int TOTAL_PAGES=5;
    /**
     * The page number the next request asks for. The scroll listener raises it before loading, and
     * a retry reuses it unchanged.
     */
    private int currentPage = PAGE_START;
    /** The request in flight, cancelled when the view goes so that its answer can't reach the next one. */
    private Call<TipsResults> pendingCall;

    public View onCreateView
            (LayoutInflater inflater,
             ViewGroup container,
             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_live_tips_results, container, false);
        spinKitView = v.findViewById(R.id.spin_kit);
        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = v.findViewById(R.id.matches);
        error_layout = v.findViewById(R.id.no_network);
        error_layout_text = v.findViewById(R.id.no_network_text);
        adapter = new TipsResultsPaginationAdapter(getContext(), this);
        recyclerView.setLayoutManager(
                linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false)
        );
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(
                new PaginationScrollListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // Setting isLoading before the request stops the listener from firing again while
                // this page is in flight; only a successful loadNextPage clears it.
                isLoading = true;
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
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    spinKitView.setVisibility(View.VISIBLE);
                    refreshFragment();
                }
        );
        lbgService = LbgApi.getClient(getContext()).create(LbgService.class);
        // Called after lbgService is created, because every request goes through it.
        loadFirstPage();
        return v;
    }

    /**
     * Resets the paging state so that a rebuilt view always starts at page 1, however far the
     * previous view had scrolled.
     */
    private void loadFirstPage(){
        hideErrorView();
        currentPage = PAGE_START;
        isLastPage = false;
        isLoading = false;
        callFreeLiveTipResultApi().enqueue(new Callback<TipsResults>() {
            @Override
            public void onResponse(Call<TipsResults> call, Response<TipsResults> response) {
                // An error status has no body to page through; it fails like a lost connection.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                hideErrorView();
                List<Result> results = fetchResults(response);
                spinKitView.setVisibility(View.GONE);
                adapter.addAll(results);
                // The footer is added only when more pages follow page 1; otherwise page 1 is
                // the last page.
                if(currentPage < TOTAL_PAGES) adapter.addLoadingFooter();
                else isLastPage = true;
            }

            @Override
            public void onFailure(Call<TipsResults> call, Throwable t) {
                // A call cancelled in onDestroyView ends up here, and returning keeps it away from
                // the views of a layout that is already gone.
                if (call.isCanceled()) return;
                t.printStackTrace();
                showErrorView(t);
            }
        });
    }

    private List<Result> fetchResults(Response<TipsResults> response) {
        TipsResults tipsResults = response.body();
        // Each response replaces TOTAL_PAGES with the server's last-page number, so the limit the
        // scroll listener sees follows the latest reply rather than the starting value of 5.
        TOTAL_PAGES = tipsResults.getLastPage();
        return tipsResults.getData();
    }

    private void loadNextPage(){
        callFreeLiveTipResultApi().enqueue(new Callback<TipsResults>() {
            @Override
            public void onResponse(Call<TipsResults> call, Response<TipsResults> response) {
                // An error status has no body to page through; it fails like a lost connection.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // The footer added after the previous page comes off before the new rows are
                // appended, so it never sits between pages.
                adapter.removeLoadingFooter();
                isLoading = false;
                List<Result> results = fetchResults(response);
                adapter.addAll(results);
                // Paging stops once the page just loaded reaches the server's last page. With a
                // last page of 3, page 2 adds a footer and page 3 sets isLastPage.
                if (currentPage < TOTAL_PAGES) adapter.addLoadingFooter();
                else {
                    isLastPage = true;
                }
            }

            @Override
            public void onFailure(Call<TipsResults> call, Throwable t) {
                if (call.isCanceled()) return;
                t.printStackTrace();
                // isLoading stays true here, so scrolling requests nothing more; the retry row's
                // callback runs loadNextPage again for the same currentPage.
                adapter.showRetry(true, fetchErrorMessage(t));
            }
        });
    }

    private Call<TipsResults> callFreeLiveTipResultApi() {
        // Every request is kept in pendingCall, so onDestroyView cancels the latest one, whether
        // it is for the first page or a later one.
        return pendingCall = lbgService.getFreeLiveTipResult(currentPage);
    }

    private String fetchErrorMessage(Throwable throwable) {
        String errorMsg = getResources().getString(R.string.error_msg_unknown);
        // Connectivity is checked first, so a timeout while offline still reports no internet; any
        // other failure, including an HTTP error status, gets the unknown-error message.
        if (!NetworkUtil.hasNetwork(getContext())) {
            errorMsg = getResources().getString(R.string.error_msg_no_internet);
        } else if (throwable instanceof SocketTimeoutException) {
            errorMsg = getResources().getString(R.string.error_msg_timeout);
        }
        return errorMsg;
    }

    private void refreshFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With reordering turned off, the detach and attach run as two real steps, so the view
            // is torn down and built again.
            ft.setReorderingAllowed(false);
        }
        // Detaching destroys the view, which cancels the pending call; attaching runs onCreateView
        // again, which reloads page 1 from scratch.
        ft.detach(FreeLiveTipsResultsFragment.this).attach(FreeLiveTipsResultsFragment.this).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pendingCall.cancel();
    }

    private void showErrorView(Throwable throwable) {
        spinKitView.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        error_layout_text.setText(fetchErrorMessage(throwable));
        // The panel itself acts as the retry button and reloads the whole fragment rather than a
        // single page.
        error_layout.setOnClickListener(v -> {
            spinKitView.setVisibility(View.VISIBLE);
            refreshFragment();
        });
    }

    private void hideErrorView() {
        // Runs both when page 1 starts loading and when it arrives; on arrival the spinner is
        // hidden again straight after.
        spinKitView.setVisibility(View.VISIBLE);
        error_layout.setVisibility(View.GONE);
    }

    @Override
    public void retryPageLoad() {
        // currentPage is not advanced here, because it was already raised when the failed request
        // was made.
        loadNextPage();
    }
}
