/*
 * Shows one comment thread, either a shoutout or a person's driver status, as a top item with a
 * small map, followed by a list of replies and a field for writing a new one. onCreate wires the
 * views and reads the thread reference, and onStart loads the replies and the top item through the
 * v2 Service. A push intent or broadcast instead picks, switches or refreshes the thread via
 * handlePushIntent. The map is drawn only once both the GoogleMap and the top comment exist,
 * whichever arrives last. Deletes, new posts and favourite changes made in PersonDetailActivity
 * are reported back to the caller through setResult in updateResultDataForWhenWeReturn.
 */
package com.obtania.haxi.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.v2.Service;
import com.obtania.haxi.api.v2.ServiceRequestListener;
import com.obtania.haxi.api.v2.ServiceRequestMoreDetailedErrorListener;
import com.obtania.haxi.api.v2.entities.BaseShoutout;
import com.obtania.haxi.api.v2.entities.Comment;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.IntentHelper;
import com.obtania.haxi.helpers.NullHelper;
import com.obtania.haxi.helpers.ServiceV2ListenerAdapter;
import com.obtania.haxi.helpers.SoundEffectHelper;
import com.obtania.haxi.helpers.TrackerHelper;
import com.obtania.haxi.push.ReferenceParser;
import com.obtania.haxi.push.StatusNotificationHandler;
import com.obtania.haxi.util.ListAdapter;
import com.obtania.haxi.util.SimplifiedLocationManager;
import com.obtania.haxi.util.TextWatcherAdapter;
import com.obtania.haxi.views.LinkifiedTextView;
import com.obtania.haxi.views.SizeChangingLinearLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommentsActivity extends BaseScreenTrackingActivity implements LinkifiedTextView.Listener, SizeChangingLinearLayout.Listener, OnMapReadyCallback {

    private final static String TAG = CommentsActivity.class.getSimpleName();
    /**
     * Marks the synthetic top comment built from the shoutout or person; because it is null, real
     * replies are told apart by having a non-null pid.
     */
    private final static String PID_TOP = null;

    /**
     * Result extras written by updateResultDataForWhenWeReturn; the three array extras are
     * parallel, so index i in each describes the same user update.
     */
    public static final String EXTRA_THREAD_PID = "threadpid";
    public static final String EXTRA_PERSON_IDS = "pid_array";
    public static final String EXTRA_IS_FAVOURITEDS = "isfavourited_array";
    public static final String EXTRA_NUM_FAVOURITEDS = "numfavourited_array";
    public static final String EXTRA_THREAD_NUM_COMMENTS = "threadnumcomments";

    /**
     * Intent extra carrying the thread reference; when it is absent the thread is taken from a
     * push intent in onStart instead.
     */
    public static final String ARGUMENT_THREAD_REFERENCE = "ThreadReference";

    private static final int MAP_ZOOM_THUMB = 9;
    private static final int MAP_ZOOM_FULLSCREEN = 14;
    /**
     * Despite its name this is the closest zoom used, applied when the user is within
     * MAP_MINIMUM_DISTANCE_MAP metres of the pin.
     */
    private static final int MAP_ZOOM_MINIMUM = 18;
    private static final int MAP_BOUNDS_PADDING = 55;
    private static final int MAP_CELL_MARGIN_BOTTOM = 20;
    /**
     * Distance in metres, compared against Location.distanceTo, below which the camera zooms to
     * the pin instead of fitting both points.
     */
    private static final double MAP_MINIMUM_DISTANCE_MAP = 200.0;

    /**
     * Request code for PersonDetailActivity, whose result carries the favourite state to apply in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_REFRESH_USER_FAVOURITED_STATE_IN_LIST = 1;

    private static final int ITEM_VIEW_TYPE_TOP = 0;
    private static final int ITEM_VIEW_TYPE_ANSWERS = 1;

    private ListView _listView;
    private View _viewRootEditComment;
    private EditText _editComment;
    private Button _buttonSend;

    /**
     * Set once the server answers a request with HTTP gone; while true the input row is hidden by
     * refreshInputFieldsEnabledState, and clear() resets it.
     */
    private boolean _hasAlertedAboutThreadGone;

    private Service _apiV2;
    private ServiceV2ListenerAdapter _serviceListenerV2;
    private ImageLoader _imageLoader;
    private StatusNotificationHandler _notificationHandler;
    /**
     * True when onNewIntent has just handled a push, so refreshListWhenResumingIfNecessary skips
     * its check of unread notifications; onResume resets it.
     */
    private boolean _isHandlingNewIntent;

    /**
     * Exactly one of _shoutoutAtTop and _personAtTop is filled for a loaded thread; _personAtTop
     * being non-null is what marks a driver-status thread elsewhere.
     */
    private BaseShoutout _shoutoutAtTop;
    private Person _personAtTop;
    private Comment _commentAtTop;
    /**
     * Replies as last returned by getComments; null means not yet loaded, which onStart and
     * shouldShowChatButton rely on.
     */
    private List<Comment> _comments;

    private String _threadReference;
    private String _threadPid;
    /**
     * Forces drawMapRelatedStuff to re-add the marker and move the camera even when the coordinate
     * has not changed, e.g. after a resize or a delete.
     */
    private boolean _forceRefreshOfMapPins;

    // these collections are used when we return from PersonDetailActivity (and the user might have liked/unliked one or more)
    private List<String> _refreshedUserPids = new ArrayList<>();
    private List<Boolean> _refreshedUserIsFavouriteds = new ArrayList<>();
    private List<Integer> _refreshedUserNumFavouriteds = new ArrayList<>();
    /**
     * True while createComment is in flight, keeping the send button disabled so the same message
     * is not posted twice.
     */
    private boolean _isPostingComment;

    private DateFormat _timeFormatter;
    /**
     * Remembered when the context menu opens, because onContextItemSelected receives no list
     * position to look the comment up again.
     */
    private Comment _commentToBeDeleted;

    private View.OnClickListener _mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showGotoMapDialog();
        }
    };

    private GoogleMap map = null;
    LayoutInflater inflater = null;
    /**
     * Adapter for the reply rows; onCreate sets it to reversed before attaching it to the list.
     */
    private ListAdapter<Comment> _adapter = new ListAdapter<Comment>() {
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            // Position 0 is reported as the top type and every other position as an answer, e.g.
            // positions 0, 1, 2 give types 0, 1, 1.
            int r;
            switch (i) {
                case 0:
                    r = ITEM_VIEW_TYPE_TOP;
                    break;
                default:
                    r = ITEM_VIEW_TYPE_ANSWERS;
                    break;
            }
            return r;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when given one; only a null view causes a new inflation and
            // a font override.
            View v = view;
            if (v == null) {
                inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.comments_list_item_answer, null);
                FontHelper.overrideFonts(CommentsActivity.this, (ViewGroup)v);
            }
            Comment comment = getListItem(i);

            TextView textName = (TextView)v.findViewById(R.id.text_name);
            LinkifiedTextView textDescription = (LinkifiedTextView)v.findViewById(R.id.text_description);
            TextView textTime = (TextView)v.findViewById(R.id.text_time);
            ImageView imageProfile = (ImageView)v.findViewById(R.id.image_profile);

            textName.setText(comment.user.toString());
            textDescription.setText(comment.message);
            // The synthetic top comment built from a person has a null createdAt, so the time text
            // is only set when a date exists.
            if (comment.createdAt != null) {
                textTime.setText(_timeFormatter.format(comment.createdAt));
            }

            _imageLoader.loadResizedImage(comment.user.profilePictureUrl, imageProfile);
            return v;
        }
    };

    private BroadcastReceiver _receiverCommentPush = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Listens while the screen is resumed; handlePushIntent is told to act only when the
            // push is for the thread shown.
            if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onReceive push");

            boolean didHandle = handlePushIntent(intent, true);
            // Result codes only matter for ordered broadcasts; the code is set to 2 only when the
            // push was for this thread.
            if (didHandle) {
                setResultCode(2);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup happens before the thread reference is read; network loading waits for onStart,
        // where the service listener is started.
        super.onCreate(savedInstanceState);

        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onCreate");

        _serviceListenerV2 = new ServiceV2ListenerAdapter(this);
        _apiV2 = new Service(_serviceListenerV2);
        _imageLoader = new ImageLoader(getApplicationContext());
        _notificationHandler = new StatusNotificationHandler();
        _timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);

        // Set before the adapter is attached to the list.
        _adapter.setReversed(true);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_comments_list);
        FontHelper.overrideFonts(this, false, false, true);

        SizeChangingLinearLayout rootView = (SizeChangingLinearLayout)findViewById(R.id.view_root);
        rootView.setListener(this);

        _listView = (ListView)findViewById(android.R.id.list);
        _listView.setAdapter(_adapter);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                gotoPerson(i);
            }
        });
        registerForContextMenu(_listView);

        _viewRootEditComment = findViewById(R.id.root_message);
        _editComment = (EditText)findViewById(R.id.edit_message);
        _editComment.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                refreshInputFieldsEnabledState();
            }
        });
        _buttonSend = (Button)findViewById(R.id.button_send);
        _buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reference is expected to be known before sending; the shoutout/user label only
                // affects analytics.
                assert _threadReference != null;
                boolean isShoutout = ReferenceParser.isReferenceForShoutout(_threadReference);
                String trackingLabel = isShoutout ? "Shoutout" : "User";

                // Without a session the comment is not posted; an alert is shown and a separate
                // "Try comment" event is tracked.
                if (PersistentStorage.getInstance().hasSession()) {
                    postComment();
                    TrackerHelper.trackEvent(TrackerHelper.Category.Communication, "Comment", trackingLabel);
                } else {
                    showNeedsToLoginAlert();
                    TrackerHelper.trackEvent(TrackerHelper.Category.Communication, "Try comment", trackingLabel);
                }
            }
        });

        _threadReference = getIntent().getStringExtra(ARGUMENT_THREAD_REFERENCE);
        // With no reference extra, _threadPid stays null, which onStart reads as being opened from
        // a push notification.
        if (_threadReference != null) {
            _threadPid = ReferenceParser.parsePidFromReference(_threadReference);
        }

        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            MapFragment fragment = (MapFragment)manager.findFragmentById(R.id.map);
            if (fragment != null) {
                // Map loads asynchronously; onMapReady stores it and tries to draw, which only
                // succeeds if the top comment has already arrived.
                fragment.getMapAsync(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onStart");

        _serviceListenerV2.onStart();
        // A null pid means no reference came with the launch intent, so the thread must come from
        // the push extras.
        boolean weAreStartingFromAPushNotificationClick = _threadPid == null;

        if (weAreStartingFromAPushNotificationClick) {
            // handled here rather than in onCreate because it needs the service listener to be started
            handlePushIntent(getIntent(), false);
        } else {
            assert _threadPid != null;
            assert _threadReference != null;

            // Replies already present means this is a return to the screen, so only a reload for
            // missed notifications is considered.
            if (_comments == null) {
                if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onStart: _comments = null");
                getComments(false);
            } else {
                refreshListWhenResumingIfNecessary();
            }
            // The top item is fetched only once per thread; getCommentsForThread clears it when
            // the thread changes.
            if (_commentAtTop == null) getCommentAtTop();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Whichever of this callback and the top item load finishes last actually draws, since
        // drawMapRelatedStuff needs both.
        map = googleMap;
        drawMapRelatedStuff();
    }

    private void drawMapRelatedStuff() {
        // Does nothing until both the map and the top comment exist; it is called from onMapReady
        // and setDataForTopView for that reason.
        if (map != null) {
            if (_commentAtTop != null) {
                View mapOverlay = findViewById(R.id.view_map_overlay);
                mapOverlay.setOnClickListener(_mapClickListener);

                View mapView = findViewById(R.id.map);
                boolean isThreadForDriverStatus = _personAtTop != null;

                // The map is a static thumbnail; taps go to the overlay view, which opens the
                // dialog offering an external map.
                map.getUiSettings().setAllGesturesEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);

                // Either fine or coarse permission is enough to show the blue my-location dot;
                // without both the dot stays off.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }

                final LatLng coordinate = getCoordinate();
                if (coordinate != null) {
                    LatLng prevCoordinate = null;
                    // The map view's tag holds the last plotted coordinate, so repeated calls with
                    // the same point skip clearing and re-adding the marker.
                    Object tag = mapView.getTag();
                    if (tag != null) {
                        prevCoordinate = (LatLng)tag;
                    }

                    if (_forceRefreshOfMapPins || prevCoordinate == null || prevCoordinate.latitude != coordinate.latitude || prevCoordinate.longitude != coordinate.longitude) {
                        _forceRefreshOfMapPins = false;
                        mapView.setTag(coordinate);

                        MarkerOptions options = new MarkerOptions();
                        options.position(coordinate);
                        // Clearing first leaves a single marker on the map; driver threads get a
                        // centred driver icon instead of the default pin.
                        map.clear();
                        Marker marker = map.addMarker(options);
                        if (isThreadForDriverStatus) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_driver));
                            marker.setAnchor(0.5f, 0.5f);
                        }

                        final Location cachedUserLocation = SimplifiedLocationManager.getCachedLocation();
                        if (cachedUserLocation != null) {
                            final double userLat = cachedUserLocation.getLatitude();
                            final double userLon = cachedUserLocation.getLongitude();


                            // Bounds span the user and the pin, e.g. user (55.0, 12.0) and pin
                            // (55.1, 12.5) give north 55.1, south 55.0, east 12.5, west 12.0.
                            final double northBound = userLat > coordinate.latitude ? userLat : coordinate.latitude;
                            final double southBound = userLat < coordinate.latitude ? userLat : coordinate.latitude;
                            final double eastBound = userLon > coordinate.longitude ? userLon : coordinate.longitude;
                            final double westBound = userLon < coordinate.longitude ? userLon : coordinate.longitude;

                            // Posted to the map view so the camera moves after layout;
                            // newLatLngBounds needs the map view to have a size.
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Location targetLocation = new Location("zig");
                                    targetLocation.setLatitude(coordinate.latitude);
                                    targetLocation.setLongitude(coordinate.longitude);
                                    // Very close points would give a tiny bounds box, so under 200
                                    // m the camera zooms on the pin at level 18 instead.
                                    if (cachedUserLocation.distanceTo(targetLocation) < MAP_MINIMUM_DISTANCE_MAP) {
                                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, MAP_ZOOM_MINIMUM));
                                    } else {
                                        LatLng southWest = new LatLng(southBound, westBound);
                                        LatLng northEast = new LatLng(northBound, eastBound);
                                        LatLngBounds bounds = new LatLngBounds(southWest, northEast);
                                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_BOUNDS_PADDING));
                                    }
                                }
                            });
                        } else {
                            // Without a cached user position only the pin is shown, at the wider
                            // thumbnail zoom.
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, MAP_ZOOM_THUMB));
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.comments_actions, menu);

        // Chat is hidden until both the top item and replies are loaded; invalidateOptionsMenu
        // after each load re-runs this.
        boolean showChat = shouldShowChatButton();
        MenuItem item = menu.findItem(R.id.action_chat);
        item.setVisible(showChat);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onViewResized() {
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onViewResized");

        // A layout size change invalidates the earlier camera fit, so the next draw is forced; the
        // rows are rebound too.
        _forceRefreshOfMapPins = true;
        _adapter.notifyDataSetChanged();
    }

    /**
     * Returns null when no usable location exists; NaN serves as the "missing" value until both
     * parts are checked.
     */
    private LatLng getCoordinate() {
        LatLng result = null;
        float lat = Float.NaN;
        float lon = Float.NaN;

        // Shoutout coordinates are narrowed from double to float, so both thread kinds go through
        // the same float path.
        if (_shoutoutAtTop != null) {
            lat = (float)_shoutoutAtTop.locationLat.doubleValue();
            lon = (float)_shoutoutAtTop.locationLon.doubleValue();
        } else {
            // A live location takes precedence; otherwise the stored location is used, with a null
            // part becoming NaN and so giving no coordinate.
            if (_personAtTop.hasRealtimeLocation()) {
                lat = _personAtTop.realtimeLocationLat;
                lon = _personAtTop.realtimeLocationLon;
            } else {
                lat = _personAtTop.locationLat != null ? _personAtTop.locationLat : Float.NaN;
                lon = _personAtTop.locationLon != null ? _personAtTop.locationLon : Float.NaN;
            }
        }

        if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
            result = new LatLng(lat, lon);
        }
        return result;
    }

    private boolean shouldShowChatButton() {
        // Returns true only when both loads have finished, a session exists and the top item's
        // user is not the logged-in person.
        boolean hasLoaded = (_commentAtTop != null && _comments != null);
        boolean isLoggedIn = hasLoaded && PersistentStorage.getInstance().hasSession();

        if (isLoggedIn) {
            Person me = PersistentStorage.getInstance().getPerson();
            isLoggedIn = me.pid.compareTo(_commentAtTop.user.pid) != 0; // don't allow chatting when you're looking at your own shoutout/whatever
        }

        return isLoggedIn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_chat:
                // Chat is opened and the item is then still passed to the superclass, whose result
                // is returned.
                gotoChat();
                handled = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                Intent upIntent = new Intent(this, MainActivity.class);
                // When the screen is the task root, e.g. opened from a notification, there is no
                // MainActivity behind it, so a new back stack is built instead of navigating up.
                boolean shouldUpRecreate = NavUtils.shouldUpRecreateTask(this, upIntent);
                boolean isRoot = isTaskRoot();
                if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "clicked up: shouldUpRecreate = " + shouldUpRecreate + ", isRoot = " + isRoot);
                if (shouldUpRecreate || isRoot) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                // Applies the closing slide animation on both up paths.
                overridePendingTransition(R.anim.activity_close_enter_slide, R.anim.activity_close_exit_slide);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onNewIntent's flag has been used by onStart at this point; clearing it makes the next
        // return check for unread notifications again.
        _isHandlingNewIntent = false;
        refreshInputFieldsEnabledState();

        // Registered only while resumed so pushes are consumed here only when the screen is
        // visible; onPause undoes it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obtania.haxi.actions.NOTIFICATION_RECEIVED");
        registerReceiver(_receiverCommentPush, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; that case is only logged.
            unregisterReceiver(_receiverCommentPush);
        } catch (IllegalArgumentException ex) {
            if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, ex.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with _serviceListenerV2.onStart() in onStart.
        _serviceListenerV2.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onDestroy");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only list rows get a menu, and only for a logged-in user looking at their own real
        // reply; the top item has a null pid and is excluded.
        if (view.getId() == android.R.id.list) {

            PersistentStorage session = PersistentStorage.getInstance();
            boolean isLoggedIn = session.hasSession();
            if (isLoggedIn) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                Comment comment = getComment(info.position);

                Person me = session.getPerson();
                // Works because PID_TOP is null, so the first check is true for every server-side
                // reply.
                boolean isOwnMessage = comment.pid != PID_TOP && me.pid.compareTo(comment.user.pid) == 0;

                if (isOwnMessage) {
                    _commentToBeDeleted = comment;
                    getMenuInflater().inflate(R.menu.comment_item_actions, menu);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // Removal is optimistic: the row leaves the list and the result is updated before the
        // server answers.
        if (item.getItemId() == R.id.action_delete_comment) {
            if (_commentToBeDeleted != null) {
                //
                // Force map refresh (if message to be deleted had the last coordinate)
                //
                _forceRefreshOfMapPins = true;

                //
                // Update UI
                //
                _adapter.removeItem(_commentToBeDeleted);
                // Keeps the comment count returned to the caller in step with the removal.
                updateResultDataForWhenWeReturn();

                //
                // Send to server
                //
                String authKey = PersistentStorage.getInstance().getAuthKey();
                // On failure the whole reply list is reloaded from the server, which restores the
                // removed row.
                _apiV2.deleteComment(authKey, _commentToBeDeleted.pid, new ServiceRequestListener<Void>() {
                    @Override
                    public void onFinished(boolean success, final Void result) {
                        if (!success) getComments(false); // revert change
                    }
                });
                TrackerHelper.trackEvent(TrackerHelper.Category.Other, "Delete comment");
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onNewIntent");

        // Records whether the push was taken, so the later resume check for missed notifications
        // is skipped.
        _isHandlingNewIntent = handlePushIntent(newIntent, false);
    }

    /**
     * Returns true only for intents whose status notification id extra is 4; a missing extra reads
     * as -1 and is ignored.
     */
    private boolean handlePushIntent(Intent intent, boolean onlyHandleForCurrentThread) {
        boolean didHandle = false;

        // Id 4 is the same value used when cancelling and counting unhandled notifications
        // elsewhere in this class.
        int statusNotificationId = intent.getIntExtra("statusnotificationid", -1);
        if (statusNotificationId == 4) {
            String threadReference = intent.getStringExtra("reference");
            if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onReceive comment push with ref: " + threadReference + ", onlyHandleForCurrentThread: " + onlyHandleForCurrentThread);
            didHandle = getCommentsForThread(threadReference, onlyHandleForCurrentThread);
            if (didHandle) {
                assert _threadReference != null;
                assert _threadPid != null;
            }
            if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "didHandle: " + didHandle + " for thread: " + threadReference);
        }

        return didHandle;
    }

    /**
     * With the current-thread-only flag, a push for another thread is ignored and returns false;
     * otherwise the push always takes over the screen and returns true.
     */
    private boolean getCommentsForThread(String threadReference, boolean onlyRetrieveForCurrentThread) {
        String pid = ReferenceParser.parsePidFromReference(threadReference);
        boolean didHandle = false;

        if (onlyRetrieveForCurrentThread) {
            // The same thread only needs its replies reloaded, with a scroll and a sound because
            // new replies have arrived.
            if (_threadPid.equals(pid)) {
                assert _commentAtTop != null;
                getComments(true);
                didHandle = true;
            }
        } else {
            boolean updateTopComment = false;
            // First thread for this screen: adopt it and load the top item as well.
            if (_threadPid == null) {
                _threadReference = threadReference;
                _threadPid = pid;
                updateTopComment = true;
            } else if (!_threadPid.equals(pid)) {
                _threadReference = threadReference;
                _threadPid = pid;
                updateTopComment = true;

                clear();
                refreshInputFieldsEnabledState();
            }

            // Replies are reloaded even for the current thread; the top item is only fetched again
            // when the thread changed.
            getComments(false);
            if (updateTopComment) getCommentAtTop();
            didHandle = true;
        }

        return didHandle;
    }

    /**
     * Resets all per-thread state, including the thread-gone flag so the input row shows again for
     * the new thread.
     */
    private void clear() {
        _personAtTop = null;
        _shoutoutAtTop = null;
        _commentAtTop = null;
        _comments = null;

        _hasAlertedAboutThreadGone = false;

        _editComment.setText("");
        _adapter.clearData();
    }

    private void setDataForTopView() {
        View container = findViewById(R.id.view_container);
        ListView listView = (ListView)findViewById(android.R.id.list);

        ImageView imageProfile = (ImageView)findViewById(R.id.image_profile);
        TextView textName = (TextView)findViewById(R.id.text_name);
        LinkifiedTextView textDescription = (LinkifiedTextView)findViewById(R.id.text_description);
        TextView textNumFavs = (TextView)findViewById(R.id.text_num_favourites);
        ImageView imageFavourited = (ImageView)findViewById(R.id.image_num_favourites);
        TextView textTime = (TextView)findViewById(R.id.text_time);

        _imageLoader.loadResizedImage(_commentAtTop.user.profilePictureUrl, imageProfile);

        // The top item uses the user's real name, while reply rows use the user's toString().
        textName.setText(_commentAtTop.user.getRealName());
        textDescription.setListener(this);
        textDescription.setText(_commentAtTop.message);
        textNumFavs.setText(Integer.toString(_commentAtTop.user.numFavourited));
        // A null isFavourited is passed through NullHelper.booleanValue before choosing the icon.
        int favouritesResourceId = NullHelper.booleanValue(_commentAtTop.user.isFavourited) ? R.drawable.ic_list_favourited_yes : R.drawable.ic_list_favourited_no;
        imageFavourited.setImageResource(favouritesResourceId);
        String stringTime = "";

        boolean isThreadForDriverStatus = _personAtTop != null;
        // Driver threads show an "available to" time when one is set and an empty string
        // otherwise; shoutouts show their creation time.
        if (isThreadForDriverStatus) {
            if (_personAtTop.timeAvailableTo != null) {
                stringTime = String.format(getString(R.string.comments_row_label_available_to), _timeFormatter.format(_personAtTop.timeAvailableTo));
            }
        } else {
            stringTime = _timeFormatter.format(_shoutoutAtTop.createdAt);
        }
        textTime.setText(stringTime);

        View viewTriangle = findViewById(R.id.image_corner);
        viewTriangle.setBackgroundResource(isThreadForDriverStatus ? R.drawable.ic_corner_driving : R.drawable.ic_corner_shoutout);

        TextView triangleRoot = (TextView)findViewById(R.id.text_corner);
        triangleRoot.setText(isThreadForDriverStatus ? R.string.nearby_drivers_row_label_is_driving : R.string.nearby_drivers_row_label_is_shoutout);

        // The map can be drawn now that the top comment exists, provided onMapReady has already
        // stored the map.
        drawMapRelatedStuff();
    }

    private void getCommentAtTop() {
        assert _threadReference != null;
        assert _threadPid != null;

        String authKey = PersistentStorage.getInstance().getAuthKey();
        // The reference decides whether the top item is fetched as a shoutout or as a person.
        boolean isShoutout = ReferenceParser.isReferenceForShoutout(_threadReference);

        if (isShoutout) {
            _apiV2.getShoutout(authKey, _threadPid, new ServiceRequestMoreDetailedErrorListener<BaseShoutout>() {
                @Override
                public boolean onFinished(boolean success, String message, int errorCode, int httpStatus, BaseShoutout result) {
                    boolean handled = false;
                    if (success) {
                        _shoutoutAtTop = result;
                        _commentAtTop = convertShoutoutToComment(result);
                        // Re-runs onCreateOptionsMenu, which may now show Chat if the replies have
                        // also arrived.
                        invalidateOptionsMenu(); // to show Chat button

                        View container = findViewById(R.id.view_container);
                        // The top item's container becomes visible only after a successful load.
                        container.setVisibility(View.VISIBLE);

                        setDataForTopView();
                    } else {
                        handled = handleHttpStatusGone(httpStatus);
                    }
                    return handled;
                }
            });
        } else {
            _apiV2.getPerson(authKey, _threadPid, new ServiceRequestListener<Person>() {
                @Override
                public void onFinished(boolean success, final Person result) {
                    if (success) {
                        _personAtTop = result;
                        _commentAtTop = convertPersonToComment(_personAtTop);
                        invalidateOptionsMenu(); // to show Chat button

                        View container = findViewById(R.id.view_container);
                        container.setVisibility(View.VISIBLE);

                        setDataForTopView();
                    }
                }
            });
        }
    }

    /**
     * Returns whether the gone state had already been recorded, e.g. false for the first gone
     * response and true for later ones; any other status returns false.
     */
    private boolean handleHttpStatusGone(int httpStatus) {
        boolean alreadyAlerted = false;
        if (httpStatus == Service.HTTP_STATUS_GONE) {
            alreadyAlerted = _hasAlertedAboutThreadGone;
            if (!_hasAlertedAboutThreadGone) {
                _hasAlertedAboutThreadGone = true;
            }
            // The thread no longer exists, so its pending status notification is cancelled.
            clearStatusNotification();
        }
        // Runs for every failure, hiding the input row once the gone flag is set.
        refreshInputFieldsEnabledState();

        return alreadyAlerted;
    }

    /**
     * Wraps the shoutout as a comment with the null top pid so the top view, chat and context menu
     * can treat it like a reply.
     */
    private Comment convertShoutoutToComment(BaseShoutout shoutout) {
        Comment comment = new Comment();
        comment.pid = PID_TOP;
        comment.threadPid = shoutout.pid;
        comment.message = shoutout.description;
        comment.createdAt = shoutout.createdAt;
        comment.user = shoutout.user;
        return comment;
    }

    private Comment convertPersonToComment(Person person) {
        Comment comment = new Comment();
        comment.pid = PID_TOP;
        comment.threadPid = person.pid;
        comment.message = person.availabilityStatusMessage;
        // A driver status has no creation time, so the top view shows its "available to" time
        // instead.
        comment.createdAt = null;
        comment.user = person;
        return comment;
    }

    private void refreshListWhenResumingIfNecessary() {
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "refreshListWhenResumingIfNecessary: _isHandlingNewIntent = " + _isHandlingNewIntent);

        // When no push intent brought the screen back, replies may have arrived while it was away;
        // unread notifications with id 4 trigger a reload.
        boolean receivedNotificationsLate = !_isHandlingNewIntent;
        if (receivedNotificationsLate) {
            int numUnreadComments = _notificationHandler.getNumUnhandledNotifications(this, 4);
            boolean hasUnread = numUnreadComments > 0;

            if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "refreshListWhenResumingIfNecessary: numUnreadComments = " + numUnreadComments);

            if (hasUnread) getComments(false);
        }
    }

    /**
     * On success replaces the stored replies and rebuilds the list; on failure the gone status is
     * checked, which may hide the input row.
     */
    private void getComments(final boolean animateScrollToBottom) {
        assert _threadPid != null;
        String authKey = PersistentStorage.getInstance().getAuthKey();

        _apiV2.getComments(authKey, _threadPid, new ServiceRequestMoreDetailedErrorListener<List<Comment>>() {
            @Override
            public boolean onFinished(boolean success, String message, int errorCode, int httpStatus, List<Comment> result) {
                boolean handled = false;
                if (success) {
                    // Loaded replies count as read, so the status notification is cancelled.
                    clearStatusNotification();

                    _comments = result;
                    invalidateOptionsMenu(); // to show Chat button

                    buildAdapter(animateScrollToBottom);
                } else {
                    handled = handleHttpStatusGone(httpStatus);
                }
                return handled;
            }
        });
    }

    private void clearStatusNotification() {
        _notificationHandler.cancelStatusNotification(this, 4);
    }

    /**
     * Both parts must be loaded before the thread counts as complete, the same condition
     * shouldShowChatButton uses.
     */
    private boolean hasRetrievedBothCommentsAndCommentAtTop() {
        return _comments != null && _commentAtTop != null;
    }

    private void addCommentToList(final Comment comment) {
        // A new post is added at the start of the data without reloading, then the list scrolls
        // with animation.
        _adapter.addDataAtStart(comment);
        refreshList(true);
    }

    private void buildAdapter(boolean animateScrollToBottom) {
        assert _comments != null;
        // A previously filled adapter means this is a reload, so the result for the caller is
        // refreshed afterwards; the first load sets no result.
        boolean updateResultData = !_adapter.isEmpty();
        _adapter.clearData();

        _adapter.addData(_comments);

        // Only push-driven reloads pass true, so the sound plays for replies received from others.
        if (animateScrollToBottom) playMessageReceivedSound();

        View view = findViewById(R.id.map_holder);
        // With no replies the map holder's minimum height is reset to 0.
        if (_comments.size() <= 0) view.setMinimumHeight(0);

        refreshList(animateScrollToBottom);

        if (updateResultData) updateResultDataForWhenWeReturn();
    }

    private void playMessageReceivedSound() {
        Context context = getApplicationContext();
        SoundEffectHelper sfx = new SoundEffectHelper(context);
        sfx.playMessageReceived();
    }

    private void refreshList(boolean animateScrollToBottom) {
        _adapter.notifyDataSetChanged();

        int count = _adapter.getCount();
        if (count > 0) {
            // Targets the last row, e.g. 5 items with no header or footer views give position 4.
            int selectPosition = count - 1 + _listView.getHeaderViewsCount() + _listView.getFooterViewsCount();

            // Animated scrolling is used for new replies; otherwise the list jumps straight to the
            // last row.
            if (animateScrollToBottom) {
                _listView.smoothScrollToPosition(selectPosition);
            } else {
                _listView.setSelection(selectPosition);
            }
        }
    }

    private void refreshInputFieldsEnabledState() {
        // Whitespace-only text counts as empty, e.g. "   " leaves send disabled.
        boolean hasMessage = _editComment.getText().toString().trim().length() > 0;
        _buttonSend.setEnabled(!_isPostingComment && hasMessage);
        // The input row is hidden once the thread is known to be gone.
        _viewRootEditComment.setVisibility(_hasAlertedAboutThreadGone ? View.GONE : View.VISIBLE);
    }

    private void showNeedsToLoginAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.comments_alert_needs_to_log_in_title))
                .setNeutralButton(getString(R.string.comments_alert_needs_to_log_in_button_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void postComment() {
        String authKey = PersistentStorage.getInstance().getAuthKey();
        String message = _editComment.getText().toString();

        // The button is disabled before the request and re-enabled in the callback, whether or not
        // the post succeeded.
        _isPostingComment = true;
        refreshInputFieldsEnabledState();

        _apiV2.createComment(authKey, _threadPid, message, new ServiceRequestListener<Comment>() {
            @Override
            public void onFinished(boolean success, Comment result) {
                _isPostingComment = false;
                refreshInputFieldsEnabledState();
                if (success) {
                    // The input is only cleared on success, so a failed message stays available to
                    // send again.
                    _editComment.setText("");

                    // A null user is filled in from storage because the row binding and the
                    // context menu read comment.user.
                    if (result.user == null) {
                        // the result may come without a user, so use our own persistent storage's person
                        result.user = PersistentStorage.getInstance().getPerson();
                    }
                    addCommentToList(result);
                    updateResultDataForWhenWeReturn();
                }
            }
        });
    }

    @Override
    public void onClickedLinkPhoneNumber() {
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onClickedLinkPhoneNumber callback");
        TrackerHelper.trackEvent(TrackerHelper.Category.Communication, "Call from link", "Comment");
    }

    private Comment getComment(int position) {
        // List positions include header views, so they are shifted before indexing the adapter.
        position -= _listView.getHeaderViewsCount();
        return (Comment)_adapter.getItem(position);
    }

    private void gotoPerson(int position) {
        Comment comment = getComment(position);

        Intent intent = new Intent(this, PersonDetailActivity.class);
        intent.putExtra("pid", comment.user.pid);
        intent.putExtra("title", comment.user.username);
        // PersonDetailActivity may change the person's favourite state; its result is applied in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_REFRESH_USER_FAVOURITED_STATE_IN_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_REFRESH_USER_FAVOURITED_STATE_IN_LIST) {
                // Results marked as a profile image change are not applied to the favourite state.
                if (!data.hasExtra("didchangeprofileimage")) {
                    String pid = data.getStringExtra("pid");
                    Boolean isFavourited = data.getBooleanExtra("isfavourited", false);
                    int numFavourited = data.getIntExtra("numfavourited", 0);

                    handleChangeOfFavouritedState(pid, isFavourited, numFavourited);
                }
            }
        }
    }

    /**
     * The list rows are updated at once, and the change is also recorded so the caller learns of
     * it when this screen closes.
     */
    private void handleChangeOfFavouritedState(String userPid, Boolean isFavourited, int numFavourited) {
        refreshUsersInList(userPid, isFavourited, numFavourited);

        // The three lists grow together, so index i holds one update; repeated changes to one
        // person add further entries.
        _refreshedUserPids.add(userPid);
        _refreshedUserIsFavouriteds.add(isFavourited);
        _refreshedUserNumFavouriteds.add(numFavourited);

        updateResultDataForWhenWeReturn();
    }

    private void refreshUsersInList(String userPid, Boolean isFavourited, int numFavourited) {
        int count = _adapter.getCount();
        for (int i = 0; i < count; ++i) {
            Comment comment = _adapter.getListItem(i);
            // Every reply by the same user is updated, since one user may have written several.
            if (comment.user.pid.compareTo(userPid) == 0) {
                comment.user.isFavourited = isFavourited;
                comment.user.numFavourited = numFavourited;
            }
        }
        _adapter.notifyDataSetChanged();
    }

    private void updateResultDataForWhenWeReturn() {
        // the result is set even if _refreshedUserPids is empty,
        // e.g. when a comment is added, so the thread pid and comment count are returned
        String[] pidArray = _refreshedUserPids.toArray(new String[_refreshedUserPids.size()]);
        // The boxed lists are unboxed into primitive arrays for the intent extras.
        boolean[] booleanArray = new boolean[_refreshedUserIsFavouriteds.size()];
        int i;
        for (i = 0; i < booleanArray.length; ++i)
            booleanArray[i] = _refreshedUserIsFavouriteds.get(i).booleanValue();
        int[] intArray = new int[_refreshedUserNumFavouriteds.size()];
        for (i = 0; i < intArray.length; ++i)
            intArray[i] = _refreshedUserNumFavouriteds.get(i).intValue();

        Intent intent = new Intent();
        intent.putExtra(EXTRA_PERSON_IDS, pidArray);
        intent.putExtra(EXTRA_IS_FAVOURITEDS, booleanArray);
        intent.putExtra(EXTRA_NUM_FAVOURITEDS, intArray);
        intent.putExtra(EXTRA_THREAD_PID, _threadPid);
        // The adapter holds the replies only (the top item is shown above the list), so its count
        // is the thread's comment count.
        int numComments = _adapter.getCount();
        // Sent with RESULT_OK each time, so the caller receives the latest state when this screen
        // finishes.
        intent.putExtra(EXTRA_THREAD_NUM_COMMENTS, numComments);
        setResult(Activity.RESULT_OK, intent);
    }

    private void showGotoMapDialog() {
        // Without a coordinate nothing happens; with neither map intent resolvable only a log line
        // is written.
        if (hasCoordinate()) {
            LatLng coord = getCoordinate();
            Intent intentMap = createMapIntent(coord);
            Intent intentMapWithDirections = createMapWithDrivingDirectionsIntent(coord);

            boolean isMapAvailable = IntentHelper.isIntentAvailable(intentMap, this);
            boolean isMapWithDirectionsAvailable = IntentHelper.isIntentAvailable(intentMapWithDirections, this);

            if (!isMapAvailable && !isMapWithDirectionsAvailable) {
                if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "No map intents available");
            } else {
                // Shoutouts get the directions wording when directions can open; driver threads
                // always get the plain map wording.
                boolean isShowingShoutout = _shoutoutAtTop != null;
                int messageId = -1;
                if (isShowingShoutout) {
                    messageId = isMapWithDirectionsAvailable ? R.string.comments_alert_show_map_directions : R.string.comments_alert_show_map;
                } else {
                    messageId = R.string.comments_alert_show_map;
                }
                assert messageId != -1;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(messageId))
                        .setPositiveButton(getString(R.string.comments_alert_show_map_button_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                gotoMap();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.comments_alert_show_map_button_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private void gotoMap() {
        boolean isShowingShoutout = _shoutoutAtTop != null;
        TrackerHelper.trackEvent(TrackerHelper.Category.Other, "Show map", isShowingShoutout ? "Shoutout" : "Driver");

        // Shoutouts try directions first and fall back to a pin; driver threads always get a pin.
        if (isShowingShoutout) {
            boolean didShowDirections = showMapWithDrivingDirections();
            if (!didShowDirections) showMapWithPin();
        } else {
            showMapWithPin();
        }
    }

    /**
     * Returns false when there is no coordinate or no activity can resolve the directions intent,
     * letting gotoMap fall back.
     */
    private boolean showMapWithDrivingDirections() {
        boolean didShow = false;

        if (hasCoordinate()) {
            LatLng coord = getCoordinate();
            Intent intent = createMapWithDrivingDirectionsIntent(coord);
            if (IntentHelper.isIntentAvailable(intent, this)) {
                startActivity(intent);
                didShow = true;
            } else {
                if (BuildConstants.IS_LOG_ENABLED) Log.w(TAG, "google.navigation: is not available");
            }
        }

        return didShow;
    }

    private void showMapWithPin() {
        if (hasCoordinate()) {
            LatLng coord = getCoordinate();
            Intent intentMap = createMapIntent(coord);
            if (IntentHelper.isIntentAvailable(intentMap, this)) {
                startActivity(intentMap);
            }
        }
    }

    private boolean hasCoordinate() {
        LatLng coord = getCoordinate();
        return coord != null;
    }

    private Intent createMapIntent(LatLng coord) {
        // Locale.US keeps a dot as decimal separator, e.g. (55.676, 12.568) becomes
        // "geo:55.676000,12.568000?z=14".
        String url = String.format(Locale.US, "geo:%f,%f?z=%d", coord.latitude, coord.longitude, MAP_ZOOM_FULLSCREEN);
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "Intent url: " + url);
        return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
    }

    private Intent createMapWithDrivingDirectionsIntent(LatLng coord) {
        String url = String.format(Locale.US, "google.navigation:q=%f,%f", coord.latitude, coord.longitude);
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "Intent url: " + url);
        Uri gmmIntentUri = Uri.parse(url);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, gmmIntentUri);
        // The intent is limited to the package named here, so IntentHelper.isIntentAvailable
        // reports false when that app is not installed.
        intent.setPackage("com.google.android.apps.maps");
        return intent;
    }

    /**
     * Opens a chat with the owner of the top item; shouldShowChatButton only offers this when that
     * owner is someone else.
     */
    private void gotoChat() {
        assert _commentAtTop != null;

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("pid", _commentAtTop.user.pid);
        intent.putExtra("title", _commentAtTop.user.toString());
        startActivity(intent);
    }
}
