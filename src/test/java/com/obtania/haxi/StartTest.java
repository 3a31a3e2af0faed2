package com.obtania.haxi;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obtania.haxi.activities.EditProfileActivity;
import com.obtania.haxi.activities.LoginActivity;
import com.obtania.haxi.activities.MainActivity;
import com.obtania.haxi.activities.WelcomeActivity;
import com.obtania.haxi.activities.WelcomeNewUserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/**
 * The start, as the README's start command runs it: App, then MainActivity; on a first run
 * WelcomeActivity shows first. Each screen is written to target/start-*.png and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void endProcess() {
        Phone.endProcess();
    }

    private static void show(Phone phone, String name) throws Exception {
        System.out.println(name + " " + phone.screenshot("start-" + name) + ": " + Phone.texts(phone.top().getWindow().getDecorView()));
    }

    @Test
    public void firstRunShowsWelcomeThenSkipLeavesMain() throws Exception {
        Phone phone = Phone.start();
        WelcomeActivity welcome = phone.waitFor(WelcomeActivity.class);
        show(phone, "welcome");

        welcome.findViewById(R.id.button_skip).performClick();
        MainActivity main = phone.waitFor(MainActivity.class);
        // The user allows location and the phone has a fix in Oslo: the nearby list loads.
        phone.allowLocation(59.9127, 10.7461);
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        final View statistics = main.findViewById(R.id.root_statistics);
        phone.waitFor(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()
                && statistics.getVisibility() == View.VISIBLE);
        // The ad's picture comes from the server and is handed to the screen after a short delay.
        phone.waitFor(() -> {
            phone.pass(50);
            android.widget.ImageView ad = (android.widget.ImageView) main.findViewById(R.id.image_ad);
            return ad != null && ad.getDrawable() != null;
        });
        show(phone, "main");

        // A second start goes straight to MainActivity.
        phone.launch(new android.content.Intent(App.getInstance(), MainActivity.class));
        phone.idle();
        phone.settle();
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void loginOrRegisterOpensLogin() {
        Phone phone = Phone.start();
        phone.waitFor(WelcomeActivity.class).findViewById(R.id.button_login_or_register).performClick();
        phone.waitFor(LoginActivity.class);
    }

    /** WelcomeNewUserActivity, opened as LoginActivity opens it for a new user once logged in. */
    @Test
    public void newUserWelcomeSkipsOrEditsProfile() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor(WelcomeActivity.class).findViewById(R.id.button_login_or_register).performClick();
        LoginActivity login = phone.waitFor(LoginActivity.class);
        ((EditText) login.findViewById(R.id.text_username)).setText("anna");
        ((EditText) login.findViewById(R.id.text_password)).setText("anna123");
        login.findViewById(R.id.button_login).performClick();
        phone.waitFor(MainActivity.class);

        Intent welcomeNewUser = new Intent(login, WelcomeNewUserActivity.class);
        phone.launch(welcomeNewUser).findViewById(R.id.button_skip).performClick();
        phone.waitFor(MainActivity.class);

        phone.launch(welcomeNewUser);
        show(phone, "welcome-new-user");
        phone.top().findViewById(R.id.button_edit_profile).performClick();
        phone.waitFor(EditProfileActivity.class);
        phone.back();
        phone.waitFor(MainActivity.class);
    }
}
