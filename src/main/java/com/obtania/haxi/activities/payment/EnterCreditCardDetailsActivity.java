/*
 * Collects a card number, CVC, and expiry month and year, and exchanges them with Stripe for a
 * token. It then sends that token, the stored auth key and the caller's PinCode extra to the
 * backend Service. Every field edit calls refreshSaveButtonState, which enables Save only when all
 * four fields hold text and no save is in flight. The _isSavingCard flag is set before tokenizing
 * and cleared on either failure path, so Save stays disabled across both the Stripe call and the
 * server call. On success the screen passes PinCode, PersonToPayTo and Currency on to
 * SelectAmountActivity and finishes itself.
 */
package com.obtania.haxi.activities.payment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.activities.AlertDialogFragment;
import com.obtania.haxi.activities.BaseScreenTrackingActivity;
import com.obtania.haxi.activities.payment.arguments.PaymentInfoUserAndPinArgumentConstants;
import com.obtania.haxi.api.v2.Service;
import com.obtania.haxi.api.v2.ServiceRequestListener;
import com.obtania.haxi.api.v2.entities.PaymentCard;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.IntentHelper;
import com.obtania.haxi.helpers.ServiceV2ListenerAdapter;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class EnterCreditCardDetailsActivity extends BaseScreenTrackingActivity
    implements PaymentInfoUserAndPinArgumentConstants {

    private static final String TAG = EnterCreditCardDetailsActivity.class.getSimpleName();

    /**
     * save() picks between these two keys according to BuildConstants.IS_DEV.
     */
    private static final String STRIPE_PUBLISHABLE_KEY_DEV = "YOUR_STRIPE_PUBLISHABLE_KEY_DEV";
    private static final String STRIPE_PUBLISHABLE_KEY = "YOUR_STRIPE_PUBLISHABLE_KEY";

    private Button _buttonSave;
    private EditText _editTextCardNumber;
    private EditText _editTextCVC;
    private EditText _editTextExpirationMonth;
    private EditText _editTextExpirationYear;

    /**
     * True from the moment save() starts tokenizing until a Stripe error or a failed server save;
     * while it is true the Save button stays disabled, which blocks a second submission.
     */
    private boolean _isSavingCard;

    private Service _api;
    private ServiceV2ListenerAdapter _listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener adapter is built first because the Service takes it in its constructor;
        // onStart and onStop pass lifecycle events on to this same adapter.
        _listener = new ServiceV2ListenerAdapter(this);
        _api = new Service(_listener);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_pay_enter_credit_card);
        FontHelper.overrideFonts(this);

        _editTextCardNumber = (EditText) findViewById(R.id.edit_card_number);
        _editTextCVC = (EditText) findViewById(R.id.edit_cvc);
        _editTextExpirationMonth = (EditText) findViewById(R.id.edit_expiry_month);
        _editTextExpirationYear = (EditText) findViewById(R.id.edit_expiry_year);

        // One shared watcher sits on all four fields, so editing any of them recomputes the Save
        // button state.
        _editTextCardNumber.addTextChangedListener(_textWatcher);
        _editTextCVC.addTextChangedListener(_textWatcher);
        _editTextExpirationMonth.addTextChangedListener(_textWatcher);
        _editTextExpirationYear.addTextChangedListener(_textWatcher);

        _buttonSave = (Button) findViewById(R.id.button_save);
        _buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        View buttonCvc = findViewById(R.id.button_cvc);
        buttonCvc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCvcHelp();
            }
        });

        // Sets the starting state: with all fields empty, Save begins disabled.
        refreshSaveButtonState();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    private TextWatcher _textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            refreshSaveButtonState();
        }
    };

    private void refreshSaveButtonState() {
        _buttonSave.setEnabled(isValid() && !_isSavingCard);
    }

    private boolean isValid() {
        // Checks only that each field holds some text; there is no range or format check here, so
        // for example a month of 13 still enables Save.
        return (_editTextCardNumber.getText().length() > 0) &&
               (_editTextCVC.getText().length() > 0) &&
               (_editTextExpirationMonth.getText().length() > 0) &&
               (_editTextExpirationYear.getText().length() > 0);
    }

    private void save() {
        assert isValid();

        String publishableKey = BuildConstants.IS_DEV
                ? STRIPE_PUBLISHABLE_KEY_DEV
                : STRIPE_PUBLISHABLE_KEY;

        String cardNumber = _editTextCardNumber.getText().toString();
        Integer expirationMonth = Integer.parseInt(_editTextExpirationMonth.getText().toString());
        Integer expirationYear = Integer.parseInt(_editTextExpirationYear.getText().toString());
        String cvc = _editTextCVC.getText().toString();

        // Set and applied before the asynchronous token request so that a second tap cannot start
        // another request.
        _isSavingCard = true;
        refreshSaveButtonState();

        Card card = new Card(cardNumber, expirationMonth, expirationYear, cvc);
        Stripe stripe = new Stripe(this, publishableKey);
        // The callbacks run later; onSuccess keeps _isSavingCard true while the server call goes
        // on, and onError clears it and shows the error in an alert.
        stripe.createToken(card, publishableKey, new TokenCallback() {
            @Override
            public void onSuccess(Token token) {
                if (BuildConstants.IS_LOG_ENABLED) {
                    Log.d(TAG, "onSuccess: " + token);
                }
                saveTokenizedCard(token.getId());
            }

            @Override
            public void onError(Exception error) {
                Log.e(TAG, "onError: " + error.getMessage());
                // Re-enables Save so the user can correct the card and try again.
                _isSavingCard = false;
                refreshSaveButtonState();

                alert(error.getLocalizedMessage());
            }
        });
    }

    private void saveTokenizedCard(String token) {
        assert _isSavingCard;

        String authKey = PersistentStorage.getInstance()
                .getAuthKey();

        // -1 marks a missing PinCode extra; the assert below requires the caller to have supplied
        // one.
        int pinCode = getIntent()
                .getIntExtra("PinCode", -1);

        assert pinCode != -1;

        // Only the token id goes to the server from this screen, not the raw card fields.
        _api.savePaymentCard(authKey, token, pinCode, new ServiceRequestListener<PaymentCard>() {
            @Override
            public void onFinished(boolean success, PaymentCard result) {
                if (success) {
                    gotoSelectAmount();
                } else {
                    // A failed server save re-enables Save without showing the user any message.
                    _isSavingCard = false;
                    refreshSaveButtonState();
                }
            }
        });
    }

    private void alert(String message) {
        FragmentManager manager = getSupportFragmentManager();
        AlertDialogFragment.newInstance(message)
                           .show(manager, "alert");
    }

    private void gotoSelectAmount() {
        Intent intent = new Intent(this, SelectAmountActivity.class);

        Intent callerIntent = getIntent();

        // Passes the caller's extras on unchanged, so the next screen has the same payee, currency
        // and pin.
        IntentHelper.copyIntExtra(callerIntent, intent, "PinCode");
        IntentHelper.copyStringExtra(callerIntent, intent, "PersonToPayTo");
        IntentHelper.copyStringExtra(callerIntent, intent, "Currency");

        startActivity(intent);
        // Finishing removes this screen from the back stack once the card is saved.
        finish();
    }

    private void showCvcHelp() {
        Intent intent = new Intent(this, CvcHelpActivity.class);
        startActivity(intent);
    }
}
