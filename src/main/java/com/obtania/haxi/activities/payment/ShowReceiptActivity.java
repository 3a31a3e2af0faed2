/*
 * Runs one payment to the recipient named in the intent extras and then shows either a receipt or
 * a failure status with a retry option. onResume starts the request while no outcome exists, and
 * the API callback records the outcome in _isPaying, _paymentState, _payment and _didFailAmount
 * before refreshView redraws the screen from those four fields. If the instance was destroyed
 * before the callback arrives, the outcome is written to TransientStorage and announced by
 * broadcast, and the receiver registered by the replacement instance pulls it in. On recreation
 * the bundle is read first, and any TransientStorage values then override it.
 */
package com.obtania.haxi.activities.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.TransientStorage;
import com.obtania.haxi.activities.BaseScreenTrackingActivity;
import com.obtania.haxi.activities.payment.arguments.PaymentInfoAllArgumentConstants;
import com.obtania.haxi.api.v2.Constants;
import com.obtania.haxi.api.v2.Service;
import com.obtania.haxi.api.v2.ServiceRequestMoreDetailedErrorListener;
import com.obtania.haxi.api.v2.entities.Payment;
import com.obtania.haxi.helpers.AmountFormatter;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.IntentHelper;
import com.obtania.haxi.helpers.ServiceV2ListenerAdapter;

import java.math.BigDecimal;
import java.text.DateFormat;

public class ShowReceiptActivity extends BaseScreenTrackingActivity implements PaymentInfoAllArgumentConstants {
    private static final boolean TEST_ARTIFICIAL_DELAY = false;

    private static final String TAG = ShowReceiptActivity.class.getSimpleName();

    /**
     * These keys are shared by the bundle and TransientStorage, so both restore paths fill the
     * same fields.
     */
    private static final String KEY_IS_PAYING = "ShowReceipt.IsPaying";
    private static final String KEY_PAYMENT_STATE = "ShowReceipt.PaymentState";
    private static final String KEY_PAYMENT = "ShowReceipt.Payment";
    private static final String KEY_DID_FAIL_AMOUNT = "ShowReceipt.DidFailAmount";

    /**
     * This class both sends and receives this action: the callback of a destroyed instance sends
     * it, and the receiver of the live instance handles it.
     */
    private static final String ACTION_PAYMENT_RECEIVED_WHILE_IN_BACKGROUND = "com.obtania.haxi.actions.PAYMENT_RECEIVED_WHILE_IN_BACKGROUND";

    /**
     * NOT_YET_RUN holds only until the first callback. A retry keeps FAILED while the request
     * runs, and refreshProgressbars uses that to choose the retry bar.
     */
    private enum PaymentState {
        NOT_YET_RUN,
        SUCCESSFUL,
        FAILED
    }

    private ServiceV2ListenerAdapter _listener;
    private Service _api;

    private View _viewRoot;
    private View _viewRootReceipt;
    private View _viewRootProgressBarAtStart;
    private View _viewRootProgressBarOnRetry;

    private TextView _textStatus;
    private ImageView _imageViewStatus;
    private TextView _textAmount;
    private TextView _textCurrency;
    private TextView _textRecipient;
    private TextView _textRecipientUsername;
    private TextView _textPayedAt;
    private TextView _textReference;

    private Button _buttonDismiss;
    private Button _buttonRetry;

    /**
     * True from pay() until the callback. It blocks a second request and disables both buttons.
     */
    private boolean _isPaying;
    private PaymentState _paymentState = PaymentState.NOT_YET_RUN;
    private Payment _payment;

    /**
     * Read by the payment callback to choose between redrawing this screen and handing the result
     * to a newer instance.
     */
    private boolean _isActivityDestroyed;
    /**
     * True only when the last failure carried an amount-too-small or amount-too-high code. Retry
     * then goes back to amount selection instead of repeating the same request.
     */
    private boolean _didFailAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _isActivityDestroyed = false;

        // Service reports through this adapter, and onStart and onStop forward the lifecycle to
        // it.
        _listener = new ServiceV2ListenerAdapter(this);
        _api = new Service(_listener);

        setContentView(R.layout.activity_pay_show_receipt);

        FontHelper.overrideFonts(this);

        _viewRoot = findViewById(R.id.root);
        _viewRootReceipt = findViewById(R.id.root_receipt);
        _viewRootProgressBarAtStart = findViewById(R.id.root_progressbar_at_start);
        _viewRootProgressBarOnRetry = findViewById(R.id.root_progressbar_on_retry);
        _textStatus = (TextView)findViewById(R.id.text_status);
        _imageViewStatus = (ImageView)findViewById(R.id.image_status);
        _textAmount = (TextView)findViewById(R.id.text_amount);
        _textCurrency = (TextView)findViewById(R.id.text_currency);
        _textRecipient = (TextView)findViewById(R.id.text_recipient);
        _textRecipientUsername = (TextView)findViewById(R.id.text_recipient_username);
        _textPayedAt = (TextView)findViewById(R.id.text_payed_at);
        _textReference = (TextView)findViewById(R.id.text_reference);

        _textAmount.setSelected(true);

        _buttonDismiss = (Button)findViewById(R.id.button_dismiss);
        _buttonDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _buttonRetry = (Button)findViewById(R.id.button_retry);
        _buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, an amount-too-high failure leads to gotoRetryAmount, while any
                // other failure code sends the same request again.
                if (_didFailAmount)
                    gotoRetryAmount();
                else {
                    // pay() sets _isPaying synchronously, so the refresh right after it already
                    // shows the retry progress bar and disabled buttons; the result comes later
                    // through the callback.
                    pay();
                    refreshView();
                }
            }
        });

        if (savedInstanceState != null) {
            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "Restoring activity after being destroyed.");
            // Transient values come second so that a result stored after the bundle was saved wins
            // over the stale bundle state.
            restoreInstanceState(savedInstanceState);
            restoreStateFromTransientStorage();
        }
        else {
            // Fresh instance: discard any stale values left in transient storage.
            cleanUpOldValuesInTransientStorage();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PAYMENT_RECEIVED_WHILE_IN_BACKGROUND);
        // Registered for the whole lifetime, up to onDestroy, so a result broadcast by a destroyed
        // earlier instance reaches this one.
        registerReceiver(_receiverPaymentResultsReceivedFromOldActivity, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "onResume");

        // Only the first attempt starts by itself. After FAILED the user must press Retry, and
        // after SUCCESSFUL nothing is sent again.
        if (_paymentState == PaymentState.NOT_YET_RUN)
            pay();

        refreshView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        _listener.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        _listener.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "onDestroy");
        // A payment callback that is still pending checks this flag, because this instance's views
        // are no longer shown.
        _isActivityDestroyed = true;
        unregisterReceiver(_receiverPaymentResultsReceivedFromOldActivity);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored on this screen.
    }

    @Override
    protected  void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "onSaveInstanceState");
        // _payment is stored as Gson JSON and left out while null. On restore, getString then
        // returns null, and Gson turns a null string into a null Payment. The paying flag goes to
        // TransientStorage, not the bundle: a request lives only as long as this process, so after
        // a restart the bundle reads it as false and the payment can run.
        TransientStorage.getInstance().putObject(KEY_IS_PAYING, _isPaying);
        outState.putSerializable(KEY_PAYMENT_STATE, _paymentState);
        outState.putBoolean(KEY_DID_FAIL_AMOUNT, _didFailAmount);
        if (_payment != null) {
            Gson gson = new Gson();
            String json = gson.toJson(_payment);
            outState.putString(KEY_PAYMENT, json);
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "We are restoring state from bundle");

        // The bundle never holds KEY_IS_PAYING, so this yields false;
        // restoreStateFromTransientStorage may replace it afterwards.
        _isPaying = savedInstanceState.getBoolean(KEY_IS_PAYING);
        _paymentState = (PaymentState)savedInstanceState.getSerializable(KEY_PAYMENT_STATE);
        _didFailAmount = savedInstanceState.getBoolean(KEY_DID_FAIL_AMOUNT);
        String json = savedInstanceState.getString(KEY_PAYMENT);
        Gson gson = new Gson();
        _payment = gson.fromJson(json, Payment.class);
    }

    /**
     * Keeps the outcome under the bundle's keys in process memory. This lets an instance created
     * after this one was destroyed pick up a result that arrived late.
     */
    private void saveStateToTransientState() {
        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "saveStateToTransientState");
        TransientStorage storage = TransientStorage.getInstance();
        storage.putObject(KEY_IS_PAYING, _isPaying);
        storage.putObject(KEY_PAYMENT_STATE, _paymentState);
        // The Payment object itself is stored, not JSON, so restoreStateFromTransientStorage can
        // cast it back directly.
        storage.putObject(KEY_PAYMENT, _payment);
        storage.putObject(KEY_DID_FAIL_AMOUNT, _didFailAmount);
    }

    private void restoreStateFromTransientStorage() {
        TransientStorage storage = TransientStorage.getInstance();
        // removeObject takes each value out, so a stored result is applied once. A missing key
        // returns null and leaves the field as the bundle restored it.
        Object isPayingValue = storage.removeObject(KEY_IS_PAYING);
        if (isPayingValue != null) {
            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "We are restoring state from transient storage");
            // After a configuration change the process survives, so a request pending at save time
            // restores true here, and onResume then skips pay() while the old instance's callback
            // is still outstanding.
            _isPaying = (Boolean)isPayingValue;
        }
        Object paymentStateValue = storage.removeObject(KEY_PAYMENT_STATE);
        if (paymentStateValue != null)
            _paymentState = (PaymentState) paymentStateValue;
        Object paymentValue = storage.removeObject(KEY_PAYMENT);
        if (paymentValue != null)
            _payment = (Payment)paymentValue;
        Object didFailAmountValue = storage.removeObject(KEY_DID_FAIL_AMOUNT);
        if (didFailAmountValue != null)
            _didFailAmount = (Boolean)didFailAmountValue;
    }

    /**
     * Keeps a previous payment's leftover result from being picked up by this new payment screen.
     */
    private void cleanUpOldValuesInTransientStorage() {
        TransientStorage storage = TransientStorage.getInstance();
        storage.removeObject(KEY_IS_PAYING);
        storage.removeObject(KEY_PAYMENT_STATE);
        storage.removeObject(KEY_PAYMENT);
        storage.removeObject(KEY_DID_FAIL_AMOUNT);
    }

    private void pay() {
        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "pay");
        // Guards against overlapping requests and against paying twice after a success; a FAILED
        // state may pay again.
        if (_isPaying == true || _paymentState == PaymentState.SUCCESSFUL) {
            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "ignoring pay");
            return;
        }
        // Set before the request is posted, so a repeated call before the callback returns early.
        _isPaying = true;
        Intent intent = getIntent();
        String stringAmount = intent.getStringExtra("Amount");
        final String currency = intent.getStringExtra("Currency");
        final String pidDriver = intent.getStringExtra("PersonToPayTo");
        // -1 marks a missing PIN extra.
        final int pinCode = intent.getIntExtra("PinCode", -1);
        assert(stringAmount != null);
        assert(currency != null);
        assert(pidDriver != null);
        assert(pinCode != -1);
        // BigDecimal keeps the decimal amount exact and throws NumberFormatException if the string
        // is not numeric.
        final BigDecimal amount = new BigDecimal(stringAmount);
        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "pay: " + amount + " " + currency + " to " + pidDriver);
        final String authKey = PersistentStorage.getInstance().getAuthKey();

        int delay = 0;
        Handler handler = new Handler();
        // With a delay of 0 the request still runs on a later turn of this thread's message queue,
        // after the current refreshView has drawn the progress state.
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        _api.payDriver(
                                authKey,
                                pidDriver,
                                amount,
                                currency,
                                pinCode,
                                new ServiceRequestMoreDetailedErrorListener<Payment>() {
                                    @Override
                                    public boolean onFinished(boolean didSucceed, String errorMessage, int errorCode, int httpsStatusCode, Payment newPayment) {
                                        _isPaying = false;
                                        _paymentState = (didSucceed ? PaymentState.SUCCESSFUL : PaymentState.FAILED);
                                        // On failure _payment keeps its previous value. It is set
                                        // only together with SUCCESSFUL, which refreshView relies
                                        // on.
                                        if (didSucceed)
                                            _payment = newPayment;
                                        else
                                            // These API error codes indicate a rejected amount.
                                            _didFailAmount = (errorCode == Constants.ErrorCodeAmountTooSmall || errorCode == Constants.ErrorCodeAmountTooHigh);
                                        if (_isActivityDestroyed) {
                                            if (BuildConstants.IS_LOG_ENABLED)
                                                Log.d(TAG, "Received payment results after activity was destroyed");
                                            // This writes the outcome where the replacement
                                            // instance's receiver, or its onCreate, will read it.
                                            saveStateToTransientState();
                                            if (BuildConstants.IS_LOG_ENABLED)
                                                Log.d(TAG, "Send broadcast about receiving results");
                                            Intent broadcastIntent = new Intent();
                                            broadcastIntent.setAction(ACTION_PAYMENT_RECEIVED_WHILE_IN_BACKGROUND);
                                            Context context = getApplicationContext();
                                            context.sendBroadcast(broadcastIntent);
                                        } else
                                            refreshView();
                                        return false;
                                    }
                                }
                        );
                    }
                },
                delay
        );
    }

    private void refreshView() {
        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "refreshView");

        // _payment is non-null here, because SUCCESSFUL is only set together with a payment from
        // the callback or restored with it.
        if (_paymentState == PaymentState.SUCCESSFUL) {
            _viewRoot.setVisibility(View.VISIBLE);
            _viewRootReceipt.setVisibility(View.VISIBLE);

            _textStatus.setText(R.string.payment_receipt_text_status_success);
            _imageViewStatus.setImageResource(R.drawable.ic_star_pay_success);
            _textAmount.setText(AmountFormatter.format(_payment.amount));
            _textCurrency.setText(_payment.currency.code);
            // Without a recipient, both recipient fields keep their layout text.
            if (_payment.recipient != null) {
                _textRecipient.setText(_payment.recipient.toString());
                _textRecipientUsername.setText(_payment.recipient.username);
            }

            // Medium date and short time, formatted in the device's default locale.
            java.text.DateFormat formatter = java.text.DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            _textPayedAt.setText(formatter.format(_payment.createdAt));
            _textReference.setText(_payment.reference);
        }
        else if (_paymentState == PaymentState.FAILED) {
            _viewRoot.setVisibility(View.VISIBLE);
            // On failure only the status line and icon are shown; the receipt details are hidden.
            _viewRootReceipt.setVisibility(View.GONE);

            _textStatus.setText(R.string.payment_receipt_text_status_failure);
            _imageViewStatus.setImageResource(R.drawable.ic_star_pay_failed);
        }
        else {
            assert(_paymentState == PaymentState.NOT_YET_RUN);
            // Before the first result the whole result area is hidden; the progress bar roots are
            // handled separately below.
            _viewRoot.setVisibility(View.GONE);
        }

        refreshProgressbars();
        refreshButtonStates();
    }

    private void refreshProgressbars() {
        boolean showProgressbarAtStart = false;
        boolean showProgressbarOnRetry = false;
        // First attempt: paying and NOT_YET_RUN shows the start bar. Retry after a failure: paying
        // and FAILED shows the retry bar. When no request is running, both are hidden.
        showProgressbarAtStart = _isPaying && _paymentState == PaymentState.NOT_YET_RUN;
        showProgressbarOnRetry = _isPaying && _paymentState != PaymentState.NOT_YET_RUN;
        _viewRootProgressBarAtStart.setVisibility(showProgressbarAtStart ? View.VISIBLE : View.GONE);
        _viewRootProgressBarOnRetry.setVisibility(showProgressbarOnRetry ? View.VISIBLE : View.GONE);
    }

    private void refreshButtonStates() {
        // Both buttons are disabled while a request is pending. Dismiss is hidden until a first
        // result exists, and since back presses are ignored, no button offers a way out before
        // then.
        _buttonDismiss.setEnabled(_isPaying == false);
        _buttonRetry.setEnabled(_isPaying == false);
        _buttonRetry.setVisibility(_paymentState == PaymentState.FAILED ? View.VISIBLE : View.GONE);
        _buttonDismiss.setVisibility(_paymentState == PaymentState.NOT_YET_RUN ? View.GONE : View.VISIBLE);
    }

    /**
     * Amount is not copied; the recipient, currency and PIN are. finish() takes this screen off
     * the back stack.
     */
    private void gotoRetryAmount() {
        Intent intent = new Intent(this, SelectAmountActivity.class);
        Intent callingIntent = getIntent();
        IntentHelper.copyStringExtra(callingIntent, intent, "PersonToPayTo");
        IntentHelper.copyStringExtra(callingIntent, intent, "Currency");
        IntentHelper.copyIntExtra(callingIntent, intent, "PinCode");
        startActivity(intent);
        finish();
    }

    /**
     * Runs in the live instance: it pulls the outcome stored by a destroyed instance's callback
     * and redraws.
     */
    private BroadcastReceiver _receiverPaymentResultsReceivedFromOldActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "onReceive");
            restoreStateFromTransientStorage();
            refreshView();
        }
    };
}
