/*
 * Lets the signed-in user edit their vehicle's make, model, seat count, description and photo,
 * saves them to the server, and returns to the caller. On start the vehicle is fetched once unless
 * restored, and bindView fills the form a single time. Text watchers then copy each edit into
 * _vehicle and re-check the mandatory fields, which drive the Save button and the label colours.
 * Saving sends the text fields first and uploads a newly picked photo only after that succeeds,
 * finishing with the vehicle in the result intent. Across recreation the vehicle goes into the
 * Bundle as JSON, while the picked image stream and its thumbnail pass through TransientStorage.
 */
package com.obtania.haxi.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.TransientStorage;
import com.obtania.haxi.api.Result;
import com.obtania.haxi.api.Service;
import com.obtania.haxi.api.ServiceRequestListener;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.entities.Vehicle;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.ImagePickerHelper;
import com.obtania.haxi.helpers.ServiceListenerAdapter;
import com.obtania.haxi.helpers.TrackerHelper;
import com.obtania.haxi.util.TextWatcherAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class EditVehicleActivity extends BaseScreenTrackingActivity implements ImagePickerHelper.Listener
{
	private static final String TAG = EditVehicleActivity.class.getSimpleName();
	
	private final int MIN_NUM_SEATS = 1;					// Min accepted value
	/**
	 * Zero is below MIN_NUM_SEATS, so isNumSeatsOK fails, Save stays disabled, and bindView leaves
	 * the seats field blank rather than showing "0".
	 */
	private final int DEFAULT_NUM_SEATS = 0;				// Intended to trigger validation error
	/**
	 * This is not checked during validation; save() only clamps to it, so an entry of 250 is sent
	 * as 100.
	 */
	private final int MAX_NUM_SEATS = 100;					// Max accepted value		
	
	/**
	 * The extra holds _vehicle.toString(), not the JSON form used for instance state.
	 */
	public static final String RESULT_EXTRA_VEHICLE_INFO = "VehicleInfo";
	
	private static final String KEY_VEHICLE_INSTANCE_STATE = "editvehicle.vehicle";
	private static final String KEY_HAS_RETRIEVED_VEHICLE_INSTANCE_STATE = "editvehicle.hasloadedvehicle";
	private static final String KEY_IMAGE_STREAM_INSTANCE_STATE = "editvehicle.imagestream";
	private static final String KEY_IMAGE_THUMB_INSTANCE_STATE = "editvehicle.imagethumb";

	private Service _api;
	/**
	 * Set true only by an OK fetch result. It gates the fetch in onStart and whether bindView
	 * shows the form, and it is saved so a recreated activity skips the refetch.
	 */
	private boolean _hasRetrievedVehicle;
	/**
	 * Not saved, so after recreation bindView fills the form again from the restored _vehicle;
	 * until then the text watchers ignore changes.
	 */
	private boolean _hasBoundView;
	/**
	 * True while save requests are in flight; it keeps Save disabled and makes save() a no-op.
	 */
	private boolean _isProgressbarShowing;
	
	/**
	 * Non-null means a new photo was picked and its thumbnail was built. This is the stream that
	 * gets uploaded, separate from the streams the thumbnail consumes.
	 */
	private InputStream _streamImage;
	private ImageLoader _imageLoader;
	private Vehicle _vehicle;
		
	private ServiceListenerAdapter _listener;
	private ImagePickerHelper _imagePicker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
						
		_listener = new ServiceListenerAdapter(this);
		_api = new Service(_listener);
		_imageLoader = new ImageLoader(this);
		
		_imagePicker = new ImagePickerHelper(this, this);
		_imagePicker.setUseFrontCamera(false);
		_imagePicker.setTitle(getString(R.string.edit_vehicle_chooser_select_photo_title));
		
		setContentView(R.layout.activity_edit_vehicle);
		FontHelper.overrideFonts(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		_imagePicker.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			String jsonVehicle = savedInstanceState.getString(KEY_VEHICLE_INSTANCE_STATE);
			if (jsonVehicle != null)
			{
				Gson gson = new Gson();
				_vehicle = gson.fromJson(jsonVehicle, Vehicle.class);
			}
			_hasRetrievedVehicle = savedInstanceState.getBoolean(KEY_HAS_RETRIEVED_VEHICLE_INSTANCE_STATE, false);
			
			// removeObject takes the stream out of the shared storage, so a later instance cannot
			// pick it up again.
			Object streamObject = TransientStorage.getInstance().removeObject(KEY_IMAGE_STREAM_INSTANCE_STATE);
			if (streamObject != null)
			{
				_streamImage = (InputStream)streamObject;
			}
			
			Object thumbObject = TransientStorage.getInstance().removeObject(KEY_IMAGE_THUMB_INSTANCE_STATE);
			if (thumbObject != null)
			{
				// The thumbnail is put back directly; bindView shows this view only when
				// _streamImage was also restored.
				ImageView imageViewNew = (ImageView)findViewById(R.id.image_vehicle_new);
				imageViewNew.setImageDrawable((Drawable)thumbObject);
			}
		}
		else
		{
			// On a fresh start, entries left by an earlier instance that saved state but was never
			// recreated are discarded.
			TransientStorage.getInstance().removeObject(KEY_IMAGE_STREAM_INSTANCE_STATE);
			TransientStorage.getInstance().removeObject(KEY_IMAGE_THUMB_INSTANCE_STATE);
		}
		
		Button button = (Button)findViewById(R.id.button_save);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				save();
			}
		});
		
		View rootImage = findViewById(R.id.root_image); 
		rootImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectVehicleImage();
			}
		});
		
		button = (Button)findViewById(R.id.button_edit_photo);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectVehicleImage();
			}
		});
	
		EditText editMake = (EditText)findViewById(R.id.text_make);
		EditText editModel = (EditText)findViewById(R.id.text_model);
		EditText editNumSeats = (EditText)findViewById(R.id.text_numseats);
		EditText editDescription = (EditText)findViewById(R.id.text_description);
		
		// Until bindView has filled the form, text set in it (such as the system restoring it
		// after a rotation while loading) is not an edit of _vehicle.
		editMake.addTextChangedListener(new TextWatcherAdapter()
		{		
			@Override
			public void afterTextChanged(Editable s)
			{
				if (!_hasBoundView) return;
				_vehicle.make = s.toString();
				refreshSaveButton();
				// Only make and seats are mandatory, so only their watchers recolour the labels;
				// model and description just refresh Save.
				refreshMandatoryFieldsBackground();
			}
		});	
		
		editModel.addTextChangedListener(new TextWatcherAdapter()
		{		
			@Override
			public void afterTextChanged(Editable s)
			{
				if (!_hasBoundView) return;
				_vehicle.model = s.toString();
				refreshSaveButton();
			}
		});	
		
		editNumSeats.addTextChangedListener(new TextWatcherAdapter()
		{		
			@Override
			public void afterTextChanged(Editable s)
			{
				if (!_hasBoundView) return;
				// An empty field maps to 0 and fails validation. Integer.parseInt throws
				// NumberFormatException for text that is not a whole int, such as a value over
				// 2147483647.
				int value = DEFAULT_NUM_SEATS; 
				if (!s.toString().isEmpty())
				{
					value = Integer.parseInt(s.toString());
				}
				
				_vehicle.numSeats = value;
				refreshSaveButton();
				refreshMandatoryFieldsBackground();
			}
		});

		editDescription.addTextChangedListener(new TextWatcherAdapter()
		{		
			@Override
			public void afterTextChanged(Editable s)
			{
				if (!_hasBoundView) return;
				_vehicle.description = s.toString();
				refreshSaveButton();
			}
		});	
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		_listener.onStart();
		
		// bindView runs even while the fetch is pending; it hides the root view until
		// _hasRetrievedVehicle is true, and the fetch callback calls it again.
		if (!_hasRetrievedVehicle)
		{
			getVehicle();
		}
		bindView();
		refreshSaveButton();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		_listener.onStop();
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		_imagePicker.onSaveInstanceState(outState);
			
		if (_vehicle != null)
		{
			Gson gson = new Gson();
			String json = gson.toJson(_vehicle);
			outState.putString(KEY_VEHICLE_INSTANCE_STATE, json);
		}
		outState.putBoolean(KEY_HAS_RETRIEVED_VEHICLE_INSTANCE_STATE, _hasRetrievedVehicle);
		
		// A stream and a Drawable cannot go into the Bundle, so they are held in process-wide
		// TransientStorage and survive only if the process does.
		if (_streamImage != null)
		{
			TransientStorage.getInstance().putObject(KEY_IMAGE_STREAM_INSTANCE_STATE, _streamImage);
		}
		
		ImageView imageViewNew = (ImageView)findViewById(R.id.image_vehicle_new);
		Drawable drawable = imageViewNew.getDrawable();
		
		if (drawable != null)
		{
			TransientStorage.getInstance().putObject(KEY_IMAGE_THUMB_INSTANCE_STATE, drawable);
		}
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up navigation goes to the profile editor, not to the caller of this activity.
				NavUtils.navigateUpTo(this, new Intent(this, EditProfileActivity.class));
				return true;
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Fetches the current person's vehicle. An OK result with no vehicle starts a blank one with 0
	 * seats, so the form appears with its mandatory labels in red. A failed result leaves
	 * _hasRetrievedVehicle false, so the form stays hidden and the next onStart retries.
	 */
	private void getVehicle()
	{
		String authKey = PersistentStorage.getInstance().getAuthKey();
		Person me = PersistentStorage.getInstance().getPerson();
		_api.getVehicle(authKey, me.pid, new ServiceRequestListener<Vehicle>()
		{
			@Override
			public boolean onRequestFinished(Result<Vehicle> result)
			{
				if (result.isOK())
				{
					if (result.hasResult())
					{
						_vehicle = result.result;
					}
					else
					{
						_vehicle = new Vehicle();
						_vehicle.numSeats = DEFAULT_NUM_SEATS;						
					}

					_hasRetrievedVehicle = true;
					bindView();
					refreshSaveButton();
					refreshMandatoryFieldsBackground();
				}
				
				return false;
			}
		});
	}
	
	/**
	 * Fills the form only once per instance. _hasBoundView is set before setText, so each setText
	 * fires its watcher, which writes the same value back into _vehicle.
	 */
	private void bindView()
	{
		if (!_hasBoundView)
		{
			View root = findViewById(R.id.root);
			root.setVisibility(_hasRetrievedVehicle ? View.VISIBLE : View.GONE);
			if (_hasRetrievedVehicle)
			{
				_hasBoundView = true;
	
				if (_vehicle != null)
				{
					ImageView imageView = (ImageView)findViewById(R.id.image_vehicle);
					ImageView imageViewNew = (ImageView)findViewById(R.id.image_vehicle_new);
					
					// A photo picked before recreation takes precedence over the server URL.
					if (_streamImage != null)
					{
						imageView.setVisibility(ImageView.INVISIBLE);
						imageViewNew.setVisibility(ImageView.VISIBLE);
					}
					else
					{
						imageView.setVisibility(ImageView.VISIBLE);
						imageViewNew.setVisibility(ImageView.INVISIBLE);
		
						if (_vehicle.vehiclePictureUrl != null)
						{
							_imageLoader.loadResizedImage(_vehicle.vehiclePictureUrl, imageView);
						}
					}
					
					EditText make = (EditText)findViewById(R.id.text_make);
					EditText model = (EditText)findViewById(R.id.text_model);
					EditText numSeats = (EditText)findViewById(R.id.text_numseats);
					EditText description = (EditText)findViewById(R.id.text_description);

					make.setText(_vehicle.make);
					if (_vehicle.model != null)
					{
						model.setText(_vehicle.model);
					}
					if (_vehicle.description != null)
					{
						description.setText(_vehicle.description);
					}
					// Seat counts below 1, such as the default 0, leave the field empty.
					if (_vehicle.numSeats >= MIN_NUM_SEATS)
					{
						numSeats.setText(Integer.toString(_vehicle.numSeats));
					}
				}
			}
		}
	}

	private void selectVehicleImage()
	{
		TrackerHelper.trackEvent(TrackerHelper.Category.BuildProfile, "Change vehicle photo", "Edit vehicle");
		_imagePicker.selectImage();
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		_imagePicker.onActivityResult(requestCode, resultCode, data);
	}
			
	/**
	 * Opens the file three times: one stream is kept for the upload and two are handed to
	 * createThumb. If no thumbnail can be built, the pending upload is dropped, and a missing file
	 * is only logged.
	 */
	@Override
	public void onImageSelected(File file) 
	{
		try
		{
			_streamImage = new FileInputStream(file);
			boolean ok = updateImageView(
					new FileInputStream(file),
					new FileInputStream(file));
			if (!ok)
			{
				_streamImage = null;
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Works the same way as the File overload, but opens the three streams through the content
	 * resolver.
	 */
	@Override
	public void onImageSelected(Uri imageUri)
	{
		if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "imageUri: " + imageUri);
		
		try
		{
			_streamImage = this.getContentResolver().openInputStream(imageUri);
			boolean ok = updateImageView(
					this.getContentResolver().openInputStream(imageUri),
					this.getContentResolver().openInputStream(imageUri));
			if (!ok)
			{
				_streamImage = null;
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Swaps the old image view for the new one and fills it with a thumbnail sized to the new
	 * view's layout width and height. It returns whether a bitmap was produced; on a null bitmap
	 * the new view is left showing nothing.
	 */
	private boolean updateImageView(InputStream streamOne, InputStream streamTwo)
	{
		assert streamOne != null;
		assert streamTwo != null;
	
		boolean ok = false;
		
		ImageView imageViewOld = (ImageView)findViewById(R.id.image_vehicle);
		ImageView imageViewNew = (ImageView)findViewById(R.id.image_vehicle_new);
		
		imageViewOld.setVisibility(ImageView.INVISIBLE);
		imageViewNew.setVisibility(ImageView.VISIBLE);
		
		Bitmap bitmap = ImagePickerHelper.createThumb(streamOne, streamTwo, imageViewNew.getLayoutParams().width, imageViewNew.getLayoutParams().height);
		
		imageViewNew.setImageBitmap(bitmap);

		ok = (bitmap != null);
		
		return ok;
	}
	
	private boolean hasSelectedNewVehicleImage()
	{
		return (_streamImage != null);
	}
	
	private boolean hasEnteredMandatoryFields()
	{
		// The null check comes first because _vehicle is null until the fetch succeeds, and both
		// checks below dereference it.
		return (_vehicle != null && isMakeOK() && isNumSeatsOK());
	}
	
	private boolean isMakeOK()
	{
		// Whitespace-only text fails, because "  " trims to empty.
		boolean ok = (_vehicle.make != null && !_vehicle.make.trim().isEmpty());
		return ok;
	}
	
	private boolean isNumSeatsOK()
	{
		boolean ok = (_vehicle.numSeats >= MIN_NUM_SEATS);
		return ok;
	}
		
	/**
	 * Paints the make and seat labels black when valid and red when not. Before the vehicle is
	 * loaded it does nothing.
	 */
	private void refreshMandatoryFieldsBackground()
	{
		if (_vehicle != null)
		{
			Resources res = getResources();
			
			final int colorIdOK = R.color.Black;
			final int colorIdError = R.color.Red;
			
			TextView textMake = (TextView)findViewById(R.id.textview_make);
			textMake.setTextColor(res.getColor(isMakeOK() ? colorIdOK : colorIdError));
			
			TextView numSeats = (TextView)findViewById(R.id.textview_num_passenger_seats);			
			numSeats.setTextColor(res.getColor(isNumSeatsOK() ? colorIdOK : colorIdError));
		}
	}
	
	private void refreshSaveButton()
	{
		// Save is enabled only when both mandatory fields are valid and no save is in progress.
		boolean canSave = hasEnteredMandatoryFields() && !isProgressbarShowing();
		Button button = (Button)findViewById(R.id.button_save);
		button.setEnabled(canSave);
	}
		
	private void save()
	{
		// The check is repeated here so a click that arrives while a request is in flight does
		// nothing.
		boolean canSave = (hasEnteredMandatoryFields() && !isProgressbarShowing());
		if (canSave)
		{
			_vehicle.numSeats = Math.min(MAX_NUM_SEATS, _vehicle.numSeats); // Guard
			
			// The progress flag is set before refreshSaveButton, so Save is disabled for the
			// length of the request chain.
			showProgressBar(true);
			refreshSaveButton();
			saveVehicleInfo();	
		}
	}
	
	/**
	 * Runs only after the vehicle info has been saved. With no new photo it finishes at once. If
	 * the upload fails, the stream is dropped, so a later save sends only the text fields, though
	 * the thumbnail still shows.
	 */
	private void saveVehicleImage()
	{
		boolean hasImage = hasSelectedNewVehicleImage();
		if (hasImage)
		{
			String authKey = PersistentStorage.getInstance().getAuthKey();
			assert _streamImage != null;
			_api.updateVehiclePicture(authKey, _streamImage, new ServiceRequestListener<String>()
			{
				@Override
				public boolean onRequestFinished(Result<String> result)
				{
					if (result.isOK() && result.hasResult())
					{									
						_vehicle.vehiclePictureUrl = result.result;
						dismiss();
					}
					else
					{
						_streamImage = null;
						showProgressBar(false);
						refreshSaveButton();							
					}
					
					return false;
				}
			});	
		}
		else
		{
			dismiss();
		}
	}


	/**
	 * Sends the text fields. The returned vehicle is only checked for presence, and success chains
	 * into saveVehicleImage, so the activity finishes only after both steps succeed. On failure
	 * the progress bar is hidden and Save is re-enabled for a retry.
	 */
	private void saveVehicleInfo()
	{
		assert hasEnteredMandatoryFields();
		String authKey = PersistentStorage.getInstance().getAuthKey();			
		
		_api.saveVehicle(authKey, _vehicle.make, _vehicle.model, _vehicle.numSeats, _vehicle.description, new ServiceRequestListener<Vehicle>()
		{
			@Override
			public boolean onRequestFinished(Result<Vehicle> result)
			{
				if (result.isOK() && result.hasResult())
				{													
					saveVehicleImage();
				}
				else
				{
					showProgressBar(false);
					refreshSaveButton();
				}
				
				return false;
			}
		});			
	}
	
	private void dismiss()
	{
		Intent intent = new Intent();
		// Called only after the saves succeed, so the result carries the updated vehicle,
		// including any new picture URL.
		intent.putExtra(RESULT_EXTRA_VEHICLE_INFO, _vehicle.toString());	
		setResult(RESULT_OK, intent); 
		finish();
	}
	
	private void showProgressBar(boolean show)
	{
		_isProgressbarShowing = show;
		View bar = findViewById(R.id.progressbar); 
		bar.setVisibility(show ? View.VISIBLE : View.GONE);
	}	

	private boolean isProgressbarShowing()
	{
		return _isProgressbarShowing;
	}
}
