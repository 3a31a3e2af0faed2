/*
 * Drives the in-app payment to a driver end to end under Robolectric, through the screens a user
 * would tap, with Phone keeping the activity stack and the local server on port 8089 running. Each
 * test starts a Phone, moves through PIN, card, amount, slide and receipt, and checks titles,
 * field texts, alerts and, over plain HTTP, what the server stored. The private helpers at the end
 * are shared by all tests, and each of them waits through Phone.waitFor, so background requests
 * and stack changes settle before the next step. endProcess after every test resets the process
 * statics, so one test's session or stack cannot leak into the next.
 */
package com.obtania.haxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.haxi.activities.ChatActivity;
import com.obtania.haxi.activities.InboxActivity;
import com.obtania.haxi.activities.MainActivity;
import com.obtania.haxi.activities.PersonDetailActivity;
import com.obtania.haxi.activities.WelcomeActivity;
import com.obtania.haxi.activities.payment.AuthorizeActivity;
import com.obtania.haxi.activities.payment.ConfirmPaymentActivity;
import com.obtania.haxi.activities.payment.CvcHelpActivity;
import com.obtania.haxi.activities.payment.EnterCreditCardDetailsActivity;
import com.obtania.haxi.activities.payment.SelectAmountActivity;
import com.obtania.haxi.activities.payment.ShowReceiptActivity;
import com.obtania.haxi.activities.payment.StartActivity;
import com.obtania.haxi.helpers.AmountFormatter;
import com.obtania.haxi.helpers.AmountValidator;
import com.obtania.haxi.helpers.PayHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying a driver on a phone set to Norwegian (nb-NO), where PayHelper allows paying in NOK.
 * The flow's screens are written to target/pay-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "nb-rNO")
public class PaymentTest {

    /**
     * Runs after each test, passed or failed, taking down the remaining activities and clearing
     * the static singletons that a fresh process would not have.
     */
    @After
    public void endProcess() {
        Phone.endProcess();
    }

    @Test
    public void payWithoutCardFromChat() throws Exception {
        final Phone phone = Phone.startLoggedIn("kari", "kari123");
        // After log in MainActivity is on top; the inbox screen it starts is pushed by
        // Phone.settle inside the next waitFor.
        shadowOf(phone.top()).clickMenuItem(R.id.action_inbox);
        final ListView inbox = (ListView) phone.waitFor(InboxActivity.class).findViewById(android.R.id.list);
        // The list fills from the server in the background, and getChildAt(0) is null on an empty
        // list, so the click waits for a first row.
        phone.waitFor(() -> inbox.getCount() > 0);
        inbox.performItemClick(inbox.getChildAt(0), 0, inbox.getItemIdAtPosition(0));
        final ChatActivity chat = phone.waitFor(ChatActivity.class);
        final ListView messages = (ListView) chat.findViewById(android.R.id.list);
        // Waits for both the messages and a title naming Lars, so the pay button belongs to the
        // chat with that driver.
        phone.waitFor(() -> messages.getCount() > 0 && chat.getTitle().toString().contains("Lars"));
        chat.findViewById(R.id.button_pay).performClick();

        // No card yet (Brand null): a new PIN, confirmed; a wrong confirmation shakes and clears.
        phone.waitFor(StartActivity.class);
        // StartActivity moves on only once time passes on the looper clock; pass(500) runs that
        // delayed work and settles the screen it starts.
        phone.pass(500);
        show(phone, "new-pin");
        // The title gives the PIN screen's mode; kari has no card yet, so a new PIN is asked for.
        assertEquals("New PIN", phone.waitFor(AuthorizeActivity.class).getTitle());
        // After the fourth digit the screen moves to confirmation by itself, which the wait for
        // "Confirm PIN" relies on.
        type(phone, R.id.edit_pin, "1357");
        phone.waitFor(() -> "Confirm PIN".equals(phone.top().getTitle()));
        AuthorizeActivity confirm = phone.top(AuthorizeActivity.class);
        // 1358 differs from the 1357 typed before; the last digit is appended without the idle
        // that type() does, so the checks see the state right after the mismatch, with the shake
        // animation still attached.
        type(phone, R.id.edit_pin, "135");
        EditText pin = (EditText) confirm.findViewById(R.id.edit_pin);
        pin.append("8");
        assertNotNull(pin.getAnimation());
        assertEquals("", pin.getText().toString());
        type(phone, R.id.edit_pin, "1357");

        // Card: save needs all four fields; the Stripe stand-in refuses a bad number in an alert.
        EnterCreditCardDetailsActivity card = phone.waitFor(EnterCreditCardDetailsActivity.class);
        // The server refuses this number on save, as the alert checked below shows.
        type(phone, R.id.edit_card_number, "4242424242424241");
        type(phone, R.id.edit_expiry_month, "12");
        type(phone, R.id.edit_expiry_year, "2039");
        // Save stays disabled while the CVC, the fourth field, is still empty.
        assertFalse(card.findViewById(R.id.button_save).isEnabled());
        type(phone, R.id.edit_cvc, "123");
        show(phone, "card");
        card.findViewById(R.id.button_cvc).performClick();
        phone.waitFor(CvcHelpActivity.class);
        show(phone, "cvc");
        phone.top().findViewById(R.id.button_got_it).performClick();
        // The help screen finished itself; waiting for the card screen lets settle take it off the
        // stack first.
        phone.waitFor(EnterCreditCardDetailsActivity.class).findViewById(R.id.button_save).performClick();
        assertEquals("Your card's number is invalid.", alert(phone));
        ((EditText) card.findViewById(R.id.edit_card_number)).setText("");
        type(phone, R.id.edit_card_number, "5555555555554444");
        card.findViewById(R.id.button_save).performClick();

        // The server holds the typed card; then the amount in the locale's form, the slide, and the receipt of v2 payDriver.
        SelectAmountActivity amount = phone.waitFor(SelectAmountActivity.class);
        // Reads the stored card with kari's token; only brand and last four come back, and 4444
        // matches the end of the number typed.
        HttpURLConnection saved = (HttpURLConnection) new URL("http://localhost:8089/v2/paymentcard").openConnection();
        saved.setRequestProperty("Authorization", "Token key-kari");
        // The \A delimiter makes the Scanner return the whole body as one token.
        assertEquals("{\"Brand\":\"MasterCard\",\"LastFour\":\"4444\"}", new Scanner(saved.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        assertEquals("NOK", text(amount, R.id.text_currency));
        // nb-NO writes decimals with a comma, so 125,50 means 125.50.
        type(phone, R.id.edit_amount, "125,50");
        show(phone, "amount");
        amount.findViewById(R.id.button_next).performClick();
        ConfirmPaymentActivity slide = waitForPayee(phone);
        show(phone, "confirm");
        assertEquals("125,50", text(slide, R.id.text_amount));
        assertEquals("Lars Hansen", text(slide, R.id.text_driver_name));
        ShowReceiptActivity receipt = slideAndWaitForReceipt(phone);
        show(phone, "receipt");
        // Phone.texts lists the visible non-blank texts in view order, so index 0 is the status
        // heading.
        List<String> texts = Phone.texts(receipt.findViewById(R.id.root));
        assertEquals("Payment completed", texts.get(0));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("125,50", "NOK", "Lars Hansen", "lars")));
        assertTrue(text(receipt, R.id.text_reference).startsWith("HX-"));
        assertFalse(text(receipt, R.id.text_payed_at).isEmpty());
        receipt.findViewById(R.id.button_dismiss).performClick();
        // The same ChatActivity instance must come back on top, so the payment screens above it
        // were finished rather than a new chat started.
        assertEquals(chat, phone.waitFor(ChatActivity.class));
    }

    /** Wrong PINs clear and count down the server's retries; none left starts a new PIN. */
    @Test
    public void wrongPinRetriesThenNewPin() {
        // anna already has a card, so paying goes straight to authorizing; her PIN is 1234, as the
        // next test uses.
        final Phone phone = Phone.startLoggedIn("anna", "anna123");
        final AuthorizeActivity authorize = payLars(phone);
        assertEquals("Authorize payment", authorize.getTitle());
        String[] left = { "2 tries left", "1 try left", "0 tries left" };
        for (int i = 0; i < left.length; i++) {
            final String expected = left[i];
            // Types 1110, 1111 and 1112, none of them her PIN; each try waits for the retry count
            // the server sends back.
            type(phone, R.id.edit_pin, "111" + i);
            phone.waitFor(() -> expected.equals(text(authorize, R.id.text_info)));
            assertEquals("", text(authorize, R.id.edit_pin));
        }
        // After the last wrong try the screen stays until time passes.
        assertEquals(authorize, phone.top());
        phone.pass(500);
        // A different activity titled "New PIN" must replace this one, not the same instance
        // retitled.
        phone.waitFor(() -> phone.top() != authorize && "New PIN".equals(phone.top().getTitle()));
    }

    /** A too high amount goes back to the amount, also once the phone has turned; another failure
     *  (here a PIN changed on another phone meanwhile) retries the same payment. The right PIN and
     *  a positive amount go on. */
    @Test
    public void failedPaymentRetries() throws Exception {
        final Phone phone = Phone.startLoggedIn("anna", "anna123");
        payLars(phone);
        type(phone, R.id.edit_pin, "1234");
        SelectAmountActivity amount = phone.waitFor(SelectAmountActivity.class);
        View next = amount.findViewById(R.id.button_next);
        // "0,0" has a valid form, yet Next stays disabled, so the amount must also be above zero.
        type(phone, R.id.edit_amount, "0,0");
        assertFalse(next.isEnabled());
        ((EditText) amount.findViewById(R.id.edit_amount)).setText("");
        // 6000 enables Next; the 5000 limit is only enforced by the server once the slide is done,
        // as the alert shows.
        type(phone, R.id.edit_amount, "6000");
        assertTrue(next.isEnabled());
        next.performClick();
        waitForPayee(phone);
        ShowReceiptActivity receipt = slideAndWaitForReceipt(phone);
        assertEquals("The amount is too high. You can pay at most 5000 NOK.", alert(phone));
        assertEquals("Payment failed", text(receipt, R.id.text_status));
        // Recreated from saved state, the receipt must still lead back to the amount; the returned
        // new instance is used, since the old one is gone.
        receipt = (ShowReceiptActivity) phone.rotate();
        receipt.findViewById(R.id.button_retry).performClick();

        amount = phone.waitFor(SelectAmountActivity.class);
        assertEquals("", text(amount, R.id.edit_amount));
        type(phone, R.id.edit_amount, "100");
        amount.findViewById(R.id.button_next).performClick();
        waitForPayee(phone);
        // Changes the PIN on the server between confirming and sliding, so the payment sent with
        // 1234 is refused with a retry count.
        setPinOnOtherPhone(4321);
        receipt = slideAndWaitForReceipt(phone);
        assertEquals("Wrong PIN. 2 tries left.", alert(phone));
        setPinOnOtherPhone(1234);
        // Retrying after the PIN is set back stays on the same receipt instance, which turns to
        // completed without new screens.
        receipt.findViewById(R.id.button_retry).performClick();
        final ShowReceiptActivity same = receipt;
        phone.waitFor(() -> "Payment completed".equals(text(same, R.id.text_status)));
        assertEquals("100", text(receipt, R.id.text_amount));
    }

    /** Android ends the app in the background while paying; the receipt restored later pays again. */
    @Test
    public void receiptRestoredAfterTheProcessEndedPays() throws Exception {
        final Phone phone = Phone.startLoggedIn("anna", "anna123");
        // The receipt screen is built straight from an intent carrying payee u2, currency, amount
        // and PIN.
        Intent intent = new Intent(App.getInstance(), ShowReceiptActivity.class).putExtra("PersonToPayTo", "u2")
                .putExtra("Currency", "NOK").putExtra("Amount", "100").putExtra("PinCode", 1234);
        final ActivityController<ShowReceiptActivity> paying = Robolectric.buildActivity(ShowReceiptActivity.class, intent);
        final Bundle state = new Bundle();
        // whileServerWaits holds the server class's lock, so the request is sent but not answered
        // while the activity is set up, stopped and its state saved.
        Phone.whileServerWaits(() -> paying.setup().pause().stop().saveInstanceState(state)); // sent, not yet answered
        phone.waitFor(() -> "Payment completed".equals(text(paying.get(), R.id.text_status)));
        paying.destroy();
        Phone.endProcess();
        // Re-runs App's onCreate after the statics were cleared, as a new process would start.
        App.getInstance().onCreate(); // the new process, which Android gives the saved state
        // setup(state) hands the saved bundle to the new instance; it must reach completed by
        // paying again.
        final ShowReceiptActivity restored = Robolectric.buildActivity(ShowReceiptActivity.class, intent).setup(state).get();
        phone.waitFor(() -> "Payment completed".equals(text(restored, R.id.text_status)));
    }

    /** Pay only in Norway and Denmark, in their currency; the pay button's alerts. */
    @Test
    public void regionGate() {
        assertTrue(PayHelper.isPayAvailableForRegion(new Locale("da", "DK")));
        assertFalse(PayHelper.isPayAvailableForRegion(new Locale("sv", "SE")));
        // A language without a country is refused, as sv-SE is.
        assertFalse(PayHelper.isPayAvailableForRegion(new Locale("nb")));
        assertEquals("DKK", PayHelper.getCurrency(new Locale("da", "DK")));
        // Outside Denmark, as with de-DE here, the currency is NOK.
        assertEquals("NOK", PayHelper.getCurrency(new Locale("de", "DE")));

        final Phone phone = Phone.start();
        phone.waitFor(WelcomeActivity.class).findViewById(R.id.button_skip).performClick();
        phone.waitFor(MainActivity.class);
        View pay = openLars(phone);
        pay.performClick();
        // Without log in, the pay button only alerts.
        assertEquals("You need to log in to pay.", alert(phone));
        // The default locale changed after the profile was opened; the same button now alerts
        // about the region, and a newly opened profile hides it.
        Locale.setDefault(new Locale("sv", "SE"));
        pay.performClick();
        assertEquals("Paying is not available in your region.", alert(phone));
        assertEquals(View.GONE, openLars(phone).getVisibility());
    }

    /** Amounts in the locale's form: at most two decimals, no sign or grouping; shown truncated. */
    @Test
    public void amountRules() throws ParseException {
        AmountValidator nb = new AmountValidator();
        // The validator takes nb-NO's comma; ",5" and "0" pass, so positivity is checked
        // elsewhere.
        for (String ok : new String[] { "5", "125,5", "125,50", ",5", "0" }) assertTrue(ok, nb.isValid(ok));
        // Rejected: empty, a point, three decimals, a sign, a space for grouping and a second
        // comma.
        for (String bad : new String[] { "", "125.50", "1,234", "-5", "1 000", "12,5,0" }) assertFalse(bad, nb.isValid(bad));
        // BigDecimal.equals compares scale too, so parse must keep both decimals of 125,50.
        assertEquals(new BigDecimal("125.50"), AmountFormatter.parse("125,50"));
        assertEquals("12", AmountFormatter.format(new BigDecimal("12.00")));
        assertEquals("12,50", AmountFormatter.format(new BigDecimal("12.5")));
        // Format truncates 12.349 to 12,34 rather than rounding to 12,35, and drops all-zero
        // decimals.
        assertEquals("12,34", AmountFormatter.format(new BigDecimal("12.349")));
        assertEquals("1234,50", AmountFormatter.format(new BigDecimal("1234.5")));
        try {
            AmountFormatter.parse("kr 5");
            fail();
        } catch (ParseException expected) {
        }

        // The US validator is built after setDefault, and format follows the default locale at
        // call time.
        Locale.setDefault(Locale.US);
        AmountValidator us = new AmountValidator();
        assertTrue(us.isValid("125.50"));
        assertFalse(us.isValid("125,50"));
        assertFalse(us.isValid("1x5"));
        assertEquals("12.50", AmountFormatter.format(new BigDecimal("12.5")));
    }

    // ----- Steps -----

    /** Opens driver lars's profile (as a tap on him in the list does); returns its pay button. */
    private static View openLars(final Phone phone) {
        // Pushed directly with pid u2, as a tap in the list would start it.
        Activity profile = phone.launch(new Intent(App.getInstance(), PersonDetailActivity.class).putExtra("pid", "u2"));
        final View pay = profile.findViewById(R.id.button_pay);
        // The title turns to lars once the profile has loaded; contentEquals accepts the
        // CharSequence title.
        phone.waitFor(() -> "lars".contentEquals(profile.getTitle()));
        return pay;
    }

    private static AuthorizeActivity payLars(Phone phone) {
        View pay = openLars(phone);
        assertEquals(View.VISIBLE, pay.getVisibility());
        pay.performClick();
        phone.waitFor(StartActivity.class);
        phone.pass(500);
        return phone.waitFor(AuthorizeActivity.class);
    }

    private static ConfirmPaymentActivity waitForPayee(Phone phone) {
        final ConfirmPaymentActivity confirm = phone.waitFor(ConfirmPaymentActivity.class);
        // The root becomes visible when the payee is shown; the idle then runs what was posted
        // after that.
        phone.waitFor(() -> confirm.findViewById(R.id.root).getVisibility() == View.VISIBLE);
        phone.idle();
        return confirm;
    }

    /** Drags the coin halfway (it springs back), then to the end, as a finger would. */
    private static ShowReceiptActivity slideAndWaitForReceipt(final Phone phone) throws Exception {
        Activity confirm = phone.top();
        View coin = confirm.findViewById(R.id.view_coin);
        drag(phone, coin, 0.5f, "slide");
        // After the half drag is released the coin springs back to margin 0, and the confirm
        // screen stays on top.
        assertEquals(0, ((FrameLayout.LayoutParams) coin.getLayoutParams()).leftMargin);
        assertEquals(confirm, phone.top());
        drag(phone, coin, 1f, null);
        final ShowReceiptActivity receipt = phone.waitFor(ShowReceiptActivity.class);
        phone.waitFor(() -> receipt.findViewById(R.id.button_dismiss).getVisibility() == View.VISIBLE);
        return receipt;
    }

    private static void drag(Phone phone, View coin, float part, String screenshot) throws Exception {
        Activity activity = phone.top();
        View slider = activity.findViewById(R.id.root_slider);
        int[] at = new int[2];
        coin.getLocationInWindow(at);
        // Starts at the coin's centre, in window coordinates as the activity's touch dispatch
        // expects.
        float x = at[0] + coin.getWidth() / 2f, y = at[1] + coin.getHeight() / 2f;
        // Free track times part: with a 1000 px slider, 20 px padding on each side and a 160 px
        // coin, (1000 - 40 - 160) * 0.5 gives 400 px, the full drag 800.
        float dx = (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight() - coin.getWidth()) * part;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 16 ms apart, about one per frame, along x only.
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        phone.idle();
        // The screenshot is taken before the release, so it shows the coin mid-drag.
        if (screenshot != null) show(phone, screenshot);
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y, 0));
        phone.idle();
    }

    /** Types into the top screen's field key by key. */
    private static void type(Phone phone, int id, String keys) {
        EditText edit = (EditText) phone.top().findViewById(id);
        // Appends one character at a time, idling after each, so text watchers react to every key;
        // existing text is kept.
        for (char key : keys.toCharArray()) {
            edit.append(String.valueOf(key));
            phone.idle();
        }
    }

    private static String text(Activity activity, int id) {
        // Works for EditText as well, which is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the top screen's alert, returns its message and closes it. */
    private static String alert(Phone phone) {
        final FragmentActivity top = (FragmentActivity) phone.top();
        // The dialog may be committed later, so it waits for the fragment tagged "alert" on the
        // activity that was on top at the call.
        phone.waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("alert") != null);
        DialogFragment alert = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("alert");
        // The message comes from the fragment's arguments, so the dialog must be created with a
        // "message" argument.
        String message = alert.getArguments().getString("message");
        alert.dismiss();
        // Completes the dismissal now, so the next step does not see the old dialog.
        top.getSupportFragmentManager().executePendingTransactions();
        return message;
    }

    private static void show(Phone phone, String name) throws Exception {
        // Writes target/pay-<name>.png and prints its path with the top window's visible texts.
        System.out.println(name + " " + phone.screenshot("pay-" + name) + ": " + Phone.texts(phone.top().getWindow().getDecorView()));
    }

    /** Anna's other phone saves her card with a new PIN on the stand-in server. */
    private static void setPinOnOtherPhone(int pin) throws Exception {
        // PUTs a card with a new PIN using anna's token, as her other phone would; the 200 check
        // makes sure the change is stored before the test goes on.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/v2/paymentcard").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Token key-anna");
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"Token\":\"tok_visa_4242\",\"PinCode\":" + pin + "}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }
}
