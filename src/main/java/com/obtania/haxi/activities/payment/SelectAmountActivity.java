/*
 * Lets the user type a payment amount and rejects any keystroke that AmountValidator refuses by
 * restoring the last accepted text. Next is enabled only for a validator-approved amount that the
 * locale's NumberFormat parses to a value above zero. Pressing Next converts the text through
 * AmountFormatter into a BigDecimal and sends its string form as the Amount extra. PersonToPayTo,
 * Currency and PinCode are copied from the incoming intent, and ConfirmPaymentActivity is started
 * for a result. When that screen returns RESULT_OK, this one finishes as well.
 */
package com.obtania.haxi.activities.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.R;
import com.obtania.haxi.activities.BaseScreenTrackingActivity;
import com.obtania.haxi.activities.payment.arguments.PaymentInfoUserAndPinArgumentConstants;
import com.obtania.haxi.helpers.AmountFormatter;
import com.obtania.haxi.helpers.AmountValidator;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.IntentHelper;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;

public class SelectAmountActivity extends BaseScreenTrackingActivity implements PaymentInfoUserAndPinArgumentConstants {

    private static final String TAG = SelectAmountActivity.class.getSimpleName();

    /**
     * Identifies the ConfirmPaymentActivity request so that onActivityResult can recognise its
     * result.
     */
    private static int REQUEST_CODE_FINISH_ACTIVITY = 1337;

    private Button _buttonNext;
    private EditText _editAmount;
    private NumberFormat _formatter;
    private AmountValidator _validator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_pay_select_amount);
        FontHelper.overrideFonts(this);

        _validator = new AmountValidator();
        _formatter = NumberFormat.getInstance();

        String currency = getIntent().getStringExtra("Currency");
        TextView textCurrency = (TextView) findViewById(R.id.text_currency);
        textCurrency.setText(currency);

        _editAmount = (EditText) findViewById(R.id.edit_amount);
        _editAmount.addTextChangedListener(new TextWatcher() {

            // Holds the last accepted text, captured before each edit and dropped after it.
            private CharSequence _stringBefore;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only empty or valid text is snapshotted, so a rejected edit rolls back to an
                // acceptable value.
                if ((s.length() == 0) || _validator.isValid(s)) {
                    _stringBefore = "" + s;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Empty text is let through so the user can clear the field.
                if (!_validator.isValid(s) && (length > 0)) {
                    // One place left of the cursor end, which is where the cursor stood before a
                    // single typed character; for example, typing a letter after "12.5" gives a
                    // cursor end of 5, restored text "12.5" and a cursor of 4.
                    int selectionIndex = _editAmount.getSelectionEnd() - 1;
                    // setText re-enters this watcher; that inner pass sees valid text, so it only
                    // clears _stringBefore and refreshes the button.
                    _editAmount.setText(_stringBefore);
                    // Keep the cursor inside the restored text
                    selectionIndex = Math.max(Math.min(selectionIndex, _editAmount.getText().length()), 0);
                    _editAmount.setSelection(selectionIndex);
                }

                // Dropped after every edit; the next beforeTextChanged takes a fresh snapshot.
                _stringBefore = null;

                refreshNextButtonState();
            }
        });

        _buttonNext = (Button) findViewById(R.id.button_next);
        _buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoConfirmPayment();
            }
        });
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both must match: only an OK result from the confirm screen closes this one too, which
        // unwinds the payment flow.
        if ((resultCode == Activity.RESULT_OK) &&
            (requestCode == REQUEST_CODE_FINISH_ACTIVITY)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on each resume, including on return from the confirm screen.
        refreshNextButtonState();
    }

    private boolean isValid() {
        String amount = _editAmount.getText().toString();
        boolean ok = _validator.isValid(amount);
        if (ok) {
            // Reset so that a parse failure or a non-positive value leaves it false; a
            // validator-approved text that parses to 0 is therefore rejected.
            ok = false; // Be pessimistic!
            try {
                // Parsing uses the device locale's NumberFormat, which is separate from the
                // AmountFormatter used in gotoConfirmPayment.
                Number number = _formatter.parse(amount);
                if (number.doubleValue() > 0) {
                    ok = true;
                }
            } catch (ParseException fe) {
            }
        }
        return ok;
    }

    private void refreshNextButtonState() {
        boolean isEnabled = isValid();
        _buttonNext.setEnabled(isEnabled);
    }

    private void gotoConfirmPayment() {
        // The click handler itself does no checking, so validity is tested again here before
        // moving on.
        if (isValid()) {
            try {
                BigDecimal amount = AmountFormatter.parse(_editAmount.getText().toString());
                if (BuildConstants.IS_LOG_ENABLED) {
                    Log.d(TAG, "amount: " + amount);
                }
                Intent intent = new Intent(this, ConfirmPaymentActivity.class);


                // BigDecimal.toString keeps the exact digits, and the next screen receives the
                // amount as this string.
                String stringAmount = amount.toString();
                intent.putExtra("Amount", stringAmount);

                Intent callingIntent = getIntent();
                IntentHelper.copyStringExtra(callingIntent, intent, "PersonToPayTo");
                IntentHelper.copyStringExtra(callingIntent, intent, "Currency");
                IntentHelper.copyIntExtra(callingIntent, intent, "PinCode");

                // Started for a result so that an OK from the confirm screen can finish this one
                // through onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_FINISH_ACTIVITY);
            } catch (ParseException fe) {
                // A parse failure is only logged; the screen stays where it is and Next remains
                // enabled.
                Log.e(TAG, "Parse amount failed: " + fe);
            }
        }
    }
}
