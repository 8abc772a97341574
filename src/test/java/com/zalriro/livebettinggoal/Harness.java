package com.zalriro.livebettinggoal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/**
 * Starts the backend stand-in once, with its sample data, on this machine, and points the app at
 * it through the setting that Config reads. Each test closes the activities it opened.
 */
public abstract class Harness {
    public static final Backend BACKEND = start();
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

    /** Left alive, an activity would be recreated by a later test's night mode change. */
    @After
    public void closeAll() {
        for (ActivityController<?> controller : OPENED) controller.pause().stop().destroy();
        OPENED.clear();
    }

    private static Backend start() {
        try {
            Backend backend = new Backend(Paths.get("stubs/backend/tips.txt"));
            System.setProperty("lbg.base_url", backend.url());
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds, while the server answers on its own threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("waited too long", condition.getAsBoolean());
    }

    /** Starts an activity as the system does; closeAll closes it after the test. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The footer row of a list showing one page, as the adapter binds it now. */
    public static View footer(RecyclerView results) {
        RecyclerView.Adapter adapter = results.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(results, adapter.getItemViewType(5));
        adapter.bindViewHolder(holder, 5);
        return holder.itemView;
    }

    /**
     * Pulls the shown list down as a user does and rebuilds it at once, before any answer still on
     * its way arrives; answers the rebuilt list.
     */
    public static RecyclerView refresh(FragmentActivity activity) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        activity.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().executePendingTransactions();
        return activity.findViewById(R.id.matches);
    }
}
