/*
 * Keeps a set of Android views that share one visibility flag, and applies the flag to each view
 * as it is added and to every registered view on request.
 */
package com.rallaria.gamelet.api;

import android.view.View;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class AppState {
    public boolean visible = true;
    private Set<View> views = Collections.synchronizedSet(new HashSet<View>());

    public void addView(View _view) {
        synchronized (views) {
            views.add(_view);
            applyTo(_view);
        }
    }

    public void removeView(View _view) {
        synchronized (views) {
            views.remove(_view);
        }
    }

    /**
     * Changing visible does nothing to views already added until this runs; the loop holds the
     * set's lock because a synchronized set does not lock its iterators.
     */
    public void applyToAllViews() {
        synchronized (views) {
            for (View v : views) {
                applyTo(v);
            }
        }
    }


    public boolean isEmpty() {
        return views.isEmpty();
    }

    private void applyTo(View _view) {
        _view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
