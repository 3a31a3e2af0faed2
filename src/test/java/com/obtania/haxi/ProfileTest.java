/*
 * Robolectric tests that drive the app's person-detail, profile-editing, position-picking and
 * vehicle-editing screens through taps, menu items, dialogs and activity results, then check both
 * what the screens show and what the server returns when queried directly through Phone.v1. Most
 * tests begin with start() or startLoggedIn(), which set up camera, gallery and dialer handlers,
 * location permission and a GPS fix before launching the app. The private helpers at the bottom
 * turn user gestures into shadow calls and waits on the Phone, and the photo helpers write real
 * PNG or JPEG files to answer a chooser's request code. The @After hook ends the app process and
 * restores the JVM-wide locale and time zone, which some tests change.
 */
package com.obtania.haxi;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.obtania.haxi.activities.ChatActivity;
import com.obtania.haxi.activities.EditProfileActivity;
import com.obtania.haxi.activities.EditVehicleActivity;
import com.obtania.haxi.activities.LoginActivity;
import com.obtania.haxi.activities.MainActivity;
import com.obtania.haxi.activities.PersonDetailActivity;
import com.obtania.haxi.activities.SetDriverPositionActivity;
import com.obtania.haxi.activities.WelcomeActivity;
import com.obtania.haxi.activities.WelcomeNewUserActivity;
import com.obtania.haxi.activities.payment.StartActivity;
import com.obtania.haxi.api.Result;
import com.obtania.haxi.api.Service;
import com.obtania.haxi.api.request.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * View a person, edit the own profile, choose its location, edit the own vehicle, as a
 * new user on a phone in Oslo would, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Captured when the instance is built, before any test body changes the defaults; JUnit 4
     * makes a new instance for each test method, so every test restores the values it started
     * with.
     */
    private final Locale _locale = Locale.getDefault();
    private final TimeZone _timeZone = TimeZone.getDefault();

    @After
    public void endProcess() {
        // The process ends before the defaults are put back, so a later test in the same JVM never
        // starts under the Norwegian locale or the Oslo time zone set by an earlier one.
        Phone.endProcess();
        Locale.setDefault(_locale);
        TimeZone.setDefault(_timeZone);
    }

    @Test
    public void viewDriverFromListRowFavouriteCallChatPay() throws Exception {
        // Set before start() so the app already sees this locale when it first launches.
        Locale.setDefault(new Locale("nb", "NO")); // paying is offered in Norway
        Phone phone = startLoggedIn("anna", "anna123");
        openFromList(phone, "Lars Hansen");
        PersonDetailActivity detail = loaded(phone, PersonDetailActivity.class);
        String texts = texts(detail);
        // (?s) lets .* cross line breaks between the collected texts, and the \d+ parts keep the
        // match from depending on today's date for the member years, driving years and age.
        assertTrue(texts, texts.matches("(?s).*Lars Hansen, lars, .*Member for \\d+ years, Driving for \\d+ years, \\d+ years old, "
                + "Male, lars@example.no, \\+47 934 56 789, Toyota Prius, 4 seats, Majorstuen, 1 mutual friend, Send a message.*"));

        // rotate() hands back the recreated activity, so the variable is replaced and every later
        // findViewById searches the new view tree rather than the destroyed one.
        detail = (PersonDetailActivity) phone.rotate(); // he is restored from the saved state

        // Anna had favourited him (3 in all). A tap shows at once; the server hears it when the
        // screen pauses, or after the delay.
        View favourite = detail.findViewById(R.id.header_driver).findViewById(R.id.root_favourited);
        // This first tap removes the favourite, so the count shown drops from 3 to 2 before the
        // server knows.
        favourite.performClick();
        assertEquals("2", text(favourite.findViewById(R.id.text_num_favourites)));
        detail.findViewById(R.id.button_private_message).performClick();
        // Starting the chat pauses the detail screen, and that pause is what sends the pending
        // change, so the wait below polls the server until it also reports 2.
        phone.waitFor(ChatActivity.class);
        phone.waitFor(() -> favourites() == 2);
        phone.back();
        detail.findViewById(R.id.button_pay).performClick();
        phone.waitFor(StartActivity.class);
        phone.back();
        // Back on the detail screen without a pause, this tap favourites again: 3 is shown while
        // the server still holds 2.
        favourite.performClick();
        assertEquals("3", text(favourite.findViewById(R.id.text_num_favourites)));
        assertEquals(2, favourites());
        // Advancing the main looper's clock by 5 seconds runs the delayed send without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        phone.waitFor(() -> favourites() == 3);
        // This third tap removes the favourite once more and leaves that change pending.
        favourite.performClick();

        // The call item is expected to start ACTION_VIEW with a tel: Uri, and the dialer filter
        // registered in start() lets that intent resolve.
        shadowOf(detail).clickMenuItem(R.id.action_call);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        // Action and data are compared as one string so a failure message shows both at once.
        assertEquals(Intent.ACTION_VIEW + " tel:+47 934 56 789", dial.getAction() + " " + dial.getDataString());

        // The last tap is sent on the way back, and Lars's row shows the new count.
        phone.back();
        MainActivity main = phone.waitFor(MainActivity.class);
        phone.waitFor(() -> favourites() == 2);
        // row() finds the list child whose texts contain the name, so this reads the count in the
        // row after the list refreshed.
        assertEquals("2", text(row(main, "Lars Hansen").findViewById(R.id.text_num_favourites)));
    }

    @Test
    public void ownPhotosThenLoggedOutViewerSeesCensoredHiddenAndFullscreen() throws Exception {
        Phone phone = startLoggedIn("lars", "lars123");
        shadowOf(phone.top()).clickMenuItem(R.id.action_show_profile);
        PersonDetailActivity detail = loaded(phone, PersonDetailActivity.class);
        // The chat and pay buttons are hidden while the logged-in user is looking at their own
        // profile.
        assertEquals(View.GONE, detail.findViewById(R.id.buttons).getVisibility()); // no chat with oneself
        View header = detail.findViewById(R.id.header_driver);
        // Both photos are uploaded and the new pictures are loaded back from the server.
        pickPhoto(phone, header.findViewById(R.id.image_small), Color.BLUE);
        pickPhoto(phone, header.findViewById(R.id.image_large), Color.RED);
        // Waits until each image view holds a BitmapDrawable.
        waitForServedPhoto(phone, (ImageView) header.findViewById(R.id.image_small));
        waitForServedPhoto(phone, (ImageView) header.findViewById(R.id.image_large));

        // Logged out, Lars's contact details are censored and his vehicle photo opens full screen.
        phone.back();
        shadowOf(phone.waitFor(MainActivity.class)).clickMenuItem(R.id.action_log_out);
        // Logging out asks for confirmation, and the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        openFromList(phone, "Lars Hansen");
        detail = loaded(phone, PersonDetailActivity.class);
        String texts = texts(detail);
        // With no one logged in, the e-mail shows only its prefix followed by an asterisk; the
        // check also rejects the full address and any fragment of the phone number.
        assertTrue(texts, texts.contains("lars@*") && !texts.contains("lars@example.no") && !texts.contains("934"));
        detail.findViewById(R.id.header_driver).findViewById(R.id.image_large).performClick();
        // Tapping the large image opens a full-screen view, which has to load the photo itself.
        waitForServedPhoto(phone, (ImageView) detail.findViewById(R.id.view_fullscreen_photo));
        phone.back();
        // The first back only closes the full-screen view and leaves the detail screen in front;
        // the second back below returns to the list.
        assertEquals(View.GONE, detail.findViewById(R.id.view_fullscreen_photo).getVisibility());
        phone.back();

        // Ingrid shows her profile to logged-in users only.
        openFromList(phone, "Ingrid Dahl");
        detail = loaded(phone, PersonDetailActivity.class);
        // A profile restricted to logged-in users shows a notice in place of its description and
        // hides every detail item.
        assertEquals(detail.getString(R.string.person_details_text_description_profile_hidden), text(detail.findViewById(R.id.text_description_or_status)));
        assertEquals(View.GONE, detail.findViewById(R.id.view_detail_items_root).getVisibility());
    }

    @Test
    public void editProfileSaveReturnsToMainAndALaterLoadShowsIt() throws Exception {
        // In this zone a picked day's local midnight falls on the previous day in UTC: 17 May 1990
        // 00:00 at +02:00 is 16 May 22:00 UTC, which lets the date check below catch a day sent as
        // an instant.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        Phone phone = startLoggedIn("anna", "anna123");
        EditProfileActivity edit = openEditProfile(phone);
        // Starting values of the user's profile, checked before anything is changed.
        assertTrue(texts(edit).matches(".*Username, anna, .*Gender, Female, .*Location, Grünerløkka, I am a driver, Who can see my profile, Everyone,.*"));
        // Gender item 0 later reads as Male, and visibility item 1 later reads as Logged-in users.
        choose(edit, R.id.button_gender, 0);
        choose(edit, R.id.button_visibility, 1);
        // Months are zero-based as in Calendar and DatePickerDialog, so 4 is May and gives
        // 1990-05-17, and 7 below is August and gives 2010-08-01.
        pickDate(phone, R.id.button_birthday, "birthday", 1990, 4, 17);
        ((Switch) edit.findViewById(R.id.switch_isdriver)).setChecked(true);
        pickDate(phone, R.id.button_driversince, "driversince", 2010, 7, 1);
        // Item 0 of the picker is the camera, so this goes through the EXTRA_OUTPUT path rather
        // than a gallery Uri.
        takePhoto(phone, edit.findViewById(R.id.button_edit_photo), Color.GREEN);
        edit.findViewById(R.id.button_save).performClick();
        phone.waitFor(MainActivity.class);

        // Reads the saved user with pid u1 straight from the server, without going through any
        // screen.
        JsonObject anna = Phone.v1("getuser", "pid", "u1").getAsJsonObject();
        // The days picked are sent as days, not as the instants of their midnight in Oslo.
        assertEquals("1990-05-17", anna.get("DateOfBirth").getAsString());
        assertEquals("2010-08-01", anna.get("DriversLicenseReceivedAt").getAsString());
        assertTrue(anna.has("ProfilePictureUrl"));

        edit = openEditProfile(phone);
        // The expected dates are formatted with the default locale's medium format, so the
        // assertion does not rely on a fixed date spelling.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String texts = texts(edit);
        assertTrue(texts, texts.contains("Gender, Male, Birthday, "
                + format.format(new GregorianCalendar(1990, 4, 17).getTime()) + ", ") && texts.contains("Driver since, "
                + format.format(new GregorianCalendar(2010, 7, 1).getTime()) + ", ") && texts.contains("Logged-in users"));
    }

    @Test
    public void searchedPlaceComesBackToTheProfileWhole() throws Exception {
        Phone phone = startLoggedIn("anna", "anna123");
        EditProfileActivity edit = openEditProfile(phone);
        edit.findViewById(R.id.button_location).performClick();
        SetDriverPositionActivity position = phone.waitFor(SetDriverPositionActivity.class);
        EditText search = (EditText) position.findViewById(R.id.edit_search);
        // The search field starts out holding the profile's current location name.
        assertEquals("Grünerløkka", text(search));
        // Several places match "Oslo": the first one gets the marker.
        search.setText("Oslo");
        // Calling onEditorAction with IME_ACTION_SEARCH acts like pressing the keyboard's search
        // key.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.waitFor(() -> text(search).equals("Jernbanetorget 1, 0154 Oslo, Norway"));
        // markers() trims everything after icon=, so only the marker's position and title are
        // compared.
        phone.waitFor(() -> markers(position).equals("[Marker{lat/lng: (59.911,10.7528), title=Sentrum, icon="));
        position.findViewById(R.id.button_save).performClick();
        phone.waitFor(EditProfileActivity.class);
        assertEquals("Sentrum", text(edit.findViewById(R.id.button_location)));
        edit.findViewById(R.id.button_save).performClick();
        phone.waitFor(MainActivity.class);
        JsonObject anna = Phone.v1("getuser", "pid", "u1").getAsJsonObject();
        assertEquals("Sentrum", anna.get("LocationName").getAsString());
        // The 1e-4 tolerance allows for rounding of the coordinates between the map, the app and
        // the server.
        assertEquals(59.911, anna.get("LocationLat").getAsDouble(), 1e-4);
        assertEquals(10.7528, anna.get("LocationLon").getAsDouble(), 1e-4);
    }

    @Test
    public void newVehicleNeedsMakeAndSeatsTakesAPhotoAndComesBackToTheProfile() throws Exception {
        Phone phone = startLoggedIn("anna", "anna123");
        EditProfileActivity edit = openEditProfile(phone);
        ((Switch) edit.findViewById(R.id.switch_isdriver)).setChecked(true);
        edit.findViewById(R.id.button_vehicle).performClick();
        EditVehicleActivity vehicle = loaded(phone, EditVehicleActivity.class);
        View save = vehicle.findViewById(R.id.button_save);
        // A new vehicle starts with save disabled and both the make and seat-count labels red.
        assertTrue(!save.isEnabled() && red(vehicle, R.id.textview_make) && red(vehicle, R.id.textview_num_passenger_seats));
        ((EditText) vehicle.findViewById(R.id.text_make)).setText("Volvo");
        ((EditText) vehicle.findViewById(R.id.text_model)).setText("V40");
        // Entering a make clears its red label by itself; the seat count is still missing.
        assertFalse(red(vehicle, R.id.textview_make));
        EditText seats = (EditText) vehicle.findViewById(R.id.text_numseats);
        // Zero seats is refused: save stays disabled and the seats label stays red.
        seats.setText("0");
        assertTrue(!save.isEnabled() && red(vehicle, R.id.textview_num_passenger_seats));
        // 250 is accepted by the form; the assertion on NumSeats below shows it reaches the server
        // as 100.
        seats.setText("250");
        pickPhoto(phone, vehicle.findViewById(R.id.button_edit_photo), Color.YELLOW);
        save.performClick();
        phone.waitFor(EditProfileActivity.class);
        // The vehicle button on the profile shows make and model joined by a space.
        assertEquals("Volvo V40", text(edit.findViewById(R.id.button_vehicle)));
        JsonObject saved = Phone.v1("getvehicle", "userpid", "u1").getAsJsonObject();
        assertEquals(100, saved.get("NumSeats").getAsInt()); // at most 100 are sent
        assertTrue(saved.has("VehiclePictureUrl"));
    }

    @Test
    public void screensTurnedWhileLoadingShowTheirData() throws Exception {
        Phone phone = startLoggedIn("lars", "lars123");
        // whileServerWaits holds server answers while the block runs, so the screen is rotated
        // before its load finishes; the checks after it show that the recreated screen still
        // receives the data.
        Phone.whileServerWaits(() -> {
            shadowOf(phone.top()).clickMenuItem(R.id.action_edit_profile);
            phone.waitFor(EditProfileActivity.class);
            phone.rotate();
        });
        // waitFor returns the recreated activity, and loaded waits until its root becomes visible.
        EditProfileActivity edit = loaded(phone, EditProfileActivity.class);
        assertEquals("lars", text(edit.findViewById(R.id.text_username)));
        Phone.whileServerWaits(() -> {
            edit.findViewById(R.id.button_vehicle).performClick();
            phone.waitFor(EditVehicleActivity.class);
            phone.rotate();
        });
        assertEquals("Toyota", text(loaded(phone, EditVehicleActivity.class).findViewById(R.id.text_make)));
    }

    @Test
    public void uploadCancelledBeforeItRanFreesItsRequest() {
        Phone.start();
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // no thread free: the upload stays queued
        // The callback returns true and is never reached here; the request object is kept so its
        // state can be checked after cancelling.
        Request<String> upload = new Service(null).updateProfilePicture("key-lars", new ByteArrayInputStream(new byte[] { 1 }), r -> true);
        // Cancelled while still queued, before any thread picked it up.
        upload.cancel();
        // Restores the normal executor, and idling the main looper runs anything the cancel posted
        // before the request's state is read.
        ShadowPausedAsyncTask.reset();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(upload.isQueryInProgress());
    }

    @Test
    public void newUserMustGiveUsernameEmailGenderAndLocationAndSeesTheServersRefusal() throws Exception {
        // The next social login returns this token, which leads the app into the new-user flow.
        com.facebook.Session.setNextLoginAccessToken("fb-token-nora");
        Phone phone = start();
        shadowOf(phone.waitFor(MainActivity.class)).clickMenuItem(R.id.action_log_in);
        phone.waitFor(LoginActivity.class).findViewById(R.id.button_login_facebook).performClick();
        phone.waitFor(WelcomeNewUserActivity.class).findViewById(R.id.button_edit_profile).performClick();
        EditProfileActivity edit = loaded(phone, EditProfileActivity.class);
        EditText username = (EditText) edit.findViewById(R.id.text_username);
        EditText email = (EditText) edit.findViewById(R.id.text_email);
        View save = edit.findViewById(R.id.button_save);
        // A new user starts with save disabled and the e-mail and location labels red.
        assertTrue(!save.isEnabled() && red(edit, R.id.textview_email) && red(edit, R.id.textview_location));
        // A username made only of spaces counts as missing.
        username.setText("  ");
        assertTrue(red(edit, R.id.textview_username));
        // This username already belongs to another user, which is what the server refuses at the
        // end of the test.
        username.setText("lars");
        // An address without @ keeps the e-mail label red.
        email.setText("nora.example.no");
        assertTrue(red(edit, R.id.textview_email));
        email.setText("nora@example.no");
        assertFalse(red(edit, R.id.textview_email));
        choose(edit, R.id.button_gender, 1);
        // Save stays disabled because no location is set yet.
        assertFalse(save.isEnabled());

        // Without a location the position screen starts from the phone's fix.
        edit.findViewById(R.id.button_location).performClick();
        SetDriverPositionActivity position = phone.waitFor(SetDriverPositionActivity.class);
        // The search field fills with the place name found for the GPS fix at 59.9115, 10.75 set
        // in start().
        phone.waitFor(() -> text(position.findViewById(R.id.edit_search)).equals("Sentrum"));
        position.findViewById(R.id.button_save).performClick();
        phone.waitFor(EditProfileActivity.class);
        assertTrue(save.isEnabled() && !red(edit, R.id.textview_location));

        // The name is taken: the server's message is shown and the user can try again.
        save.performClick();
        // The server's refusal appears as a fragment tagged alert; the edit screen stays in front
        // and save is enabled again for another try.
        phone.waitFor(() -> edit.getSupportFragmentManager().findFragmentByTag("alert") != null);
        assertTrue(save.isEnabled() && phone.top() == edit);
    }

    @Test
    public void theLocationIsSentOnlyWithItsNameAndBothCoordinates() throws Exception {
        Phone phone = Phone.start();
        // A one-element array lets the lambda store the result, since a captured local must be
        // effectively final.
        Result<?>[] done = new Result<?>[1];
        // Sends the name Sentrum with one coordinate null and only 10.75 given, so the location
        // should be dropped and the server should keep the user's earlier location name.
        new Service(null).updateUserProfile("key-kari", "kari", "Kari", null, null, "kari@example.no", null, "female", null,
                null, null, false, false, "friends", false, null, "Sentrum", null, 10.75f, r -> {
                    done[0] = r;
                    return true;
                });
        phone.waitFor(() -> done[0] != null);
        assertTrue(done[0].isOK());
        assertEquals("Aker Brygge", Phone.v1("getuserprofile", "authkey", "key-kari").getAsJsonObject().get("LocationName").getAsString());
    }

    @Test
    public void vehiclePhotoPickedWhileAndroidRecreatedTheScreenStillShows() throws Exception {
        Phone phone = startLoggedIn("lars", "lars123");
        openEditProfile(phone).findViewById(R.id.button_vehicle).performClick();
        EditVehicleActivity vehicle = loaded(phone, EditVehicleActivity.class);
        assertEquals("Toyota", text(vehicle.findViewById(R.id.text_make)));
        // Item 1 is the gallery; the request is kept so its code can answer the recreated screen.
        ShadowActivity.IntentForResult request = openPicker(phone, vehicle.findViewById(R.id.button_edit_photo), 1);
        // While the gallery is in front Android destroys the screen; the answer reaches the new
        // one, made from the saved state, before its first layout.
        Bundle state = new Bundle();
        // Saves state as Android would when it destroys the screen, then builds a new activity
        // from that state without resuming it, so the result arrives before its first layout.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(vehicle, state);
        EditVehicleActivity again = Robolectric.buildActivity(EditVehicleActivity.class, vehicle.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).get();
        // The new activity is answered with the old request code, as the platform would deliver
        // it.
        answerWithPhoto(again, request.requestCode, Color.GRAY);
        assertTrue(((ImageView) again.findViewById(R.id.image_vehicle_new)).getDrawable() != null);
    }

    // ----- Steps -----

    /**
     * A new user on a phone with a camera, a gallery and a dialer, location allowed with a fix
     * near Oslo S: the app started and the welcome skipped.
     */
    private static Phone start() throws Exception {
        // Handlers are registered before Phone.start() so the app's intents can resolve from its
        // first screen.
        App app = App.getInstance();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        IntentFilter gallery = new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        IntentFilter dialer = new IntentFilter(Intent.ACTION_VIEW);
        dialer.addDataScheme("tel");
        for (IntentFilter filter : new IntentFilter[] { camera, gallery, dialer }) {
            // Implicit intents started as activities are resolved with CATEGORY_DEFAULT added, so
            // a filter without it would not match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The action gives each filter its own package, so the three handlers never share a
            // component.
            ComponentName component = new ComponentName("phone." + filter.getAction(0), "App");
            pm.addActivityIfNotPresent(component);
            pm.addIntentFilterForActivity(component, filter);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9115);
        fix.setLongitude(10.75);
        fix.setAccuracy(20);
        // The current time keeps the fix recent.
        fix.setTime(System.currentTimeMillis());
        // The provider is enabled as well, alongside the last known location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Phone phone = Phone.start();
        // Skipping the welcome screen leaves the main screen next.
        phone.waitFor(WelcomeActivity.class).findViewById(R.id.button_skip).performClick();
        return phone;
    }

    /** Logs in from the menu through LoginActivity. */
    private static Phone startLoggedIn(String username, String password) throws Exception {
        Phone phone = start();
        phone.waitFor(MainActivity.class);
        phone.logIn(username, password);
        return phone;
    }

    /**
     * Only children currently laid out are searched, and null is returned when none matches.
     */
    private static View row(MainActivity main, String name) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without the name hit area are skipped, so only person rows can match.
            if (row.findViewById(R.id.view_name_hitarea) != null && Phone.texts(row).contains(name)) return row;
        }
        return null;
    }

    /** Taps the person's name in their row of the nearby list. */
    private static void openFromList(Phone phone, String name) {
        MainActivity main = phone.waitFor(MainActivity.class);
        // The list fills asynchronously, so this waits for the row before looking it up again to
        // click it.
        phone.waitFor(() -> row(main, name) != null);
        row(main, name).findViewById(R.id.view_name_hitarea).performClick();
    }

    /** Waits for the screen and for its loaded part to show. */
    private static <T extends Activity> T loaded(Phone phone, Class<T> type) {
        T activity = phone.waitFor(type);
        // PersonDetailActivity shows its loaded content in details, and every other screen type
        // uses root.
        int id = type == PersonDetailActivity.class ? R.id.details : R.id.root;
        phone.waitFor(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static EditProfileActivity openEditProfile(Phone phone) {
        shadowOf(phone.waitFor(MainActivity.class)).clickMenuItem(R.id.action_edit_profile);
        return loaded(phone, EditProfileActivity.class);
    }

    /** Taps the view, chooses the gallery, and the gallery answers with a photo. */
    private static void pickPhoto(Phone phone, View view, int color) throws Exception {
        // The answer goes to whatever activity is in front, and idling afterwards lets the app
        // handle the photo and upload it.
        answerWithPhoto(phone.top(), openPicker(phone, view, 1).requestCode, color);
        phone.idle();
    }

    /** Taps the view and chooses the camera (0) or the gallery (1): the chooser is started. */
    private static ShadowActivity.IntentForResult openPicker(Phone phone, View view, int item) {
        view.performClick();
        // item is the index in the source dialog: 0 is the camera and 1 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // A start for a result is recorded in two queues; this takes it from the result queue.
        ShadowActivity.IntentForResult request = shadowOf(phone.top()).getNextStartedActivityForResult();
        // This removes the same start from the plain started-activity queue, so a later
        // getNextStartedActivity, like the dial check, sees only newer starts.
        shadowOf(phone.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        return request;
    }

    /**
     * Taps the view, chooses "Take photo", and the camera app writes a JPEG to the output that
     * it was handed (a content Uri of the phone's media provider) and answers OK.
     */
    private static void takePhoto(Phone phone, View view, int color) throws Exception {
        ShadowActivity.IntentForResult request = openPicker(phone, view, 0);
        // The chooser wraps the camera intent in EXTRA_INTENT, and that inner intent carries the
        // output Uri.
        Intent camera = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The media provider maps the content Uri to a file, and the JPEG is written there.
        try (FileOutputStream out = new FileOutputStream(Phone.MediaProvider.file(output))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Null data because a camera that was given EXTRA_OUTPUT answers only with RESULT_OK.
        shadowOf(phone.top()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        phone.idle();
    }

    /** The gallery's answer: the Uri of a small PNG. */
    private static void answerWithPhoto(Activity top, int requestCode, int color) throws Exception {
        // Naming the file after the color gives each color its own file.
        File file = new File(top.getCacheDir(), "photo-" + color + ".png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The answer is a file Uri set as the intent's data, the form a gallery result takes.
        shadowOf(top).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void waitForServedPhoto(Phone phone, ImageView view) {
        phone.waitFor(() -> {
            // Each poll moves the main looper clock 250 ms forward before checking the view again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso hands over in batches
            return view.getDrawable() instanceof BitmapDrawable;
        });
    }

    private static void choose(Activity activity, int buttonId, int item) {
        activity.findViewById(buttonId).performClick();
        // The chosen item is clicked in the latest alert dialog, which the button's click opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void pickDate(Phone phone, int buttonId, String tag, int year, int month, int day) {
        FragmentActivity activity = (FragmentActivity) phone.top();
        activity.findViewById(buttonId).performClick();
        // Idling lets the dialog fragment's transaction complete so it can be found by its tag.
        phone.idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
        // month is zero-based, as in DatePickerDialog.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
    }

    /** The stand-in map's markers, up to their icons. */
    private static String markers(SetDriverPositionActivity activity) {
        // The map's markers are read through private fields named _map and _markers, using the
        // platform fragment manager rather than the support one.
        Object map = ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(R.id.map), "_map");
        // Without DOTALL, icon=.* runs only to the end of its line, so each icon's description is
        // cut and the string ends in icon= as the test expects.
        return ReflectionHelpers.getField(map, "_markers").toString().replaceFirst("icon=.*", "icon=");
    }

    private static String texts(Activity activity) {
        return Phone.texts(activity.getWindow().getDecorView()).toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Whether the label is red (else black): a required field's value is missing or wrong. */
    private static boolean red(Activity activity, int id) {
        int color = ((TextView) activity.findViewById(id)).getCurrentTextColor();
        // Any color other than red or black fails here, rather than silently counting as not red.
        assertTrue(color == activity.getResources().getColor(R.color.Red) || color == activity.getResources().getColor(R.color.Black));
        return color == activity.getResources().getColor(R.color.Red);
    }

    private static int favourites() throws Exception {
        // Reads the favourite count for pid u2 from the server, not from the screen.
        return Phone.v1("getuser", "pid", "u2").getAsJsonObject().get("NumFavourited").getAsInt();
    }
}
