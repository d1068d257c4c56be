/*
 * Stand-in for the GifView of the gifprogressbar library (not served by a registry): a plain
 * ImageView that shows the drawable it is given, without animating it.
 */
package lal.adhish.gifprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
