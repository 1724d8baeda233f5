/*
 * Runs one view operation chosen by an action code, so it can be posted to a view or a handler.
 * Only action 3 does anything.
 */
package unnamed;

import android.view.View;

import androidx.core.view.ViewCompat;

/** A task on a view; the action picks what it does. */
public final class ViewTask implements Runnable {

    private final View view;
    private final int action;

    public ViewTask(View view, int action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 3:
                // Once the view is attached, the window's insets are dispatched again.
                ViewCompat.requestApplyInsets(view);
                break;
        }
    }
}
