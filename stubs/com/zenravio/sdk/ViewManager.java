/*
 * Stand-in for the account/login SDK that hosts SendVerification (not in this tree; a sign-in
 * service). Plain replacement with only the members SendVerification calls.
 */
package com.zenravio.sdk;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The login activity's stack of screens; only the top one is visible.
 */
public class ViewManager {
    private static ViewManager instance;
    private final Activity activity;
    /** Top last. */
    public final List<View> views = new ArrayList<>();

    private ViewManager(Activity activity) {
        this.activity = activity;
    }

    public static ViewManager getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) instance = new ViewManager(activity);
        return instance;
    }

    public void popView() {
        if (views.isEmpty()) return;
        views.remove(views.size() - 1).setVisibility(View.GONE);
        if (!views.isEmpty()) views.get(views.size() - 1).setVisibility(View.VISIBLE);
    }

    public void clear() {
        for (View v : views) v.setVisibility(View.GONE);
        views.clear();
    }
}
