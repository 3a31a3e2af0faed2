/*
 * Shows one person's details by hosting a PersonDetailFragment, with a zoomable full-screen photo
 * that can be laid over it. onCreate takes the person id from a notification's "reference" extra
 * or from a plain "pid" extra, and passes it to the fragment under "pid". The fragment is added
 * only on first creation. showFullscreenImage and hideFullscreenImage switch the photo view and
 * the action bar together, and onBackPressed closes the photo before it leaves the screen.
 */
package com.obtania.haxi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.R;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.ViewCalculator;
import com.obtania.haxi.push.StatusNotificationHandler;

import uk.co.senab.photoview.PhotoView;

public class PersonDetailActivity extends BaseScreenTrackingActivity {

    /**
     * Intent extra holding the text to use as the screen title; when it is absent the default
     * activity title stays.
     */
    public static final String ARGUMENT_PERSON_USERNAME_IN_TITLE = "title";

    private static final String TAG = PersonDetailActivity.class.getSimpleName();
    private static final int FULLSCREEN_IMAGE_WIDTH_AND_HEIGHT_IN_DIP = 512;

    private PhotoView _viewFullscreenImage;
    private ImageLoader _imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because window features cannot be requested once
        // content is set; overlay mode lets the action bar float over the layout, so hiding it for
        // the full-screen photo does not resize the content.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_person_detail);
        _viewFullscreenImage = (PhotoView) findViewById(R.id.view_fullscreen_photo);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        _imageLoader = new ImageLoader(getApplicationContext());

        Intent intent=getIntent();
        String usernameInTitle = intent.getStringExtra(ARGUMENT_PERSON_USERNAME_IN_TITLE);
        if (usernameInTitle != null) {
            setTitle(usernameInTitle);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            String personPid;
            // A "reference" extra marks a launch from a status notification, so that notification
            // is dismissed here; the same extra is checked again for Up navigation.
            if (intent.hasExtra("reference")) {
                personPid = intent.getStringExtra("reference");
                new StatusNotificationHandler().cancelStatusNotification(this, 5);
            }
            else{
                personPid = intent.getStringExtra("pid");
            }
            if (BuildConstants.IS_LOG_ENABLED) { Log.d(TAG, "PersonPid: " + personPid); }

            Bundle args = new Bundle();
            args.putString("pid", personPid);

            PersonDetailFragment fragment = new PersonDetailFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.person_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            case android.R.id.home:
                final boolean hasStartedFromNotification = getIntent().hasExtra("reference");
                // When opened from a notification with nothing beneath it in the task, a plain
                // finish would leave the app, so a new task stack ending in MainActivity is
                // started instead.
                if (hasStartedFromNotification && isTaskRoot()) {
                    Intent upIntent = new Intent(this, MainActivity.class);
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                }
                else {
                    finish();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed(){
        // Back first closes the full-screen photo if it is showing, and leaves the screen only
        // otherwise.
        if (_viewFullscreenImage.getVisibility() == View.VISIBLE) {
            hideFullscreenImage();
        }
        else {
            super.onBackPressed();
        }
    }

    public void showFullscreenImage(String imagePath, ImageView thumb){
        // Hide the Action Bar.
        ActionBar actionBar = getActionBar();
        actionBar.hide();

        _viewFullscreenImage.setVisibility(View.VISIBLE);

        int widthAndHeightInPixels = ViewCalculator.convertDipToPixels(this, FULLSCREEN_IMAGE_WIDTH_AND_HEIGHT_IN_DIP);
        // The thumbnail's current drawable is shown as the placeholder, so the view shows the
        // small image until the larger one arrives.
        Drawable placeholder = thumb.getDrawable();
        _imageLoader.loadResizedImage(imagePath, _viewFullscreenImage, widthAndHeightInPixels, widthAndHeightInPixels, placeholder);
    }

    private void hideFullscreenImage() {
        ActionBar actionBar = getActionBar();
        actionBar.show();
        _viewFullscreenImage.setVisibility(View.GONE);
        _viewFullscreenImage.setImageDrawable(null); // clear so the previous image doesn't flash next time it's shown
    }
}
