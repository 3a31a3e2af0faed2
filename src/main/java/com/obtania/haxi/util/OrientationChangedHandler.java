/*
 * Turns raw rotation degrees into four coarse orientations and calls the listener only when a
 * recognized orientation differs from the last one. The first reading, recognized or not, is
 * stored silently as the baseline. Readings outside every band are ignored.
 */
package com.obtania.haxi.util;

public class OrientationChangedHandler {

	public enum Orientation {
		UNSPECIFIED,
		PORTRAIT,
		LANDSCAPE_LEFT,
		LANDSCAPE_RIGHT
	}

	public interface Listener {
		void onOrientationChanged(Orientation orientation);
	}

	/**
	 * Half-width in degrees of each band: landscape left covers 62..118, landscape right 242..298,
	 * and portrait 332..360 and 0..28.
	 */
	public static final int THRESHOLD_ANGLE = 28;

	private static final String TAG = OrientationChangedHandler.class.getSimpleName();

	private Orientation _previousOrientation = null;
	private Listener _callback;

	public OrientationChangedHandler(Listener callback) {
		_callback = callback;
	}

	public void onOrientationDegreesChanged(final int degrees) {
		final Orientation orientation = getOrientation(degrees);

		final boolean isFirstReading = _previousOrientation == null;
		if (isFirstReading) {
			_previousOrientation = orientation;
		} else {
			// UNSPECIFIED readings never replace the previous orientation, so moving from 0 to 45
			// to 10 fires nothing.
			if (orientation != Orientation.UNSPECIFIED && orientation != _previousOrientation) {

				_callback.onOrientationChanged(orientation);

				_previousOrientation = orientation;
			}
		}
	}


	/**
	 * Values in no band, such as 45 or a negative reading, yield UNSPECIFIED.
	 */
	private static Orientation getOrientation(int degrees) {
		Orientation result = Orientation.UNSPECIFIED;

		if (isLandscapeLeft(degrees))
			result = Orientation.LANDSCAPE_LEFT;

		else if (isLandscapeRight(degrees))
			result = Orientation.LANDSCAPE_RIGHT;

		else if (isPortrait(degrees))
			result = Orientation.PORTRAIT;

		return result;
	}

	private static boolean isLandscapeLeft(int rotation) {
		return rotation >= 90 - THRESHOLD_ANGLE
				&& rotation <= 90 + THRESHOLD_ANGLE;
	}

	private static boolean isLandscapeRight(int rotation) {
		return rotation >= 270 - THRESHOLD_ANGLE
				&& rotation <= 270 + THRESHOLD_ANGLE;
	}

	private static boolean isPortrait(int rotation) {
		return (rotation >= 360 - THRESHOLD_ANGLE && rotation <= 360)
				|| (rotation >= 0 && rotation <= THRESHOLD_ANGLE);
	}
}
