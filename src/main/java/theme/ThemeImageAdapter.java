/*
 * Supplies the three theme drawables to a list or grid widget, one ImageView per item, in IMAGES
 * order.
 */
package theme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorsaria.tau.pedometer.R;

/** The theme images of the theme selector, theme 1 first. */
public class ThemeImageAdapter extends BaseAdapter {

    private static final int[] IMAGES = {R.drawable.theme_1, R.drawable.theme_2, R.drawable.theme_3};

    private final Context context;

    public ThemeImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return IMAGES.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the drawable resource id, boxed. A position outside 0 to 2 throws.
        return IMAGES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is an ImageView, and its image is then replaced.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setImageResource(IMAGES[position]);
        view.setAdjustViewBounds(true);
        return view;
    }
}
