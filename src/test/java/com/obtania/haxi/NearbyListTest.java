/*
 * Exercises the nearby list and comment threads end to end as a new user: start, skip the welcome
 * screen, allow location at a point in Oslo, then work the real screens against StandInServer.
 * Tests keep the Phone and current MainActivity in fields, and the helpers read the list from that
 * activity, so _main must be reassigned whenever the screen is recreated. Rows are found by the
 * pid of their NearbyEntity, skipping header rows. reloaded detects a fresh load by comparing the
 * first entity's object identity before and after a step. One test checks KnockoutQueue directly,
 * with no screens.
 */
package com.obtania.haxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.obtania.haxi.activities.ChatActivity;
import com.obtania.haxi.activities.CommentsActivity;
import com.obtania.haxi.activities.CreateShoutoutActivity;
import com.obtania.haxi.activities.LoginActivity;
import com.obtania.haxi.activities.MainActivity;
import com.obtania.haxi.activities.WelcomeActivity;
import com.obtania.haxi.api.interfaces.NearbyEntity;
import com.obtania.haxi.api.v2.entities.Comment;
import com.obtania.haxi.util.KnockoutQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nearby list, posting and deleting a shoutout and comment threads, each
 * tried as a new user would: start, skip the welcome screen, allow location, a fix in Oslo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyListTest {
    /** Karl Johans gate, Oslo. */
    private static final double LAT = 59.9127, LON = 10.7461;
    /**
     * Set by each test at its start; helpers use it to wait and to move between screens.
     */
    private Phone _phone;
    /**
     * The main screen the list helpers read; replaced after a rotation.
     */
    private MainActivity _main;

    @After
    public void endProcess() {
        // Ends the process after each test so storage and activities do not carry over.
        Phone.endProcess();
    }

    @Test
    public void listLoadsOnceLocationIsAllowedAndMergesDriversAndShoutoutsByDistance() throws Exception {
        _phone = Phone.start();
        _phone.waitFor(WelcomeActivity.class).findViewById(R.id.button_skip).performClick();
        _main = _phone.waitFor(MainActivity.class);
        // Before location is allowed the list shows its waiting-for-GPS label instead of rows.
        _phone.waitFor(shows(_main.getString(R.string.nearby_drivers_label_waiting_for_gps)));

        _phone.allowLocation(LAT, LON);
        // Loading is asynchronous after the location arrives; five entities appear at this point.
        _phone.waitFor(() -> pids().size() == 5);
        // Drivers (u) and shoutouts (s) are merged into one list ordered by distance from the
        // user, not grouped by kind.
        assertEquals(Arrays.asList("u2", "s1", "s3", "u3", "s2"), pids());
        _phone.waitFor(shows("Oslo"));
        System.out.println("list " + _phone.screenshot("nearby-list") + ": " + Phone.texts(_main.getWindow().getDecorView()));
        // Child 0 is the header row with the area summary, not an entity.
        assertEquals(Arrays.asList("2", "5 members", "2 new", "Oslo"), Phone.texts(list().getChildAt(0)));
        assertEquals(Arrays.asList("Lars Hansen", "Driving", "Driving in the city centre tonight", "3", "1", "comments", "Close by"),
                Phone.texts(row("u2")));
        // The ad's picture shows, and its loader is let go.
        _phone.waitFor(() -> ((ImageView) row("s3").findViewById(R.id.image_ad)).getDrawable() != null && adLoaders().isEmpty());
    }

    @Test
    public void listReloadsWhenTheUserMovesTwoKilometresOrTapsRefresh() throws Exception {
        startWithList();
        // 1.9 km towards Majorstuen: the list stays as loaded (given a second to change).
        _phone.allowLocation(59.9249, 10.7228);
        // Nothing should change, so this keeps the looper running for one second to give any
        // reload time to happen before checking.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            // The condition holds at once; each pass only lets pending work run, and the sleep
            // spaces the passes out.
            _phone.waitFor(() -> true);
            Thread.sleep(20);
        }
        // 1.9 km is below the two-kilometre threshold, so the Oslo order is kept.
        assertEquals("u2", pids().get(0));
        // Refresh loads it for where the user is now: Kari's shoutout at Majorstuen comes first.
        shadowOf(_main).clickMenuItem(R.id.action_refresh);
        // Refresh reloads for the current location regardless of distance moved.
        _phone.waitFor(() -> pids().get(0).equals("s2"));

        // Far from everyone (Bergen) the list reloads by itself and is empty, with the invite button.
        _phone.allowLocation(60.3913, 5.3221);
        // Moving to Bergen passes the threshold, so the list reloads without a tap and comes back
        // empty.
        _phone.waitFor(shows(_main.getString(R.string.nearby_drivers_text_empty_list)));
        assertTrue(pids().isEmpty());
        assertTrue(Phone.texts(_main.getWindow().getDecorView()).containsAll(Arrays.asList(
                _main.getString(R.string.nearby_drivers_label_sleeping), _main.getString(R.string.nearby_drivers_button_invite))));
    }

    @Test
    public void postingAShoutoutAsksToLogInFirstThenKeepsTo160CharactersAndAddsItToTheList() throws Exception {
        startWithList();
        // Without a login, creating a shoutout opens an alert instead of the form.
        _main.findViewById(R.id.image_button_create_shoutout).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert's message is the title string resource.
        assertEquals(_main.getString(R.string.nearby_shoutouts_alert_needs_to_log_in_title), shadowOf(alert).getMessage());
        // The positive button leads to the login screen that signIn fills in.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After login the main screen comes back with its list loaded again.
        reloaded(this::signIn);

        _main.findViewById(R.id.image_button_create_shoutout).performClick();
        CreateShoutoutActivity create = _phone.waitFor(CreateShoutoutActivity.class);
        final View save = create.findViewById(R.id.button_save);
        final EditText edit = (EditText) create.findViewById(R.id.edit_description);
        TextView counter = (TextView) create.findViewById(R.id.text_num_characters);
        // 160 characters is the limit and still valid; the save button is enabled after a short
        // wait.
        edit.setText(repeat('x', 160));
        _phone.waitFor(save::isEnabled);
        assertEquals("160/160", counter.getText().toString());
        // One over the limit: the counter shows 161/160 in red and save is disabled at once.
        edit.setText(repeat('x', 161));
        assertEquals("161/160", counter.getText().toString());
        assertEquals(create.getResources().getColor(R.color.Red), counter.getCurrentTextColor());
        assertFalse(save.isEnabled());
        // Whitespace only also keeps save disabled.
        edit.setText("   ");
        assertFalse(save.isEnabled());

        // Express writes a text with the place name the geocoder found for the fix.
        final View express = create.findViewById(R.id.button_express), clear = create.findViewById(R.id.button_clear);
        // The place name comes from the geocoder later, so this presses express, or clear when
        // express is hidden, and idles a second until the full text appears.
        _phone.waitFor(() -> {
            (express.getVisibility() == View.VISIBLE ? express : clear).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return edit.getText().toString().equals("I need a ride from Sentrum");
        });
        assertEquals("26/160", counter.getText().toString());
        System.out.println("create " + _phone.screenshot("create-shoutout") + ": " + Phone.texts(create.getWindow().getDecorView()));
        // Saving returns to the main screen, which reloads its list.
        reloaded(save::performClick);
        assertEquals(6, pids().size());
        // Position 0 is the header, so position 1 is the nearest entity, the new shoutout at the
        // user's own location.
        assertEquals("I need a ride from Sentrum", ((NearbyEntity) list().getItemAtPosition(1)).getText());
    }

    @Test
    public void ownShoutoutIsDeletedByLongPressAndItsThreadIsGone() throws Exception {
        startWithList();
        reloaded(this::logIn);
        // Only anna's own shoutout s1 gets a context menu; a driver row and another user's
        // shoutout do not.
        assertFalse(longPress("u2"));
        assertFalse(longPress("s2"));
        assertTrue(longPress("s1"));
        // Item 0 of the menu deletes; the list drops s1 without a reload.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Arrays.asList("u2", "s3", "u3", "s2"), pids());

        // The server no longer has it: its thread answers 410 and the reply row goes away.
        final CommentsActivity comments = (CommentsActivity) _phone.launch(
                new Intent(App.getInstance(), CommentsActivity.class).putExtra("ThreadReference", "shoutout:s1"));
        // The thread answers 410, so the reply row is hidden.
        _phone.waitFor(() -> comments.findViewById(R.id.root_message).getVisibility() == View.GONE);
        assertEquals(View.GONE, comments.findViewById(R.id.view_container).getVisibility());
    }

    @Test
    public void shoutoutThreadTakesAndDropsRepliesAndTheListShowsItsCount() throws Exception {
        startWithList();
        reloaded(this::logIn);
        // openThread returns only once the thread and its replies have loaded.
        final CommentsActivity comments = openThread("s1");
        assertEquals("shoutout:s1", comments.getIntent().getStringExtra("ThreadReference"));
        assertEquals(Arrays.asList("Anna Berg", "Need a ride from Oslo S to Gardermoen at six"),
                Phone.texts(comments.findViewById(R.id.view_container)).subList(0, 2));
        assertEquals(Arrays.asList("I can take you, 350 kr?", "Sounds good, sending you a message"), replies(comments));
        // The map is tagged with the shoutout's position built from floats, so it matches only if
        // the code stores it the same way.
        assertEquals(new LatLng(59.9109f, 10.7521f), comments.findViewById(R.id.map).getTag());
        // A shoutout thread never offers chat, even when logged in.
        assertFalse(shadowOf(comments).getOptionsMenu().findItem(R.id.action_chat).isVisible());

        ((EditText) comments.findViewById(R.id.edit_message)).setText("On my way");
        comments.findViewById(R.id.button_send).performClick();
        // The new reply shows after the server accepts it.
        _phone.waitFor(() -> replies(comments).size() == 3);
        System.out.println("comments " + _phone.screenshot("comments") + ": " + Phone.texts(comments.getWindow().getDecorView()));

        ListView replies = (ListView) comments.findViewById(android.R.id.list);
        // The first reply is not anna's, so no menu opens; the second is hers.
        assertFalse(replies.showContextMenuForChild(child(replies, 0)));
        assertTrue(replies.showContextMenuForChild(child(replies, 1)));
        // Deleting leaves two replies, with the new one second.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Arrays.asList("I can take you, 350 kr?", "On my way"), replies(comments));

        _phone.back();
        _phone.top(MainActivity.class);
        // Back on the main screen, the row's count follows the thread: 3 replies minus 1 gives 2.
        assertEquals("2", ((TextView) row("s1").findViewById(R.id.text_num_comments)).getText().toString());

        // Turned, the main screen still takes the thread's new count.
        _main = (MainActivity) _phone.rotate();
        // The recreated screen loads its list again.
        _phone.waitFor(() -> pids().size() == 5);
        final CommentsActivity again = openThread("s1");
        ((EditText) again.findViewById(R.id.edit_message)).setText("See you there");
        again.findViewById(R.id.button_send).performClick();
        _phone.waitFor(() -> replies(again).size() == 3);
        _phone.back();
        // The count reaches the recreated screen too: 2 plus 1 gives 3.
        assertEquals("3", ((TextView) row("s1").findViewById(R.id.text_num_comments)).getText().toString());
    }

    @Test
    public void driverThreadOffersChatOnlyWhenLoggedIn() throws Exception {
        startWithList();
        CommentsActivity comments = openThread("u2");
        assertEquals("user:u2", comments.getIntent().getStringExtra("ThreadReference"));
        List<String> top = Phone.texts(comments.findViewById(R.id.view_container));
        assertEquals(Arrays.asList("Lars Hansen", "Driving in the city centre tonight"), top.subList(0, 2));
        // The third text holds a time that changes, so only its start is checked.
        assertTrue(top.get(2).startsWith("Available until "));
        assertEquals(Arrays.asList("Very friendly driver!"), replies(comments));
        // Logged out, the driver thread hides chat.
        assertFalse(shadowOf(comments).getOptionsMenu().findItem(R.id.action_chat).isVisible());
        ((EditText) comments.findViewById(R.id.edit_message)).setText("Hello");
        comments.findViewById(R.id.button_send).performClick();
        // Sending while logged out asks the user to log in instead of posting.
        assertEquals(comments.getString(R.string.comments_alert_needs_to_log_in_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        _phone.back();

        reloaded(this::logIn);
        comments = openThread("u2");
        // Logged in, a driver thread offers chat, which opens ChatActivity.
        assertTrue(shadowOf(comments).getOptionsMenu().findItem(R.id.action_chat).isVisible());
        shadowOf(comments).clickMenuItem(R.id.action_chat);
        _phone.waitFor(ChatActivity.class);
    }

    @Test
    public void pendingRequestsQueueDropsAllUpToAnEqualItem() {
        KnockoutQueue<String> queue = new KnockoutQueue<>();
        for (String item : new String[] { "a", "b", "c" }) queue.add(item);
        // A new String is equal but not the same object, so remove must match by equals; it drops
        // "a" and "b".
        assertTrue(queue.remove(new String("b"))); // equal, not the same object
        Iterator<String> left = queue.getItems();
        assertEquals("c", left.next());
        assertFalse(left.hasNext());
        // "a" was already dropped by the earlier remove, so it is not found.
        assertFalse(queue.remove("a"));
    }

    // ----- Steps -----

    /** A new user's start: welcome skipped, location allowed with a fix in Oslo, the list loaded. */
    private void startWithList() {
        _phone = Phone.start();
        _phone.waitFor(WelcomeActivity.class).findViewById(R.id.button_skip).performClick();
        _main = _phone.waitFor(MainActivity.class);
        _phone.allowLocation(LAT, LON);
        // Five entities mark the first load finished.
        _phone.waitFor(() -> pids().size() == 5);
    }

    /** Logs in as anna through the menu and the login screen. */
    private void logIn() {
        _phone.logIn("anna", "anna123");
    }

    private void signIn() {
        // Waits because the login screen is opened by the alert's button.
        LoginActivity login = _phone.waitFor(LoginActivity.class);
        ((EditText) login.findViewById(R.id.text_username)).setText("anna");
        ((EditText) login.findViewById(R.id.text_password)).setText("anna123");
        login.findViewById(R.id.button_login).performClick();
    }

    /** Does the step and waits until the main screen is back with its list loaded anew. */
    private void reloaded(Runnable step) {
        // Loaded entities are new objects, so the one held here differs from the item at position
        // 1 after a reload.
        final Object first = list().getItemAtPosition(1);
        step.run();
        // Both checks are needed: the list may not change until the main screen is back on top.
        _phone.waitFor(() -> _phone.top() == _main && list().getItemAtPosition(1) != first);
    }

    private CommentsActivity openThread(String pid) {
        View row = row(pid);
        // The position includes the header rows, which performItemClick expects.
        int position = list().getPositionForView(row);
        list().performItemClick(row, position, list().getItemIdAtPosition(position));
        final CommentsActivity comments = _phone.waitFor(CommentsActivity.class);
        // Waits for at least one reply, so openThread can only be used on threads that have
        // replies.
        _phone.waitFor(() -> comments.findViewById(R.id.view_container).getVisibility() == View.VISIBLE
                && !replies(comments).isEmpty());
        return comments;
    }

    /** Long-presses the row; true when a context menu opened. */
    private boolean longPress(String pid) {
        // showContextMenuForChild returns false when the row registers no menu.
        return list().showContextMenuForChild(row(pid));
    }

    // ----- Reading the screens -----

    private ListView list() {
        return (ListView) _main.findViewById(android.R.id.list);
    }

    /** The pids of the list's rows, in order. */
    private List<String> pids() {
        List<String> pids = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            Object item = list().getItemAtPosition(i);
            // Header rows are not entities and are skipped, so indexes here exclude headers.
            if (item instanceof NearbyEntity) pids.add(((NearbyEntity) item).getPid());
        }
        return pids;
    }

    private View row(String pid) {
        // Adds the header count to turn an entity index into a list position; an unknown pid gives
        // index -1.
        return child(list(), pids().indexOf(pid) + list().getHeaderViewsCount());
    }

    /** The list's row at the position, scrolled into view. */
    private static View child(ListView list, int position) {
        // Scrolls the position into view, then measures and lays out at the current size so its
        // child view exists now.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Child views are indexed from the first visible row, not from the list's start.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The ad pictures still loading (the list fragment keeps each loader while it works). */
    private List<?> adLoaders() {
        // Idling first lets loaders that finished in this batch remove themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso hands over in batches
        // Reads the list fragment's private loader list by reflection.
        return ReflectionHelpers.getField(_main.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "_listAdLoadingTargets");
    }

    private static List<String> replies(CommentsActivity comments) {
        ListView list = (ListView) comments.findViewById(android.R.id.list);
        List<String> replies = new ArrayList<>();
        // Every item in a thread list is a Comment; its message is the reply text.
        for (int i = 0; i < list.getCount(); i++) replies.add(((Comment) list.getItemAtPosition(i)).message);
        return replies;
    }

    private Callable<Boolean> shows(final String text) {
        // Reads the screen each time it is called, so waitFor can poll it.
        return () -> Phone.texts(_main.getWindow().getDecorView()).contains(text);
    }

    private static String repeat(char c, int n) {
        // Builds a string of n copies of c; used for the length limit checks.
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
