/*
 * Opens the payment flow: it looks up the user's payment card and, at the same time, waits a fixed
 * transition time, then moves to AuthorizeActivity once both are done. Each finished part sets its
 * own flag (_hasFinishedCheck or _hasFinishedAnimation) and calls gotoNextIfReady, so whichever
 * finishes second triggers the navigation. onResume restarts whichever part is still unfinished.
 * The next screen is told to authorize with an existing card or to enter a new PIN.
 */
package com.obtania.haxi.activities.payment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.activities.payment.arguments.PaymentInfoUserArgumentConstants;
import com.obtania.haxi.api.v2.Service;
import com.obtania.haxi.api.v2.ServiceRequestListener;
import com.obtania.haxi.api.v2.entities.PaymentCard;
import com.obtania.haxi.helpers.IntentHelper;
import com.obtania.haxi.helpers.ServiceV2ListenerAdapter;

public class StartActivity extends FragmentActivity implements PaymentInfoUserArgumentConstants {
    private static final String TAG = StartActivity.class.getSimpleName();

    /**
     * Milliseconds to wait on resume before moving on, even if the card check has already
     * finished.
     */
    private static final int TRANSITION_ANIMATIN_DURATION = 500;

    private Handler _handler;
    private ServiceV2ListenerAdapter _listener;
    private Service _api;
    private boolean _isRequestRunning;
    private boolean _hasFinishedAnimation;
    private boolean _hasFinishedCheck;
    /**
     * Valid only once _hasFinishedCheck is true; it decides the PinAction passed on.
     */
    private boolean _hasCreditCard;

    private Runnable _jobWaitForAnimationCompleted = new Runnable() {
        @Override
        public void run() {
            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "Finished transition animation");
            _hasFinishedAnimation = true;
            gotoNextIfReady();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (BuildConstants.IS_LOG_ENABLED)
            Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Created on the main thread, so the delayed job runs there.
        _handler = new Handler();
        _listener = new ServiceV2ListenerAdapter(this);
        _api = new Service(_listener);

        setContentView(R.layout.activity_pay_start);

        setTitle("");
        // The up arrow is handled in onOptionsItemSelected, where it closes the screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void  onStart() {
        super.onStart();
        _listener.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A failed check leaves _hasFinishedCheck false, so the next resume asks again; a
        // successful one is not repeated. _isRequestRunning prevents overlapping requests.
        if (!_hasFinishedCheck)
            checkIfUserHasPaymentCard();
        // Once the delay has elapsed, later resumes do not wait again. A wait still pending from
        // an earlier resume is replaced, so only one job runs.
        _handler.removeCallbacks(_jobWaitForAnimationCompleted);
        if (!_hasFinishedAnimation)
            _handler.postDelayed(_jobWaitForAnimationCompleted, TRANSITION_ANIMATIN_DURATION);
    }

    @Override
    protected void onStop() {
        super.onStop();
        _listener.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending wait so that it cannot navigate after this screen is gone.
        _handler.removeCallbacks(_jobWaitForAnimationCompleted);
    }

    private void checkIfUserHasPaymentCard() {
        if (!_isRequestRunning) {
            _isRequestRunning = true;
            String authKey = PersistentStorage.getInstance().getAuthKey();
            _api.getPaymentCard(authKey, new ServiceRequestListener<PaymentCard>() {
                public void onFinished(boolean didSucceed, PaymentCard data) {
                    _isRequestRunning = false;
                    if (didSucceed) {
                        _hasFinishedCheck = true;
                        // A card counts as present when its brand is non-null. For example, a null
                        // brand sends the user to the EnterNewPin action.
                        _hasCreditCard = (data.brand != null);
                        if (BuildConstants.IS_LOG_ENABLED)
                            Log.d(TAG, "hasCreditCard: " + _hasCreditCard);
                        gotoNextIfReady();
                    }
                }
            });
        }
    }

    private void gotoNextIfReady() {
        if (BuildConstants.IS_DEBUG)
            Log.d(TAG, "gotoNextIfReady");
        if (_hasFinishedCheck && _hasFinishedAnimation)
            gotoNext();
    }

    private void gotoNext() {
        if (BuildConstants.IS_DEBUG)
            Log.d(TAG, "gotoNext");

        Intent intent = new Intent(this, AuthorizeActivity.class);
        intent.putExtra("PinAction", _hasCreditCard ? "Authorize" : "EnterNewPin");
        Intent callingIntent = getIntent();
        // Only the recipient and currency travel on, because this screen receives no amount or
        // PIN.
        IntentHelper.copyStringExtra(callingIntent, intent, "PersonToPayTo");
        IntentHelper.copyStringExtra(callingIntent, intent, "Currency");

        // The animation is disabled both for the start and for the finish via
        // overridePendingTransition(0,0), so the switch appears instant after the wait.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // The caller gets RESULT_OK only on this path. Leaving through the up arrow sets no
        // result, so the caller sees the default RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
        this.overridePendingTransition(0,0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
