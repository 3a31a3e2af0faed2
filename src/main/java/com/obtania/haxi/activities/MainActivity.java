/*
 * Hosts the main screen: a fragment holding the nearby drivers and shoutouts list, an action-bar
 * menu whose items depend on the stored login session, and a full-screen logo that fades in when
 * the device is tilted to landscape. Child screens are started for a result, and onActivityResult
 * maps each request code to one of three actions: a list reload, a per-user patch pushed into the
 * fragment through the Listener interface, or a position-logger update. The Facebook session runs
 * through UiLifecycleHelper, which each lifecycle callback forwards to, and its state changes can
 * force a log out that resets the menu and the list. The user record is fetched from the Service
 * when stale, stored in PersistentStorage, and used to start or stop background position logging.
 */
package com.obtania.haxi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obtania.haxi.App;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.PositionLogger;
import com.obtania.haxi.R;
import com.obtania.haxi.api.Result;
import com.obtania.haxi.api.Service;
import com.obtania.haxi.api.ServiceRequestListener;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.helpers.AgeHelper;
import com.obtania.haxi.helpers.BaseServiceListenerAdapter;
import com.obtania.haxi.helpers.NullHelper;
import com.obtania.haxi.helpers.ServiceListenerAdapter;
import com.obtania.haxi.helpers.TrackerHelper;
import com.obtania.haxi.push.StatusNotificationHandler;
import com.obtania.haxi.util.OrientationChangedHandler;
import com.obtania.haxi.util.OrientationChangedListener;

import java.util.Date;

/**
 * Implements OrientationChangedHandler.Listener so the OrientationChangedListener created in
 * onCreate can report tilt changes to onOrientationChanged while it is listening, between onResume
 * and onPause.
 */
public class MainActivity extends BaseScreenTrackingActivity implements OrientationChangedHandler.Listener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them, so each
     * value must stay distinct. The three declared without private are package-visible, unlike the
     * rest.
     */
    private static final int REQUEST_CODE_LOGIN = 6;
    static final int REQUEST_CODE_REFRESH = 1;
    static final int REQUEST_CODE_REFRESH_LIST_OR_USER_FAVOURITED_STATE_IN_LIST = 2;
    static final int REQUEST_CODE_REFRESH_USERS_FAVOURITED_STATES_AND_NUM_COMMENTS_IN_LIST = 3;
    private static final int REQUEST_CODE_WELCOME_LOGIN = 4;
    private static final int REQUEST_CODE_SET_DRIVER_STATUS = 5;
    private static final int REQUEST_CODE_REFRESH_SHOUTOUTS = 7;
    /**
     * Minimum age of the last recorded Facebook session check, passed to AgeHelper.isOld, before
     * checkFacebookSessionStatus inspects the session again; the debug value applies when
     * BuildConstants.IS_DEBUG is set.
     */
    private static final int FACEBOOK_SESSION_STATUS_CHECK_INTERVAL_DEBUG = 600;
    private static final int FACEBOOK_SESSION_STATUS_CHECK_INTERVAL = 86400;
    /**
     * Age limit for the in-memory fetch time in refreshUserSelfIfOld; once the last fetch is older
     * than this, the next onResume calls getUserSelf.
     */
    private static final int MAX_USER_AGE_DEBUG = 300;
    private static final int MAX_USER_AGE = 300;
    /**
     * Animation timings in milliseconds, as Animation.setDuration takes them: the star turns once
     * per 30000 ms, the root fades over 333 ms, and the breathing pulse takes 3000 ms each way.
     */
    private static final long TILT_LOGO_ANIMATION_CYCLE_DURATION = 30000;
    private static final long FADE_ANIMATION_DURATION = 333;
    private static final long BREATHING_ANIMATION_DURATION = 3000;
    private static final float BREATHING_MIN_ALPHA = 0.5f;
    /**
     * When false, show is false for every orientation in onOrientationChanged, so the logo is
     * never shown.
     */
    private static final boolean IS_TILT_LOGO_ENABLED = true;
    /**
     * _serviceListener wraps this activity for the Service and is told of onStart and onStop; _api
     * sends its requests through that listener.
     */
    private ServiceListenerAdapter _serviceListener;
    private Service _api;
    private OrientationChangedListener _orientationChangedListener;
    /**
     * Brightness saved just before the logo forces full brightness; NaN until the first fade-in
     * has completed.
     */
    private float _oldScreenBrightness = Float.NaN;
    /**
     * The list fragment, reached only through the Listener calls; null until onCreate sets it,
     * which the refresh helpers check before every call.
     */
    private Listener _fragmentDriversAndShoutouts;
    /**
     * Fired when a service call reports invalid authentication; rebuilds the menu and reloads the
     * list so both match the new session state. Registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver _receiverInvalidAuth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateActionBarButtons();
            refreshList();
        }

    };
    private StatusNotificationHandler _statusNotificationHandler;
    private UiLifecycleHelper _facebookUiHelper;
    /**
     * Set once Play Services is found unavailable, so the warning is logged at most once per
     * activity instance.
     */
    private boolean _hasShownMessageBox;
    /**
     * Time of the last successful getUserSelf; held only in memory, so a new activity instance
     * starts without a value.
     */
    private Date _refreshedUserAt;
    /**
     * Set by an OK login result, which Android delivers before onResume, so the following onResume
     * skips push registration once and then clears the flag.
     */
    private boolean _isReturningFromHavingLoggedIn;
    /**
     * Receives every Facebook session state change through the UiLifecycleHelper and hands it to
     * onFacebookSessionStateChanged.
     */
    private Session.StatusCallback _facebookStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (BuildConstants.IS_LOG_ENABLED) {
                Log.d(TAG, "Facebook status callback: " + state);
            }

            onFacebookSessionStateChanged(session, state, exception);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service listener must exist before the Service is built from it, and the Facebook
        // helper must get the saved state so it can restore its session.
        _serviceListener = new ServiceListenerAdapter(this);
        _api = new Service(_serviceListener);
        _orientationChangedListener = new OrientationChangedListener(this, this);
        _statusNotificationHandler = new StatusNotificationHandler();
        _facebookUiHelper = new UiLifecycleHelper(this, _facebookStatusCallback);
        _facebookUiHelper.onCreate(savedInstanceState);


        // Window features must be requested before setContentView, or Android throws, so the
        // overlay action bar is requested first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setTitle(R.string.nearby_drivers_title);
        setContentView(R.layout.activity_main);

        // The floating button opens the shoutout composer; gotoCreateShoutout decides whether
        // login is needed first.
        View button = findViewById(R.id.image_button_create_shoutout);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoCreateShoutout();
            }
        });

        // The fragment is added on first creation. When the activity is restored from saved
        // state, the fragment manager has restored it, and the field points at that one.
        if(savedInstanceState == null) {
            NearbyDriversAndShoutoutsFragment fragment = new NearbyDriversAndShoutoutsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            _fragmentDriversAndShoutouts = fragment;
        } else {
            // The cast requires the restored fragment in the container to implement Listener.
            _fragmentDriversAndShoutouts = (Listener) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BaseServiceListenerAdapter.ACTION_INVALID_AUTHENTICATION);
        registerReceiver(_receiverInvalidAuth, filter);
    }

    @Override
    public void onStart(){
        super.onStart();

        if(BuildConstants.IS_LOG_ENABLED)
        {
            Log.d(TAG, "onCreate");
        }

        // The service listener is started here and stopped in onStop, so it is active only while
        // the activity is visible.
        _serviceListener.onStart();

        // On first run the flag is stored inside the posted runnable, just before the welcome
        // screen opens, so later starts skip it even if the welcome screen returns no result.
        boolean hasRunBefore = PersistentStorage.getInstance().hasRunBefore();
        if(!hasRunBefore) {
            Handler handler = new Handler(); // Posted so the welcome screen is opened after onStart has finished.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    PersistentStorage.getInstance().setHasRunBefore(true);
                    gotoWelcome();
                }
            });
        }

        // Both checks run on every start; the Play Services warning is limited by
        // _hasShownMessageBox and the Facebook check by the stored check time.
        checkThatGooglePlayIsInstalled();
        checkFacebookSessionStatus();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each lifecycle callback is forwarded to the Facebook helper, which the SDK needs to keep
        // the active session in step with the activity.
        _facebookUiHelper.onResume();
        updateActionBarButtons();
        // Runs on every resume, so coming back from any screen can refetch the user once the
        // cached record passes the age limit.
        refreshUserSelfIfOld();
        _orientationChangedListener.startListening();

        // Example: after an OK login result, onActivityResult sets the flag, this resume skips
        // registerPushIfNecessary, and the flag is cleared so the next resume registers as usual.
        if(!_isReturningFromHavingLoggedIn) {
            App.getInstance().registerPushIfNecessary();
        }
        _isReturningFromHavingLoggedIn = false;


    }

    @Override
    protected void onPause() {
        super.onPause();

        _facebookUiHelper.onPause();
        // Orientation events are received only between onResume and onPause, so the logo never
        // changes while the activity is in the background.
        _orientationChangedListener.stopListening();
    }

    @Override
    public void onStop() {
        super.onStop();

        _serviceListener.onStop();
        _facebookUiHelper.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        _facebookUiHelper.onDestroy();
        // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(_receiverInvalidAuth);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The Facebook helper stores its session state in the same bundle that onCreate later
        // passes back to it.
        _facebookUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called again after each invalidateOptionsMenu from updateActionBarButtons, so every
        // session or status change redraws these items.
        getMenuInflater().inflate(R.menu.main_actions, menu);

        // Change visibility depending on current state.
        {
            // Logged out, only log in shows among these six items; logged in, log in is hidden and
            // log out, profile, edit profile, inbox and status are shown.
            boolean isLoggedIn = PersistentStorage.getInstance().hasSession();
            menu.findItem(R.id.action_log_in).setVisible(!isLoggedIn);
            menu.findItem(R.id.action_log_out).setVisible(isLoggedIn);
            menu.findItem(R.id.action_show_profile).setVisible(isLoggedIn);
            menu.findItem(R.id.action_edit_profile).setVisible(isLoggedIn);
            menu.findItem(R.id.action_inbox).setVisible(isLoggedIn);
            menu.findItem(R.id.action_set_status).setVisible(isLoggedIn);

            if(isLoggedIn) {
                // Update active button icon.
                {
                    Person person = PersistentStorage.getInstance().getPerson();
                    MenuItem item = menu.findItem(R.id.action_set_status);
                    // The status item shows the active icon when the stored person is marked
                    // available now, otherwise the set-status icon.
                    item.setIcon(NullHelper.booleanValue(person.isAvailableNow) ? R.drawable.ic_action_active : R.drawable.ic_action_setstatus);
                }

                // Show the unread icon on the inbox button if there are unhandled chat notifications.
                {
                    // Example: a count of 2 unhandled chat notifications gives the unread inbox
                    // icon; a count of 0 gives the plain one.
                    int num = _statusNotificationHandler.getNumUnhandledChatRelatedNotifications(this);
                    boolean hasUnread = (num > 0);
                    MenuItem item = menu.findItem(R.id.action_inbox);
                    item.setIcon(hasUnread ? R.drawable.ic_action_inbox_unread : R.drawable.ic_action_inbox);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched below go to the superclass, and its answer is returned.
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.action_about:
                gotoAbout();
                processed = true;
                break;

            case R.id.action_set_status:
                gotoSetStatus();
                processed = true;
                break;

            case R.id.action_show_profile:
                showProfile();
                processed = true;
                break;

            case R.id.action_edit_profile:
                gotoEditProfile();
                processed = true;
                break;

            case R.id.action_inbox:
                gotoInbox();
                processed = true;
                break;

            case R.id.action_refresh:
                processed = true;

                TrackerHelper.trackEvent(TrackerHelper.Category.Other, "Refresh");

                // Debug builds also clear the first-run flag, so the welcome screen opens on the
                // next onStart, and store fixed unhandled message counts in the notification
                // handler.
                if(BuildConstants.IS_DEBUG) {
                    PersistentStorage.getInstance().setHasRunBefore(false);
                    _statusNotificationHandler.setNumUnhandledMessages(this, 6, 1);
                }
                refreshList();
                break;

            case R.id.action_log_in:
                gotoLogin();
                processed = true;
                break;

            case R.id.action_log_out:
                logOut();
                processed = true;
                break;

            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are dispatched; any other result code, such as a cancelled child
        // screen, changes nothing here but still reaches the Facebook helper at the end.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_CODE_REFRESH) {
                refreshList();

                // The child screen may have changed the user's availability, so the stored person
                // is used to start or stop the position logger.
                if(PersistentStorage.getInstance().hasSession()) {
                    Person person = PersistentStorage.getInstance().getPerson();
                    refreshPositionLoggerState(person);
                }
            }
            else if(requestCode == REQUEST_CODE_REFRESH_SHOUTOUTS) {
                refreshList();
            }
            else if(requestCode == REQUEST_CODE_REFRESH_LIST_OR_USER_FAVOURITED_STATE_IN_LIST) {
                // A changed profile image needs a full reload; otherwise only the one user's
                // favourited flag and count are patched in the fragment.
                if(data.hasExtra("didchangeprofileimage")) {
                    refreshList();
                }
                else {
                    String pid = data.getStringExtra("pid");
                    Boolean isFavourited = data.getBooleanExtra("isfavourited", false);
                    int numFavourited = data.getIntExtra("numfavourited", 0);
                    refreshFavouritedStateOfUserInList(pid, isFavourited, numFavourited);
                }
            }
            else if(requestCode == REQUEST_CODE_REFRESH_USERS_FAVOURITED_STATES_AND_NUM_COMMENTS_IN_LIST) {
                // PERSON LIST
                String[] pids = data.getStringArrayExtra("pid_array");
                // The three arrays are index-aligned: entry i of each describes the same user, so
                // a result listing two users makes two calls to
                // refreshFavouritedStateOfUserInList.
                boolean[] states = data.getBooleanArrayExtra("isfavourited_array");
                int[] numFavouriteds = data.getIntArrayExtra("numfavourited_array");
                assert pids.length == states.length;
                assert pids.length == numFavouriteds.length;
                for(int i=0; i<pids.length; i++) {
                    String pid = pids[i];
                    boolean isFavourited = states[i];
                    int numFavourited = numFavouriteds[i];
                    refreshFavouritedStateOfUserInList(pid, isFavourited, numFavourited);
                }

                // COMMENT LIST
                String threadPid = data.getStringExtra("threadpid");
                // The comment count of the single thread that was viewed is updated separately
                // from the user entries.
                int numComments = data.getIntExtra("threadnumcomments", 0);
                refreshNumCommentsInThread(threadPid, numComments);
            }
            else if(requestCode == REQUEST_CODE_LOGIN) {
                _isReturningFromHavingLoggedIn = true;
                refreshList();

                // After login the stored person may already be available, so the position logger
                // is reconciled at once rather than waiting for getUserSelf.
                if(PersistentStorage.getInstance().hasSession()) {
                    Person person = PersistentStorage.getInstance().getPerson();
                    refreshPositionLoggerState(person);
                }
            }
            else if(requestCode == REQUEST_CODE_WELCOME_LOGIN) {
                gotoLogin(false); // Continue from the welcome screen without animation.
            }
            else if(requestCode == REQUEST_CODE_SET_DRIVER_STATUS) {
                refreshList();
            }
        }

        // Runs for every result and result code, so the Facebook login screen's result also
        // reaches the SDK.
        _facebookUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "onNewIntent");
        }

        // Notification taps that reach an already running instance arrive here instead of in
        // onCreate.
        handlePushIntent(intent);
    }

    // ------------------------------------------------------------------------
    // NOTIFICATIONS
    // ------------------------------------------------------------------------

    private boolean handlePushIntent(Intent intent) {
        boolean success = false;

        // The extras are merged into the activity's own intent so later getIntent calls see them;
        // only notification id 1 refreshes the list, other ids just report success.
        if(intent.hasExtra("statusnotificationid")) {
            Intent data = getIntent();
            data.putExtras(intent.getExtras());

            switch(intent.getIntExtra("statusnotificationid", -1)) {
                case 1:
                    refreshList();
                    break;
            }
            success = true;
        }

        return success;
    }

    // ------------------------------------------------------------------------
    // API
    // ------------------------------------------------------------------------

    private boolean haveFragmentBeenCreated() {
        // Guards every call into the fragment, since the field can be null.
        return _fragmentDriversAndShoutouts != null;
    }

    private void refreshList() {
        if(haveFragmentBeenCreated()) {
            _fragmentDriversAndShoutouts.refreshList();
        }
    }

    private void refreshFavouritedStateOfUserInList(String userPid, Boolean isFavourited, int numFavourited) {
        if(haveFragmentBeenCreated()) {
            _fragmentDriversAndShoutouts.refreshFavouritedStateOfUserInList(userPid, isFavourited, numFavourited);
        }
    }

    private void refreshNumCommentsInThread(String pid, int numComments) {
        if(haveFragmentBeenCreated()) {
            _fragmentDriversAndShoutouts.refreshNumCommentsInThread(pid, numComments);
        }
    }

    private void gotoWelcome() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // Opened without a transition; its OK result continues straight to login through
        // REQUEST_CODE_WELCOME_LOGIN.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, REQUEST_CODE_WELCOME_LOGIN);
    }

    private void gotoAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    private void gotoLogin() {
        gotoLogin(true);
    }

    /**
     * animate false suppresses the transition, as used when coming straight from the welcome
     * screen.
     */
    private void gotoLogin(boolean animate) {
        Intent intent = new Intent(this, LoginActivity.class);
        if(!animate) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivityForResult(intent, REQUEST_CODE_LOGIN);

    }

    private void gotoSetStatus() {
        Intent intent = new Intent(this, SetDriverStatusActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SET_DRIVER_STATUS);
    }

    private void showProfile() {
        // Only reachable from menu items that onCreateOptionsMenu shows when logged in.
        assert PersistentStorage.getInstance().hasSession();

        Intent intent = new Intent(this, PersonDetailActivity.class);
        // The pid extra is the literal "myself" rather than a real pid, with the stored username
        // as title; an OK result reloads the list and the position logger state.
        intent.putExtra("pid", "myself");
        intent.putExtra("title", PersistentStorage.getInstance().getPerson().username);
        startActivityForResult(intent, REQUEST_CODE_REFRESH);
    }

    private void gotoEditProfile() {
        assert PersistentStorage.getInstance().hasSession();

        Intent intent = new Intent(this, EditProfileActivity.class);
        startActivityForResult(intent, REQUEST_CODE_REFRESH);
    }

    private void gotoCreateShoutout() {
        // Logged-out users get a prompt whose positive button opens login instead of the composer.
        if(PersistentStorage.getInstance().hasSession()) {
            Intent intent = new Intent(this, CreateShoutoutActivity.class);
            startActivityForResult(intent, REQUEST_CODE_REFRESH_SHOUTOUTS);
        }
        else {
            showNeedsToLoginAlert();
        }
    }

    private void gotoInbox() {
        Intent intent = new Intent(this, InboxActivity.class);
        startActivity(intent);
    }

    private void showNeedsToLoginAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The positive button starts the animated login flow; the negative one only dismisses.
        builder
                .setMessage(getString(R.string.nearby_shoutouts_alert_needs_to_log_in_title))
                .setPositiveButton(getString(R.string.nearby_shoutouts_alert_needs_to_log_in_button_log_in_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Log in.
                        gotoLogin();
                    }
                })
                .setNegativeButton(getString(R.string.nearby_shoutouts_alert_needs_to_log_in_button_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Close the alert.
                                dialog.dismiss();
                            }
                        });


        // Create and show the AlertDialog.
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * GooglePlayServicesUtil returns 0, ConnectionResult.SUCCESS, when the services are usable;
     * any other status is logged as a warning.
     */
    private void checkThatGooglePlayIsInstalled() {
        if(!_hasShownMessageBox) {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if(status != 0) {
                // Google Play Services is not available.
                Log.w(TAG, "isGooglePlayServicesAvailable: " + status);
                _hasShownMessageBox = true;
            }
        }
    }

    /**
     * Runs only when the user has a stored session, that session came from Facebook, and the last
     * recorded check is old; otherwise it just logs why it stopped.
     */
    private void checkFacebookSessionStatus() {
        if (BuildConstants.IS_LOG_ENABLED){
            Log.d(TAG, "checkFacebookSessionStatus");
        }
        if (!PersistentStorage.getInstance().hasSession()) {
            if(BuildConstants.IS_LOG_ENABLED){
                Log.d(TAG, "Not logged in. Ignore.");
            }
        }
        else {
            boolean isFacebookUser = PersistentStorage.getInstance().hasLoggedInUsingFacebook();
            if(!isFacebookUser) {
                if(BuildConstants.IS_LOG_ENABLED){
                    Log.d(TAG, "Not logged in using Facebook. Ignore.");
                }
            }
            else {
                boolean isOld = isFacebookSessionStatusCheckOld();
                if(!isOld) {
                    if(BuildConstants.IS_LOG_ENABLED){
                        Log.d(TAG, "Session is not old. Ignore.");
                    }
                }
                else {
                    // Example: state CREATED_TOKEN_LOADED leaves the check time unrecorded so the
                    // next onStart tries again; an opened session sends a me request whose answer
                    // is only logged; state CREATED forces a log out with a message. In every case
                    // except the first, the current time is stored as the check time.
                    Session session = Session.getActiveSession();
                    if(BuildConstants.IS_LOG_ENABLED){
                        Log.d(TAG, "state: " + session.getState());
                    }

                    boolean checkAgain = false;

                    // compareTo returning 0 on an enum means the two are the same constant.
                    if(session.getState().compareTo(SessionState.CREATED_TOKEN_LOADED) == 0) {
                        // Token loaded but session not opened yet. Don't record the check so it runs again.
                        checkAgain = true;
                    }
                    else if(session.isOpened()) {
                        if(BuildConstants.IS_LOG_ENABLED){
                            Log.d(TAG, "Opened. ");
                        }

                        Request.newMeRequest(session, new Request.GraphUserCallback() {

                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if(BuildConstants.IS_LOG_ENABLED){
                                    Log.d(TAG, "onCompleted: " + user + ", " + response);
                                }
                            }
                        }).executeAsync();

                    }
                    else if(session.getState().compareTo(SessionState.CREATED) == 0) {
                        // The Facebook access token has expired by date.
                        if(BuildConstants.IS_LOG_ENABLED){
                            Log.d(TAG, "Facebook access token has expired by date.");
                        }

                        performLogOut(true);
                    }

                    if(!checkAgain)
                    {
                        PersistentStorage.getInstance().setFacebookSessionStatusCheckedAt(new Date());
                    }

                }
            }
        }
    }

    private boolean isFacebookSessionStatusCheckOld() {
        // A missing check time counts as old, so the first check after a new login always runs.
        Date checkedAt = PersistentStorage.getInstance().getFacebookSessionStatusCheckedAt();
        boolean isOld;
        if(checkedAt == null) {
            isOld = true;
        }
        else {
            int interval = BuildConstants.IS_DEBUG ? FACEBOOK_SESSION_STATUS_CHECK_INTERVAL_DEBUG : FACEBOOK_SESSION_STATUS_CHECK_INTERVAL;
            isOld = AgeHelper.isOld(checkedAt, interval);
        }
        return isOld;
    }

    private void onFacebookSessionStateChanged(Session session, SessionState state, Exception exception) {
        if(BuildConstants.IS_LOG_ENABLED){
            Log.d(TAG, "onFacebookSessionStateChanged: " + state);
        }

        // OPENED reruns the status check, which then sees an opened session; CLOSED and
        // CLOSED_LOGIN_FAILED both force a log out that shows the logged-out message.
        switch(state) {
            case OPENED:
                checkFacebookSessionStatus();
                break;

            case OPENED_TOKEN_UPDATED:
                boolean isLoggedIn = PersistentStorage.getInstance().hasSession();
                boolean isFacebookUser = PersistentStorage.getInstance().hasLoggedInUsingFacebook();
                // The token is sent only for a stored session that was created through Facebook.
                if(isLoggedIn && isFacebookUser) {
                    // Send the renewed token to the server.
                    connectFacebook(session.getAccessToken());
                }
                break;

            case CLOSED:
                performLogOut(true);
                break;

            case CLOSED_LOGIN_FAILED:
                performLogOut(true);
                break;

            default:
                break;
        }
    }

    private void connectFacebook(final String accessToken) {
        if(BuildConstants.IS_LOG_ENABLED){
            Log.d(TAG, "connectFacebook");
        }

        // The stored auth key identifies the app user and is sent along with the new Facebook
        // token; success and failure are only logged.
        String authKey = PersistentStorage.getInstance().getAuthKey();
        _api.connectFacebook(authKey, accessToken, new ServiceRequestListener<Boolean>() {

            public boolean onRequestFinished(Result<Boolean> result) {
                if(result.isOK())
                {
                    if(BuildConstants.IS_LOG_ENABLED){
                        Log.d(TAG, "Updated server with new access token");
                    }
                }
                else{
                    if(BuildConstants.IS_LOG_ENABLED){
                        Log.w(TAG, "Failed updating server with new access token");
                    }
                }

                return false;
            }
        });
    }

    private void logOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Only the yes button logs out, passing false so the logged-out message is not shown.
        builder.setMessage(getString(R.string.main_alert_log_out_title))
                .setPositiveButton(getString(R.string.main_alert_log_out_button_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TrackerHelper.trackEvent(TrackerHelper.Category.Login, "Log out");
                        performLogOut(false); // Not because of a forced log out.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.main_alert_log_out_button_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close the alert.
                        dialog.dismiss();
                    }
                });

        // Create and show the AlertDialog.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Used both for a user-chosen log out and for a forced one when the Facebook session closes or
     * expires; showMessage tells the two apart.
     */
    private void performLogOut(boolean showMessage) {
        // Stop receiving state changes from the old session.
        Session session = Session.getActiveSession();
        // Removing the callback means later state changes of the old session no longer reach
        // onFacebookSessionStateChanged.
        session.removeCallback(_facebookStatusCallback);

        App.getInstance().didLogout();
        // Replace the active session with a fresh one.
        session = new Session(this);
        Session.setActiveSession(session);

        // The menu and list are rebuilt after the session is cleared so they reflect the
        // logged-out state.
        updateActionBarButtons();
        refreshList();

        if(showMessage) {
            // The message is shown as a dialog fragment through the support fragment manager.
            String message = getResources().getString(R.string.generic_error_logged_out);

            FragmentManager fm = getSupportFragmentManager();
            AlertDialogFragment.newInstance(message).show(fm, "alert");
        }
    }

    private void updateActionBarButtons() {
        invalidateOptionsMenu(); // Force call to onCreateOptionsMenu().
    }

    private void refreshUserSelfIfOld() {
        if(PersistentStorage.getInstance().hasSession()) {
            Date date = _refreshedUserAt;
            // Both build types use the same limit.
            int maxAge = BuildConstants.IS_DEBUG ? MAX_USER_AGE_DEBUG : MAX_USER_AGE;
            boolean isOld = AgeHelper.isOld(date, maxAge);

            if(isOld) {
                getUserSelf();
            }
        }
    }

    private void getUserSelf() {
        if(BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "getUserSelf");
        }

        String authKey = PersistentStorage.getInstance().getAuthKey();
        assert authKey != null;
        // Get the user from the server API and store it locally.
        _api.getUserSelf(authKey,  new ServiceRequestListener<Person>() {

            public boolean onRequestFinished(Result<Person> result) {
                if(BuildConstants.IS_LOG_ENABLED) {
                    Log.d(TAG, "Did getUserSelf");
                }

                // Only a successful result carrying a person updates the timestamp; a failure
                // leaves it unchanged, so the next resume tries again.
                if(result.isOK() && result.hasResult()) {
                    _refreshedUserAt = new Date();
                    Person person = result.result;
                    PersistentStorage.getInstance().setPerson(person);
                    refreshPositionLoggerState(person);
                    updateActionBarButtons();
                }

                return false;
            }
        });
    }

    private void refreshPositionLoggerState(Person person) {
        // Availability set on another device is reconciled here: available starts the logger if
        // its conditions hold, unavailable stops it if it is running.
        if(NullHelper.booleanValue(person.isAvailableNow)) {
            // The user is still marked as available. Let's see if we should turn on the background logging of the position to the server if we are not already doing it.
            startPositionLoggerIfNecessary(person);
        }
        else {
            // The user is marked as NOT available. Let's see if we should turn off the background logging of the position to the server if we are (still) doing it.
            stopPositionLoggerIfNecessary();
        }
    }

    private void startPositionLoggerIfNecessary(Person person) {
        boolean shouldBeLogging = false;

        // Example: a driver with timeAvailableTo set and timeAvailableFrom an hour in the past is
        // logged; the same driver with timeAvailableFrom in the future is not; a missing start
        // time counts as started. A non-driver or a missing end time never starts logging.
        if(NullHelper.booleanValue(person.isDriver) && person.timeAvailableTo != null) {
            // The user is a driver and has set a valid endtime. We should be logging the position.
            if(person.timeAvailableFrom != null) {
                // The user has set a starttime. If it has passed then the user is available now.
                Date now = new Date();
                shouldBeLogging = now.after(person.timeAvailableFrom);
            }
            else {
                shouldBeLogging = true;
            }
        }
        if(BuildConstants.IS_LOG_ENABLED){
            Log.d(TAG, "shouldBeLogging: " + shouldBeLogging);
        }
        // Only starts, with timeAvailableTo as the end time; an already running logger is left as
        // it is, and stopping happens only through stopPositionLoggerIfNecessary.
        if(shouldBeLogging && !PositionLogger.isRunning()) {
            if(BuildConstants.IS_LOG_ENABLED){
                Log.d(TAG, "The user has set himself to available on another system. We start the position logger.");
            }
            PositionLogger.start(this, person.timeAvailableTo);
        }
    }

    private void stopPositionLoggerIfNecessary() {
        // Does nothing when the logger is not running.
        if(PositionLogger.isRunning()) {
            if(BuildConstants.IS_LOG_ENABLED){
                Log.d(TAG, "The user has set himself to unavailable on another system. We stop the position logger.");
            }

            PositionLogger.stop(this);
        }
    }

    // ------------------------------------------------------------------------
    // API -> ORIENTATION CHANGED
    // ------------------------------------------------------------------------

    @Override
    public void onOrientationChanged(OrientationChangedHandler.Orientation orientation) {
        if(BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "onOrientationChanged: " + orientation);
        }

        // Only the two landscape orientations show the logo; any other orientation hides it.
        boolean show = (orientation == OrientationChangedHandler.Orientation.LANDSCAPE_LEFT || orientation == OrientationChangedHandler.Orientation.LANDSCAPE_RIGHT) && IS_TILT_LOGO_ENABLED;

        // Set up.
        View viewBackground = findViewById(R.id.view_tilt_logo_root);
        View viewLogo = findViewById(R.id.view_tilt_logo_container);
        View viewText = findViewById(R.id.image_tilt_logo_text);

        if(show) {
            // The text turns against the tilt: -90 degrees for landscape left, 90 for right. This
            // runs before the early return, so a flip between the two landscape sides updates the
            // text without restarting the animations.
            viewText.setRotation(orientation == OrientationChangedHandler.Orientation.LANDSCAPE_LEFT ? -90 : 90);

            // Both branches return early when the logo is already in the wanted state, so repeated
            // events with the same orientation neither restart the animations nor log tracking
            // events twice.
            boolean isVisible = viewBackground.getVisibility() == View.VISIBLE;
            if(isVisible) {
                // We are currently in landscape mode and are already showing the tilt logo.
                if(BuildConstants.IS_LOG_ENABLED){
                    Log.d(TAG, "onOrientationChanged: we are already showing the tilt logo");
                }
                return;
            }
        }
        else {
            boolean isNotVisible = viewBackground.getVisibility() != View.VISIBLE;
            if(isNotVisible) {
                // We are currently not in landscape mode and the logo is already gone.
                if(BuildConstants.IS_LOG_ENABLED){
                    Log.d(TAG, "onOrientationChanged: tilt logo is already gone");
                }
                return;
            }
        }

        // 1. Toggle pulsating animation on the logo while showing.
        {
            // Tapping the logo flips the stored breathing preference and starts or stops the pulse
            // at once; the stored value also decides whether later showings pulse.
            viewLogo.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Toggle pulsating animation on/off.
                    PersistentStorage storage = PersistentStorage.getInstance();
                    boolean on = !storage.isBreathingOn();
                    storage.setBreathingOn(on);

                    String action = "Toggle pulsate tilt logo";
                    String label = on ? "On" : "Off";

                    if(on) startBreathingAnimation();
                    else stopBreathingAnimation();

                    TrackerHelper.trackEvent(TrackerHelper.Category.Other, action, label);
                }
            });
        }

        // 2. Fade in and out.

        // Let's eat touches while showing the image.
        viewBackground.setVisibility(View.VISIBLE);
        // The empty listener makes the root clickable, so taps are consumed instead of reaching
        // the views behind it.
        viewBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Eat touch while showing the logo.
            }
        });

        // Brightness is restored as hiding starts, while the saved value was taken when showing
        // finished.
        if(!show) {
            setScreenBrightnessToDefault();
        }

        // Hiding also goes through startFadeAnimation, whose end handler hides the root and stops
        // the rotation.
        startFadeAnimation(show);
        if(show) {
            startRotationAnimation();
        }

        // The pulse only starts together with showing; when hiding, the fade end clears the logo's
        // animation.
        boolean isBreathing = PersistentStorage.getInstance().isBreathingOn();
        if(show && isBreathing) {
            startBreathingAnimation();
        }


        // 3. Tracking.
        {
            if(show) {
                // +show
                TrackerHelper.trackEvent(TrackerHelper.Category.Other, "Show tilt logo", isBreathing ? "Pulsating" : "Constant");
            }
            else {
                // -show
                TrackerHelper.trackEvent(TrackerHelper.Category.Other, "Hide tilt logo");
            }
        }

        // 4. Action bar, system UI and keep-screen-on.
        {
            // Window changes are applied at once in both directions, not after the fade.
            updateWindow(show);
        }
    }

    private void setScreenBrightnessToDefault() {
        // Change screen brightness back to old value (before it is set to max).
        Window window = getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // NaN means the logo was hidden before it had faded in, so the brightness was never raised.
        if(Float.isNaN(_oldScreenBrightness)) return;
        // The saved value is kept after restoring, so a later show overwrites it with the current
        // brightness.
        layout.screenBrightness = _oldScreenBrightness;
        window.setAttributes(layout);
    }

    private void setScreenBrightnessToMax() {
        // Change screen brightness to max.
        Window window = getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // Saved before the override so setScreenBrightnessToDefault can restore it; each show
        // reads it afresh, so the latest value wins.
        _oldScreenBrightness = layout.screenBrightness; // Saved so it can be restored later.
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        window.setAttributes(layout);
    }

    private void startFadeAnimation(final boolean show) {
        final View view = findViewById(R.id.view_tilt_logo_root);

        // Showing fades alpha from 0 to 1 and hiding from 1 to 0, each over 333 ms.
        float alphaStart = show ? 0 : 1;
        float alphaEnd = show ? 1 : 0;

        AlphaAnimation fadeAnimation = new AlphaAnimation(alphaStart, alphaEnd);
        fadeAnimation.setDuration(FADE_ANIMATION_DURATION);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Full brightness is applied only once the fade-in has ended; at the end of a
                // fade-out the root is set GONE, its and the logo's animations and click listeners
                // are cleared, and the star stops rotating.
                if(show) {
                    // Force the maximum brightness.

                    setScreenBrightnessToMax();
                }
                else {
                    // Hide and noop on touches.
                    view.setVisibility(View.GONE);
                    view.clearAnimation();
                    view.setOnClickListener(null);

                    // Hide and noop on touches.
                    View viewLogo = findViewById(R.id.view_tilt_logo_container);
                    viewLogo.clearAnimation();
                    viewLogo.setOnClickListener(null);

                    stopRotationAnimation();
                }
            }
        });

        view.startAnimation(fadeAnimation);
    }

    private void startRotationAnimation() {
        View view = findViewById(R.id.image_tilt_logo_star);

        // Pivots at the view's centre, 0.5 of its own width and height; one turn per 30000 ms with
        // a linear interpolator is a steady 12 degrees per second, repeated without end.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(TILT_LOGO_ANIMATION_CYCLE_DURATION);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());

        view.startAnimation(animation);
    }

    private void stopRotationAnimation() {
        View view = findViewById(R.id.image_tilt_logo_star);
        view.clearAnimation();
    }

    private void startBreathingAnimation() {
        View viewLogo = findViewById(R.id.view_tilt_logo_container);

        // Goes from 1.0 to 0.5 alpha in 3000 ms, then REVERSE runs it back, so one full pulse
        // lasts 6000 ms.
        AlphaAnimation animation = new AlphaAnimation(1.0f, BREATHING_MIN_ALPHA);
        animation.setDuration(BREATHING_ANIMATION_DURATION);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);

        viewLogo.startAnimation(animation);
    }

    private void stopBreathingAnimation() {
        View viewLogo = findViewById(R.id.view_tilt_logo_container);
        viewLogo.clearAnimation();
        // Clearing the animation drops the pulse; full opacity is then set explicitly on the view.
        viewLogo.setAlpha(1.0f);
    }

    /**
     * Full screen hides the action bar, dims the system bars with the low-profile flag and keeps
     * the screen on; the other branch undoes each of these.
     */
    private void updateWindow(boolean showFullScreen) {
        Window window = getWindow();
        ActionBar actionBar = getActionBar();

        if(showFullScreen) {
            actionBar.hide();

            // Ask system to dim the system bars.
            {
                // Only the low-profile bit is OR-ed in here and AND-NOT-ed out below, so any other
                // system UI flags keep their values.
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }

            // Keep the screen on while the logo is shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            actionBar.show();

            // Ask system to show the system bars normally.
            {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                flags &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }

            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Implemented by the fragment placed in the container in onCreate; the activity reaches it
     * only through these three calls, each guarded by haveFragmentBeenCreated.
     */
    interface Listener {

        public void refreshList();
        public void refreshFavouritedStateOfUserInList(String userPid, Boolean isFavourited, int numFavourited);
        public void refreshNumCommentsInThread(String pid, int numComments);
    }

}
