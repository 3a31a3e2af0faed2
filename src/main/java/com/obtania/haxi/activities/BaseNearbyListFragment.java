package com.obtania.haxi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.R;
import com.obtania.haxi.api.Service;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.v2.ServiceRequestListener;
import com.obtania.haxi.api.v2.entities.Statistics;
import com.obtania.haxi.geo.Geocoder;
import com.obtania.haxi.geo.Place;
import com.obtania.haxi.helpers.AgeHelper;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.FormatHelper;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.SendMailHelper;
import com.obtania.haxi.helpers.ServiceListenerAdapter;
import com.obtania.haxi.helpers.ServiceV2ListenerAdapter;
import com.obtania.haxi.helpers.TrackerHelper;
import com.obtania.haxi.helpers.ViewCalculator;
import com.obtania.haxi.push.StatusNotificationHandler;
import com.obtania.haxi.util.ListAdapter;
import com.obtania.haxi.util.SimplifiedLocationManager;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Base for all Fragments that use lists of nearby entities.
 *
 */
public abstract class BaseNearbyListFragment<T> extends ListFragment implements SimplifiedLocationManager.Listener, MainActivity.Listener {
	
	private static final String TAG = BaseNearbyListFragment.class.getSimpleName();
	
	protected static final int SEARCH_RADIUS_DEBUG = 1200;
	protected static final int SEARCH_RADIUS = 50;
	private static final int MAX_LIST_AGE_DEBUG = 120;
	private static final int MAX_LIST_AGE = 2 * 60;
	private static final boolean SIMULATE_EMPTY_LIST = false;
	private static final long TIMOUT_LIMIT = 2000;
	
	/**
	 *  We won't refresh location name if user has moved less than this amount of meters.
	 */
	protected static final double MIN_DISTANCE_MOVED_BEFORE_TRIGGERING_REFRESH_OF_LOCATION_NAME = 500;
	 
	/**
	 * If user has moved more than this distance, we should
	 * refresh the list immediately.
	 */
    protected static final double MIN_DISTANCE_MOVED_BEFORE_TRIGGERING_REFRESH_OF_LIST = 2000;
    
    protected Service _api;
	protected com.obtania.haxi.api.v2.Service _apiV2;
    protected FormatHelper _formatHelper;
    private ServiceListenerAdapter _serviceListener;
	private ServiceV2ListenerAdapter _serviceV2Listener;
	private SimplifiedLocationManager _locationManager;
	private Timer _timer;
	private List<T> _items;
	private ItemAdapter _adapter = new ItemAdapter();
	protected View _headerView;
	private View _footerMessageView;
	private View _footerEmptyListView;
	private View _footerView;
	protected ListView _listView;
	
	/**
	 * True if timer has timed out.
	 */
	private boolean _hasTimedOut;
	private Button _buttonInviteFriends;
	private StatusNotificationHandler _notificationHandler;
	private Handler _handler;
	
	protected Location _currentLocation;
	protected Location _locationLastRetrievedDataFor;

	/**
	 * True if the list should be refreshed.
	 */
	private boolean _listIsDirty;
	/**
	 * Current place where user is located.
	 */
	private Place _currentPlace;
	private Place _pendingCurrentPlace;
	
	/**
	 * Geo location where _currentPlace was retrieved for.
	 */
	private Location _currentPlaceLocation;
	
	protected ImageLoader _imageLoader;
	
	private Statistics _userStatistics;
	private Statistics _pendingUserStatistics;

	/**
	 * If a location has been retrieved.
	 */
	boolean _hasRunGetLocation;
	/**
	 * If statistics has been retrieved.
	 */
	boolean _hasRunGetStatistics;
	private Date _refreshedListAt;
	
	private boolean _hasLoadedData;
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init stuff
        _serviceListener = new ServiceListenerAdapter(this);
        _api = new Service(_serviceListener);
        
        _serviceV2Listener = new ServiceV2ListenerAdapter(this);
        _notificationHandler = new StatusNotificationHandler();
        _apiV2 = new com.obtania.haxi.api.v2.Service(_serviceV2Listener);
        
        _handler = new Handler();      
        
        // Get dependencies
        Activity activity = getActivity();
        // Uses the application context so the loader does not hold on to the activity.
        _imageLoader = new ImageLoader(activity.getApplicationContext());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        _locationManager = new SimplifiedLocationManager(locationManager, this);
        _formatHelper = new FormatHelper(getResources());
        
        _listIsDirty = true;
        
        // Binds menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	// Load the content view
	    int listId = getListId();
	    View rootView = inflater.inflate(listId, container, false);
	    _listView = (ListView) rootView.findViewById(android.R.id.list);
    
	    // Find layouts
	    _headerView = inflater.inflate(R.layout.nearby_list_header, null);
	    _footerMessageView = inflater.inflate(R.layout.nearby_list_error_footer, null);
	    _footerView = inflater.inflate(R.layout.nearby_list_footer_padding, null);
	    _footerEmptyListView = inflater.inflate(R.layout.nearby_list_empty_footer, null);
	    
	    // Set typeface stuff
	    FontHelper.overrideFonts(getActivity(), (ViewGroup) _headerView, true, false, false);
	    FontHelper.overrideFonts(getActivity(), (ViewGroup) _footerMessageView);
	    FontHelper.overrideFonts(getActivity(), (ViewGroup) _footerEmptyListView);
	    
	    // Apply loading view while loading data
	    _listView.addHeaderView(_headerView, null, false);
	    _listView.addFooterView(_footerMessageView, null, false);
	    _listView.addFooterView(_footerView, null, false);
	    _listView.addFooterView(_footerEmptyListView, null, false);
	    
	    // Find / setup event handlers
	    _buttonInviteFriends = (Button) _footerEmptyListView.findViewById(R.id.button_invite);
	    _buttonInviteFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteFriends();
			}
		});
	    
	    return rootView;
    }
 
    @Override
    public void onStart() {
        super.onStart();
        
        _serviceListener.onStart();
        _serviceV2Listener.onStart();

        _notificationHandler.cancelStatusNotification(getActivity(), 2);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Start/Enable listening
    	this.updateHeaderAndFooter();
    	this.initAndRefreshList();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Stop listening
    	this.stopTimer();
		_locationManager.stopReceivingLocationUpdates();
		
		// Mark list as dirty
		_listIsDirty = true;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        _serviceListener.onStop();
        _serviceV2Listener.onStop();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    private void inviteFriends() { 
    	// Track event
		TrackerHelper.trackEvent(TrackerHelper.Category.Social, "Share", "Invitation");
    	
    	SendMailHelper.share(this, 
    			getString(R.string.nearby_drivers_text_invite_subject),
    			getString(R.string.nearby_drivers_text_invite_url),
    			getString(R.string.nearby_drivers_chooser_title_invite));
    }
    
    protected void gotoPerson(Person person) {
    	Intent detailIntent = new Intent(this.getActivity(), PersonDetailActivity.class);
    	detailIntent.putExtra("pid", person.pid);
    	detailIntent.putExtra("title", person.username);
		getActivity().startActivityForResult(detailIntent, MainActivity.REQUEST_CODE_REFRESH_LIST_OR_USER_FAVOURITED_STATE_IN_LIST);
    }

    protected void gotoComments(String threadReference) {
    	Intent commentsIntent = new Intent(this.getActivity(), CommentsActivity.class);
    	commentsIntent.putExtra("ThreadReference", threadReference);
		getActivity().startActivityForResult(commentsIntent, MainActivity.REQUEST_CODE_REFRESH_USERS_FAVOURITED_STATES_AND_NUM_COMMENTS_IN_LIST);
    }
	
	@Override
	public void onLocationChanged(Location location) {
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "We got location: " + location.getLatitude() + ", " + location.getLongitude());
		boolean locationWasNull = _currentLocation == null;
		_currentLocation = location;
		// Only the first fix changes the header, replacing the waiting-for-GPS message.
		if(locationWasNull) {
			this.updateHeaderAndFooter();
		}
		this.refreshListIfOldAndDirty();
	}
	
	@Override
	public void onLocationFailed() {
	}
	
	/**
	 * By default the item type is used as the index unchanged.
	 */
	protected int getItemIndex(int itemType, ListAdapter<T> adapter) {
    	return itemType;
    }
	
	protected void removeItemFromList(T item) {
		this.removeItem(item);
		
		// Update header and footer
		updateHeaderAndFooter();
	}
	
	private void removeItem(T item) {
		// _items must already be set by onGetItems, or this throws.
		_items.remove(item);
		bindList();
	}
	
	/**
	 * Refreshes list of machines or people nearby.
	 */
	@Override
	public void refreshList() {
		this.refreshList(false);
	}
	
	/**
	 * Refreshes list of machines or people nearby.
	 */
	public void refreshList(boolean forceRefreshEvenIfBusy) {
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "refreshList");
		
		// Ensure view has been created before we get data
		if(this.getView() == null) return;
   	   
   	   // If we don't know geo location of user, we can't retrieve data.
   	   if(_currentLocation == null) {
   		   if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "Location is null. Ignore refresh.");
   		   return;
   	   }
   	   
   	   //  If we are currently fetching machines, and we are missing a machine
   	   // we don't want to get machines again, 'cause the missing machine
   	   // would have been fetched in the current fetch.
   	   boolean isBusy = isRetrievingItems();
   	   if(isBusy) {
   		   if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "Is already retrieving items.");
   		   if(!forceRefreshEvenIfBusy) {
   			   if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "Ignoring...");
   			   return;
   		   }
   		   else {
   			   if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "We retrieve data anyways, because it is important.");
   		   }
   	   }
	   
       // We need to refresh
	   getItems();		
	   
	   // Fetch site statistics (number of members, new members)
	   getStatistics();
	   
	   // Fetch text representing locaiton, eg. "Frederiksberg".
	   getLocationNameOrUseCache();	   
	}
	
	protected abstract int getListId();
	
	/**
	 * Subclasses should return a string that explains why the list is empty.
	 */
	protected abstract String getEmptyListText();
	
	/**
	 * Subclasses should start fetching items. Frontend should change to a loading experience.
	 */
	protected abstract void getItems();
	
	/**
	 * Subclasses should return true if they are currently retrieving items.
	 */
	protected abstract boolean isRetrievingItems();
	
	protected abstract View getListItemView(ListAdapter<T> adapter, int position, View view, ViewGroup parent);
	
	private boolean hasRetrievedBothStatsAndPlace() {
		boolean result = true;
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, String.format("hasRetrievedBothStatsAndPlace: _hasRunGetLocation = %b, _hasRunGetStatistics = %b", _hasRunGetLocation, _hasRunGetStatistics));
		if(!_hasRunGetLocation) result = false;
		if(!_hasRunGetStatistics) result = false;
		return result;
	}
	
	private void convertPendingStatsAndPlace() {
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "convertPendingStatsAndPlace");
		boolean hasRetrievedBothStatsAndPlace = hasRetrievedBothStatsAndPlace();
		assert(hasRetrievedBothStatsAndPlace);
		// Promotes both pending results together so the header never shows a new place beside old
		// statistics, or the reverse. Callers check hasRetrievedBothStatsAndPlace first, and the
		// assert only runs when assertions are enabled. The flags are reset here, so the next
		// refresh must deliver both results again before the header changes.
		_currentPlace = _pendingCurrentPlace;
		_userStatistics = _pendingUserStatistics;
		_pendingCurrentPlace = null;
		_pendingUserStatistics = null;
		_hasRunGetLocation = false;
		_hasRunGetStatistics = false;
	}
	
	/**
	 * Get statistics about the site like how many members and how many new
	 * members.
	 */
	private void getStatistics() {
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "getStatistics");
		
		final double lat = _currentLocation.getLatitude();
		final double lon = _currentLocation.getLongitude();
		
  	   	// Reset before the request so an earlier completed result cannot count for this round.
  	   	_hasRunGetStatistics = false;
		_apiV2.getUserStatistics(new ServiceRequestListener<Statistics>() {
			
			@Override
			public void onFinished(boolean success, Statistics result) {
				if(success) {
					_pendingUserStatistics = result;
					// Debug builds replace the server figures with fixed values, so the header
					// layout can be checked with large numbers.
					if(BuildConstants.IS_DEBUG) {
						_pendingUserStatistics.numUsers = 12100;
						_pendingUserStatistics.numNewUsers = 1200;
						_pendingUserStatistics.numInactiveDrivers = 120;
					}
				} else {
					_pendingUserStatistics = null;
				}
				_hasRunGetStatistics = true;
				updateHeaderAndFooterIfRetrievedBothStatsAndPlace();
			}
		}, lat, lon);
	}
	
	private void getLocationNameOrUseCache() {		
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "getLocationNameOrCached");
		boolean refreshLocationName = hasUserMovedEnoughToRefreshLocationName();		
		if(refreshLocationName) {
			// Use new location name
			getLocationName();
		}
		else {
			if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "We use cached location");
			// Copies the shown place into pending so the promotion in convertPendingStatsAndPlace
			// does not replace it with null when no new geocode is made.
			if(_pendingCurrentPlace == null && _currentPlace != null) {
				_pendingCurrentPlace = _currentPlace;
			}
			// Set right away, so the header update happens as soon as the statistics callback
			// arrives.
			_hasRunGetLocation = true;
		}
	}
	
	private void getLocationName() {
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "getLocationName");
		final double lat = _currentLocation.getLatitude();
		final double lon = _currentLocation.getLongitude();
		// Captured so _currentPlaceLocation records where the geocode was asked for, not where the
		// user is by the time the callback runs.
		final Location requestedLocation = this._currentLocation;
		
		// Returns e.g. "Frederiksberg"
		_hasRunGetLocation = false;
		Geocoder geocoder = new Geocoder();		
		geocoder.reverseGeocodeLocation(lat, lon, new Geocoder.Listener() {			
			@Override
			public void onFinished(List<Place> locations, Exception geocodeException) 
			{
				// Check exception
				boolean addressNotFound = locations == null || locations.size() == 0;
				if(geocodeException == null && !addressNotFound) {
					
					// Update ui with location name.
					_pendingCurrentPlace = locations.get(0);
					_currentPlaceLocation = requestedLocation;
					if(BuildConstants.IS_LOG_ENABLED) 
						Log.d(TAG, "Found place: " + _pendingCurrentPlace);
				}
				else {
					if(geocodeException != null)
						Log.w(TAG, geocodeException);
					else if(BuildConstants.IS_LOG_ENABLED)
						Log.w(TAG, "Address was not found");
					// On failure the place is cleared and the header hides the location name.
					// _currentPlaceLocation keeps its old value, so the next refresh measures
					// distance from the last successful lookup.
					_pendingCurrentPlace = null;	
				}
				_hasRunGetLocation = true;
				updateHeaderAndFooterIfRetrievedBothStatsAndPlace();
			}
		});
	}
	
	private boolean hasItems() {
		int numItems = getNumItems();
		return numItems > 0;
	}

	private int getNumItems() {
		return _adapter.getCount();
	}
	
	protected int getViewTypeCount() {
		return 1;
	}
	
	protected int getViewType(ListAdapter<T> adapter, int position) {
		return 0;
	}

	/**
	 * Actually display new items and hide loading view.
	 */
	protected void onGetItems(List<T> items, double locationLat, double locationLon) {
		// Uses the coordinates the request was made for, not _currentLocation, because the user
		// may have moved while the request was running. The provider name is only a label.
		_locationLastRetrievedDataFor = new Location("Haxi cached location");
		_locationLastRetrievedDataFor.setLatitude(locationLat);
		_locationLastRetrievedDataFor.setLongitude(locationLon);
		
		// Stop timer if it is running
		this.stopTimer();
		
		// Track last refresh
		_refreshedListAt = new Date();
		_listIsDirty = false;
		
		// Mark that the fragment now has loaded data
		_hasLoadedData = true;

		if(BuildConstants.IS_DEBUG) {
		}
		
		// Update list
		_items = items;
		bindList();
		
		// Show list
		updateHeaderAndFooter();
	}
	
	private void bindList() {
		// Find first visible index and offset
		int index = _listView.getFirstVisiblePosition();
		View first = _listView.getChildAt(0);
		int top = first != null ? first.getTop() : 0;

		// Bind list to data
		bindListAdapter(_items);
		
		// Scroll the list to the offset
		_listView.setSelectionFromTop(index, top);
	}

	private void bindListAdapter(List<T> list) {
		// When the view is gone the adapter keeps its old data; _items still holds the new list.
		if(this.getView() != null) {
			_adapter.clearData();
			_adapter.addData(list);
			this.setListAdapter(_adapter);
		}
	}

    protected void redrawList() {
		if(_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
    }
 
	/**
	 * Refresh the Favourited state and status of all items in List.
	 */
	@Override 
    public final void refreshFavouritedStateOfUserInList(String pid, Boolean isFavourited, int numFavourited) {
    	// _items is null until the first onGetItems, so updates before that are dropped; the next
    	// fetch brings current values.
    	if(_hasLoadedData) {
    		refreshFavouritedStateOfUserInList(_items, pid, isFavourited, numFavourited);
    		bindList();
    	}
    }
    
	protected abstract void refreshFavouritedStateOfUserInList(List<T> items, String pid, Boolean isFavourited, int numFavourited);

	@Override 
    public void refreshNumCommentsInThread(String threadReference, int numComments) {
    	if(_hasLoadedData) {
    		refreshNumCommentsInThread(_items, threadReference, numComments);
    		bindList();
    	}
	}
	
	protected abstract void refreshNumCommentsInThread(List<T> items, String threadReference, int numComments);
	
	private void initAndRefreshList() {
		// Start timer for timeout
		// Only do this if we haven't timed out and either have no data or no location yet
		if(!_hasTimedOut && (!_hasLoadedData || _currentLocation == null)) {
			startTimer();
		}
		
		// Get next location
		_locationManager.startReceivingLocationUpdates(0, SimplifiedLocationManager.MINIMUM_METERS_COARSE_GRAINED);
		
		// Update list if old or new location is far away
		refreshListIfOldAndDirty();
	}

	private void refreshListIfOldAndDirty() {
		
		// Calculate if list is old
		Date oldest = _refreshedListAt;
		if(BuildConstants.IS_DEBUG) {
		}
		boolean isOld = AgeHelper.isOld(oldest, MAX_LIST_AGE);
			
		// Calculate if user has moved considerably
		boolean hasMoved = hasUserMovedConsiderablySinceLastRefresh();
		
		// Finally refresh list if either hasMoved or old and is dirty
		if((isOld && _listIsDirty) || hasMoved) {
			refreshList(hasMoved);
		}
	}
	
	/**
	 * Returns true if the user has moved far from where data was last retrieved.
	 */
	private boolean hasUserMovedConsiderablySinceLastRefresh() {
		boolean triggerRefresh = false;
		// Stays false until the first items have arrived, because there is no location to compare
		// with.
		if(_locationLastRetrievedDataFor != null && _currentLocation != null) {
			double distance = _currentLocation.distanceTo(_locationLastRetrievedDataFor);
			if(distance >= MIN_DISTANCE_MOVED_BEFORE_TRIGGERING_REFRESH_OF_LIST)
				triggerRefresh = true;
			if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "hasUserMovedConsiderablySinceLastRefresh: distance=" + distance + ", triggerRefresh: " + triggerRefresh);
		}
		return triggerRefresh;
	}
	
	private boolean hasUserMovedEnoughToRefreshLocationName() {
		boolean refresh = true;
		if(_currentPlaceLocation == null) {
			if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "hasUserMovedEnoughToRefreshLocationName: _currentPlaceLocation is null, refresh = true");
		}
		else {
			// _currentLocation is non-null here, since this is only reached from refreshList after
			// its null check.
			double distance = _currentLocation.distanceTo(_currentPlaceLocation);
			// For example, 499 m from the last geocoded spot reuses the cached name; 500 m or more
			// asks again.
			refresh = distance >= MIN_DISTANCE_MOVED_BEFORE_TRIGGERING_REFRESH_OF_LOCATION_NAME;
			if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "hasUserMovedEnoughToRefreshLocationName: distance=" + distance + ", refresh: " + refresh);
		}		
		return refresh;
	}
	
	private void updateHeaderAndFooterIfRetrievedBothStatsAndPlace() {
		boolean refresh = hasRetrievedBothStatsAndPlace();
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, String.format("refreshViewIfRetrievedBothStatsAndPlace: refresh = %b", refresh));
		if(refresh) {
			convertPendingStatsAndPlace();
    		updateHeaderAndFooter();
    	}
	}
	
	private void updateHeaderAndFooter() {
		
		// Ensure view exists.
		if(this.getView() == null) return;
		
		// Ensure there is an adapter (internal inconsistency)
		if(_listView.getAdapter() == null) {
			// Without an adapter the ListView shows no header or footers, so the empty adapter is
			// attached before any data arrives.
			_listView.setAdapter(_adapter);
		}
		
		// Determine text to show
		int errorTextResource = 0;
		boolean isEmptyList = false;
		boolean showLoadingView = false;
		
		// An empty loaded list is checked first, so it wins over the GPS and timeout messages.
		boolean hasItems = hasItems();
		if(_hasLoadedData && !hasItems) {
			errorTextResource = 0;
			isEmptyList = true;
		}
		// If we are waiting on GPS
		else if(_hasTimedOut && _currentLocation == null) {
			errorTextResource = R.string.nearby_drivers_label_waiting_for_gps;		
			showLoadingView = true;
		}
		else if(_hasTimedOut && !_hasLoadedData) {
			errorTextResource = 0;
			showLoadingView = true;
		}
		
		// Set text 
		TextView messageText = (TextView) _footerMessageView.findViewById(R.id.text);
		if(errorTextResource != 0) {
			messageText.setText(errorTextResource);
			messageText.setVisibility(View.VISIBLE);
		}
			else {
			messageText.setVisibility(View.INVISIBLE);
		}
		
		// Find views in header
		final TextView textViewSleeping = (TextView) _headerView.findViewById(R.id.text_sleeping);
		final TextView textViewNumNearbyItems = (TextView) _headerView.findViewById(R.id.text_num);
		int numItems = getTopItemsCount();
		// Capped to fit the header, so 150 items shows "99". The cap cannot turn a non-zero count
		// into zero, so showInactiveDrivers is unaffected.
		numItems = Math.min(numItems, 99);
		textViewNumNearbyItems.setText(String.format("%d", numItems));
	
		View rootStatisticsDummy = _headerView.findViewById(R.id.root_statistics_dummy);
		TextView textViewNumUsersDummy  = (TextView) rootStatisticsDummy.findViewById(R.id.text_num_users);
		TextView textViewNumNewUsersDummy = (TextView) rootStatisticsDummy.findViewById(R.id.text_num_new_members);
		final TextView textViewLocationNameDummy = (TextView) rootStatisticsDummy.findViewById(R.id.text_location_name);
		ImageView imageViewLocationDummy = (ImageView) rootStatisticsDummy.findViewById(R.id.image_location);
		final ImageView imageViewNumUsersDummy = (ImageView) rootStatisticsDummy.findViewById(R.id.image_users);
		final ImageView imageViewLogo = (ImageView) _headerView.findViewById(R.id.image_logo);
	
		// Calculate what to display in dummy view
		final boolean showInactiveDrivers = numItems == 0;
		final boolean hasLocation = _currentPlace != null;
		final boolean hasStatistics = _userStatistics != null;
				
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, String.format("updateHeaderAndFooter: hasStatistics = %b, hasLocation = %b", hasStatistics, hasLocation));
		
		if(hasStatistics) {
			// Set number of users in text of dummy view
			if(showInactiveDrivers) {
				// The plural form is chosen by the raw count, then the abbreviated number is
				// placed into the template.
				String template = getResources().getQuantityString(R.plurals.nearby_drivers_label_num_inactive_drivers, 
						_userStatistics.numInactiveDrivers);
				String numInactiveDrivers = FormatHelper.formatAbbreviatedNumber(_userStatistics.numInactiveDrivers);
				textViewNumUsersDummy.setText(String.format(template, numInactiveDrivers));	
				textViewNumNewUsersDummy.setText("");
			}
			else {
				String template = getResources().getQuantityString(R.plurals.nearby_drivers_label_num_members, _userStatistics.numUsers);
				String numMembers = FormatHelper.formatAbbreviatedNumber(_userStatistics.numUsers);
				textViewNumUsersDummy.setText(String.format(template,numMembers));	
				
				// New members
				if(_userStatistics.numNewUsers == 0)
					textViewNumNewUsersDummy.setText("");
				else {
					template = getResources().getQuantityString(R.plurals.nearby_drivers_label_num_new_members, _userStatistics.numNewUsers);
					numMembers = FormatHelper.formatAbbreviatedNumber(_userStatistics.numNewUsers);
					textViewNumNewUsersDummy.setText(String.format(template, numMembers));					
				}
			}
			
			// Image of users / inactive users
			int imageResourceId = showInactiveDrivers  
					? R.drawable.ic_num_inactive_drivers 
					: R.drawable.ic_num_members;
			imageViewNumUsersDummy.setImageResource(imageResourceId);
			// The resource id is kept on the tag so the posted runnable shows the same image on
			// the real view. It is only set when statistics exist, matching the check before it is
			// read.
			imageViewNumUsersDummy.setTag(imageResourceId);			
		}
		
		// Set location in text of dummy view
		if(hasLocation) {
			textViewLocationNameDummy.setText(_currentPlace.getShortAddressAtLocality());
		}
		
		// Real views should not be updated if dummy views are out of date.
		// Instead we will update them after the UI has been laid out.
		// Since we store some of the values in arguments, we make a copy.
		final boolean hasLoadedData = _hasLoadedData;
		final boolean finalShowMessage = showLoadingView;
		final CharSequence stringNumUsers = textViewNumUsersDummy.getText();
		final CharSequence stringNumNewUsers = textViewNumNewUsersDummy.getText();
		final CharSequence stringLocationName = textViewLocationNameDummy.getText();		
		
		// Update UI with correct visibility
		setHeaderInfoVisibility(textViewNumNearbyItems, imageViewLogo,
				textViewSleeping, textViewNumUsersDummy, textViewNumNewUsersDummy,
				textViewLocationNameDummy, imageViewLocationDummy, imageViewNumUsersDummy, hasLoadedData, finalShowMessage,
				hasLocation, hasStatistics, showInactiveDrivers);
		
		// Update real views when UI is ready
		if(hasLoadedData) {
			// Posted so it runs after the current UI pass, when the dummy location text has been
			// laid out and its truncation can be measured.
			_handler.post(new Runnable() {                
                public void run() {
                    // Determine if we might have to force users to press the text field to see the location name....
                	// ... but only if users are not inactive.
            		boolean isTruncating = false;
            		if(hasStatistics && hasLocation && !showInactiveDrivers) {
            			isTruncating = ViewCalculator.isTextTruncated(textViewLocationNameDummy);										
            		}
            		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "Location isTruncating = " + isTruncating);
            		
            		// Get real views
        			View rootStatistics = _headerView.findViewById(R.id.root_statistics);
        			TextView textViewNumUsers  = (TextView) rootStatistics.findViewById(R.id.text_num_users);
        			TextView textViewNumNewUsers = (TextView) rootStatistics.findViewById(R.id.text_num_new_members);
        			TextView textViewLocationName = (TextView) rootStatistics.findViewById(R.id.text_location_name);
        			ImageView imageViewLocation = (ImageView) rootStatistics.findViewById(R.id.image_location);
        			ImageView imageViewNumUsers = (ImageView) rootStatistics.findViewById(R.id.image_users);
        			
            		// Set real texts
            		if(isTruncating) {
            			assert(hasStatistics);
            			String numMembers = FormatHelper.formatAbbreviatedNumber(_userStatistics.numUsers);
            			textViewNumUsers.setText(numMembers);
            		}
            		else {
            			textViewNumUsers.setText(stringNumUsers);
            		}
            		textViewNumNewUsers.setText(stringNumNewUsers);
            		textViewLocationName.setText(stringLocationName);
            		
            		// Set real images
            		if(hasStatistics) {
            			int imageResourceId = (Integer) imageViewNumUsersDummy.getTag();
            			imageViewNumUsers.setImageResource(imageResourceId);
            		}
            		
    				// Show root statistics
        			rootStatistics.setVisibility(View.VISIBLE);
            		
            		// Update UI with correct visibility
            		setHeaderInfoVisibility(textViewNumNearbyItems, imageViewLogo,
            				textViewSleeping, textViewNumUsers, textViewNumNewUsers,
            				textViewLocationName, imageViewLocation, imageViewNumUsers, hasLoadedData, finalShowMessage,
            				hasLocation, hasStatistics, showInactiveDrivers);
                	
                }
            });
		}
		
		// Update footer
		_listView.removeFooterView(_footerEmptyListView);
		_listView.removeFooterView(_footerMessageView);
		_listView.removeFooterView(_footerView);

		if(isEmptyList) {
			// Show message
			TextView label = (TextView) _footerEmptyListView.findViewById(R.id.text);		
			String text = getEmptyListText();
			label.setText(text);
			
			// Added without the not-selectable flags, unlike the other footers, because it holds
			// the invite button.
			_listView.addFooterView(_footerEmptyListView);
		}
		else {
			if(_hasLoadedData) {
				_listView.addFooterView(_footerView, null, false);
			}
			else if(showLoadingView) {
				_listView.addFooterView(_footerMessageView, null, false);
			}
		}
	}

	private void setHeaderInfoVisibility(TextView textViewNumNearbyItems,
			ImageView imageViewLogo, TextView textViewSleeping,
			TextView textViewNumUsers, TextView textViewNumNewUsers,
			TextView textViewLocationName, ImageView imageViewLocation, ImageView imageViewNumUsers,
			boolean hasLoadedData, boolean showLoadingView, boolean hasLocation, boolean hasStatistics, boolean showInactiveDrivers) {
		// Visibility of header info
		textViewSleeping.setVisibility(hasLoadedData && showInactiveDrivers ? View.VISIBLE : View.GONE);
		textViewNumNearbyItems.setVisibility(hasLoadedData && !showInactiveDrivers ? View.VISIBLE : View.GONE);
		imageViewLogo.setVisibility(hasLoadedData && !showInactiveDrivers ? View.VISIBLE : View.GONE);
		boolean hideUserStats = !hasLoadedData || !hasStatistics;
		textViewNumUsers.setVisibility(hideUserStats ? View.GONE : View.VISIBLE);
		textViewNumNewUsers.setVisibility(hideUserStats ? View.GONE : View.VISIBLE);
		imageViewNumUsers.setVisibility(hideUserStats ? View.GONE : View.VISIBLE);
		boolean hideLocationData = !hasLoadedData || !hasLocation;
		textViewLocationName.setVisibility(hideLocationData ? View.GONE : View.VISIBLE);
		imageViewLocation.setVisibility(hideLocationData ? View.GONE : View.VISIBLE);
		ProgressBar progressBar = (ProgressBar) _headerView.findViewById(R.id.progressbar);
		// The progress bar follows only showLoadingView, which is true only after the timeout
		// while there is no location or no data.
		progressBar.setVisibility(showLoadingView ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns the number nearby items to show to the users.
	 * Returns the number of actual items returned from API by default.
	 * Subclasses can override in order to provide another default value.
	 */
	protected int getTopItemsCount() {
		return getNumItems();
	}
	
	private void startTimer() {
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "startTimer");
		_timer = new Timer();
		// TimerTask runs on a background thread, so the view update is moved to the UI thread. If
		// the fragment is detached when it fires, the timeout is dropped and _hasTimedOut stays
		// false. The delay is 2000 ms.
		_timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "We time out");
				Activity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							// Mark timeout and update views
							_hasTimedOut = true;
							updateHeaderAndFooter();
						}
					});
				}
			}
		}, TIMOUT_LIMIT);
	}
	
	private void stopTimer() {
		if(BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "stopTimer");
		// Timer.cancel can be called again safely; a cancelled timer is never reused, because
		// startTimer makes a new one.
		if(_timer != null) _timer.cancel();
	}

	/**
	 * Adapter that fills the list with the linearlayouts that frame the items.
	 */
	private class ItemAdapter extends ListAdapter<T> {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getListItemView(this, position, convertView, parent);
		}
		
		@Override
		public int getViewTypeCount() {
			// The count must stay the same for the adapter's lifetime, and getViewType must return
			// values from 0 up to one less than this count.
			return BaseNearbyListFragment.this.getViewTypeCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			return BaseNearbyListFragment.this.getViewType(this, position);
		}
	}
}
