/*
 * Lets the user pick a picture from a camera app or a gallery app, launches the chosen one, and
 * turns the returned result into a File or Uri handed to a Listener. selectImage checks which app
 * kinds can resolve, then shows a two-item dialog or launches the only available kind directly,
 * starting it through the fragment when one was given so that the result comes back there. The
 * host must forward its onActivityResult calls here. The camera path stores its target file in
 * _fileImage, which onSaveInstanceState and onRestoreInstanceState carry across recreation so that
 * a later result still finds it. createThumb is a separate static decoder for downscaled bitmaps.
 */
package com.obtania.haxi.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImagePickerHelper {

	private static final String TAG = ImagePickerHelper.class.getSimpleName();

	/**
	 * Bundle key under which the pending camera output path is saved and restored.
	 */
	public static final String KEY_FILE_PATH = "filepath";

	/**
	 * onActivityResult matches against these two request codes, so the host must pass results
	 * through with the code unchanged.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 8463;
	public static final int REQUEST_CODE_SELECT_GALLERY = 8464;

	/**
	 * Path the camera app is told to write to. It is set by putOutputFile just before a camera
	 * launch and read when the result arrives, and it is null until a camera launch has been
	 * prepared.
	 */
	private File _fileImage;
	private boolean _useFrontCamera;
	private String _title;

	private Activity _activity;
	/**
	 * Null when built from an Activity. When set, activities are started through the fragment so
	 * that the result returns to it.
	 */
	private Fragment _fragment;
	private Listener _listener;

	public ImagePickerHelper(Fragment fragment, Listener listener)
	{
		_listener = listener;
		_fragment = fragment;
		// The activity is taken once here, so the fragment must already be attached when this
		// constructor runs.
		_activity = fragment.getActivity();
	}

	public ImagePickerHelper(Activity activity, Listener listener)
	{
		_listener = listener;
		_activity = activity;
	}

	public void setUseFrontCamera(boolean yes)
	{
		_useFrontCamera = yes;
	}

	public boolean isUsingFrontCamera()
	{
		return _useFrontCamera;
	}

	public void setTitle(String title)
	{
		_title = title;
	}

	public String getTitle()
	{
		return _title;
	}

	public void selectImage()
	{
		PackageManager packageManager = _activity.getPackageManager();

		final Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (_useFrontCamera) {
			// Camera apps that do not read this extra ignore it and open their default camera.
			intentCamera.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
		}

		final Intent intentGallery = new Intent();
		intentGallery.setType("image/*");
		intentGallery.setAction(Intent.ACTION_GET_CONTENT);
		// CATEGORY_OPENABLE limits matches to content that can be opened as a stream.
		intentGallery.addCategory(Intent.CATEGORY_OPENABLE);

		// Flags 0 counts every matching activity. The branches below then either launch nothing,
		// show the dialog, or launch the single available kind directly.
		List<ResolveInfo> resultsCamera = packageManager.queryIntentActivities(intentCamera, 0);
		List<ResolveInfo> resultsGallery = packageManager.queryIntentActivities(intentGallery, 0);

		int numCameras = resultsCamera.size();
		int numGalleries = resultsGallery.size();

		// With neither kind available, only a log line is written, and the listener is never
		// called.
		if (numCameras == 0 && numGalleries == 0) {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "No activities for camera nor gallery. Problem?");
			}
		}
		else if (numCameras > 0 && numGalleries > 0) {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "Both camera and gallery is available.");
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(_activity);
			if (_title != null) {
				dialog.setTitle(_title);
			}

			String fromCamera = _activity.getString(R.string.edit_profile_chooser_select_photo_button_take_photo);
			String fromGallery = _activity.getString(R.string.edit_profile_chooser_select_photo_button_from_gallery);
			// The item order fixes the indexes checked in onClick: 0 is the camera and 1 is the
			// gallery.
			String[] items = { fromCamera, fromGallery };

			dialog.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {

					if (index == 0) {
						// The camera starts only if an output path was obtained. Otherwise the
						// dialog just closes.
						if (putOutputFile(intentCamera)) {
							Intent chooser = Intent.createChooser(intentCamera, null);
							if (_fragment != null) {
								_fragment.startActivityForResult(chooser, REQUEST_CODE_TAKE_PICTURE);
							}
							else {
								_activity.startActivityForResult(chooser, REQUEST_CODE_TAKE_PICTURE);
							}
						}
					}
					else if (index == 1) {
						Intent chooser = Intent.createChooser(intentGallery, null);
						if (_fragment != null) {
							_fragment.startActivityForResult(chooser, REQUEST_CODE_SELECT_GALLERY);
						}
						else {
							_activity.startActivityForResult(chooser, REQUEST_CODE_SELECT_GALLERY);
						}
					}

					dialog.dismiss();
				}

			});

			dialog.show();
		}
		else if (numCameras > 0) {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "Only camera available.");
			}

			if (putOutputFile(intentCamera)) {
				Intent chooser = Intent.createChooser(intentCamera, null);

				if (_fragment != null) {
					_fragment.startActivityForResult(chooser, REQUEST_CODE_TAKE_PICTURE);
				}
				else {
					_activity.startActivityForResult(chooser, REQUEST_CODE_TAKE_PICTURE);
				}
			}
		}
		else if (numGalleries > 0) {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "Only gallery available.");
			}

			Intent chooser = Intent.createChooser(intentGallery, null);
			if (_fragment != null) {
				_fragment.startActivityForResult(chooser, REQUEST_CODE_SELECT_GALLERY);
			}
			else {
				_activity.startActivityForResult(chooser, REQUEST_CODE_SELECT_GALLERY);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored, so the listener hears nothing.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
				// The camera app writes to the EXTRA_OUTPUT path rather than returning data, so
				// success is judged by whether that file now exists.
				if (_fileImage != null && _fileImage.exists()) {
					// Let the gallery know about the new image.
					Intent makePhotoAvailableInPhotoGallery = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri fileUri = Uri.fromFile(_fileImage);
					makePhotoAvailableInPhotoGallery.setData(fileUri);
					// Asks the media scanner to index the new file.
					_activity.sendBroadcast(makePhotoAvailableInPhotoGallery);

					_listener.onImageSelected(_fileImage);
				}
			}
			else if (requestCode == REQUEST_CODE_SELECT_GALLERY) {
				if (data != null) {
					// For gallery picks, the image is the data Uri of the returned intent.
					Uri imageUri = data.getData();
					if (imageUri != null) {
						_listener.onImageSelected(imageUri);
					}
				}
			}
		}
	}

	/**
	 * Without this save and the matching restore, a recreated host would have a null _fileImage,
	 * and the camera result would be dropped by the existence check in onActivityResult.
	 */
	public void onSaveInstanceState(Bundle bundle)
	{
		if (_fileImage != null) {
			String path = _fileImage.getAbsolutePath();
			bundle.putString(KEY_FILE_PATH, path);
		}
	}

	public void onRestoreInstanceState(Bundle bundle)
	{
		if (bundle != null) {
			String path = bundle.getString(KEY_FILE_PATH);
			if (path != null) {
				_fileImage = new File(path);
			}
		}
	}

	/**
	 * The first stream is used up by the bounds-only decode, so a second stream over the same
	 * image supplies the pixels. maxWidth and maxHeight must be positive, because they are
	 * divisors.
	 */
	public static Bitmap createThumb(InputStream streamOne, InputStream streamTwo, int maxWidth, int maxHeight) {
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(streamOne, null, bmOptions);

		int photoWidth = bmOptions.outWidth;
		int photoHeight = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoWidth / maxWidth, photoHeight / maxHeight);

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeStream(streamTwo, null, bmOptions);
		return bitmap;
	}

	/**
	 * Returns whether a target path is now set. The File is only a path, since
	 * createUniqueImageFile creates nothing on disk, and the camera app writes the file there.
	 */
	private boolean putOutputFile(Intent intentCamera) {
		try {
			// Each camera launch replaces the previous target path.
			_fileImage = createUniqueImageFile();
			if (_fileImage != null) {
				// Continue only if the File was successfully created
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_fileImage));

				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "_filePathImage: " + _fileImage.getAbsolutePath());
				}
			}
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage());
		}

		return _fileImage != null;
	}

	private static File createUniqueImageFile() throws IOException {

		// The name is "Haxi-" plus the date and time to the millisecond, so only calls made in the
		// same millisecond share a name.
		final String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.getDefault()).format(new Date());
		final String imageFileName = "Haxi-" + timeStamp + ".jpg";

		// The public Pictures directory can be null, and that case yields a null file. The result
		// of mkdirs is not checked, so an existing directory is fine.
		final File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		File image;
		if (storageDir == null) {
			Log.w(TAG, "storageDir is null");
			image = null;
		}
		else {
			storageDir.mkdirs();

			image = new File(storageDir, imageFileName);
		}

		return image;
	}

	/**
	 * The File overload receives camera results and the Uri overload receives gallery picks.
	 */
	public static interface Listener {
		void onImageSelected(File file);

		void onImageSelected(Uri uri);
	}

}
