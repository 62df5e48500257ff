package com.dp.ezfolderplayer;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Calls onHold when a touch is held for the long-press time. Taps stay with the view's click
 * listener; the release after a hold is consumed so it does not click.
 */
public class TouchHoldListener implements View.OnTouchListener {

    public interface Callback {
        boolean shouldStart(Object object);

        void onHold(View v, Object object);
    }

    private final View view;
    private final Object tag;
    private final Callback callback;
    private boolean held;
    private final Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            held = true;
            callback.onHold(view, tag);
        }
    };

    public TouchHoldListener(View view, Object tag, Callback callback) {
        this.view = view;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                held = false;
                if (callback.shouldStart(tag)) {
                    view.postDelayed(holdRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.removeCallbacks(holdRunnable);
                if (held) {
                    v.setPressed(false);
                    return true;
                }
                break;
        }
        return false;
    }
}
