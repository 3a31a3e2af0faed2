/*
 * Shows one person's profile, fetched through Service or restored from saved state, and lets the
 * viewer act on it. _person is the shared model that every render, click handler and server
 * callback reads. onCreate resolves the pid and restores state, onStart fetches the person if none
 * was restored, and refreshView then fills whichever header (driver or passenger) and detail rows
 * apply. Favouriting updates the UI at once and sends the request after a delay, or immediately in
 * onPause. Photo taps either open the image picker and upload for one's own profile, or show a
 * fullscreen image for others. Activity results are used to report favourite and profile-image
 * changes to the caller.
 */
package com.obtania.haxi.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.activities.payment.StartActivity;
import com.obtania.haxi.api.Result;
import com.obtania.haxi.api.Service;
import com.obtania.haxi.api.ServiceRequestListener;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.request.Request;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.FormatHelper;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.ImagePickerHelper;
import com.obtania.haxi.helpers.IntentHelper;
import com.obtania.haxi.helpers.NullHelper;
import com.obtania.haxi.helpers.PayHelper;
import com.obtania.haxi.helpers.ServiceListenerAdapter;
import com.obtania.haxi.helpers.TrackerHelper;
import com.obtania.haxi.helpers.TrackerHelper.Category;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Implementing ImagePickerHelper.Listener lets the picker created in onCreate deliver chosen
 * images back through the onImageSelected(File) and onImageSelected(Uri) overloads.
 */
public class PersonDetailFragment extends Fragment implements ImagePickerHelper.Listener {

	private static final String TAG = PersonDetailFragment.class.getSimpleName();

	/*
	 * Activity parameters
	 */

	/* String */
    public static final String ARGUMENT_PERSON_PID = "pid";
		
	/*
	 * Constants
	 */
	
	private static final boolean ENABLE_HAXI_TIP = true;
	private static final boolean TEST_PAYMENT_RECEIPT = false;
	/**
	 * onActivityResult uses this code to tell a finished vehicle edit apart from picker results;
	 * any other request code is handed to the picker.
	 */
	private static final int REQUEST_CODE_EDIT_VEHICLE = 534;
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_PERSON_INSTANCE_STATE = "person";
	private static final String KEY_WHICH_IMAGE_IS_PICKED_INSTANCE_STATE = "whichimageispicked";
	/**
	 * Values for _whichImageIsPicked; onImageSelected(InputStream) treats any value other than
	 * PROFILE as a vehicle upload.
	 */
	private static final int PICKED_IMAGE_TYPE_PROFILE = 0;
	private static final int PICKED_IMAGE_TYPE_VEHICLE = 1;
	
	/**
	 * Extras of the result intent set in refreshUserInListWhenWeReturn, so the caller can update
	 * its own copy of this person.
	 */
	public static final String EXTRA_PERSON_ID = "pid";
	public static final String EXTRA_IS_FAVOURITED = "isfavourited";
	public static final String EXTRA_NUM_FAVOURITED = "numfavourited";
	/**
	 * Set by refreshListWhenWeReturn. Each setResult call replaces the previous result intent, so
	 * this flag and the favourite extras do not appear in the same result.
	 */
	public static final String EXTRA_DID_CHANGE_PROFILE_IMAGE = "didchangeprofileimage";

	/**
	 * When the pid argument equals this value, onCreate substitutes the stored person's pid and
	 * getPerson calls getUserSelf instead of getPerson.
	 */
	public static final String PID_PERSON_SELF = "myself";
	
	/**
	 * Pixel width and height passed to ImageLoader.loadResizedImage: the large size for the big
	 * header image, the small size for a driver's profile thumbnail.
	 */
	private static final int IMAGE_WIDTH_HEIGHT_LARGE = 480;
	private static final int IMAGE_WIDTH_HEIGHT_SMALL = 160;
	
	/*
	 * Non-static data
	 */

	private boolean _isShowingOwnProfile;

	/**
	 * Favourite state as last loaded from the server. It is set in onGetPerson and from a restored
	 * person, whose pending change was sent when it paused, and is the base for the optimistic
	 * count and for rollback on failure.
	 */
	private int _originalNumFavourited;
	private boolean _originalIsFavourited;
	
	/**
	 * Passed to Service and forwarded the fragment's onStart/onStop, so it brackets the period in
	 * which request callbacks are delivered.
	 */
	private ServiceListenerAdapter _listener;
	private Service _api;
	private ImageLoader _imageLoader;
	private FormatHelper _formatHelper;
	/**
	 * The latest upload of each kind is kept so that starting a new upload of the same kind
	 * cancels the one still in flight.
	 */
	private Request<String> _requestUploadProfileImage;
	private Request<String> _requestUploadVehicleImage;
	/**
	 * Resolved target pid. For one's own profile it comes from storage, not from the argument.
	 * Chat and pay extras use it, and so does getPerson for other users.
	 */
	private String _pid;
	/**
	 * Null until fetched or restored; hasLoaded tests this, and refreshView shows details only
	 * once it is set.
	 */
	private Person _person;
	private ImagePickerHelper _imagePicker;
	/**
	 * Kept in instance state because the picker leaves for another activity, and the fragment may
	 * be recreated before the image comes back.
	 */
	private int _whichImageIsPicked;
	
	// UI
	
	private ImageView _imageViewProfile;
	/**
	 * Assigned in refreshView; it stays null for passengers, who have no vehicle image.
	 */
	private ImageView _imageViewVehicle;
	/**
	 * Computed once in onCreate for rendering; pay() checks the region again at click time.
	 */
	private boolean _showPayButton;
	
	/*
	 * UI
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Parameters
		Bundle args = getArguments();
		// Without this argument, _pid stays null and _isShowingOwnProfile stays false.
		if (args.containsKey(ARGUMENT_PERSON_PID)) {
			String pid = args.getString(ARGUMENT_PERSON_PID);
            // compareTo returns 0 only for equal strings, so only the exact "myself" value selects
            // the own-profile path.
            _isShowingOwnProfile = (pid.compareTo(PID_PERSON_SELF) == 0);
            if (_isShowingOwnProfile) {
                PersistentStorage storage = PersistentStorage.getInstance();
                // This path expects storage to already hold the logged-in person.
                _pid = storage.getPerson().pid;
            } else {
                _pid = pid;
            }
		}
		
		// State
		if (savedInstanceState != null) {
			// The JSON was written by onSaveInstanceState. Having _person set here makes onStart
			// skip the network fetch.
			String json = savedInstanceState.getString(KEY_PERSON_INSTANCE_STATE);
			if (json != null) {
				Gson gson = new Gson();
				_person = gson.fromJson(json, Person.class);
				_originalNumFavourited = _person.numFavourited;
				_originalIsFavourited = NullHelper.booleanValue(_person.isFavourited);
			}
			
			// Defaults to the profile image when the key is absent.
			_whichImageIsPicked = savedInstanceState.getInt(KEY_WHICH_IMAGE_IS_PICKED_INSTANCE_STATE, PICKED_IMAGE_TYPE_PROFILE);
		}

		_showPayButton = PayHelper.isPayAvailableForMyRegion();
		
		// API
		_listener = new ServiceListenerAdapter(this);
		// All server calls in this fragment go through this Service, whose callbacks are routed
		// via _listener.
		_api = new Service(_listener);	
		
		// ImageLoader
		Activity activity = getActivity();
		_imageLoader = new ImageLoader(activity.getApplicationContext());		
		
		// Tools
		_formatHelper = new FormatHelper(getResources());
		
		// ImagePicker
		_imagePicker = new ImagePickerHelper(this, this);
		// savedInstanceState is null on first creation; the picker receives it as is.
		_imagePicker.onRestoreInstanceState(savedInstanceState);
	
		// Without this, onCreateOptionsMenu is never called and the call item would not appear.
		setHasOptionsMenu(true);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view =  inflater.inflate(R.layout.person_detail, container, false);
		
		FontHelper.overrideFonts(getActivity(), (ViewGroup)view);
		
		// Button: Chat
		Button button = (Button)view.findViewById(R.id.button_private_message);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                PersistentStorage storage = PersistentStorage.getInstance();
				// Chat needs a session; without one, a login alert is shown instead.
				if (storage.hasSession()) {
					gotoChat();
				}
				else {
					showAlertBoxNeedsToLoginToContactUser();
				}
			}
		});		

		// Both headers get the same listeners
		View rootPassenger = view.findViewById(R.id.header_passenger);
		View rootDriver = view.findViewById(R.id.header_driver);
		
		// Favourite:
		View root = rootPassenger.findViewById(R.id.root_favourited);
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				favouriteOrUnfavouriteUser();
			}
		});
		
		root = rootDriver.findViewById(R.id.root_favourited);
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				favouriteOrUnfavouriteUser();
			}
		});
		
		// Button: Pay
		button = (Button)rootDriver.findViewById(R.id.button_pay);
		// The pay button exists only in the driver header.
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pay();
			}

		});		
		
		// Large photo
		View imageView = rootPassenger.findViewById(R.id.image_large);
		// What the large image shows depends on the role: the vehicle for drivers and the profile
		// photo for passengers. onClickLargePhoto makes that choice from _person.
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickLargePhoto();
			}
		});
		
		imageView = rootDriver.findViewById(R.id.image_large);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickLargePhoto();
			}
		});
		
		// Small photo
		imageView = rootDriver.findViewById(R.id.image_small);
		// Only the driver header has a small image, which holds the profile photo.
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickSmallPhoto();
			}
		});
		
		return view;
	}
	
	@Override
	public void onStart() {
		
		super.onStart();

		// The listener is started before any request is issued below.
		_listener.onStart();
		
		// Fetch only when nothing was restored. A restored person is shown as saved, without a
		// refetch.
		if (_person == null) {
			getPerson();
		}
		
		// This also runs before loading, and then only hides the details and buttons until
		// onGetPerson renders the person.
		refreshView();
	}

	/**
	 * Each flag marks a request posted on _handler and not yet sent. At most one is true, because
	 * cancelPendingFavOrUnfav clears both before any schedule call.
	 */
	private boolean _hasScheduledFav;
	private boolean _hasScheduledUnfav;
	
	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen sends a pending favourite change at once instead of after the delay.
		// Cancelling first removes the posted runnable, so the request is not sent a second time.
		if (_hasScheduledFav) {
			cancelPendingFavOrUnfav();
			performFavouriteUser();
		}
		else if (_hasScheduledUnfav) {
			cancelPendingFavOrUnfav();
			performUnfavouriteUser();
		}
	}

	@Override
	public void onStop() {
		
		super.onStop();
		
		_listener.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// The picker saves its own state into the same bundle.
		_imagePicker.onSaveInstanceState(outState);
		
		// _person is stored as a Gson JSON string; onCreate parses it back with the same Gson
		// mapping.
		if (_person != null) {
			Gson gson = new Gson();
			String json = gson.toJson(_person);
			outState.putString(KEY_PERSON_INSTANCE_STATE, json);
		}
		
		outState.putInt(KEY_WHICH_IMAGE_IS_PICKED_INSTANCE_STATE, _whichImageIsPicked);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.person_detail_actions, menu);
		
		// onGetPerson invalidates the menu after loading, so this runs again once _person is
		// known.
		boolean showCall = shouldShowCallButton();
		menu.findItem(R.id.action_call).setVisible(showCall);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean handled;

		switch (item.getItemId()) {
			case R.id.action_call:
				makePhonecall();
				handled = true;
				break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	/* Favourite user */
	
	private boolean isShowingSelf() {
		
		// Starting at true lets the own-profile argument decide without a lookup. Otherwise the
		// loaded person's pid is compared with the stored person's, and no stored person means not
		// self. _person must be loaded on that path.
		boolean isSelf = true;
		
		if (!_isShowingOwnProfile) {
            PersistentStorage storage = PersistentStorage.getInstance();
			Person myPerson = storage.getPerson();
			if (myPerson == null) {
				isSelf = false;
			}
			else if (_person.pid.compareTo(myPerson.pid) != 0) {
				isSelf = false;
			}
		}
		
		return isSelf;
	}
	
	/**
	 * Optimistic toggle, computed from the server baseline rather than the current count so
	 * repeated taps cannot drift. Example with original not favourited and count 10: a tap gives
	 * true and 10+1=11, and a second tap gives false and 10+0=10. With original favourited and
	 * count 10: a tap gives false and 10-1=9, and a second tap gives true and 10+0=10.
	 */
	private void favouriteOrUnfavouriteUser() {

		// First update person to refresh UI instantly. Finally send
		// off request to server
		
		if (hasLoaded()) {

			PersistentStorage storage = PersistentStorage.getInstance();
			if (storage.hasSession()) {

				// But not if this is my own profile (i.e. my username)

				boolean isSelf = isShowingSelf();
				if (!isSelf) {

					boolean unfavouriteUser;
					int numFavouritedIncDecrement;

					// A null isFavourited is read through NullHelper before flipping, so the field
					// becomes a definite value.
					_person.isFavourited = !NullHelper.booleanValue(_person.isFavourited);
					
					unfavouriteUser = !_person.isFavourited;

					if (_person.isFavourited) {
						numFavouritedIncDecrement = !_originalIsFavourited ? 1 : 0;
					}
					else {
						numFavouritedIncDecrement = _originalIsFavourited ? -1 : 0;
					}

					_person.numFavourited = _originalNumFavourited + numFavouritedIncDecrement;

					refreshFavouriteIcon();
					
					// Any earlier pending request is cancelled, so only the last state chosen
					// within the delay window is sent.
					if (unfavouriteUser) {
						cancelPendingFavOrUnfav();
						scheduleUnfavouriteUser();
					}
					else {
						cancelPendingFavOrUnfav();
						scheduleFavouriteUser();
					}

					// The optimistic values go into the activity result straight away, so the
					// caller's list reflects them when the user returns.
					refreshUserInListWhenWeReturn();

					animatePostFavMessage(_person.isFavourited);
				}
			}
		}	
	}

	/**
	 * Milliseconds, as postDelayed expects: a 5-second window in which further taps replace the
	 * pending request.
	 */
	private static final int FAV_UNFAV_DELAY = 5000;	
	
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the fragment, so the
	 * delayed runnables run on that thread.
	 */
	private Handler _handler = new Handler();

	private void cancelPendingFavOrUnfav() {

		_hasScheduledFav = false;
		_hasScheduledUnfav = false;
		// removeCallbacksAndMessages(null) clears everything posted to this handler. In this code,
		// that means only the favourite and unfavourite runnables.
		_handler.removeCallbacksAndMessages(null);
	}
	
	private void scheduleFavouriteUser() {
		
		// The flag tells onPause that a send is still outstanding.
		_hasScheduledFav = true;
		
		_handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				performFavouriteUser();
			}
		}, FAV_UNFAV_DELAY);
	}
	
	private void scheduleUnfavouriteUser() {
		
		_hasScheduledUnfav = true;
		
		_handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				performUnfavouriteUser();
			}
		}, FAV_UNFAV_DELAY);
	}

	private void performFavouriteUser() {

		// The flag is cleared before sending, so a later onPause does not send the same change
		// again.
		_hasScheduledFav = false;
		
		TrackerHelper.trackEvent(Category.CoreFunctionality, "Favourite user");
		
		PersistentStorage storage = PersistentStorage.getInstance();
		String authKey = storage.getAuthKey();
		
		_api.addUserToFavourites(authKey, _person.pid, new ServiceRequestListener<Boolean>() {
			
			@Override
			public boolean onRequestFinished(Result<Boolean> result) {

				// On failure, both fields go back to the server baseline and the icon is redrawn,
				// undoing the optimistic change.
				if (!result.isOK()) {

					// Reverse changes
					_person.isFavourited = _originalIsFavourited;
					_person.numFavourited = _originalNumFavourited;
					refreshFavouriteIcon();
				}

				return false;
			}
		});		
	}

	private void performUnfavouriteUser() {

		// Mirrors performFavouriteUser: the flag is cleared, the event is tracked, and a failure
		// restores the baseline.
		_hasScheduledUnfav = false;
		
		TrackerHelper.trackEvent(Category.CoreFunctionality, "Unfavourite user");
		
		PersistentStorage storage = PersistentStorage.getInstance();
		String authKey = storage.getAuthKey();

		_api.removeUserFromFavourites(authKey, _person.pid, new ServiceRequestListener<Boolean>() {

			@Override
			public boolean onRequestFinished(Result<Boolean> result) {

				if (!result.isOK()) {

					// Reverse changes
					_person.isFavourited = _originalIsFavourited;
					_person.numFavourited = _originalNumFavourited;
					refreshFavouriteIcon();
				}

				return false;
			}
		});		
	}
	
	private static final int POST_FAV_ANIMATION_DURATION = 860;
	
	/**
	 * Pops a short message that grows from near zero to span the screen minus 20dp on each side,
	 * then fades out and removes itself. Example: a 1080 px wide screen at density 3 gives a 60 px
	 * margin, so maxWidth is 960. A text 320 px wide then gets scaleTo 3.
	 */
	private void animatePostFavMessage(boolean didFavouriteUser) {

		Context context = getActivity();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		final TextView textView = (TextView)inflater.inflate(R.layout.duur, null);
		FontHelper.overrideFont(context, textView, true, false);

		textView.setText(didFavouriteUser ? R.string.person_details_post_fav_message : R.string.person_details_post_unfav_message);
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		
		final Point size = new Point();
		display.getSize(size);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float marginDp = 20;
		float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, metrics);
		float maxWidth = (float)size.x - 2 * margin;
		
		// With no width cap, measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth returns
		// the text's natural width, the base for scaleTo.
		textView.setMaxWidth(Integer.MAX_VALUE);

		textView.measure(0, 0);
		float width = textView.getMeasuredWidth();
		float scaleTo = maxWidth / width;		
		
		// Add to root view and animate
		
		FrameLayout root = (FrameLayout)getView().findViewById(_person.isDriver ? R.id.header_driver : R.id.header_passenger);
		// The text is added to the header that refreshFavouriteIcon has made visible for this
		// person's role.
		root.addView(textView);
		
		// The 0.5 RELATIVE_TO_SELF pivots make the text grow from its own centre.
		ScaleAnimation animation = new ScaleAnimation(0.01f, scaleTo, 0.01f, scaleTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(POST_FAV_ANIMATION_DURATION);

		final FrameLayout finalRoot = root;
		final float finalScaleTo = scaleTo;;
		animation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// A view Animation does not keep its transform after it ends, so the scale is
				// applied to the view directly to hold the full size during the fade.
				textView.setScaleX(finalScaleTo);
				textView.setScaleY(finalScaleTo);
				
				AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
				// The fade lasts half the grow time: 860 / 2 = 430 ms.
				animation2.setDuration(POST_FAV_ANIMATION_DURATION / 2);
				animation2.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation2) {
						// The view is removed only after the fade, so the header does not keep
						// collecting message views.
						finalRoot.removeView(textView);
					}
				});

				textView.startAnimation(animation2);
			}
		});

		textView.startAnimation(animation);
	}	

	/*
	 * To update the original person object with new property values for isFavourite and numberOfFavourite
	 */
	private void refreshUserInListWhenWeReturn() {
		
		Activity activity = getActivity();

		// The intent carries the pid and the current optimistic favourite state and count. The
		// caller receives it when this activity finishes.
		Intent intent = new Intent();
		intent.putExtra(EXTRA_PERSON_ID, _person.pid);
		intent.putExtra(EXTRA_IS_FAVOURITED, _person.isFavourited);
		intent.putExtra(EXTRA_NUM_FAVOURITED, _person.numFavourited);
		activity.setResult(Activity.RESULT_OK, intent);
	}
	
	/* Photos */

	private void onClickLargePhoto() {
		// In the driver layout the large image is the vehicle; otherwise the large image is the
		// profile photo.
		if (NullHelper.booleanValue(_person.isDriver)) {
			onClickVehiclePhoto();
		}
		else {
			onClickProfilePhoto();
		}		
	}

	private void onClickSmallPhoto() {
		// Passengers have no small image listener, so only drivers reach this branch.
		if (NullHelper.booleanValue(_person.isDriver)) {
			onClickProfilePhoto();
		}
	}
	
	/**
	 * Own profile with no vehicle opens vehicle editing, whose OK result triggers a refetch. Own
	 * profile with a vehicle opens the picker with the rear camera. Anyone else's vehicle photo
	 * opens fullscreen, but only if a URL exists.
	 */
	private void onClickVehiclePhoto() {
		
		boolean isSelf = isShowingSelf();
		if (isSelf) {
			if (_person.vehicle == null) {
				Activity activity = getActivity();
				Context context = activity.getApplicationContext();
				Intent intent = new Intent(context, EditVehicleActivity.class);
				// Starting from the fragment routes the result to this fragment's
				// onActivityResult.
				startActivityForResult(intent, REQUEST_CODE_EDIT_VEHICLE);
			}
			else {
				// Launch image picker where we can choose between camera and gallery
				TrackerHelper.trackEvent(Category.BuildProfile, "Change vehicle photo", "Profile");			
				// Must be set before selectImage, so onImageSelected sends the stream to the
				// vehicle upload.
				_whichImageIsPicked = PICKED_IMAGE_TYPE_VEHICLE;
				_imagePicker.setUseFrontCamera(false);
				_imagePicker.setTitle(getString(R.string.person_details_chooser_change_vehicle_photo_title));
				_imagePicker.selectImage();
			}
		}
		else {
			// Show fullscreen vehicle photo if there is one
			TrackerHelper.trackEvent(Category.Other, "Show fullscreen photo", "Vehicle");
			if (_person.vehicle != null && _person.vehicle.vehiclePictureUrl != null) {
				showFullscreenImage(_person.vehicle.vehiclePictureUrl, _imageViewVehicle);
			}
		}		
	}
	
	private void onClickProfilePhoto() {
		
		boolean isSelf = isShowingSelf();
		if (isSelf) {
			// Launch image picker where we can choose between camera and gallery
			TrackerHelper.trackEvent(Category.BuildProfile, "Change profile photo", "Profile");
			_whichImageIsPicked = PICKED_IMAGE_TYPE_PROFILE;
			// The front camera is the default for profile photos; vehicle photos use the rear one.
			_imagePicker.setUseFrontCamera(true);
			_imagePicker.setTitle(getString(R.string.person_details_chooser_change_profile_photo_title));
			_imagePicker.selectImage();
		}
		else {
			// Show fullscreen profile photo
			TrackerHelper.trackEvent(Category.Other, "Show fullscreen photo", "Profile");
			if (_person.profilePictureUrl != null) {
				showFullscreenImage(_person.profilePictureUrl, _imageViewProfile);
			}
		}
	}

	private void showFullscreenImage(String imageUrl, ImageView thumbnailImageView) {
		// The cast requires the host to be PersonDetailActivity, which performs the fullscreen
		// display.
		PersonDetailActivity activity = (PersonDetailActivity)getActivity();
		activity.showFullscreenImage(imageUrl, thumbnailImageView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, both for vehicle editing and for the picker.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_EDIT_VEHICLE) {
				getPerson();
			}
			else {
				// Image picker
				_imagePicker.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * A missing file is only logged, and no upload starts.
	 */
	@Override
	public void onImageSelected(File file) {
		try {
			InputStream is = new FileInputStream(file);
			onImageSelected(is);
		}
		catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}		
	}
	
	@Override
	public void onImageSelected(Uri imageUri) {

		// The URI is logged only when BuildConstants enables logging.
		if (BuildConstants.IS_LOG_ENABLED)
			Log.d(TAG, "imageUri: " + imageUri);

		try {
			Activity activity = getActivity();
			ContentResolver contentResolver = activity.getContentResolver();
			// Content URIs from a gallery are opened through the ContentResolver, not as files.
			InputStream is = contentResolver.openInputStream(imageUri);
			onImageSelected(is);
		}
		catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void onImageSelected(InputStream stream) {

		// A profile change also sets the result flag before uploading; vehicle uploads leave the
		// result unchanged.
		if (_whichImageIsPicked == PICKED_IMAGE_TYPE_PROFILE) {
			refreshListWhenWeReturn();
			saveProfilePicture(stream);
		}
		else {
			saveVehiclePicture(stream);
		}
	}
	
	// Flags the changed profile image in the activity result
	private void refreshListWhenWeReturn() {
		
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DID_CHANGE_PROFILE_IMAGE, true);
		getActivity().setResult(Activity.RESULT_OK, intent);
	}
	
	private void saveProfilePicture(InputStream stream) {
		PersistentStorage storage = PersistentStorage.getInstance();
		String authKey = storage.getAuthKey();

		// Drivers show their profile photo in the small image and passengers in the large one, so
		// the matching progress bar is shown.
		View root = getView().findViewById(_person.isDriver ? R.id.header_driver : R.id.header_passenger);
		final View progressbar = root.findViewById(_person.isDriver ? R.id.progressbar_small : R.id.progressbar_large);
		progressbar.setVisibility(View.VISIBLE);
		
		// Cancel any previous upload
		if (_requestUploadProfileImage != null) {
			// Only one profile upload runs at a time; the stored request handle is replaced below.
			_requestUploadProfileImage.cancel();
		}
		
		_requestUploadProfileImage = _api.updateProfilePicture(authKey, stream, new ServiceRequestListener<String>() {
			
			@Override
			public boolean onRequestFinished(Result<String> result) {
				// The URL is updated only on an OK result that carries a value. The progress bar
				// is hidden in every case.
				if (result.isOK()) {

					if (result.hasResult()) {
						
						String newProfilePictureUrl = result.result;
						
						// Update profile picture in our own Person as well
                        PersistentStorage storage = PersistentStorage.getInstance();
						// The stored copy of one's own person gets the new URL too and is saved
						// back through setPerson.
						Person myPerson = storage.getPerson();
						if (myPerson != null) {
							myPerson.profilePictureUrl = newProfilePictureUrl;
							storage.setPerson(myPerson);
						}
						
						_person.profilePictureUrl = newProfilePictureUrl;
						// refreshView reloads the profile image from the new URL.
						refreshView();
					}
				}
				
				progressbar.setVisibility(View.GONE);
				
				return false;
			}
		});
	}
	
	private void saveVehiclePicture(InputStream stream) {
		// Only available for own profile
		PersistentStorage storage = PersistentStorage.getInstance();
		String authKey = storage.getAuthKey();
		assert _person.isDriver;

		// The vehicle image is the large one in the driver header, so the large progress bar is
		// used.
		View root = getView().findViewById(R.id.header_driver);
		final View progressbar = root.findViewById(R.id.progressbar_large);
		progressbar.setVisibility(View.VISIBLE);
		
		// Cancel any previous upload
		if (_requestUploadVehicleImage != null) {
			_requestUploadVehicleImage.cancel();
		}

		_requestUploadVehicleImage = _api.updateVehiclePicture(authKey, stream, new ServiceRequestListener<String>() {
			
			@Override
			public boolean onRequestFinished(Result<String> result) {
				if (result.isOK()) {
					if (result.hasResult()) {
						String newVehiclePictureUrl = result.result;
						
						// Update vehicle picture in our own Person as well
						Person myPerson = PersistentStorage.getInstance().getPerson();
						// The stored person's vehicle URL is changed only when both that person
						// and its vehicle exist.
						if (myPerson != null && myPerson.vehicle != null) {
							myPerson.vehicle.vehiclePictureUrl = newVehiclePictureUrl;
						}
						
						// Update the displayed person so the new picture replaces the placeholder
						if (_person.vehicle != null) {
							_person.vehicle.vehiclePictureUrl = newVehiclePictureUrl;
						}
						
						// Redraws so that the new vehicle URL replaces the placeholder drawable.
						refreshView();
					}
				}
				progressbar.setVisibility(View.GONE);
				
				return false;
			}
		});
	}

	// Chat - accessible from both passenger and driver profile
	private void gotoChat() {
		// Chat is keyed by _pid. The title is added only once the person has loaded.
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("pid", _pid);
		if (_person != null) {
			intent.putExtra("title", _person.toString());
		}		
		startActivity(intent);
	}
	
	private boolean hasLoaded() {
		return _person != null;
	}
	
	/**
	 * Logged-in viewers always see the profile. Logged-out viewers see it unless the person's
	 * visibleOnlyToLoggedInUsers flag is set, with null read through NullHelper.
	 */
	private boolean needsToLoginToShowProfile() {

		assert _person != null;
		
		boolean needsToLoginToShowProfile;
		
		PersistentStorage storage = PersistentStorage.getInstance();
		boolean isLoggedIn = storage.hasSession();
		if (isLoggedIn) {
			needsToLoginToShowProfile = false;
		}
		else {
			needsToLoginToShowProfile = NullHelper.booleanValue(_person.visibleOnlyToLoggedInUsers);
		}
		
		return needsToLoginToShowProfile;		
	}
	
	/**
	 * Depends only on the session, not on the person, so it also works before loading.
	 */
	private boolean needsToLogInToContactDriver() {
		
		boolean needsToLogInToContactUser;
		
		PersistentStorage storage = PersistentStorage.getInstance();
		boolean isLoggedIn = storage.hasSession();
		needsToLogInToContactUser = !isLoggedIn;
		
		return needsToLogInToContactUser;		
	}
	
	private void refreshView() {
		
		// There is no view before onCreateView or after it is destroyed, and then nothing is
		// drawn.
		View root = getView();
		if (root != null) {
			
			boolean hasLoaded = hasLoaded();

			View viewDetails = root.findViewById(R.id.details);
			View viewButtons = root.findViewById(R.id.buttons);

			// Until the person has loaded, details and buttons stay hidden.
			viewDetails.setVisibility(!hasLoaded ? View.GONE : View.VISIBLE);
			viewButtons.setVisibility(!hasLoaded ? View.GONE : View.VISIBLE);
			
			if (hasLoaded) {

				// Person
				Person person = _person;

				// Root header (driver or passenger)
				View header = root.findViewById(person.isDriver ? R.id.header_driver : R.id.header_passenger);
				
				// Resources differ between driver and passenger
				boolean isDriver = NullHelper.booleanValue(person.isDriver);
				
				// In the driver layout, the profile photo is the small image and the vehicle the
				// large one. For passengers the profile photo takes the large image.
				int imageIdProfile = isDriver ? R.id.image_small : R.id.image_large;
				int imageIdVehicle = R.id.image_large;
				int imageSizeProfile = isDriver ? IMAGE_WIDTH_HEIGHT_SMALL : IMAGE_WIDTH_HEIGHT_LARGE;
				int imageSizeVehicle = IMAGE_WIDTH_HEIGHT_LARGE;
			
				_imageViewProfile = (ImageView)header.findViewById(imageIdProfile);
				// Reset on every refresh, so a passenger render leaves it null.
				_imageViewVehicle = null;
				if (person.isDriver) {
					_imageViewVehicle = (ImageView)header.findViewById(imageIdVehicle);
				}
				
				// Profile picture
				_imageLoader.loadResizedImage(person.profilePictureUrl, _imageViewProfile, imageSizeProfile, imageSizeProfile);

				// Text values, common
				TextView textViewRealName = (TextView)root.findViewById(R.id.text_realname);
				TextView textViewUsername = (TextView)root.findViewById(R.id.text_username);
				TextView textViewDescription = (TextView)root.findViewById(R.id.text_description_or_status);
				
				View viewHaxiExperience = root.findViewById(R.id.haxi_experience);
				View viewDrivingExperience = root.findViewById(R.id.driving_experience);
				View viewAge = root.findViewById(R.id.age);
				View viewGender = root.findViewById(R.id.gender);
				View viewEmail = root.findViewById(R.id.email);
				View viewPhone = root.findViewById(R.id.phone);
				View viewVehicle = root.findViewById(R.id.vehicle);
				View viewNumSeats = root.findViewById(R.id.num_seats);
				View viewLocation = root.findViewById(R.id.location);

				View viewItemRoot = root.findViewById(R.id.view_detail_items_root);
				
				View viewMutualFriendsRow = root.findViewById(R.id.mutual_friends);
				View viewMutualFriendsBox = header.findViewById(R.id.view_root_mutual_friends);
				
				// Starting to fill data
				textViewRealName.setText(person.toString());
				textViewUsername.setText(person.username);
	
				// Contact details are shown masked without a session. The whole profile is hidden
				// only without a session and when the person asks for it.
				boolean contactInfoSensured = needsToLogInToContactDriver();
				boolean profileHidden = needsToLoginToShowProfile();
				
				// A hidden profile drops all detail rows and shows a fixed explanation instead of
				// the description.
				if (profileHidden) {
					viewItemRoot.setVisibility(View.GONE);
					textViewDescription.setText(R.string.person_details_text_description_profile_hidden);
				}
				else {
					viewItemRoot.setVisibility(View.VISIBLE);
					
					String description = person.getAvailabilityStatusTextAndOrDescription();
					if (description != null) {
						textViewDescription.setVisibility(View.VISIBLE);
						textViewDescription.setText(description);
					}
					else {
						textViewDescription.setVisibility(View.GONE);
					}
				}
				
				
				if (person.createdAt != null) {
					viewHaxiExperience.setVisibility(View.VISIBLE);
					setIconAndValue(viewHaxiExperience, R.drawable.ic_info_member, _formatHelper.formatMemberSince(person.createdAt));
				}
				else {
					viewHaxiExperience.setVisibility(View.GONE);
				}
				
				if (!person.isGenderUnknown()) {
					viewGender.setVisibility(View.VISIBLE);					
					String textGender = getString(person.isMale() ? R.string.person_details_text_gender_male : R.string.person_details_text_gender_female);
					setIconAndValue(viewGender, person.isMale() ? R.drawable.ic_info_gender_male : R.drawable.ic_info_gender_female, textGender);
				}
				else {
					viewGender.setVisibility(View.GONE);
				}

				if (person.dateOfBirth != null) {
					viewAge.setVisibility(View.VISIBLE);
					setIconAndValue(viewAge, R.drawable.ic_info_birthday, _formatHelper.formatAge(person.dateOfBirth));					
				}
				else {
					viewAge.setVisibility(View.GONE);
				}
								
				if (person.isDriver) {

					// Pay button

					View buttonPay = root.findViewById(R.id.button_pay);

					// When pay is shown, the mutual friends count moves from the header box into a
					// detail row.
					if (_showPayButton) {
						buttonPay.setVisibility(View.VISIBLE);

						// If we show pay button, show num mutual friends as a detail row

						viewMutualFriendsBox.setVisibility(View.GONE);
						viewMutualFriendsRow.setVisibility(View.VISIBLE);
						String value = _formatHelper.formatNumMutualFriends(_person.numMutualFriends);
						setIconAndValue(viewMutualFriendsRow, R.drawable.ic_info_mutualfriends, value);
					}
					else
					{
						buttonPay.setVisibility(View.GONE);
					}

				}

				// This complements the branch above: for drivers with pay, the row is used; in
				// every other case the header box is used. Either way, exactly one of them is
				// visible.
				if (!_showPayButton || !person.isDriver) {

					// If pay button isn't available, or if we target
					// a passenger profile, show num mutual friends
					// in the header box

					viewMutualFriendsBox.setVisibility(View.VISIBLE);
					viewMutualFriendsRow.setVisibility(View.GONE);

					TextView textMutualFriends = (TextView)header.findViewById(R.id.text_num_mutual_friends);
					textMutualFriends.setText(Integer.toString(person.numMutualFriends));
				}
				
				if (person.driversLicenseReceivedAt != null) {
					viewDrivingExperience.setVisibility(View.VISIBLE);
					setIconAndValue(viewDrivingExperience, R.drawable.ic_info_driverslicense, _formatHelper.formatDriverExperience(person.driversLicenseReceivedAt));
				}
				else {
					viewDrivingExperience.setVisibility(View.GONE);
				}
				
				// A hidden profile suppresses email and phone entirely; otherwise they are masked
				// while logged out.
				if (person.email != null && !profileHidden) {
					viewEmail.setVisibility(View.VISIBLE);
					setIconAndValue(viewEmail, R.drawable.ic_info_mail, contactInfoSensured ? _formatHelper.getFakeCensoredEmailAddress(person.username) : person.email);
				}
				else {
					viewEmail.setVisibility(View.GONE);
				}
				
				if (person.phoneNumber != null && !profileHidden) {
					viewPhone.setVisibility(View.VISIBLE);
					setIconAndValue(viewPhone, R.drawable.ic_info_phone, contactInfoSensured ? _formatHelper.getFakeCensoredPhoneNumber() : person.phoneNumber);
				}
				else {
					viewPhone.setVisibility(View.GONE);
				}
				
				// Buttons - chat is shown for both drivers and passengers
				boolean showChatButton = shouldShowChatButton();
				// This overrides the visibility set earlier: once loaded, buttons appear only when
				// chat is allowed.
				viewButtons.setVisibility(showChatButton ? View.VISIBLE : View.GONE);
				
				// Vehicle
				if (person.isDriver && person.vehicle != null) {
					setIconAndValue(viewVehicle, R.drawable.ic_info_vehicle, person.vehicle.toString());
					setIconAndValue(viewNumSeats, R.drawable.ic_info_numseats, _formatHelper.formatNumSeats(person.vehicle.numSeats));
					viewVehicle.setVisibility(View.VISIBLE);
					viewNumSeats.setVisibility(View.VISIBLE);
				}
				else {
					viewVehicle.setVisibility(View.GONE);
					viewNumSeats.setVisibility(View.GONE);
				}
				
				// Vehicle picture
				
				if (person.isDriver) {
					// Without a vehicle or photo URL, the fixed vehicle placeholder drawable is
					// shown.
					boolean hasPhoto = person.vehicle != null && person.vehicle.vehiclePictureUrl != null;
					if (hasPhoto) {
						_imageLoader.loadResizedImage(person.vehicle.vehiclePictureUrl, _imageViewVehicle, imageSizeVehicle, imageSizeVehicle);
					}
					else {
						// Otherwise show vehicle placeholder
						_imageViewVehicle.setImageResource(R.drawable.haxicab);
					}
				}
				
				// Location

				if (person.hasLocation()) {
					viewLocation.setVisibility(View.VISIBLE);
					setIconAndValue(viewLocation, R.drawable.ic_info_location, person.locationName);
				}
				else {
					viewLocation.setVisibility(View.GONE);
				}

				// This also picks which header is visible, so it must run on every refresh.
				refreshFavouriteIcon();
			}
		}		
	}

	/**
	 * Hidden until loaded, on one's own profile, without a phone number, or when the profile is
	 * hidden.
	 */
	private boolean shouldShowCallButton() {
		
		boolean hidden = true;
		
		if (_person != null) {
			
			boolean profileHidden = needsToLoginToShowProfile();
			boolean isSelf = isShowingSelf();
			hidden = isSelf || _person.phoneNumber == null || profileHidden;
		}
		
		return !hidden;
	}

	/**
	 * Like the call rule but without the phone requirement: hidden until loaded, on one's own
	 * profile, or when hidden.
	 */
	private boolean shouldShowChatButton() {
		
		boolean hidden = true;
		
		if (_person != null) {
			
			boolean profileHidden = needsToLoginToShowProfile();
			boolean isSelf = isShowingSelf();
			hidden = isSelf || profileHidden;
		}
		
		return !hidden;
	}

	/**
	 * Callers reach this only with _person set: refreshView after loading, the toggle, and the
	 * failure callbacks.
	 */
	private void refreshFavouriteIcon() {

		View root = getView();
		if (root != null) {

			// - Refresh isFavourite icon and numFavourite (we track & refresh on both) -

			// Driver or passenger
			
			View headerDriver = root.findViewById(R.id.header_driver);
			View headerPassenger = root.findViewById(R.id.header_passenger);

			// Exactly one header is visible, chosen by the person's role.
			headerDriver.setVisibility(_person.isDriver ? View.VISIBLE : View.GONE);
			headerPassenger.setVisibility(!_person.isDriver ? View.VISIBLE : View.GONE);
			
			View headerRoot = _person.isDriver ? headerDriver : headerPassenger;

			// isFavourite icon
			boolean isFavourited = NullHelper.booleanValue(_person.isFavourited);
			
			View viewFavouritedRoot = headerRoot.findViewById(R.id.root_favourited);
			ImageView viewFavouritedImage = (ImageView)viewFavouritedRoot.findViewById(R.id.image_favourited);
			TextView viewFavouritedText = (TextView)viewFavouritedRoot.findViewById(R.id.text_num_favourites);

			// Shows the optimistic count from _person, not the server baseline.
			viewFavouritedText.setText(Integer.toString(_person.numFavourited));
			
			int image;
			if (_person.isDriver) {
				image = isFavourited ? R.drawable.ic_driver_favourited_yes : R.drawable.ic_driver_favourited_no;
			}
			else {
				image = isFavourited ? R.drawable.ic_passenger_favourited_yes : R.drawable.ic_passenger_favourited_no;
			}
			
			viewFavouritedImage.setImageResource(image);
		}
	}
	
	/**
	 * Each detail row is expected to contain child views with the image and text ids.
	 */
	private void setIconAndValue(View root, int iconId, String value) {
		ImageView icon = (ImageView)root.findViewById(R.id.image);
		icon.setImageResource(iconId);
		TextView text = (TextView)root.findViewById(R.id.text);
		text.setText(value);
	}
	
	/**
	 * One's own profile is fetched with getUserSelf and anyone else by _pid. Both results go to
	 * onGetPerson.
	 */
	private void getPerson() {
		PersistentStorage storage = PersistentStorage.getInstance();
		String authKey = storage.getAuthKey();
		
		if (_isShowingOwnProfile) {
			// Retrieving self
			_api.getUserSelf(authKey, new ServiceRequestListener<Person>() {
				
				@Override
				public boolean onRequestFinished(Result<Person> result) {
				
					onGetPerson(result);
					
					return false;
				}
			});
		}
		else {
			_api.getPerson(authKey, _pid, new ServiceRequestListener<Person>() {
				
				@Override
				public boolean onRequestFinished(Result<Person> result) {
				
					onGetPerson(result);
					
					return false;
				}			
			});
		}		
	}
	
	private void onGetPerson(Result<Person> result) {

		// A failed or empty result leaves the current state and view as they were.
		if (result.isOK()) {
			if (result.hasResult()) {				
				_person = result.result;
				
				// A fresh load resets the favourite baselines used by the toggle and by rollback.
				_originalNumFavourited = _person.numFavourited;
				_originalIsFavourited = NullHelper.booleanValue(_person.isFavourited);

				Activity activity = getActivity();
				// The callback can arrive after the fragment is detached, so the activity is
				// checked first. The menu is invalidated so the call item is reconsidered.
				if (activity != null) {
					activity.setTitle(_person.username);
					ActivityCompat.invalidateOptionsMenu(activity);
				}

				refreshView();				
			}
		}
	}

	private void pay() {

		// Region and session are checked at click time. Only when both pass does StartActivity
		// receive the payee pid and currency.
		boolean availableForPayForThisCountry = PayHelper.isPayAvailableForMyRegion();
		if (!availableForPayForThisCountry) {
			showAlertBoxPayNotAvailable();
		}
		else {
			PersistentStorage storage = PersistentStorage.getInstance();
			boolean isLoggedIn = storage.hasSession();
			if (!isLoggedIn) {
				showAlertBoxNeedsToLoginToPay();
			}
			else {
				String currency = PayHelper.getCurrency();
				
				Intent intent = new Intent(getActivity(), StartActivity.class);
				intent.putExtra("PersonToPayTo", _pid);
				intent.putExtra("Currency", currency);
				startActivity(intent);
			}
		}
	}
	
	private void makePhonecall() {
		// Without a phone number, nothing happens.
		if (_person.phoneNumber != null) {

			// Safety assert - user shouldn't have been able to make phone call
			// to driver if we're not logged in
			assert !needsToLoginToShowProfile();

			boolean needsToLogInToContactDriver = needsToLogInToContactDriver();
			if (needsToLogInToContactDriver) {
				TrackerHelper.trackEvent(Category.Communication, "Try call");
				showAlertBoxNeedsToLoginToContactUser();
			}
			else {
				TrackerHelper.trackEvent(Category.Communication, "Call");
				// The number is trimmed into a tel URI, and the intent is started only if some
				// activity can handle it.
				String uri = "tel:" + _person.phoneNumber.trim();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				
				if (IntentHelper.isIntentAvailable(intent, getActivity())) {
					startActivity(intent);
				}

			}
		}
	}

	/**
	 * Every alert dialog here is shown under the same "alert" tag, each with its own message.
	 */
	private void showAlertBoxNeedsToLoginToContactUser() {
		FragmentManager fm = getFragmentManager();
		String msg = getString(R.string.person_details_alert_needs_to_log_in);
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(msg);
		dialog.show(fm, "alert");
	}

	private void showAlertBoxPayNotAvailable() {
		FragmentManager fm = getFragmentManager();
		String msg = getString(R.string.person_details_alert_pay_not_available);
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(msg);
		dialog.show(fm, "alert");
	}

	private void showAlertBoxNeedsToLoginToPay() {
		FragmentManager fm = getFragmentManager();
		String msg = getString(R.string.person_details_alert_needs_to_log_in_to_pay);
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(msg);
		dialog.show(fm, "alert");
	}

}
