/*
 * Shows the user's inbox as a list of messages, each labelled with the other user, and opens a
 * chat when a row is tapped. Messages load on the first start, reload when a chat returns
 * RESULT_OK, and reload with a sound when a chat-related push broadcast arrives while the activity
 * is resumed. Each successful load replaces the whole list and cancels chat-related status
 * notifications.
 */
package com.obtania.haxi.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.v2.Service;
import com.obtania.haxi.api.v2.ServiceRequestListener;
import com.obtania.haxi.api.v2.entities.BaseMessage;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.FormatHelper;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.ServiceV2ListenerAdapter;
import com.obtania.haxi.helpers.SoundEffectHelper;
import com.obtania.haxi.push.StatusNotificationHandler;
import com.obtania.haxi.util.ListAdapter;

import java.util.List;

public class InboxActivity extends BaseScreenTrackingActivity
{
	private static final String TAG = InboxActivity.class.getSimpleName();

	/**
	 * Used when starting ChatActivity; onActivityResult reloads only when it comes back with
	 * RESULT_OK.
	 */
	private static final int REQUEST_CODE_REFRESH = 1;	
	
	private ListView _listView;
	
	private ImageLoader _imageLoader;
	private Service _api;
	
	private ServiceV2ListenerAdapter _listener;
	private StatusNotificationHandler _statusNotificationHandler;
	
	/**
	 * Registered only between onResume and onPause. A broadcast without the id extra gets -1 and
	 * is passed to isChatRelatedNotificationId like any other id.
	 */
	private BroadcastReceiver _receiverMessagePush = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int id = intent.getIntExtra("statusnotificationid", -1);
			if (StatusNotificationHandler.isChatRelatedNotificationId(id))
			{
				if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onReceive chat push");
				
				getMessages(true);
				
				setResultCode(2);
			}
		}
	};
	
	/**
	 * Rows come from the inflated layout or a recycled view. Fonts are overridden only on
	 * inflation, since a recycled view already has them.
	 */
	private ListAdapter<BaseMessage> _adapter = new ListAdapter<BaseMessage>()
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				// Create view for the first time
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.inbox_list_item, null);
				FontHelper.overrideFonts(InboxActivity.this, (ViewGroup)view);
			}
			
			TextView textName = (TextView)view.findViewById(R.id.text_name);
			TextView textMessage = (TextView)view.findViewById(R.id.text_message);
			TextView textTime = (TextView)view.findViewById(R.id.text_time);
			ImageView imageView = (ImageView)view.findViewById(R.id.image_profile);
			
			BaseMessage message = getListItem(position);
			Person me = PersistentStorage.getInstance().getPerson();
			Person otherUser = message.getOtherUser(me);
			
			textName.setText(otherUser.toString());
			textTime.setText(FormatHelper.formatRelativeTime(message.createdAt));
			
			// pid and fromUserId are compared with compareTo, and 0 means the same id. Messages
			// the user sent are wrapped in the "from you" format string.
			boolean isFromMe = (me.pid.compareTo(message.fromUserId) == 0);
			if (isFromMe)
			{
				String format = getString(R.string.inbox_label_message_text_from_you);
				textMessage.setText(String.format(format, message.text));
			}
			else
			{
				textMessage.setText(message.text);
			}
			
			_imageLoader.loadResizedImage(otherUser.profilePictureUrl, imageView);
						
			return view;
		}
	};
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_listener = new ServiceV2ListenerAdapter(this);
		_api = new Service(_listener);
		_imageLoader = new ImageLoader(getApplicationContext());
		_statusNotificationHandler = new StatusNotificationHandler();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);		
		setContentView(R.layout.activity_inbox);
		FontHelper.overrideFonts(this);
		
		_listView = (ListView)findViewById(android.R.id.list);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				gotoChat(position);
			}			
		});
		_listView.setAdapter(_adapter);
	}
	
	@Override protected void onStart()
	{
		super.onStart();
		
		_listener.onStart();
		
		// Reloads only while the adapter holds no data, so returning from the background does not
		// refetch; later refreshes come from pushes or onActivityResult.
		if (!_adapter.hasAddedData())
		{
			getMessages();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obtania.haxi.actions.NOTIFICATION_RECEIVED");
		this.registerReceiver(_receiverMessagePush, filter);			
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		try
		{
			this.unregisterReceiver(_receiverMessagePush);
		}
		catch (IllegalArgumentException e)
		{
			// Swallow error (occurs if the receiver isn't registered)
			if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, e.toString());
		}
	}
	
	@Override protected void onStop()
	{
		super.onStop();
		
		_listener.onStop();
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
				return true;
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// super.onActivityResult is not called, and any other request code or result leaves the
		// list as it is.
		final boolean didCreateItem = (resultCode == RESULT_OK && requestCode == REQUEST_CODE_REFRESH);
		if (didCreateItem)
		{
			getMessages();
		}
	}
		
	private void getMessages()
	{
		getMessages(false);
	}
	
	/**
	 * On failure the current list is left untouched and no notifications are cancelled.
	 */
	private void getMessages(final boolean playSoundWhenDone)
	{
		String authKey = PersistentStorage.getInstance().getAuthKey();

		_api.getMessageInbox(authKey, new ServiceRequestListener<List<BaseMessage>>()
		{
			@Override
			public void onFinished(boolean success, List<BaseMessage> result)
			{
				if (success)
				{
					_adapter.clearData();
					_adapter.addData(result);
					
					if (playSoundWhenDone)
					{
						playMessageReceivedSound();
					}
					
					_statusNotificationHandler.cancelAllChatRelatedStatusNotifications(InboxActivity.this);
				}
			}
		});
	}
	
	private void playMessageReceivedSound()
	{
		Context context = getApplicationContext();
		SoundEffectHelper sfx = new SoundEffectHelper(context);
		sfx.playMessageReceived();
	}
	
	/**
	 * Opens a chat with the other participant of the tapped message, passing their pid and display
	 * name. It expects a result under REQUEST_CODE_REFRESH so the inbox can reload afterwards.
	 */
	private void gotoChat(int position)
	{
		BaseMessage message = _adapter.getListItem(position);
		Person me = PersistentStorage.getInstance().getPerson();
		Person otherUser = message.getOtherUser(me);
		
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("pid", otherUser.pid);
		intent.putExtra("title", otherUser.toString());
		startActivityForResult(intent, REQUEST_CODE_REFRESH);
	}
}
