/*
 * Drives the inbox and chat screens in Robolectric against a local HTTP server, and acts for the
 * other users by posting to that server with their own auth keys. Each UI test starts a logged-in
 * phone, seeds server state through post, message or uploadPhoto, then clicks through the
 * activities and waits on row counts or shown texts. Two tests switch the default locale to decide
 * whether the pay button shows, so endProcess puts back the locale captured when the instance was
 * created and then ends the simulated process. The last test checks MessageSerializer's choice of
 * message class with plain Gson, with no phone and no server.
 */
package com.obtania.haxi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obtania.haxi.activities.ChatActivity;
import com.obtania.haxi.activities.InboxActivity;
import com.obtania.haxi.activities.payment.StartActivity;
import com.obtania.haxi.api.request.MessageSerializer;
import com.obtania.haxi.api.v2.entities.BaseMessage;
import com.obtania.haxi.api.v2.entities.MessageWithDeal;
import com.obtania.haxi.api.v2.entities.MessageWithPay;
import com.obtania.haxi.api.v2.entities.MessageWithText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inbox and chat as anna uses them from the start, while ingrid (and lars) write
 * through the stand-in server's v2 API as their own phones would; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp") // a phone tall enough to show a whole conversation
public class ChatTest {

    /**
     * Captured when each test instance is built, before any test changes the default. Restoring it
     * keeps nb_NO from one test out of the next, where an en_US test expects Send in place of the
     * pay button.
     */
    private final Locale _locale = Locale.getDefault();

    @After
    public void endProcess() {
        Locale.setDefault(_locale);
        Phone.endProcess();
    }

    /** POSTs JSON to the stand-in server's v2 API as the user with this key, as that user's phone would. */
    static void post(String key, String path, String json) throws Exception {
        // A new connection for every call. Turning on output makes HttpURLConnection send the body
        // as a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/v2" + path).openConnection();
        c.setDoOutput(true);
        // The Token header carries the acting user's key, so the server records the write as that
        // user's and not as the logged-in phone user's.
        c.setRequestProperty("Authorization", "Token " + key);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test at the seeding step, not later inside a UI wait
        // that would only time out.
        assertEquals(200, c.getResponseCode());
    }

    static void message(String key, String toPid, String text) throws Exception {
        // The JSON is built by plain concatenation with no escaping, so callers pass only pids and
        // texts without quotes or backslashes.
        post(key, "/messages", "{\"ToUserId\":\"" + toPid + "\",\"Text\":\"" + text + "\"}");
    }

    /** The user with this key sets a profile picture (v1 updateprofilepicture, multipart). */
    private static void uploadPhoto(String key) throws Exception {
        // A 40x40 bitmap filled with one opaque colour, encoded as PNG, where the quality argument
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The v1 upload takes the key as a form field rather than an Authorization header.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/v1/?updateprofilepicture").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        try (OutputStream out = c.getOutputStream()) {
            // The multipart body is written by hand. The boundary B must match the Content-Type
            // header: first the authkey part, then the file part's header, then the raw PNG bytes,
            // then the closing "--B--".
            out.write(("--B\r\nContent-Disposition: form-data; name=\"authkey\"\r\n\r\n" + key + "\r\n--B\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            out.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** Lets 250 ms pass on the clock (Picasso hands its results over in delayed batches). */
    private static boolean later() {
        // Advances the paused main looper's clock by 250 ms and runs the tasks that fall due.
        // Returning true lets it sit inside an && chain, so in a waitFor condition the clock moves
        // once per poll, and only after the checks before it pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return true;
    }

    static int rows(ListView list) {
        // The unwrapped adapter's count leaves out header and footer views, so it is the number of
        // message rows. The cast holds only while the list has a header or footer, which makes
        // ListView wrap its adapter.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the chat with ingrid as a profile's chat button does and waits until it has loaded. */
    private static ChatActivity openChatWithIngrid(Phone phone, int numMessages) {
        // The chat takes the other user's pid and the title to show from these extras, as in the
        // inbox test, where the title comes from the clicked row.
        phone.launch(new Intent(App.getInstance(), ChatActivity.class).putExtra("pid", "u3").putExtra("title", "Ingrid Dahl"));
        ChatActivity chat = phone.top(ChatActivity.class);
        ListView list = chat.findViewById(android.R.id.list);
        // The caller must give the exact row count the conversation will reach, or the wait never
        // ends.
        phone.waitFor(() -> rows(list) == numMessages);
        return chat;
    }

    private static void assertDealButtons(ChatActivity chat, boolean acceptAndDecline, boolean compose) {
        // Accept and decline are always expected to share one state. Compose is checked on its
        // own.
        assertEquals(acceptAndDecline, chat.findViewById(R.id.button_accept_deal).isEnabled());
        assertEquals(acceptAndDecline, chat.findViewById(R.id.button_decline_deal).isEnabled());
        assertEquals(compose, chat.findViewById(R.id.button_compose_deal).isEnabled());
    }

    @Test
    public void inboxShowsNewestMessagePerPersonOpensChatAndReloadsAfterSending() throws Exception {
        Phone phone = Phone.startLoggedIn("anna", "anna123");
        // The picture is uploaded before the inbox opens, so the first row has an image to load.
        uploadPhoto("key-ingrid");
        // Sent in this order so that key-ingrid's message is the newest, which puts that
        // conversation in the first row.
        message("key-lars", "u1", "Are you still looking for a ride?");
        message("key-ingrid", "u1", "I am at the entrance");

        shadowOf(phone.top()).clickMenuItem(R.id.action_inbox);
        ListView list = phone.waitFor(InboxActivity.class).findViewById(android.R.id.list);
        // Waits for two rows, then advances the clock, then checks that the first row's picture
        // drawable has arrived.
        phone.waitFor(() -> list.getChildCount() == 2 && later()
                && ((ImageView) list.getChildAt(0).findViewById(R.id.image_profile)).getDrawable() != null);
        phone.screenshot("chat-inbox");
        View ingrid = list.getChildAt(0);
        assertEquals("Ingrid Dahl", text(ingrid, R.id.text_name));
        assertEquals("I am at the entrance", text(ingrid, R.id.text_message));
        // Only checked for being non-empty, since the shown time depends on the clock.
        assertFalse(text(ingrid, R.id.text_time).isEmpty());
        assertEquals("Lars Hansen", text(list.getChildAt(1), R.id.text_name));

        list.performItemClick(ingrid, 0, 0);
        ChatActivity chat = phone.waitFor(ChatActivity.class);
        ListView messages = chat.findViewById(android.R.id.list);
        phone.waitFor(() -> rows(messages) == 4);
        assertEquals("Ingrid Dahl", chat.getTitle().toString());
        // Not a pay region (the locale is en_US): Send takes the pay button's place.
        assertEquals(View.GONE, chat.findViewById(R.id.button_pay).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.button_send).getVisibility());

        ((EditText) chat.findViewById(R.id.edit_message)).setText("Coming now");
        chat.findViewById(R.id.button_send).performClick();
        phone.waitFor(() -> rows(messages) == 5);
        phone.back();
        // Back in the inbox, the list is reloaded. The newest message is now the user's own, shown
        // with the "You: " prefix.
        phone.waitFor(() -> "You: Coming now".equals(text(list.getChildAt(0), R.id.text_message)));
        // Sending adds no conversation: there are still two rows.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void chatSendsTextsAndDealsShowsPaymentsAndReloadsOnPush() throws Exception {
        Locale.setDefault(new Locale("nb", "NO")); // a region PayHelper allows paying in
        // Records the shadow of every MediaPlayer created, so the sounds can be counted and their
        // final state checked later.
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        Phone phone = Phone.startLoggedIn("anna", "anna123");
        // A payment to u3 made through the API before the inbox opens, so the conversation already
        // holds a payment row.
        post("key-anna", "/payments", "{\"RecipientPid\":\"u3\",\"CurrencyCode\":\"NOK\",\"Amount\":350,\"PinCode\":1234}");

        shadowOf(phone.top()).clickMenuItem(R.id.action_inbox);
        ListView inbox = phone.waitFor(InboxActivity.class).findViewById(android.R.id.list);
        phone.waitFor(() -> inbox.getChildCount() == 1);
        inbox.performItemClick(inbox.getChildAt(0), 0, 0);
        final ChatActivity chat = phone.waitFor(ChatActivity.class);
        final ListView list = chat.findViewById(android.R.id.list);
        phone.waitFor(() -> rows(list) == 4);
        // Oldest at the top, newest (the payment row) at the bottom.
        List<String> texts = Phone.texts(list);
        assertTrue(texts.toString(), texts.indexOf("Hi! I saw your comment. Where do we meet?") < texts.indexOf("\uD83D\uDCB0 350.00 NOK \uD83D\uDE3C"));
        // The payment row shows its amount and currency as separate texts, and the currency comes
        // right after the amount in Phone.texts order.
        assertTrue(texts.toString(), texts.indexOf("\uD83D\uDCB0 350.00 NOK \uD83D\uDE3C") < texts.indexOf("350"));
        assertEquals("NOK", texts.get(texts.indexOf("350") + 1));
        View pay = chat.findViewById(R.id.button_pay);
        View send = chat.findViewById(R.id.button_send);
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertEquals(View.GONE, send.getVisibility());

        EditText edit = chat.findViewById(R.id.edit_message);
        edit.setText("See you at six");
        // Typing text hides the pay button, and Send takes its place.
        assertEquals(View.GONE, pay.getVisibility());
        assertTrue(send.isEnabled());
        send.performClick();
        // Waits for both the new row and the cleared input, so the next step starts from an empty
        // field.
        phone.waitFor(() -> rows(list) == 5 && edit.length() == 0);
        List<String> afterSend = Phone.texts(list);
        assertEquals("See you at six", afterSend.get(afterSend.size() - 2)); // above the footer's time

        // Accepting the open 350 NOK offer adds an accepted-deal row with the same amount.
        chat.findViewById(R.id.button_accept_deal).performClick();
        phone.waitFor(() -> Phone.texts(list).contains("\uD83D\uDC4D 350.00 NOK \uD83D\uDE38"));

        chat.findViewById(R.id.button_compose_deal).performClick();
        // Compose only prefills the "DEAL " prefix. The appended amount then makes the sent text
        // an offer of 200.00 NOK.
        assertEquals("DEAL ", edit.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS); // still a text keyboard
        edit.append("200");
        send.performClick();
        phone.waitFor(() -> Phone.texts(list).contains("\uD83D\uDCB0 200.00 NOK \uD83D\uDE3C"));

        // Ingrid declines on her phone; her push reloads the open conversation.
        message("key-ingrid", "u1", "NO");
        PushTest.push("Ingrid Dahl: NO", 6, "u3");
        phone.waitFor(() -> Phone.texts(list).contains("\uD83D\uDC4E 200.00 NOK \uD83D\uDE3F"));
        phone.screenshot("chat-deals-and-pay");
        // The two deals sent and the push each played the sound; each player is released once played.
        phone.pass(1000);
        // Three players: the accept, the new offer and the push.
        assertEquals(3, sounds.size());
        for (ShadowMediaPlayer sound : sounds) assertEquals(ShadowMediaPlayer.State.END, sound.getState());

        // Pay passes the other user's pid and the currency of the nb_NO region to the payment
        // start screen.
        pay.performClick();
        Intent payment = phone.waitFor(StartActivity.class).getIntent();
        assertEquals("u3", payment.getStringExtra("PersonToPayTo"));
        assertEquals("NOK", payment.getStringExtra("Currency"));
    }

    @Test
    public void payOpensBeforeTheOtherPersonHasLoaded() throws Exception {
        Locale.setDefault(new Locale("nb", "NO"));
        Phone phone = Phone.startLoggedIn("anna", "anna123");
        // Launched with a pid and no title, with pay clicked inside the runnable given to
        // Phone.whileServerWaits. The payment intent then can rely only on the pid extra.
        Phone.whileServerWaits(() -> {
            phone.launch(new Intent(App.getInstance(), ChatActivity.class).putExtra("pid", "u3"));
            phone.top().findViewById(R.id.button_pay).performClick();
        });
        assertEquals("u3", phone.waitFor(StartActivity.class).getIntent().getStringExtra("PersonToPayTo"));
    }

    @Test
    public void dealActionsFollowTheNewestDealOnly() throws Exception {
        Phone phone = Phone.startLoggedIn("anna", "anna123");
        // Ingrid's open offer is the newest deal: it may be accepted or declined, and a counter-offer made.
        ChatActivity chat = openChatWithIngrid(phone, 3);
        assertDealButtons(chat, true, true);
        EditText edit = chat.findViewById(R.id.edit_message);
        // Text of spaces alone counts as empty, so Send stays off.
        edit.setText("   ");
        assertFalse(chat.findViewById(R.id.button_send).isEnabled());
        // Sending "OK" while an offer is open accepts it, as the accepted-deal row awaited below
        // shows.
        edit.setText("OK");
        chat.findViewById(R.id.button_send).performClick();
        assertFalse(chat.findViewById(R.id.button_send).isEnabled()); // nothing more while sending
        assertDealButtons(chat, false, false);
        phone.waitFor(() -> Phone.texts(chat.findViewById(android.R.id.list)).contains("\uD83D\uDC4D 350.00 NOK \uD83D\uDE38"));
        phone.back();

        // A text after an offer does not hide it: the newest deal counts, not the newest message.
        message("key-ingrid", "u1", "DEAL 300");
        message("key-anna", "u3", "Let me think");
        assertDealButtons(openChatWithIngrid(phone, 5), true, true);
        phone.back();

        // Anna's own offer waits for ingrid: no answer to it and no new offer from anna.
        message("key-anna", "u3", "DEAL 250");
        assertDealButtons(openChatWithIngrid(phone, 6), false, false);
        phone.back();

        message("key-ingrid", "u1", "OK");
        // Once the other user has answered the user's own offer, nothing is left to accept or
        // decline, but a new offer may be made.
        assertDealButtons(openChatWithIngrid(phone, 6), false, true);
    }

    @Test
    public void messageTypeChoosesTheMessageClass() {
        // MessageSerializer, registered for BaseMessage, picks the concrete class from the
        // MessageType field on reading and writes a message back through that class.
        Gson gson = new GsonBuilder().registerTypeAdapter(BaseMessage.class, new MessageSerializer()).create();
        BaseMessage deal = gson.fromJson("{\"MessageType\":\"deal\",\"Details\":{\"State\":\"Offered\",\"Amount\":350,\"Currency\":{\"Code\":\"NOK\"}}}", BaseMessage.class);
        assertTrue(deal instanceof MessageWithDeal && deal.isDeal());
        assertEquals(new BigDecimal(350), ((MessageWithDeal) deal).deal.amount);
        assertTrue(((MessageWithDeal) deal).deal.isOffered());
        // "Pay" is capitalised where the deal case used "deal", so both spellings must lead to
        // their classes.
        BaseMessage pay = gson.fromJson("{\"MessageType\":\"Pay\",\"Details\":{\"Amount\":12.5,\"Currency\":{\"Code\":\"DKK\"}}}", BaseMessage.class);
        assertTrue(pay instanceof MessageWithPay && pay.isPay());
        assertEquals("DKK", ((MessageWithPay) pay).pay.currency.toString());
        // An explicit Text type, a missing type and an unknown type all fall back to
        // MessageWithText.
        for (String json : new String[] { "{\"MessageType\":\"Text\",\"Text\":\"Hi\"}", "{\"Text\":\"Hi\"}", "{\"MessageType\":\"Sticker\",\"Text\":\"Hi\"}" }) {
            BaseMessage text = gson.fromJson(json, BaseMessage.class);
            assertTrue(json, text instanceof MessageWithText && !text.isDeal() && !text.isPay());
            assertEquals("Hi", text.text);
            assertTrue(gson.toJson(text, BaseMessage.class).contains("\"Text\":\"Hi\"")); // written back as its own class
        }
    }
}
