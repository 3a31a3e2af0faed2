/*
 * Shows nearby drivers and shoutouts in one list sorted by ascending distance, with shoutouts that
 * carry an ad drawn in a separate row layout. Each refresh through getItems queues a
 * PendingDataRequest, which runs a driver lookup and a shoutout lookup in parallel and merges them
 * once both have answered. onPendingDataRequestFinished applies a merged list only when it was a
 * success and the request was still in _pendingDataRequests. A broadcast receiver, registered
 * between onResume and onPause, refreshes the list when a status notification with id 1 arrives.
 * Location permissions are requested on every onStart, and the outcome is kept in
 * SimplifiedLocationManager.acceptedGpsUsage.
 */
package com.obtania.haxi.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.api.Result;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.interfaces.NearbyEntity;
import com.obtania.haxi.api.v2.ServiceRequestListener;
import com.obtania.haxi.api.v2.entities.BaseShoutout;
import com.obtania.haxi.api.v2.entities.ShoutoutWithAd;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.NullHelper;
import com.obtania.haxi.helpers.TrackerHelper;
import com.obtania.haxi.helpers.ViewCalculator;
import com.obtania.haxi.push.ReferenceParser;
import com.obtania.haxi.push.StatusNotificationHandler;
import com.obtania.haxi.util.KnockoutQueue;
import com.obtania.haxi.util.ListAdapter;
import com.obtania.haxi.util.SimplifiedLocationManager;
import com.obtania.haxi.views.LinkifiedTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements LinkifiedTextView.Listener so that each row's description view reports phone-number
 * link taps to onClickedLinkPhoneNumber.
 */
public class NearbyDriversAndShoutoutsFragment extends BaseNearbyListFragment<NearbyEntity> implements LinkifiedTextView.Listener {

    /**
     * The two view types must stay 0 and 1, because ListView requires view types in the range 0 to
     * getViewTypeCount() minus 1, and getViewTypeCount returns 2.
     */
    private static final int VIEW_TYPE_SHOUTOUT_OR_DRIVER_STATUS = 0;
    private static final int VIEW_TYPE_SHOUTOUT_WITH_AD = 1;

    private static final String TAG = NearbyDriversAndShoutoutsFragment.class.getSimpleName();
    /**
     * Created in onCreate and used only to cancel status notification 1 once shoutouts have
     * loaded.
     */
    private StatusNotificationHandler _notificationHandler;

    /**
     * The flag is set to true only when both fine and coarse location are already granted.
     * Otherwise both are requested with request code 100, and the flag stays as it was until
     * onRequestPermissionsResult runs. In the rationale branch, the dialog and the permission
     * request are shown together; the request does not wait for OK.
     */
    private void requestGpsPermissions(){


        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            SimplifiedLocationManager.acceptedGpsUsage = true;

        } else {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) ||  ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Show an explanation and request the permission again.

                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle("Haxi and location");
                alertDialog.setMessage("Haxi does not work without the permission to use your location");
                // The empty listener means the button only closes the dialog, which AlertDialog
                // does by default on any button click.
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        100);

            } else {

                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        100);
                // 100 is the request code; the callback method gets the
                // result of the request.
            }

        }
    }
    /**
     * Only request code 100, the one used by requestGpsPermissions, is handled; any other code
     * falls through the switch and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SimplifiedLocationManager.acceptedGpsUsage = true;

                } else {
                    SimplifiedLocationManager.acceptedGpsUsage = false;

                    // Permission denied, tell the user that location is required.
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle("Haxi and location");
                    alertDialog.setMessage("Haxi does not work without the permission to use your location");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                }
                return;
            }
        }
    }

    /**
     * Holds each Picasso Target while its ad image loads so the target stays reachable; Picasso
     * itself holds targets only weakly. Each target removes itself when it loads, when it fails,
     * or when its row has been rebound to another ad.
     */
    private List<Target> _listAdLoadingTargets = new ArrayList<>();
    /**
     * Number of drivers in the last list that was applied; getTopItemsCount returns it, and it is
     * 0 until the first successful load.
     */
    private int _numDrivers;
    /**
     * Uses the default locale's short time style and formats each shoutout's creation time in its
     * row.
     */
    private DateFormat _timeFormatter;
    /**
     * Holds one entry per refresh still in flight. isRetrievingItems reports true while it is
     * non-empty, and a finished request's data is used only if removing it here succeeds.
     */
    private KnockoutQueue<PendingDataRequest> _pendingDataRequests = new KnockoutQueue<>();
    /**
     * Set while the context menu is built for the user's own shoutout, because
     * onContextItemSelected receives only the MenuItem and reads the shoutout back from this
     * field. It is not cleared after a delete.
     */
    private BaseShoutout _shoutoutToDelete;

    /**
     * Reacts only when the extra "statusnotificationid" is 1; a missing extra defaults to -1 and
     * is ignored. setResultCode(2) sets the result code of an ordered broadcast, which the sender
     * and later receivers can read.
     */
    private BroadcastReceiver _receiverShoutoutPush = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int statusNotificationId = intent.getIntExtra("statusnotificationid", -1);
            if (statusNotificationId == 1) {
                if (BuildConstants.IS_LOG_ENABLED) {
                    Log.d(TAG, "onReceive shoutout push");
                }
                refreshList();
                setResultCode(2);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the handler and the formatter are created here, before any view exists, because the
        // data callbacks and row binding use them.
        _notificationHandler = new StatusNotificationHandler();
        _timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Lets a long press on a list row reach onCreateContextMenu.
        registerForContextMenu(_listView);
        return view;
    }

    @Override protected int getListId() {
        return R.layout.nearby_list;
    }

    @Override protected String getEmptyListText() {
        return getString(R.string.nearby_drivers_text_empty_list);
    }

    /**
     * Menu items are added only when a session exists and the pressed row is a shoutout whose
     * author pid equals the current person's pid. Drivers, other people's shoutouts and logged-out
     * users get no delete item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Remember which item we pressed and show the context menu
        if (view.getId() == android.R.id.list) {
            PersistentStorage session = PersistentStorage.getInstance();
            boolean isLoggedIn = session.hasSession();
            if (isLoggedIn) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The position comes from the AdapterContextMenuInfo of the long-pressed row, and
                // the item is looked up through the list's adapter.
                Object o = _listView.getAdapter().getItem(info.position);
                if (o instanceof BaseShoutout) {
                    BaseShoutout shoutout = (BaseShoutout)o;
                    Person me = session.getPerson();
                    boolean me_isSameAsAuthor = me.pid.compareTo(shoutout.user.pid) == 0;
                    if (me_isSameAsAuthor) {
                        _shoutoutToDelete = shoutout;
                        Activity activity = getActivity();
                        activity.getMenuInflater().inflate(R.menu.shoutout_item_actions, menu);
                    }
                }
            }
        }

    }

    /**
     * Delete is optimistic: the shoutout leaves the list before the server call. If the server
     * reports failure, refreshList reloads the list, so an undeleted shoutout comes back.
     * Returning true consumes the item; any other menu item goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_delete_shoutout) {
            if (_shoutoutToDelete != null) {
                removeItemFromList(_shoutoutToDelete);
                String authKey = PersistentStorage.getInstance().getAuthKey();
                // The shoutout's pid is read here, when the call is made, from the remembered
                // field.
                _apiV2.deleteShoutout(authKey, _shoutoutToDelete.pid, new ServiceRequestListener<Void>() {
                    @Override
                    public void onFinished(boolean success, Void what) {
                        if (!success) {
                            refreshList();
                        }
                    }
                });

                TrackerHelper.trackEvent(TrackerHelper.Category.Other, "Delete shoutout");
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        if (BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "onStart");
        }
        // Runs on every start, before super.onStart. A grant or refusal arrives later,
        // asynchronously, through onRequestPermissionsResult.
        requestGpsPermissions();
        super.onStart();
    }

    @Override
    public void onResume() {
        if (BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "onResume: isVisible = " + getUserVisibleHint());
        }

        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obtania.haxi.actions.NOTIFICATION_RECEIVED");
        // Registered after super.onResume and unregistered in onPause, so push-triggered refreshes
        // happen only while the fragment is resumed.
        getActivity().registerReceiver(_receiverShoutoutPush, filter);
    }

    @Override
    public void onPause() {
        if (BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "onPause");
        }
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        // That case is caught and only logged.
        try {
            getActivity().unregisterReceiver(_receiverShoutoutPush);
        }
        catch (IllegalArgumentException e) {
            if (BuildConstants.IS_LOG_ENABLED) {
                Log.d(TAG, e.toString());
            }
        }
    }

    @Override
    public void onStop() {
        if (BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "onStop");
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "onDestroy");
        }
        super.onDestroy();
    }

    @Override protected int getTopItemsCount() {
        return _numDrivers;
    }

    @Override protected boolean isRetrievingItems() {
        // True while at least one PendingDataRequest is still queued, including older ones whose
        // answers have not arrived.
        return _pendingDataRequests.isEmpty() ? false : true;
    }

    /**
     * The request is queued before it starts, so its callbacks can find and remove it in
     * onPendingDataRequestFinished. _currentLocation must be non-null here. Its coordinates are
     * copied once, so the whole request uses one location even if the location changes meanwhile.
     */
    @Override protected void getItems() {
        PendingDataRequest request = new PendingDataRequest();
        _pendingDataRequests.add(request);
        double lat = _currentLocation.getLatitude();
        double lon = _currentLocation.getLongitude();
        request.run(lat, lon);
    }

    /**
     * Holds the results of one refresh. Each half is done when its list is non-null or its failure
     * flag is set. Whichever callback arrives second calls combineDataAndRefresh, so the merge
     * happens exactly once per request.
     */
    private class PendingDataRequest {
        private List<Person> _pendingDriverList;
        private boolean _pendingDriverListFailed;
        private List<BaseShoutout> _pendingShoutoutList;
        private boolean _pendingShoutoutListFailed;

        public void run(double lat, double lon) {
            getDrivers(lat, lon);
            getShoutouts(lat, lon);
        }

        /**
         * For example, drivers returned and shoutouts still pending gives false. If shoutouts then
         * fail, it gives true, and the merge reports failure.
         */
        private boolean areRequestsFinished() {
            return (_pendingDriverList != null || _pendingDriverListFailed )
                   &&
                   (_pendingShoutoutList != null || _pendingShoutoutListFailed);
        }

        /**
         * Succeeds only when both lists are present. For example, 3 drivers and 5 shoutouts give
         * an 8-item list sorted by distance, with numDrivers set to 3. If either side failed,
         * failure is reported with a null list, and onPendingDataRequestFinished then leaves the
         * shown list unchanged.
         */
        private void combineDataAndRefresh(double locationLat, double locationLon) {
            assert areRequestsFinished();
            if (_pendingDriverList != null && _pendingShoutoutList != null) {

                int numItems = _pendingDriverList.size() + _pendingShoutoutList.size();
                List<NearbyEntity> entities = new ArrayList<>(numItems);
                entities.addAll(_pendingDriverList);
                entities.addAll(_pendingShoutoutList);
                Collections.sort(entities, _entityComparator);
                int numDrivers = _pendingDriverList.size();
                onPendingDataRequestFinished(this, true, entities, numDrivers, locationLat, locationLon);

                // Clearing the lists after the hand-off drops this request's references to them.
                // With both failure flags still false, areRequestsFinished then reports false
                // again.
                _pendingDriverList = null;
                _pendingShoutoutList = null;
            }
            else {
                // One or the other failed
                assert _pendingDriverListFailed || _pendingShoutoutListFailed;
                onPendingDataRequestFinished(this, false, null, 0, locationLat, locationLon);
            }
        }

        private void getDrivers(final double lat, final double lon) {
            // The search radius is 1200 in debug or dev builds and 50 otherwise. The
            // non-short-circuit | on two booleans gives the same result as ||.
            int searchRadius = (BuildConstants.IS_DEBUG | BuildConstants.IS_DEV) ? 1200 : 50;
            String authKey = PersistentStorage.getInstance().getAuthKey();
            _api.getNearbyDrivers(authKey, lat, lon, searchRadius, new com.obtania.haxi.api.ServiceRequestListener<List<Person>>() {
                @Override
                public boolean onRequestFinished(Result<List<Person>> response) {
                    boolean isOk = response.isOK();
                    // A response that is OK but has no result counts as a failure, so this half is
                    // still marked done and the merge can proceed.
                    if (isOk && response.hasResult()) {
                        _pendingDriverList = response.result;
                    }
                    else {
                        _pendingDriverListFailed = true;
                    }

                    boolean isDone = areRequestsFinished();
                    if (isDone) {
                        combineDataAndRefresh(lat, lon);
                    }
                    return false;
                }
            });
        }

        /**
         * Logged-in users search with their auth key, and others search anonymously. Both paths
         * feed onGetShoutouts with the coordinates captured when the request started, so the
         * merged list is tagged with the location it was fetched for.
         */
        private void getShoutouts(final double lat, final double lon) {
            assert _currentLocation != null;
            PersistentStorage instance = PersistentStorage.getInstance();
            int searchRadius = (BuildConstants.IS_DEBUG | BuildConstants.IS_DEV) ? 1200 : 50;
            boolean isLoggedIn = instance.hasSession();
            if (isLoggedIn) {
                String authKey = instance.getAuthKey();
                _apiV2.searchShoutouts(authKey, lat, lon, searchRadius, new ServiceRequestListener<List<BaseShoutout>>() {
                    @Override
                    public void onFinished(boolean success, List<BaseShoutout> shoutouts) {
                        onGetShoutouts(success, shoutouts, lat, lon);
                    }
                });
            }
            else {
                _apiV2.searchShoutouts(lat, lon, searchRadius, new ServiceRequestListener<List<BaseShoutout>>() {
                    @Override
                    public void onFinished(boolean success, List<BaseShoutout> shoutouts) {
                        onGetShoutouts(success, shoutouts, lat, lon);
                    }
                });
            }
        }

        /**
         * On success, status notification 1, the same id the receiver listens for, is cancelled,
         * but only while the fragment is attached to an activity. The list is still recorded when
         * it is not attached.
         */
        public void onGetShoutouts(boolean success, List<BaseShoutout> shoutouts, double locationLat, double locationLon) {
            if (success) {
                if (getActivity() != null) {
                    _notificationHandler.cancelStatusNotification(getActivity(), 1);
                }

                _pendingShoutoutList = shoutouts;
            }
            else {
                _pendingShoutoutListFailed = true;
            }

            boolean isDone = areRequestsFinished();
            if (isDone) {
                combineDataAndRefresh(locationLat, locationLon);
            }
        }
    }

    /**
     * remove reports whether the request was still in the queue. A request that is no longer
     * queued is ignored even on success. A failed request is still removed, so isRetrievingItems
     * can become false again.
     */
    private void onPendingDataRequestFinished(PendingDataRequest request, boolean success, List<NearbyEntity> combinedList, int numDrivers, double lat, double lon) {
        boolean requestIsNotOld = _pendingDataRequests.remove(request);
        if (success && requestIsNotOld) {
            _numDrivers = numDrivers;
            onGetItems(combinedList, lat, lon);
        }
    }

    /**
     * Every item whose person matches is updated, not just the first. The same person can appear
     * as a driver and as the author of several shoutouts.
     */
    @Override protected void refreshFavouritedStateOfUserInList(List<NearbyEntity> items, String userPid, Boolean isFavourited, int numFavourites) {
        // Refresh favourites for both drivers and shoutouts
        for (NearbyEntity item : items) {
            Person person = item.getPerson();
            if (person.pid.compareTo(userPid) == 0) {
                person.isFavourited = isFavourited;
                person.numFavourited = numFavourites;
            }
        }
    }

    /**
     * Only the first item with a matching pid is updated, because the loop stops there; thread
     * pids are treated as unique in the list.
     */
    @Override protected void refreshNumCommentsInThread(List<NearbyEntity> items, String threadPid, int numComments) {
        for (NearbyEntity item : items) {
            String pid = item.getPid();
            if (threadPid.compareTo(pid) == 0) {
                item.setNumComments(numComments);
                break;
            }
        }
    }

    @Override protected int getViewTypeCount() {
        return 2;
    }

    /**
     * Only ShoutoutWithAd gets the ad type; drivers and plain shoutouts share type 0.
     */
    @Override protected int getViewType(ListAdapter<NearbyEntity> adapter, int position) {
        NearbyEntity entity = adapter.getListItem(position);
        boolean isAd = entity instanceof ShoutoutWithAd;
        return isAd ? VIEW_TYPE_SHOUTOUT_WITH_AD : VIEW_TYPE_SHOUTOUT_OR_DRIVER_STATUS;
    }

    /**
     * A new row is inflated only when there is no view to reuse. ListView recycles only views of
     * the type that getViewType returned, so a reused view always has the layout that the view
     * type expects. All fields are set again on each bind, because a reused row still shows its
     * previous item.
     */
    @Override protected View getListItemView(ListAdapter<NearbyEntity> adapter, int position, View view, ViewGroup parent) {
        final int viewType = adapter.getItemViewType(position);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (viewType == VIEW_TYPE_SHOUTOUT_OR_DRIVER_STATUS) {
                view = inflater.inflate(R.layout.nearby_drivers_and_shouts_list_item, null);

                // Apply font
                Context context = getActivity();
                // Fonts are applied once, when the row is inflated, and not on every bind. The
                // corner label container gets a second pass with its own options.
                FontHelper.overrideFonts(context, (ViewGroup)view);
                ViewGroup triangleRoot = (ViewGroup)view.findViewById(R.id.root_text_corner);
                FontHelper.overrideFonts(context, triangleRoot, true, false, false);
            }
            else {
                assert viewType == VIEW_TYPE_SHOUTOUT_WITH_AD;
                view = inflater.inflate(R.layout.nearby_drivers_and_shouts_list_item_ad, null);
            }
        }

        NearbyEntity entity = adapter.getListItem(position);
        if (viewType == VIEW_TYPE_SHOUTOUT_OR_DRIVER_STATUS) {

            boolean isDriver = entity instanceof Person;

            // The profile image and the name hit area both open the person's profile.
            ImageView imageProfile = (ImageView) view.findViewById(R.id.image_profile);
            View nameHitBox = view.findViewById(R.id.view_name_hitarea);
            // The entity is stored as the tag on every bind, so _profileClickListener opens the
            // person for the row's current item and not for an item the recycled row showed
            // earlier.
            imageProfile.setTag(entity);
            nameHitBox.setTag(entity);
            imageProfile.setOnClickListener(_profileClickListener);
            nameHitBox.setOnClickListener(_profileClickListener);

            TextView cornerText = (TextView) view.findViewById(R.id.text_corner);
            View cornerImage = view.findViewById(R.id.image_corner);
            cornerText.setText(isDriver ? R.string.nearby_drivers_row_label_is_driving : R.string.nearby_drivers_row_label_is_shoutout);
            cornerImage.setBackgroundResource(isDriver ? R.drawable.ic_corner_driving : R.drawable.ic_corner_shoutout);

            TextView name = (TextView) view.findViewById(R.id.text_name);
            LinkifiedTextView description = (LinkifiedTextView) view.findViewById(R.id.text_description);
            description.setListener(this);
            TextView numFavs = (TextView) view.findViewById(R.id.text_num_favourites);
            TextView numComments = (TextView) view.findViewById(R.id.text_num_comments);
            ImageView imageFavourited = (ImageView)view.findViewById(R.id.image_num_favourites);
            Person person = entity.getPerson();

            // Bind
            _imageLoader.loadResizedImage(person.profilePictureUrl, imageProfile);
            name.setText(person.toString());
            String text = entity.getText();
            description.setText(text);
            // Null or empty text hides the description. The visibility must be set both ways
            // because a recycled row may have hidden it before.
            final int visibility = text == null || text.length() == 0 ? View.GONE : View.VISIBLE;
            description.setVisibility(visibility);
            numFavs.setText(Integer.toString(person.numFavourited));
            int favouritesResourceId = NullHelper.booleanValue(person.isFavourited) ? R.drawable.ic_list_favourited_yes : R.drawable.ic_list_favourited_no;
            imageFavourited.setImageResource(favouritesResourceId);
            numComments.setText(Integer.toString(entity.getNumComments()));

            TextView distanceOrTime = (TextView)view.findViewById(R.id.text_distance_or_time);
            // Drivers show their distance formatted by formatDistanceInTime; shoutouts show their
            // creation time in the short time style.
            if (isDriver) {
                distanceOrTime.setText(_formatHelper.formatDistanceInTime(entity.getDistance()));
            }
            else {
                BaseShoutout shoutout = (BaseShoutout)entity;
                distanceOrTime.setText(_timeFormatter.format(shoutout.createdAt));
            }
        }
        else {
            assert viewType == VIEW_TYPE_SHOUTOUT_WITH_AD;
            final View root = view.findViewById(R.id.root);
            final View button = view.findViewById(R.id.button);
            final ImageView imageViewAd = (ImageView)view.findViewById(R.id.image_ad);
            final ShoutoutWithAd shoutWithAd = (ShoutoutWithAd) entity;
            // The tag serves two purposes: _adClickListener reads the ad from it, and the target's
            // stale check compares against it.
            button.setTag(shoutWithAd);

            button.setOnClickListener(_adClickListener);
            // No image load starts when the shoutout has no ad or the ad has no picture URL.
            if (shoutWithAd.ad != null) {
                if (shoutWithAd.ad.pictureUrl != null) {

                    // Post so the image view has been laid out and its width is known; the row's
                    // height is then adjusted to the aspect ratio of the loaded ad image.
                    imageViewAd.post(new Runnable() {
                        @Override
                        public void run() {
                            // The width is read inside the posted Runnable because the view has
                            // been laid out by then; it becomes the target width for the resized
                            // load.
                            final int width = imageViewAd.getWidth();

                            Target target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                    // A row recycled for another ad meanwhile gets that ad's image
                                    // from its own load, not this one.
                                    if (button.getTag() != shoutWithAd) {
                                        _listAdLoadingTargets.remove(this);
                                        return;
                                    }

                                    // Adjust height as necessary
                                    int bitmapWidth = bitmap.getWidth();
                                    int bitmapHeight = bitmap.getHeight();
                                    int width = root.getWidth();
                                    int newHeight = ViewCalculator.calculateHeightFromAspectRatio(bitmapWidth, bitmapHeight, width);
                                    if (BuildConstants.IS_LOG_ENABLED) {
                                        Log.d(TAG, "Ad onBitmapLoaded for ad " + shoutWithAd.ad.pictureUrl);
                                    }
                                    imageViewAd.setImageBitmap(bitmap);
                                    int previousHeight = root.getHeight();
                                    // Layout params are replaced and the list redrawn only when
                                    // the height differs. A row that is already the right height
                                    // is not laid out again when it is rebound and its image
                                    // reloads. The new params are FrameLayout params, so the
                                    // root's parent is taken to be a FrameLayout.
                                    if (newHeight != previousHeight) {
                                        if (BuildConstants.IS_LOG_ENABLED) {
                                            Log.d(TAG, "onBitmapLoaded: We must change the height of the row. Previous = " + previousHeight + ", new = " + newHeight);
                                        }
                                        root.setLayoutParams(new FrameLayout.LayoutParams(width, newHeight));
                                        redrawList();
                                    }
                                    _listAdLoadingTargets.remove(this);
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    if (BuildConstants.IS_LOG_ENABLED) {
                                        Log.w(TAG, "Ad onBitmapLoaded failed to load " + shoutWithAd.ad.pictureUrl);
                                    }
                                    _listAdLoadingTargets.remove(this);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }

                                // Equality is by identity, so removing a target from
                                // _listAdLoadingTargets removes exactly that target and never
                                // another target for the same URL.
                                @Override
                                public boolean equals(Object o) {
                                    return o == this;
                                }

                                @Override
                                public int hashCode() {
                                    return shoutWithAd.ad.pictureUrl.hashCode();
                                }
                            };

                            // Keep a strong reference to the target while it is loading
                            _listAdLoadingTargets.add(target);
                            // The image is loaded resized to the measured width of the image view
                            // and delivered to the target, not straight into the view.
                            _imageLoader.loadResizedImage(shoutWithAd.ad.pictureUrl, width, target);
                        }
                    });
                }
            }
        }

        return view;
    }

    /**
     * Any row, whether driver, shoutout or ad shoutout, opens its comment thread. The reference is
     * built from the entity's pid and whether the entity is a shoutout.
     */
    @Override public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        Object o = listView.getAdapter().getItem(position);
        if (o instanceof NearbyEntity) {
            NearbyEntity entity = (NearbyEntity)o;
            boolean isShoutout = entity instanceof BaseShoutout;
            String threadReference = ReferenceParser.buildThreadReference(entity.getPid(), isShoutout);
            gotoComments(threadReference);
        }
    }

    /**
     * Sorts by ascending distance. Collections.sort is stable, and drivers are added before
     * shoutouts, so when a driver and a shoutout are equally far, the driver comes first. A NaN
     * distance compares as equal to everything.
     */
    private Comparator<NearbyEntity> _entityComparator = new Comparator<NearbyEntity>() {
        @Override
        public int compare(NearbyEntity lhs, NearbyEntity rhs) {
            float a = lhs.getDistance();
            float b = rhs.getDistance();
            return a > b ? 1 : a < b ? -1 : 0;
        }
    };

    private View.OnClickListener _profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the NearbyEntity that getListItemView set on the profile image and the
            // name hit area.
            NearbyEntity entity = (NearbyEntity)v.getTag();
            Person person = entity.getPerson();
            gotoPerson(person);
        }
    };

    private View.OnClickListener _adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the ShoutoutWithAd set on the button during binding. The tap is tracked
            // with the ad's navigation URL, and the URL is then opened with an ACTION_VIEW intent.
            ShoutoutWithAd shoutout = (ShoutoutWithAd) v.getTag();
            String url = shoutout.ad.navigationUrl;
            TrackerHelper.trackEvent(TrackerHelper.Category.Advertising, "Show shoutout ad", url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    };

    /**
     * Called by a row's LinkifiedTextView when a phone-number link is tapped; it only logs the tap
     * and records a tracking event.
     */
    @Override public void onClickedLinkPhoneNumber() {
        if (BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "onClickedLinkPhoneNumber callback");
        }

        TrackerHelper.trackEvent(TrackerHelper.Category.Communication, "Call from link");
    }
}
