/*
 * Backs the paginated results list with one row type per finished tip and one footer row at
 * position results.size(), which exists only while isLoadingAdded is set. The host appends pages
 * with addAll, adds or removes the footer around each page request, and calls showRetry after a
 * failed page. The footer then shows errorMsg in place of the spinner, and a tap on it puts the
 * spinner back and asks the callback to load the page again.
 */
package com.zalriro.livebettinggoal.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalriro.livebettinggoal.R;
import com.zalriro.livebettinggoal.models.Result;
import com.zalriro.livebettinggoal.utils.PaginationAdapterCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of finished tips, and while more pages follow one footer row that shows loading, or the
 * error text of a failed page with a retry on tap.
 */
public class TipsResultsPaginationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM = 0;
    private static final int LOADING = 1;

    private final Context context;
    private final PaginationAdapterCallback callback;
    private final List<Result> results = new ArrayList<>();
    private boolean isLoadingAdded = false;
    private boolean retryPageLoad = false;
    private String errorMsg;

    public TipsResultsPaginationAdapter(Context context, PaginationAdapterCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        // Five rows give 6 with the footer and 5 without it.
        return isLoadingAdded ? results.size() + 1 : results.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The one position past the last row is the footer; when the footer is absent that
        // position lies outside the item count.
        return position == results.size() ? LOADING : ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == ITEM ? R.layout.item_result : R.layout.item_loading;
        // ViewHolder is abstract, so an empty anonymous subclass is enough; each bind looks its
        // views up by id.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (getItemViewType(position) == ITEM) {
            Result result = results.get(position);
            ((TextView) view.findViewById(R.id.tip)).setText(result.getTip());
            ((TextView) view.findViewById(R.id.date)).setText(result.getCreatedAt());
            ((TextView) view.findViewById(R.id.result)).setText(result.getResult());
        } else {
            TextView error = view.findViewById(R.id.loadmore_error);
            // retryPageLoad decides which of the spinner and the error text shows, and exactly one
            // of them is visible.
            view.findViewById(R.id.loadmore_progress).setVisibility(retryPageLoad ? View.GONE : View.VISIBLE);
            error.setVisibility(retryPageLoad ? View.VISIBLE : View.GONE);
            error.setText(errorMsg);
            // Switching back to the spinner before calling the host makes the footer show loading
            // while the page is asked for again.
            error.setOnClickListener(v -> {
                showRetry(false, null);
                callback.retryPageLoad();
            });
        }
    }

    public void addAll(List<Result> moreResults) {
        // New rows go in at the old size, ahead of any footer: with 5 rows and the footer, adding
        // 2 puts them at 5 and 6 and moves the footer to 7.
        int start = results.size();
        results.addAll(moreResults);
        notifyItemRangeInserted(start, moreResults.size());
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        // The footer's position equals the row count.
        notifyItemInserted(results.size());
    }

    public void removeLoadingFooter() {
        // The flag check keeps a second call from reporting a removal that did not happen.
        if (isLoadingAdded) {
            isLoadingAdded = false;
            notifyItemRemoved(results.size());
        }
    }

    public void showRetry(boolean show, String errorMsg) {
        retryPageLoad = show;
        this.errorMsg = errorMsg;
        // Without the footer its position does not exist, so only the stored state changes and the
        // next footer bind picks it up.
        if (isLoadingAdded) {
            notifyItemChanged(results.size());
        }
    }
}
