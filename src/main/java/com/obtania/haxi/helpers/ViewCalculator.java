package com.obtania.haxi.helpers;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

public class ViewCalculator {

	/**
	 * Rounds to the nearest pixel, e.g. 30 dip on a screen with density 1.5 gives 45 px.
	 */
	public static int convertDipToPixels(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(dip * density);
	}

	/**
	 * The height that keeps the bitmap's aspect ratio when it is shown at the given width.
	 */
	public static int calculateHeightFromAspectRatio(int bitmapWidth, int bitmapHeight, int width) {
		return Math.round((float) width * bitmapHeight / bitmapWidth);
	}

	/**
	 * True when the laid-out text does not show in full: a line is ellipsized, there are more lines
	 * than the view shows, or a line is wider than the view. False before the first layout.
	 */
	public static boolean isTextTruncated(TextView textView) {
		Layout layout = textView.getLayout();
		if (layout == null) {
			return false;
		}
		int lineCount = layout.getLineCount();
		if (lineCount > textView.getMaxLines()) {
			return true;
		}
		int availableWidth = textView.getWidth() - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight();
		for (int line = 0; line < lineCount; line++) {
			if (layout.getEllipsisCount(line) > 0 || layout.getLineWidth(line) > availableWidth) {
				return true;
			}
		}
		return false;
	}
}
