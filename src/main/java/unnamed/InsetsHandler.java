/*
 * Applies window insets to a view in the way its action code selects. Only action 14 does
 * anything; any other code leaves the view as it is.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Window insets of a view of the activity; the action picks how they are applied. */
public final class InsetsHandler implements OnApplyWindowInsetsListener {

    private final Activity activity;
    private final int action;

    public InsetsHandler(Activity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (action) {
            case 14: {
                // The view sits above the system bars: their insets become its margins.
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // The top margin stays as it was, while left, right and bottom follow the system
                // bars. setLayoutParams then requests a new layout.
                params.setMargins(bars.left, params.topMargin, bars.right, bars.bottom);
                view.setLayoutParams(params);
            } break;
        }
        // The insets are returned unconsumed, so children still receive them.
        return insets;
    }
}
