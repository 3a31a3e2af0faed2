/*
 * Loads the signed-in user's profile and vehicle from the service, shows them in an editable form,
 * and saves the result back. Each edit is written straight into _profile, and the view is filled
 * only once, after both requests have returned. Saving runs as a chain: a newly picked photo is
 * uploaded first, then the profile fields, and on success the persisted Person's driver flag is
 * updated and the screen finishes with RESULT_OK. Across recreation, _profile and _vehicle travel
 * in the Bundle as Gson JSON, while the pending photo stream and its thumbnail go through
 * TransientStorage.
 */
package com.obtania.haxi.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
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
import com.obtania.haxi.api.entities.Profile;
import com.obtania.haxi.api.entities.Vehicle;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.ImagePickerHelper;
import com.obtania.haxi.helpers.NullHelper;
import com.obtania.haxi.helpers.ServiceListenerAdapter;
import com.obtania.haxi.helpers.TrackerHelper;
import com.obtania.haxi.util.TextWatcherAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as the listener for its own date picker dialogs and for the image picker, so chosen dates
 * and images come back through onDateChanged and onImageSelected.
 */
public class EditProfileActivity extends BaseScreenTrackingActivity implements DatePickerDialogFragment.Listener, ImagePickerHelper.Listener {

    private static final String TAG = EditProfileActivity.class.getSimpleName();

    /**
     * These two keys are used with TransientStorage rather than the Bundle, because an InputStream
     * and a Drawable cannot be written to a Bundle.
     */
    private static final String KEY_IMAGE_STREAM_INSTANCE_STATE = "editprofile.imagestream";
    private static final String KEY_IMAGE_THUMB_INSTANCE_STATE = "editprofile.imagethumb";
    private static final String KEY_PROFILE_INSTANCE_STATE = "profile";
    private static final String KEY_VEHICLE_INSTANCE_STATE = "editprofile.vehicle";
    private static final String KEY_HAS_RETRIEVED_VEHICLE_INSTANCE_STATE = "editprofile.hasloadedvehicle";

    private ServiceListenerAdapter _listener;
    private Service _api;
    private ImageLoader _imageLoader;
    private DateFormat _dateFormat;
    private ImagePickerHelper _imagePicker;
    /**
     * Non-null means a new photo has been picked but not yet uploaded. bindView uses it to decide
     * which image view to show, and saveProfilePicture uses it to decide whether to upload.
     */
    private InputStream _streamImage;

    private Profile _profile;
    private Vehicle _vehicle;
    /**
     * Becomes true once the vehicle request succeeds, even when the user has no vehicle. It is
     * cleared after the vehicle editor returns, so the vehicle is requested again at the next
     * start.
     */
    private boolean _hasRetrievedVehicle;
    /**
     * Set once per activity instance, when bindView fills the form. The text watchers do nothing
     * while it is false.
     */
    private boolean _hasBoundView;
    /**
     * While true, a save request is in flight, and both save() and the save button are blocked.
     */
    private boolean _isProgressbarShowing;

    private static final String TAG_DIALOG_BIRTHDAY = "birthday";
    private static final String TAG_DIALOG_DRIVERSLICENSE_RECEIVED_AT = "driversince";

    /**
     * Any other request code in onActivityResult is handed to the image picker.
     */
    private static final int REQUEST_CODE_SET_DRIVER_POSITION = 1;
    private static final int REQUEST_CODE_EDIT_VEHICLE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same adapter is passed to the Service and receives this activity's onStart and
        // onStop calls.
        _listener = new ServiceListenerAdapter(this);
        _api = new com.obtania.haxi.api.Service(_listener);
        _imageLoader = new ImageLoader(this);
        _imagePicker = new ImagePickerHelper(this, this);
        _imagePicker.setUseFrontCamera(true);
        _imagePicker.setTitle(getString(R.string.edit_profile_chooser_select_photo_title));
        Locale locale = Locale.getDefault();
        // Medium date style in the default locale, used for both the birthday and the licence date
        // buttons.
        _dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_edit_profile);

        FontHelper.overrideFonts(this);

        // Runs even when savedInstanceState is null, so the picker always gets a chance to restore
        // its own state.
        _imagePicker.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            String profileData = savedInstanceState.getString(KEY_PROFILE_INSTANCE_STATE);
            if (profileData != null) {
                Gson gson = new Gson();
                _profile = gson.fromJson(profileData, Profile.class);
            }

            String vehicleData = savedInstanceState.getString(KEY_VEHICLE_INSTANCE_STATE);
            if (vehicleData != null) {
                Gson gson = new Gson();
                _vehicle = gson.fromJson(vehicleData, Vehicle.class);
            }

            // Defaults to false, so a restore without the flag fetches the vehicle again in
            // onStart.
            _hasRetrievedVehicle = savedInstanceState.getBoolean(KEY_HAS_RETRIEVED_VEHICLE_INSTANCE_STATE, false);

            // removeObject takes the entry out, so a later fresh start cannot pick up a stale
            // stream.
            Object streamObject = TransientStorage.getInstance().removeObject(KEY_IMAGE_STREAM_INSTANCE_STATE);
            if (streamObject != null) {
                _streamImage = (InputStream) streamObject;
            }

            // Only the drawable is restored here; bindView later decides whether this view or the
            // old photo is visible, based on _streamImage.
            Object thumbObject = TransientStorage.getInstance().removeObject(KEY_IMAGE_THUMB_INSTANCE_STATE);
            if (thumbObject != null) {
                ImageView imageViewNew = (ImageView) findViewById(R.id.image_profile_new);
                imageViewNew.setImageDrawable((Drawable) thumbObject);
            }

        } else {

            // Discard any image state left in transient storage
            TransientStorage.getInstance().removeObject(KEY_IMAGE_STREAM_INSTANCE_STATE);
            TransientStorage.getInstance().removeObject(KEY_IMAGE_THUMB_INSTANCE_STATE);
        }

        {
            // Each row wires both its container view and its button to the same action, so a tap
            // anywhere on the row opens the editor.
            View v = findViewById(R.id.root_image);
            v.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    selectProfilePhoto();
                }
            });
        }

        {
            Button b = (Button) findViewById(R.id.button_edit_photo);
            b.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    selectProfilePhoto();
                }
            });
        }

        {
            Button b = (Button) findViewById(R.id.button_save);
            b.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    save();
                }
            });
        }

        {
            Button b = (Button) findViewById(R.id.button_birthday);
            View v = findViewById(R.id.root_birthday);
            b.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectBirthday();
                }
            });
            v.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectBirthday();
                }
            });
        }

        {
            Button b = (Button) findViewById(R.id.button_driversince);
            View v = findViewById(R.id.root_driversince);
            b.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectDriversLicenseReceivedAt();
                }
            });
            v.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectDriversLicenseReceivedAt();
                }
            });
        }

        {
            Button b = (Button) findViewById(R.id.button_gender);
            View v = findViewById(R.id.root_gender);
            b.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectGender();
                }
            });
            v.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectGender();
                }
            });
        }

        {
            Button b = (Button) findViewById(R.id.button_visibility);
            View v = findViewById(R.id.root_visibility);
            b.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectVisibility();
                }
            });
            v.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectVisibility();
                }
            });
        }

        {
            Button b = (Button) findViewById(R.id.button_location);
            View v = findViewById(R.id.root_location);
            b.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectLocation();
                }
            });
            v.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectLocation();
                }
            });
        }

        {
            Button b = (Button) findViewById(R.id.button_vehicle);
            View v = findViewById(R.id.root_vehicle);
            b.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectVehicle();
                }
            });
            v.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectVehicle();
                }
            });
        }

        {
            Switch s = (Switch) findViewById(R.id.switch_isdriver);
            // Has no _hasBoundView guard. This is harmless because the root is hidden until
            // loading completes, and bindView's setChecked fires it with the loaded value.
            s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _profile.isDriver = isChecked;
                    View rootVehicle = findViewById(R.id.root_vehicle);
                    View rootDriverSince = findViewById(R.id.root_driversince);
                    // Driver-only rows (vehicle, licence date) appear or disappear with the
                    // switch. isDriver is not a mandatory field, so the save button is not
                    // refreshed here.
                    int visibility = EditProfileActivity.this._profile.isDriver ? View.VISIBLE : View.GONE;
                    rootVehicle.setVisibility(visibility);
                    rootDriverSince.setVisibility(visibility);
                }
            });
        }

        {
            CheckBox c = (CheckBox) findViewById(R.id.check_allow_phone);
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The contact checkboxes write straight into _profile and are not part of the
                    // mandatory check.
                    _profile.allowContactByPhone = isChecked;
                }
            });
        }

        {
            CheckBox c = (CheckBox) findViewById(R.id.check_allow_email);
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _profile.allowContactByEmail = isChecked;
                }
            });
        }

        EditText textUsername = (EditText) findViewById(R.id.text_username);
        EditText textFirstName = (EditText) findViewById(R.id.text_firstname);
        EditText textLastName = (EditText) findViewById(R.id.text_lastname);
        EditText textDescription = (EditText) findViewById(R.id.text_description);
        EditText textEmail = (EditText) findViewById(R.id.text_email);
        EditText textPhone = (EditText) findViewById(R.id.text_phone);
        // Until bindView has filled the form, text set in it (such as the system restoring it
        // after a rotation while loading) is not an edit of _profile.
        textUsername.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (!_hasBoundView) return;
                _profile.username = editable.toString();
                refreshSaveButton();
                // Only username and email are both mandatory and colour-checked, so only their
                // watchers refresh the label colours.
                refreshMandatoryFieldsTextColor();
            }
        });
        textFirstName.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (!_hasBoundView) return;
                _profile.firstName = editable.toString();
                refreshSaveButton();
            }
        });
        textLastName.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (!_hasBoundView) return;
                _profile.lastName = editable.toString();
                refreshSaveButton();
            }
        });
        textDescription.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (!_hasBoundView) return;
                _profile.description = editable.toString();
                refreshSaveButton();
            }
        });
        textEmail.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (!_hasBoundView) return;
                _profile.email = editable.toString();
                refreshSaveButton();
                refreshMandatoryFieldsTextColor();
            }
        });
        textPhone.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (!_hasBoundView) return;
                _profile.phoneNumber = editable.toString();
                refreshSaveButton();
            }
        });
    }

    /**
     * Fetches whatever is missing (both calls are asynchronous), then binds at once. If data was
     * restored from the Bundle, the form fills without any request; otherwise the root stays
     * hidden until the callbacks call bindView.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Forwarded before the requests start, so the adapter is active when their callbacks
        // arrive.
        _listener.onStart();

        if (_profile == null) {
            getProfile();
        }

        if (!_hasRetrievedVehicle) {
            getVehicle();
        }

        bindView();
        refreshSaveButton();
        refreshMandatoryFieldsTextColor();
    }

    @Override
    protected void onStop() {
        super.onStop();
        _listener.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Saving the edited _profile means unsaved edits survive a rotation; onCreate reads it
        // back instead of fetching it again.
        super.onSaveInstanceState(bundle);

        _imagePicker.onSaveInstanceState(bundle);

        if (_profile != null) {
            Gson gson = new Gson();
            String profileData = gson.toJson(_profile);
            bundle.putString(KEY_PROFILE_INSTANCE_STATE, profileData);
        }

        if (_vehicle != null) {
            Gson gson = new Gson();
            String vehicleData = gson.toJson(_vehicle);
            bundle.putString(KEY_VEHICLE_INSTANCE_STATE, vehicleData);
        }

        bundle.putBoolean(KEY_HAS_RETRIEVED_VEHICLE_INSTANCE_STATE, _hasRetrievedVehicle);

        // The stream and thumbnail are removed from TransientStorage by the next onCreate, which
        // picks up a photo picked but not yet uploaded.
        if (_streamImage != null) {
            TransientStorage.getInstance().putObject(KEY_IMAGE_STREAM_INSTANCE_STATE, _streamImage);
        }

        {
            ImageView imageViewNew = (ImageView) findViewById(R.id.image_profile_new);
            Drawable drawable = imageViewNew.getDrawable();
            if (drawable != null) {
                TransientStorage.getInstance().putObject(KEY_IMAGE_THUMB_INSTANCE_STATE, drawable);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up always leads to MainActivity, whatever screen opened this one.
                Intent upIntent = new Intent(this, MainActivity.class);
                NavUtils.navigateUpTo(this, upIntent);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Does its work once per instance and only when both the profile and the vehicle request are
     * done; until then it hides the whole form root. The flag is set before the fields are filled,
     * so the text watchers fire during the fill and copy each value back into _profile. Fields
     * that are null in the profile keep the layout's default text.
     */
    private void bindView() {
        if (!_hasBoundView) {
            boolean hasLoaded = _profile != null && _hasRetrievedVehicle;

            View v = findViewById(R.id.root);
            v.setVisibility(hasLoaded ? View.VISIBLE : View.GONE);

            if (hasLoaded) {

                _hasBoundView = true;

                ImageView imageView = (ImageView) findViewById(R.id.image_profile);
                ImageView imageViewNew = (ImageView) findViewById(R.id.image_profile_new);

                // A photo picked before recreation takes priority over the stored profile picture
                // URL.
                if (_streamImage != null) {
                    imageView.setVisibility(View.INVISIBLE);
                    imageViewNew.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    imageViewNew.setVisibility(View.INVISIBLE);
                    _imageLoader.loadResizedImage(_profile.profilePictureUrl, imageView);
                }

                EditText username = (EditText) findViewById(R.id.text_username);
                EditText firstName = (EditText) findViewById(R.id.text_firstname);
                EditText lastName = (EditText) findViewById(R.id.text_lastname);
                EditText description = (EditText) findViewById(R.id.text_description);
                Button gender = (Button) findViewById(R.id.button_gender);
                Button location = (Button) findViewById(R.id.button_location);
                Button birthday = (Button) findViewById(R.id.button_birthday);
                EditText email = (EditText) findViewById(R.id.text_email);
                EditText phone = (EditText) findViewById(R.id.text_phone);

                Switch isDriver = (Switch) findViewById(R.id.switch_isdriver);
                View rootDriverSince = findViewById(R.id.root_driversince);
                Button driverSince = (Button) findViewById(R.id.button_driversince);
                View rootVehicle = findViewById(R.id.root_vehicle);
                Button vehicle = (Button) findViewById(R.id.button_vehicle);

                Button visibility = (Button) findViewById(R.id.button_visibility);

                username.setText(_profile.username);
                if (_profile.firstName != null) {
                    firstName.setText(_profile.firstName);
                }
                if (_profile.lastName != null) {
                    lastName.setText(_profile.lastName);
                }
                if (_profile.description != null) {
                    description.setText(_profile.description);
                }

                if (_profile.gender != null) {
                    String stringGender = getString(_profile.isMale() ? R.string.edit_profile_text_gender_male : R.string.edit_profile_text_gender_female);
                    gender.setText(stringGender);
                }

                if (_profile.hasLocation()) {
                    location.setText(_profile.locationName);
                }

                if (_profile.dateOfBirth != null) {
                    birthday.setText(_dateFormat.format(_profile.dateOfBirth));
                }
                if (_profile.email != null) {
                    email.setText(_profile.email);
                }
                if (_profile.phoneNumber != null) {
                    phone.setText(_profile.phoneNumber);
                }

                // NullHelper treats a missing isDriver as false, so both driver rows start hidden
                // for such profiles.
                isDriver.setChecked(NullHelper.booleanValue(_profile.isDriver));
                int driverFieldsVisibility = NullHelper.booleanValue(_profile.isDriver) ? View.VISIBLE : View.GONE;
                rootDriverSince.setVisibility(driverFieldsVisibility);
                rootVehicle.setVisibility(driverFieldsVisibility);

                if (_profile.driversLicenseReceivedAt != null) {
                    driverSince.setText(_dateFormat.format(_profile.driversLicenseReceivedAt));
                }
                if (_vehicle != null) {
                    vehicle.setText(_vehicle.toString());
                }
                if (_profile.visibility != null) {
                    int textId;
                    // Any visibility other than everyone or friends is shown as the
                    // logged-in-users text.
                    if (_profile.visibility.compareTo(Profile.VISIBILITY_EVERYONE) == 0) {
                        textId = R.string.edit_profile_text_visibility_everyone;
                    } else if (_profile.visibility.compareTo(Profile.VISIBILITY_FRIENDS) == 0) {
                        textId = R.string.edit_profile_text_visibility_friends;
                    } else {
                        textId = R.string.edit_profile_text_visibility_logged_in_users;
                    }
                    visibility.setText(textId);
                }

                {
                    CheckBox c = (CheckBox) findViewById(R.id.check_allow_phone);
                    c.setChecked(NullHelper.booleanValue(_profile.allowContactByPhone));
                }

                {
                    CheckBox c = (CheckBox) findViewById(R.id.check_allow_email);
                    c.setChecked(NullHelper.booleanValue(_profile.allowContactByEmail));
                }
            }
        }
    }

    /**
     * Only a successful response with a body fills the form; on failure nothing changes and the
     * form stays hidden.
     */
    private void getProfile() {
        String authKey = PersistentStorage.getInstance().getAuthKey();

        _api.getUserProfile(authKey, new ServiceRequestListener<Profile>() {

            @Override
            public boolean onRequestFinished(Result<Profile> result) {
                if (result.isOK() && result.hasResult()) {
                    _profile = result.result;
                    bindView();
                    refreshSaveButton();
                    refreshMandatoryFieldsTextColor();
                }
                return false;
            }
        });
    }

    /**
     * The owner id comes from the persisted Person. An OK response without a body still counts as
     * retrieved, so a driver with no vehicle can edit the form.
     */
    private void getVehicle() {
        String authKey = PersistentStorage.getInstance().getAuthKey();
        Person me = PersistentStorage.getInstance().getPerson();

        _api.getVehicle(authKey, me.pid, new ServiceRequestListener<Vehicle>() {

            @Override
            public boolean onRequestFinished(Result<Vehicle> result) {
                if (result.isOK()) {

                    if (result.hasResult()) {
                        _vehicle = result.result;
                    }

                    _hasRetrievedVehicle = true;
                    bindView();
                }
                return false;
            }
        });
    }

    /**
     * Opens on today when no birthday is set. The fragment tag is what onDateChanged uses to tell
     * the two date pickers apart.
     */
    private void selectBirthday() {
        DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(this, _profile.dateOfBirth == null ? new Date() : _profile.dateOfBirth);
        dialog.show(getSupportFragmentManager(), TAG_DIALOG_BIRTHDAY);
    }

    private void selectDriversLicenseReceivedAt() {
        DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(this, _profile.driversLicenseReceivedAt == null ? new Date() : _profile.driversLicenseReceivedAt);
        dialog.show(getSupportFragmentManager(), TAG_DIALOG_DRIVERSLICENSE_RECEIVED_AT);
    }

    @Override
    public void onDateChanged(Date date, DatePickerDialogFragment dialog) {
        if (dialog.getTag().equals(TAG_DIALOG_BIRTHDAY)) {
            _profile.dateOfBirth = date;
            Button b = (Button) findViewById(R.id.button_birthday);
            b.setText(_dateFormat.format(date));
        } else {
            _profile.driversLicenseReceivedAt = date;
            Button b = (Button) findViewById(R.id.button_driversince);
            b.setText(_dateFormat.format(date));
        }
    }

    /**
     * The stored values are the two fixed codes, and the labels shown are their localized strings
     * at the same indices. Index 1 (female) is preselected whenever isMale returns false.
     */
    private void selectGender() {
        final String[] genders = {"male", "female"};
        String male = getString(R.string.edit_profile_text_gender_male);
        String female = getString(R.string.edit_profile_text_gender_female);
        final String[] gendersHumanReadable = {male, female};
        int selectedGender = _profile.isMale() ? 0 : 1;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.edit_profile_row_gender);
        dialog.setSingleChoiceItems(gendersHumanReadable, selectedGender, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int index) {
                _profile.gender = genders[index];
                Button button = (Button) findViewById(R.id.button_gender);
                button.setText(gendersHumanReadable[index]);

                refreshSaveButton();

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void selectVisibility() {
        // The order must match the label list below: everyone, logged-in, friends. The friends
        // label is added only for profiles connected to Facebook, so the list has 2 or 3 entries,
        // and the loop only reads filters up to that length.
        final String[] filters = {Profile.VISIBILITY_EVERYONE, Profile.VISIBILITY_LOGGEDIN, Profile.VISIBILITY_FRIENDS};

        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.edit_profile_text_visibility_everyone));
        list.add(getString(R.string.edit_profile_text_visibility_logged_in_users));
        if (NullHelper.booleanValue(_profile.isConnectedToFacebook)) {
            list.add(getString(R.string.edit_profile_text_visibility_friends));
        }

        Object[] array = list.toArray();
        final String[] filtersHumanReadable = new String[array.length];

        // If nothing matches, the first entry is preselected. For example, a profile not connected
        // to Facebook whose visibility is friends gets a 2-item list, no match, and everyone
        // preselected.
        int selectedFilter = 0;
        for (int i = 0; i < array.length; i++) {
            filtersHumanReadable[i] = (String) array[i];
            if (filters[i].equals(_profile.visibility)) {
                selectedFilter = i;
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.edit_profile_row_visibility);
        dialog.setSingleChoiceItems(filtersHumanReadable, selectedFilter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int index) {
                _profile.visibility = filters[index];
                Button b = (Button) findViewById(R.id.button_visibility);
                b.setText(filtersHumanReadable[index]);

                refreshSaveButton();

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The current location is passed as float extras so the position screen can start from it. The
     * chosen location comes back under the same three keys in onActivityResult.
     */
    private void selectLocation() {
        Intent intent = new Intent(this, SetDriverPositionActivity.class);

        if (_profile.hasLocation()) {
            intent.putExtra("LocationName", _profile.locationName);
            intent.putExtra("LocationLat", _profile.locationLat.floatValue());
            intent.putExtra("LocationLon", _profile.locationLon.floatValue());
        }

        startActivityForResult(intent, REQUEST_CODE_SET_DRIVER_POSITION);
    }

    private void selectVehicle() {
        Intent intent = new Intent(this, EditVehicleActivity.class);
        startActivityForResult(intent, REQUEST_CODE_EDIT_VEHICLE);
    }

    private void selectProfilePhoto() {
        TrackerHelper.trackEvent(TrackerHelper.Category.BuildProfile, "Change profile photo", "Edit profile");
        _imagePicker.selectImage();
    }

    /**
     * Only RESULT_OK results are handled. A cancelled result, including one meant for the image
     * picker, is dropped without being passed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_SET_DRIVER_POSITION) {
                String locationName = data.getStringExtra("LocationName");
                // A missing extra reads as NaN, and that value is stored into the profile as it
                // is.
                float locationLat = data.getFloatExtra("LocationLat", Float.NaN);
                float locationLon = data.getFloatExtra("LocationLon", Float.NaN);
                assert locationLat != Float.NaN;
                assert locationLon != Float.NaN;
                _profile.locationName = locationName;
                _profile.locationLat = locationLat;
                _profile.locationLon = locationLon;

                Button location = (Button) findViewById(R.id.button_location);
                location.setText(_profile.locationName);

                refreshSaveButton();
                refreshMandatoryFieldsTextColor();

            } else if (requestCode == REQUEST_CODE_EDIT_VEHICLE) {
                // The button shows the new vehicle at once. The result carries only its text, so
                // _vehicle is fetched again at the next start, and a rebind after a rotation shows
                // the new vehicle too.
                String vehicleInfo = data.getStringExtra("VehicleInfo");
                Button vehicle = (Button) findViewById(R.id.button_vehicle);
                vehicle.setText(vehicleInfo);
                _hasRetrievedVehicle = false;

            } else {
                _imagePicker.onActivityResult(requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Opens the file three times: one stream is kept for the upload, and two are consumed by
     * createThumb. If no thumbnail can be made, the upload stream is dropped. A missing file is
     * only logged.
     */
    @Override
    public void onImageSelected(File file) {
        try {
            _streamImage = new FileInputStream(file);

            boolean ok = updateImageView(new FileInputStream(file), new FileInputStream(file));
            if (!ok) {
                _streamImage = null;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onImageSelected(Uri imageUri) {
        if (BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "imageUri: " + imageUri);
        }

        try {
            // Same three-stream pattern as the File overload, reading through the content
            // resolver.
            _streamImage = getContentResolver().openInputStream(imageUri);

            boolean ok = updateImageView(getContentResolver().openInputStream(imageUri), getContentResolver().openInputStream(imageUri));
            if (!ok) {
                _streamImage = null;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Swaps to the new-image view before decoding, so a failed decode leaves an empty new view
     * rather than the old photo. The thumbnail size comes from the view's layout parameters, and
     * the return value tells whether a bitmap was produced.
     */
    private boolean updateImageView(InputStream streamOne, InputStream streamTwo) {
        boolean result = false;

        assert streamOne != null;
        assert streamTwo != null;

        ImageView imageViewOld = (ImageView) findViewById(R.id.image_profile);
        ImageView imageViewNew = (ImageView) findViewById(R.id.image_profile_new);

        imageViewOld.setVisibility(View.INVISIBLE);
        imageViewNew.setVisibility(View.VISIBLE);

        int imageWidth = imageViewNew.getLayoutParams().width;
        int imageHeight = imageViewNew.getLayoutParams().height;
        Bitmap bitmap = ImagePickerHelper.createThumb(streamOne, streamTwo, imageWidth, imageHeight);
        imageViewNew.setImageBitmap(bitmap);

        if (bitmap != null) {
            result = true;
        }

        return result;
    }

    /**
     * Save needs a location, a non-blank username, an email that passes isEmailOK, a gender and a
     * visibility. The other fields are optional.
     */
    private boolean hasEnteredMandatoryFields() {
        // @formatter:off
        return _profile != null &&
                _profile.hasLocation() &&
                isUsernameOK() &&
                isEmailOK() &&
                _profile.gender != null &&
                _profile.visibility != null;
        // @formatter:on
    }

    private boolean isUsernameOK() {
        return _profile.username != null && !_profile.username.trim().isEmpty();
    }

    private boolean isEmailOK() {
        // Requires only a non-blank value that contains an @ somewhere, so "a@b" passes and "ab"
        // fails.
        return _profile.email != null && !_profile.email.trim().isEmpty() && _profile.email.indexOf("@") != -1;
    }

    /**
     * Colours only the location, username and email labels, black when valid and red otherwise.
     * Gender and visibility are mandatory but never coloured.
     */
    private void refreshMandatoryFieldsTextColor() {
        if (_profile != null) {
            Resources r = getResources();
            int textColorOK = R.color.Black;
            int textColorError = R.color.Red;

            {
                TextView v = (TextView) findViewById(R.id.textview_location);
                int color = _profile.hasLocation() ? textColorOK : textColorError;
                v.setTextColor(r.getColor(color));
            }

            {
                TextView v = (TextView) findViewById(R.id.textview_username);
                int color = isUsernameOK() ? textColorOK : textColorError;
                v.setTextColor(r.getColor(color));
            }

            {
                TextView v = (TextView) findViewById(R.id.textview_email);
                int color = isEmailOK() ? textColorOK : textColorError;
                v.setTextColor(r.getColor(color));
            }
        }
    }

    private void refreshSaveButton() {
        // Disabled while a save is in flight, so a second tap cannot start a parallel upload.
        boolean enabled = hasEnteredMandatoryFields() && !isProgressbarShowing();

        Button b = (Button) findViewById(R.id.button_save);
        b.setEnabled(enabled);
    }

    private void save() {
        // Repeats the button's check, because a click can arrive before the button is refreshed.
        // The progress flag is set before refreshSaveButton so that the button turns off.
        boolean canSave = hasEnteredMandatoryFields() && !isProgressbarShowing();

        if (canSave) {

            TrackerHelper.trackEvent(TrackerHelper.Category.BuildProfile, "Save profile");

            showProgressBar(true);
            refreshSaveButton();

            saveProfilePicture();

        }
    }

    /**
     * Uploads the picked photo before the fields, and saves the fields only if the upload
     * succeeded. On failure the picked photo is dropped, so the next save sends only the profile
     * data while the thumbnail stays visible.
     */
    private void saveProfilePicture() {
        if (!hasSelectedNewProfileImage()) {
            saveProfileData();

        } else {
            String authKey = PersistentStorage.getInstance().getAuthKey();

            assert _streamImage != null;
            _api.updateProfilePicture(authKey, _streamImage, new ServiceRequestListener<String>() {

                @Override
                public boolean onRequestFinished(Result<String> result) {
                    if (result.isOK()) {
                        saveProfileData();
                    } else {
                        _streamImage = null;
                        showProgressBar(false);
                        refreshSaveButton();
                    }
                    return false;
                }
            });
        }
    }

    private boolean hasSelectedNewProfileImage() {
        return _streamImage != null;
    }

    /**
     * Sends the whole edited profile in one call, with two arguments passed as null. On success,
     * only isDriver is copied into the persisted Person before the screen returns RESULT_OK; on
     * failure the form is unlocked for another try.
     */
    private void saveProfileData() {
        boolean canSave = hasEnteredMandatoryFields();
        assert canSave;

        String authKey = PersistentStorage.getInstance().getAuthKey();

        _api.updateUserProfile(authKey,
                _profile.username,
                _profile.firstName,
                _profile.lastName,
                _profile.description,
                _profile.email,
                _profile.phoneNumber,
                _profile.gender,
                _profile.dateOfBirth,
                null,
                null,
                NullHelper.booleanValue(_profile.allowContactByEmail),
                NullHelper.booleanValue(_profile.allowContactByPhone),
                _profile.visibility,
                _profile.isDriver,
                _profile.driversLicenseReceivedAt,

                _profile.locationName,
                _profile.locationLat,
                _profile.locationLon,

                new ServiceRequestListener<Profile>() {

                    @Override
                    public boolean onRequestFinished(Result<Profile> result) {
                        if (result.isOK() && result.hasResult()) {
                            // Persist person object
                            Person me = PersistentStorage.getInstance().getPerson();
                            me.isDriver = result.result.isDriver;
                            PersistentStorage.getInstance().setPerson(me);

                            setResult(RESULT_OK);
                            finish();

                        } else {
                            showProgressBar(false);
                            refreshSaveButton();
                        }
                        return false;
                    }
                });
    }

    /**
     * The flag set here is what save() and refreshSaveButton read to block saving while a request
     * is running.
     */
    private void showProgressBar(boolean show) {
        _isProgressbarShowing = show;
        View bar = findViewById(R.id.progressbar);
        bar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private boolean isProgressbarShowing() {
        return _isProgressbarShowing;
    }

}
