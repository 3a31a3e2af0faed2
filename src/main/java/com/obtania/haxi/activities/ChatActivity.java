/*
 * Shows one chat conversation with another person and lets the user send text, compose, accept or
 * decline deals, and open payment. The person's pid comes from the launch intent, or from the push
 * intent when the screen starts without one; getOtherUser and getMessages then load the person and
 * the messages in parallel. Whichever finishes second fills the list, because buildListIfReady
 * waits until both _otherUser and _messages are set. While resumed, a broadcast receiver routes
 * new-message pushes through handlePushIntent. After each reload, sent message or handled push,
 * the enable and visibility state of the buttons is recomputed from the loaded data.
 */
package com.obtania.haxi.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.activities.payment.StartActivity;
import com.obtania.haxi.api.Result;
import com.obtania.haxi.api.Service;
import com.obtania.haxi.api.ServiceRequestListener;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.v2.entities.BaseMessage;
import com.obtania.haxi.api.v2.entities.MessageWithDeal;
import com.obtania.haxi.api.v2.entities.MessageWithPay;
import com.obtania.haxi.helpers.AmountFormatter;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.FormatHelper;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.PayHelper;
import com.obtania.haxi.helpers.ServiceListenerAdapter;
import com.obtania.haxi.helpers.ServiceV2ListenerAdapter;
import com.obtania.haxi.helpers.SoundEffectHelper;
import com.obtania.haxi.helpers.TrackerHelper;
import com.obtania.haxi.helpers.ViewCalculator;
import com.obtania.haxi.push.StatusNotificationHandler;
import com.obtania.haxi.util.ListAdapter;
import com.obtania.haxi.util.TextWatcherAdapter;
import com.obtania.haxi.views.LinkifiedTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Implements LinkifiedTextView.Listener so that tapping a phone number inside another person's
 * message can be tracked.
 */
public class ChatActivity extends BaseScreenTrackingActivity implements LinkifiedTextView.Listener {

    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Intent extra key for the pid of the person to chat with; gotoPerson also uses it when
     * opening the profile screen.
     */
    public static final String ARGUMENT_PERSON_PID = "pid";
    /**
     * Optional intent extra key for an initial title, shown until the loaded person's name
     * replaces it.
     */
    public static final String ARGUMENT_PERSON_NAME_IN_TITLE = "title";

    /**
     * Result extra key carrying the pid of a conversation that changed here;
     * refreshConversationWhenWeReturn sets it.
     */
    public static final String EXTRA_UPDATED_CONVERSATION = "updatedconversationpid";

    /**
     * Request code for the payment screen; a RESULT_OK reply with this code makes onActivityResult
     * reload the conversation.
     */
    private static final int REQUEST_CODE_REFRESH = 1;

    /**
     * Size in dip of the square profile picture drawn as the profile menu icon.
     */
    private static final float PROFILE_IMAGE_IN_MENU_SIZE_IN_DIP = 30;

    private static final boolean FAKE_PAYMENT_MESSAGES_IN_CHAT = false;

    /**
     * The four row types must stay in the range 0 to getViewTypeCount() - 1, because ListView
     * keeps a separate pool of recycled rows for each type.
     */
    private static final int VIEW_TYPE_ME = 0;
    private static final int VIEW_TYPE_OTHER = 1;
    private static final int VIEW_TYPE_ME_PAY = 2;
    private static final int VIEW_TYPE_OTHER_PAY = 3;

    private EditText _editMessage;
    private ImageButton _buttonPay;
    private Button _buttonSend;
    private Button _buttonComposeDeal;
    private Button _buttonAcceptDeal;
    private Button _buttonDeclineDeal;

    private TextView _textViewDateOfNewestMessage;
    private ListView _listView;

    /**
     * Null when the activity was launched from a push notification without a pid; handlePushIntent
     * then fills it in from the push's reference extra.
     */
    private String _personPid;
    /**
     * Null until getPerson succeeds, and reset by clear; together with _messages it gates list
     * building and the deal buttons.
     */
    private Person _otherUser;
    /**
     * Null means the conversation has not been loaded yet; onStart uses this to choose between a
     * full fetch and an unread check.
     */
    private List<BaseMessage> _messages;
    /**
     * Set by onNewIntent when a new intent already started a reload, so that
     * refreshListWhenResumingIfWeHaveNewMessages does not fetch a second time; onResume clears it.
     */
    private boolean _isHandlingNewIntent;

    /**
     * Profile picture scaled for the menu; it is set once the image loads, and onCreateOptionsMenu
     * applies it only when it is non-null.
     */
    private BitmapDrawable _drawableProfileImageForMenuItem;
    /**
     * Keeps the Picasso Target reachable from the activity for as long as the image load runs.
     */
    private Target _target;

    private ImageLoader _imageLoader;
    private DateFormat _dateFormatter;

    // Tracks chat-related notifications, i.e. unhandled new messages.
    // Together with _isHandlingNewIntent it decides whether the chat list needs a refresh when we come back.
    private StatusNotificationHandler _statusNotificationHandler;

    private ServiceListenerAdapter _listenerV1;

    private Service _apiV1;

    private ServiceV2ListenerAdapter _listenerV2;

    private com.obtania.haxi.api.v2.Service _apiV2;

    /**
     * True from the moment a message is submitted until the server replies; while it is set, Send
     * and all deal buttons stay disabled.
     */
    private boolean _isSendingMessage;

    /**
     * The edit field's input type as defined in the layout; it is restored after a send, because
     * composeDeal switches the field to capitalised words.
     */
    private int _defaultInputType;

    /**
     * Row adapter with four layouts: plain text or payment, each in a variant for own messages and
     * one for the other person's.
     */
    private ListAdapter<BaseMessage> _adapter = new ListAdapter<BaseMessage>() {
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // A payment message takes one of the pay layouts; every other message, deals included,
            // takes a plain text layout chosen by sender.
            BaseMessage message = getListItem(position);

            boolean isFromMe = isMessageFromMe(message);
            boolean isPay = message.isPay();

            if (isPay) {
                return isFromMe ? VIEW_TYPE_ME_PAY : VIEW_TYPE_OTHER_PAY;
            } else {
                return isFromMe ? VIEW_TYPE_ME : VIEW_TYPE_OTHER;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            int viewType = getItemViewType(position);

            // A new row is inflated only when ListView offers nothing to recycle; a recycled row
            // always comes from the same view type's pool, so the layout already matches.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (viewType == VIEW_TYPE_ME)
                    view = inflater.inflate(R.layout.chat_list_item_me, null);
                else if (viewType == VIEW_TYPE_OTHER)
                    view = inflater.inflate(R.layout.chat_list_item_other, null);
                else if (viewType == VIEW_TYPE_ME_PAY)
                    view = inflater.inflate(R.layout.chat_list_item_me_pay, null);
                else
                    view = inflater.inflate(R.layout.chat_list_item_other_pay, null);
                FontHelper.overrideFonts(ChatActivity.this, (ViewGroup)view);
            } else {
                view = convertView;
            }

            BaseMessage message = getListItem(position);

            TextView textMessage = (TextView)view.findViewById(R.id.text_message);

            // A deal shows in the text field of the plain layout as status emoji, amount, currency
            // code and a cat face. The checks run timed out first, then cancelled, accepted and
            // declined, and fall back to the money bag for a deal still open.
            if (message.isDeal()) {
                MessageWithDeal dealMessage = (MessageWithDeal) message;
                boolean isAccepted = dealMessage.deal.isAccepted();
                boolean isDeclined = dealMessage.deal.isDeclined();
                boolean isCancelled = dealMessage.deal.isCancelled();
                boolean isTimedOut = dealMessage.deal.isTimedOut();

                String emojiMojiMoji = isTimedOut ? "\u231B" /* Hourglass emoji */ : (isCancelled ? "\uD83D\uDCA9" : (isAccepted ? "\uD83D\uDC4D" /* Thumbs up emoji */ : (isDeclined ? "\uD83D\uDC4E" /* Thumbs down emoji */ : "\uD83D\uDCB0" /* Bag of money emoji */)));
                String emojiFaceFace = isTimedOut ? "\uD83D\uDE40" /* Weary cat face */ : (isCancelled ? "\uD83D\uDE3E" /* Pouting cat face */ : (isAccepted ? "\uD83D\uDE38" /* Grinning cat face emoji */ : (isDeclined ? "\uD83D\uDE3F" /* Crying cat face emoji */ : "\uD83D\uDE3C" /* Cat face with wry smile emoji */)));

                // For example, an amount of 50 with currency code USD is rendered as the two emoji
                // separated by spaces around "50 USD".
                String dealText = "%s %s %s %s";
                textMessage.setText(String.format(dealText, emojiMojiMoji, dealMessage.deal.amount, dealMessage.deal.currency.code, emojiFaceFace));
            } else if (message.isPay()) {
                // Payment rows fill separate amount, currency and date views; the date uses the
                // medium date and short time format created in onCreate.
                MessageWithPay payMessage = (MessageWithPay) message;

                TextView textAmount = (TextView)view.findViewById(R.id.text_amount);
                TextView textCurrency = (TextView)view.findViewById(R.id.text_currency);
                TextView textDate = (TextView)view.findViewById(R.id.text_date);

                textAmount.setText(AmountFormatter.format(payMessage.pay.amount));
                textCurrency.setText(payMessage.pay.currency.toString());
                textDate.setText(_dateFormatter.format(payMessage.pay.createdAt));
            } else {
                textMessage.setText(message.text);

                // Only the other person's text layout is cast to LinkifiedTextView, so link taps
                // are reported back only for incoming messages.
                if (viewType == VIEW_TYPE_OTHER) {
                    LinkifiedTextView textViewOfMessage = (LinkifiedTextView)textMessage;
                    textViewOfMessage.setListener(ChatActivity.this);
                }
            }

            return view;
        }
    };

    /**
     * Registered only between onResume and onPause, so pushes arriving through this broadcast are
     * handled only while the chat is in the foreground.
     */
    private BroadcastReceiver _receiverMessagePush = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "onReceive push");

            // Passing true makes handlePushIntent act only when the push comes from the person
            // already shown, so a push from someone else never replaces the open conversation.
            boolean didHandle = handlePushIntent(intent, true);

            if (didHandle) {
                // When the push was handled here, 2 becomes the broadcast's result code, which
                // later receivers of an ordered broadcast can read.
                setResultCode(2);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener adapters are built first because each API service is constructed around its
        // listener; onStart and onStop forward the lifecycle to them.
        _listenerV2 = new ServiceV2ListenerAdapter(this);
        _listenerV1 = new ServiceListenerAdapter(this);
        _apiV2 = new com.obtania.haxi.api.v2.Service(_listenerV2);
        _apiV1 = new com.obtania.haxi.api.Service(_listenerV1);

        _imageLoader = new ImageLoader(getApplicationContext());
        _statusNotificationHandler = new StatusNotificationHandler();

        // The formatter is used only for payment row dates, in the default locale.
        _dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_chat);

        FontHelper.overrideFonts(this, false, false, true); // for the list header and footer items

        _listView = (ListView)findViewById(android.R.id.list);

        _buttonSend = (Button)findViewById(R.id.button_send);
        _buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
                TrackerHelper.trackEvent(TrackerHelper.Category.Communication, "Message");
            }
        });

        _buttonPay = (ImageButton)findViewById(R.id.button_pay);
        _buttonPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoPay();
            }
        });

        _buttonComposeDeal = (Button)findViewById(R.id.button_compose_deal);
        _buttonComposeDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                composeDeal();
            }
        });

        _buttonAcceptDeal = (Button)findViewById(R.id.button_accept_deal);
        _buttonAcceptDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptDeal();
            }
        });

        _buttonDeclineDeal = (Button)findViewById(R.id.button_decline_deal);
        _buttonDeclineDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                declineDeal();
            }
        });

        _editMessage = (EditText)findViewById(R.id.edit_message);
        _editMessage.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {

                refreshInputFieldsEnabledState();
                refreshButtonsVisibleState();
            }
        });
        // Captured after the layout is applied so it holds the field's original input type for
        // later restores.
        _defaultInputType = _editMessage.getInputType();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing false makes the header and footer rows non-selectable, so they are not treated
        // as message rows.
        final boolean keepAsNonData = false;
        View headerView = inflater.inflate(R.layout.chat_list_header, null, keepAsNonData);
        _listView.addHeaderView(headerView);

        View footerView = inflater.inflate(R.layout.chat_list_footer, null, keepAsNonData);
        FontHelper.overrideFonts(this, (ViewGroup)footerView);
        // The footer shows the relative time of the newest message; refreshFooter keeps it
        // current.
        _textViewDateOfNewestMessage = (TextView)footerView.findViewById(R.id.text_time);
        _listView.addFooterView(footerView, null, keepAsNonData);

        // The adapter is reversed; the rest of the code treats its last position as the newest
        // message.
        _adapter.setReversed(true);

        _listView.setAdapter(_adapter);

        _personPid = getIntent().getStringExtra(ARGUMENT_PERSON_PID);
        String title = getIntent().getStringExtra(ARGUMENT_PERSON_NAME_IN_TITLE);
        if (title != null) {
            setTitle(title);
        }

        assert _personPid != null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        _listenerV1.onStart();
        _listenerV2.onStart();

        // A missing pid means the launch intent came from a push notification, which carries the
        // pid as its reference extra.
        boolean weAreStartingFromAPushNotificationClick = _personPid == null;

        if (weAreStartingFromAPushNotificationClick) {
            // Populate list by handling the push intent.

            handlePushIntent(getIntent(), false);
        } else { // we are starting the normal way by resuming and picking from the master list.

            // A first start loads everything; a restart with messages already loaded refetches
            // only when unhandled chat notifications exist.
            if (_messages == null) {
                getMessages(false);
            } else {
                refreshListWhenResumingIfWeHaveNewMessages();
            }

            if (_otherUser == null) {
                getOtherUser();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onNewIntent runs before the activity resumes, so the flag has already been checked by
        // onStart's refresh logic and can be reset here for the next cycle.
        _isHandlingNewIntent = false;

        // Recomputed on every resume because loaded data or the sending flag may have changed
        // while the screen was away.
        refreshInputFieldsEnabledState();
        refreshButtonsVisibleState();
        refreshFooter();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obtania.haxi.actions.NOTIFICATION_RECEIVED");
        registerReceiver(_receiverMessagePush, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Throws IllegalArgumentException if the receiver is not registered, which is caught
            // below so onPause never fails.
            unregisterReceiver(_receiverMessagePush);
        } catch (IllegalArgumentException ex) {
            // The receiver was not registered.
            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, ex.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        _listenerV1.onStop();
        _listenerV2.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.chat_actions, menu);

        // Stays null until the profile picture has loaded; onBitmapLoaded calls
        // invalidateOptionsMenu so this method runs again and sets the icon.
        if (_drawableProfileImageForMenuItem != null) {
            MenuItem item = menu.findItem(R.id.action_show_profile);
            item.setIcon(_drawableProfileImageForMenuItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean didHandle = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                // A notification launch sets the reference extra. If this activity is also the
                // task root, finishing would leave no screen behind it, so a back stack is rebuilt
                // with MainActivity.
                boolean hasStartedFromNotification = getIntent().hasExtra("reference");
                if (hasStartedFromNotification && this.isTaskRoot()) {
                    // Navigate to the list activity instead.

                    Intent upIntent = new Intent(this, MainActivity.class);

                    TaskStackBuilder.create(this)
                                    .addNextIntentWithParentStack(upIntent)
                                    .startActivities();
                } else {
                    finish();
                }
                break;
            case R.id.action_show_profile:
                gotoPerson();
                break;
            default:
                didHandle = super.onOptionsItemSelected(item);
                break;
        }

        return didHandle;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful return from the payment screen refreshes the conversation, which then
        // shows the new payment message.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_REFRESH) {
            this.getMessages(false);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "onNewIntent");

        // The returned flag is seen by the refresh check in onStart, so a push that already
        // triggered a reload is not fetched twice.
        _isHandlingNewIntent = handlePushIntent(intent, false);
    }

    /**
     * Decides from a push intent whether to switch or reload the conversation, and returns true
     * when a reload was started. With onlyHandleForSameUser, only a push from the current person
     * counts; without it, the push can set or replace the current person.
     */
    private boolean handlePushIntent(Intent intent, boolean onlyHandleForSameUser) {

        boolean didHandle = false;
        boolean weAreChatting = false;

        boolean refreshList = false;
        boolean refreshUser = false;
        boolean animateScrollToBottom = false;

        // A missing notification id gives -1, and isChatRelatedNotificationId decides whether that
        // value counts as chat-related.
        int notificationId = intent.getIntExtra("statusnotificationid", -1);

        if (StatusNotificationHandler.isChatRelatedNotificationId(notificationId)) {

            String userPid = intent.getStringExtra("reference");

            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "onReceive message push with ref: " + userPid + ", onlyHandleForSameUser: " + onlyHandleForSameUser);

            if (onlyHandleForSameUser) {
                // compareTo returns 0 only for equal strings, so this is a plain pid equality
                // check.
                weAreChatting = _personPid.compareTo(userPid) == 0;

                if (weAreChatting) {
                    // If the user that sent us a new message is the user we are currently chatting with...

                    refreshList = true;
                    refreshUser = false;
                    // Only a reload caused by a live push from the current person animates the
                    // scroll, which also plays the received sound in buildListIfReady.
                    animateScrollToBottom = true;

                    // _personPid has already been set.
                    // _otherUser was set already.
                }
            } else {
                // No current person means a notification launch; the person and the messages are
                // both fetched for the pid from the push.
                if (_personPid == null) {
                    refreshList = true;
                    refreshUser = true;

                    _personPid = userPid;
                } else {
                    // For example, with current pid a and a push for b, the screen is cleared,
                    // both fetches start for b, and the method returns true.
                    boolean differentPerson = _personPid.compareTo(userPid) != 0;

                    if (differentPerson) {
                        // Chatting with somebody else now - clear everything.

                        refreshList = true;
                        refreshUser = true;

                        _personPid = userPid;

                        // Clearing before the new fetches start keeps the previous person's
                        // messages, title and icon from showing while the new person loads.
                        clear();
                    } else {
                        refreshList = true;

                        // _otherUser was set already.
                    }
                }
            }

            if (refreshUser) {
                getOtherUser();
            }

            if (refreshList) {
                getMessages(animateScrollToBottom);

                // Marks the conversation as updated in the activity result so the calling screen
                // can refresh its entry.
                refreshConversationWhenWeReturn();
            }

            // A push from another person while onlyHandleForSameUser is set returns false, which
            // leaves the broadcast's result code unchanged.
            didHandle = refreshList;

            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "didHandle: " + didHandle + " for user: " + userPid);
        }

        return didHandle;
    }

    /**
     * Enables or disables Send and the three deal buttons from the input text, the sending flag
     * and the newest deal.
     */
    private void refreshInputFieldsEnabledState() {

        // Trimming means text of only spaces leaves Send disabled.
        boolean writtenAnything = _editMessage.getText().toString().trim().length() > 0;

        _buttonSend.setEnabled(!_isSendingMessage && writtenAnything);

        boolean canActOnADeal = canAcceptOrDeclineDeal();

        _buttonAcceptDeal.setEnabled(canActOnADeal);
        _buttonDeclineDeal.setEnabled(canActOnADeal);

        boolean canComposeADeal = canComposeDeal();
        _buttonComposeDeal.setEnabled(canComposeADeal);
    }

    private void refreshButtonsVisibleState() {

        // Pay and Send share one slot: Pay shows only in a supported region and while the field is
        // empty. The length here is not trimmed, so typing only spaces shows the disabled Send
        // button.
        boolean canPay = PayHelper.isPayAvailableForMyRegion();
        boolean hasWrittenAnything = _editMessage.getText().length() > 0;

        boolean showPay = canPay && !hasWrittenAnything;

        _buttonPay.setVisibility(showPay ? View.VISIBLE : View.GONE);
        _buttonSend.setVisibility(!showPay ? View.VISIBLE : View.GONE);
    }

    /**
     * True only when both the person and the messages are loaded, nothing is being sent, and the
     * newest deal came from the other person and is still offered.
     */
    private boolean canAcceptOrDeclineDeal() {

        boolean can = false;

        if (hasLoadedUserAndList() && !_isSendingMessage) {

            MessageWithDeal deal = getNewestDealMessage();

            if (deal != null) {

                boolean isFromMe = isMessageFromMe(deal);

                if (!isFromMe) {
                    can = deal.deal.isOffered();
                }
            }
        }

        return can;
    }

    /**
     * Starts as true and turns false when data is not loaded or a send is running. It also turns
     * false when the newest deal is the user's own offer that has not been answered yet.
     */
    private boolean canComposeDeal() {

        boolean can = true;

        if (!hasLoadedUserAndList()) {
            can = false;
        } else if (_isSendingMessage) {
            can = false;
        } else {    // If there is a deal message, check the newest one ...

            BaseMessage lastMessage = getNewestDealMessage();

            if (lastMessage != null) {

                MessageWithDeal deal = (MessageWithDeal)lastMessage;

                boolean isMyOwnPreviousOfferStillWaitingForAnswer = isMessageFromMe(deal) && deal.deal.isOffered();

                can = !isMyOwnPreviousOfferStillWaitingForAnswer;
            }
        }

        return can;
    }

    /**
     * Returns null when the list holds no deal. Searching from the last position reaches the
     * newest deal first, so older deals never decide the button states.
     */
    private MessageWithDeal getNewestDealMessage() {

        MessageWithDeal deal = null;

        final int adapterCount = _adapter.getCount();

        if (adapterCount != 0) {
            for (int i = adapterCount - 1; i >= 0; i--) { // Count downwards so the newest deal is found first.
                BaseMessage line = _adapter.getListItem(i);

                if (line.isDeal()) {
                    deal = (MessageWithDeal) line;
                    break;
                }
            }
        }

        return deal;
    }

    private boolean hasLoadedUserAndList() {
        return _otherUser != null && _messages != null;
    }

    /**
     * Resets the screen to an empty state before another person's conversation loads; the title
     * becomes a single space.
     */
    private void clear() {

        _otherUser = null;
        _messages = null;
        _drawableProfileImageForMenuItem = null;

        _adapter.clearAndReset();
        _editMessage.setText("");
        setTitle(" ");
        refreshFooter();

        // Rebuilds the menu so the previous person's profile icon disappears, because
        // _drawableProfileImageForMenuItem is now null.
        invalidateOptionsMenu();

        refreshInputFieldsEnabledState();
        refreshButtonsVisibleState();
    }

    private void refreshListWhenResumingIfWeHaveNewMessages() {

        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "refreshListWhenResumingIfNecessary: _isHandlingNewIntent = " + _isHandlingNewIntent);

        if (!_isHandlingNewIntent) {

            // Any unhandled chat-related notification triggers a refetch, even one that may belong
            // to another conversation.
            int numUnreadMessages = _statusNotificationHandler.getNumUnhandledChatRelatedNotifications(this);
            final boolean needToRefresh = numUnreadMessages > 0;

            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "refreshListWhenResumingIfNecessary: numUnreadMessages = " + numUnreadMessages);

            if (needToRefresh) {
                getMessages(false);
            }
        }
    }

    /**
     * Loads the other person asynchronously; on failure _otherUser stays null, so the list is not
     * built and the deal buttons stay disabled.
     */
    private void getOtherUser() {
        String authKey = PersistentStorage.getInstance().getAuthKey();
        assert _personPid != null;

        _apiV1.getPerson(authKey, _personPid, new ServiceRequestListener<Person>() {

            @Override
            public boolean onRequestFinished(Result<Person> result) {

                if (result.isOK()) {
                    _otherUser = result.result;

                    buildActionbarIfReady();
                    // The list is built here only if the messages arrived first; otherwise the
                    // getMessages callback builds it.
                    buildListIfReady(false);
                }
                return false;
            }
        });
    }

    /**
     * Fetches the whole conversation asynchronously; animateScrollToBottom is passed through to
     * buildListIfReady.
     */
    private void getMessages(final boolean animateScrollToBottom) {
        String authKey = PersistentStorage.getInstance().getAuthKey();
        assert _personPid != null;

        _apiV2.getMessageConversation(authKey, _personPid, new com.obtania.haxi.api.v2.ServiceRequestListener<List<BaseMessage>>() {
            @Override
            public void onFinished(boolean isOK, List<BaseMessage> messages) {
                if (isOK) {
                    _messages = messages;

                    // A successful load counts as reading, so every chat-related status
                    // notification is cancelled, not only this person's.
                    _statusNotificationHandler.cancelAllChatRelatedStatusNotifications(ChatActivity.this);

                    buildListIfReady(animateScrollToBottom);
                }
            }
        });
    }

    private void buildActionbarIfReady() {

        boolean hasLoadedUser = _otherUser != null;

        if (hasLoadedUser) {

            setTitle(_otherUser.toString());

            if (_otherUser.profilePictureUrl != null) {
                // The picture is requested at the menu icon size, converted from dip to pixels for
                // this device.
                int iconSizeInPixels = ViewCalculator.convertDipToPixels(getApplicationContext(), PROFILE_IMAGE_IN_MENU_SIZE_IN_DIP);
                _target = new Target() {

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        _drawableProfileImageForMenuItem = new BitmapDrawable(getResources(), bitmap);
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public boolean equals(Object o) {
                        // Identity is tied to the picture URL, so the image loader can compare
                        // targets by URL.
                        return _otherUser.profilePictureUrl.equals(o);
                    }

                    @Override
                    public int hashCode() {
                        return _otherUser.profilePictureUrl.hashCode();
                    }
                };
                _imageLoader.loadResizedImage(_otherUser.profilePictureUrl, iconSizeInPixels, iconSizeInPixels, _target);
            }
        }
    }

    /**
     * Does nothing until both the person and the messages are loaded, then replaces the adapter
     * contents with the fetched list.
     */
    private void buildListIfReady(boolean animateScrollToBottom) {

        boolean loaded = hasLoadedUserAndList();

        if (loaded) {
            _adapter.clearData();
            _adapter.addData(_messages);

            refreshFooter();
            refreshInputFieldsEnabledState();
            refreshButtonsVisibleState();

            // Runs after the data is replaced so the scroll position counts the new rows.
            scrollToBottom(animateScrollToBottom);

            if (animateScrollToBottom) {
                playMessageReceivedSound();
            }
        }
    }

    private void playMessageReceivedSound() {

        Context context = getApplicationContext();
        SoundEffectHelper sfx = new SoundEffectHelper(context);
        sfx.playMessageReceived();
    }

    /**
     * Sends the edit field's text and sets the sending flag first, which disables the buttons
     * until the reply arrives, so a message cannot be submitted twice.
     */
    private void sendMessage() {

        String authKey = PersistentStorage.getInstance().getAuthKey();
        String messageText = _editMessage.getText().toString();

        _isSendingMessage = true;

        refreshInputFieldsEnabledState();
        refreshButtonsVisibleState();

        _apiV2.createMessage(authKey, _personPid, messageText, new com.obtania.haxi.api.v2.ServiceRequestListener<BaseMessage>() {
            @Override
            public void onFinished(boolean isOK, BaseMessage message) {

                // Reset before the result check, so a failed send unlocks the buttons again and
                // keeps the typed text for another try.
                _isSendingMessage = false;

                if (isOK) {
                    // The stored current person is filled in when the reply has no sender object.
                    if (message.fromUser == null)
                        message.fromUser = PersistentStorage.getInstance().getPerson();

                    // A deal message reloads the full conversation with animation, which also
                    // plays the received sound. A plain message is added to the adapter directly
                    // and scrolled into view.
                    if (message.isDeal()) {
                        getMessages(true);
                    } else {
                        _adapter.addDataAtStart(message);
                        ChatActivity.this.scrollToBottom(true);
                    }

                    _editMessage.setText("");
                    _editMessage.setInputType(_defaultInputType);
                    refreshFooter();
                    // Marks this conversation as changed for the calling screen, just as a handled
                    // push does.
                    refreshConversationWhenWeReturn();
                }

                refreshInputFieldsEnabledState();
                refreshButtonsVisibleState();
            }
        });

    }

    /**
     * Prefills the field with "DEAL " and puts the cursor after it, at position 5, so the user
     * types the deal terms right after the keyword. The input type is restored after the next
     * successful send.
     */
    private void composeDeal() {

        String dealText = "DEAL ";
        _editMessage.setText(dealText);
        int end = _editMessage.getText().length();
        _editMessage.setSelection(end);
        _editMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    }

    /**
     * Replaces whatever was typed with OK and sends it through the normal send path; declineDeal
     * does the same with NO.
     */
    private void acceptDeal() {
        _editMessage.setText("OK");
        sendMessage();
    }

    private void declineDeal() {
        _editMessage.setText("NO");
        sendMessage();
    }

    /**
     * Called after every list change and on resume so the footer time matches the adapter's newest
     * item.
     */
    private void refreshFooter() {

        String dateOfNewestMessage;

        if (_adapter.isEmpty()) {
            // An empty list shows an empty footer instead of a time.
            dateOfNewestMessage = "";
        } else {
            BaseMessage newestMessage = _adapter.getListItem(_adapter.getCount() - 1);
            dateOfNewestMessage = FormatHelper.formatRelativeTime(newestMessage.createdAt, false);
        }

        assert dateOfNewestMessage != null;
        _textViewDateOfNewestMessage.setText(dateOfNewestMessage);
    }

    private boolean isMessageFromMe(BaseMessage message) {
        Person me = PersistentStorage.getInstance().getPerson();
        // Compares the stored current person's pid with the message's sender id; any non-matching
        // pid counts as the other person.
        return me.pid.compareTo(message.fromUserId) == 0;
    }

    /**
     * Scrolls to the last list position. For 5 messages with 1 header and 1 footer the index is 4
     * + 1 + 1 = 6, which is the footer row, so the newest message and its time are both shown.
     */
    private void scrollToBottom(boolean withAnimation) {

        int listItemCount = _adapter.getCount();

        // An empty adapter causes no scroll.
        if (listItemCount > 0) {

            int realIndex = listItemCount - 1;
            int indexIncludingHeaders = realIndex + _listView.getHeaderViewsCount() + _listView.getFooterViewsCount();

            if (withAnimation) {
                _listView.smoothScrollToPosition(indexIncludingHeaders);
            } else {
                _listView.setSelection(indexIncludingHeaders);
            }
        }
    }

    /**
     * Stores the current pid as the RESULT_OK payload so the caller knows which conversation
     * changed when this screen finishes.
     */
    private void refreshConversationWhenWeReturn() {
        Intent data = new Intent();
        data.putExtra(EXTRA_UPDATED_CONVERSATION, _personPid);
        setResult(RESULT_OK, data);
    }

    @Override
    public void onClickedLinkPhoneNumber() {

        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "onClickedLinkPhoneNumber callback");

        // Called from the other person's LinkifiedTextView rows when a phone number link is
        // tapped.
        TrackerHelper.trackEvent(TrackerHelper.Category.Communication, "Call from link", "Message");
    }

    private void gotoPerson() {
        Intent intent = new Intent(this, PersonDetailActivity.class);
        intent.putExtra(ARGUMENT_PERSON_PID, _personPid);
        startActivity(intent);
    }

    /**
     * Opens the payment screen only when pay is available for the region, passing the recipient
     * pid and currency. The result returns through onActivityResult under REQUEST_CODE_REFRESH.
     */
    private void gotoPay() {

        boolean payAvailableForMyRegion = PayHelper.isPayAvailableForMyRegion();

        if (payAvailableForMyRegion) {
            String currency = PayHelper.getCurrency();

            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("PersonToPayTo", _personPid);
            intent.putExtra("Currency", currency);
            startActivityForResult(intent, REQUEST_CODE_REFRESH);
        } else {
            Log.d(TAG, "Tapping pay for unsupported region");
        }
    }
}
