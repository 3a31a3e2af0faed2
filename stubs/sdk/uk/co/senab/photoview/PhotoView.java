/*
 * Stand-in for PhotoView 1.x (uk.co.senab.photoview), a zoomable ImageView: here a plain
 * ImageView without pinch zoom.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
