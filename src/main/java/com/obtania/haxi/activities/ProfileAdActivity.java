/*
 * Shows a profile ad image for the stored person and lets the user share it to another app.
 * onCreate wires the skip and share buttons and builds a Picasso Target whose success callback
 * stores the bitmap, displays it and enables sharing. onStart starts the load from a URL built
 * from the person's pid. Sharing writes the stored bitmap as a PNG into the app cache, exposes it
 * through a FileProvider content URI, opens a chooser and then closes the screen.
 */
package com.obtania.haxi.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.TrackerHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileAdActivity extends BaseScreenTrackingActivity {

    private static final String TAG = "ProfileAdActivity";

    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile cannot
     * map the cached file to a content URI.
     */
    private static final String PROFILE_AD_PROVIDER_AUTHORITY = "com.obtania.haxi.profilead.fileprovider";

    private ImageLoader _loader;
    private ImageView _imageViewAd;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; without this field
     * the callback could be garbage-collected before the image arrives.
     */
    private Target _imageLoadingTarget;
    private Bitmap _bitmapAd;
    private Button _buttonShare;

    private static final String PROFILE_AD_TEMP_FOLDER = "profile_ad_images/";
    private static final String PROFILE_AD_TEMP_IMAGE_FILENAME = "profile.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this._loader = new ImageLoader(this);
        setContentView(R.layout.activity_profile_ad);
        FontHelper.overrideFonts(this);
        getActionBar().hide();

        Button button = (Button)findViewById(R.id.button_skip);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _buttonShare = (Button)findViewById(R.id.button_share);
        // Stays disabled until onBitmapLoaded sets _bitmapAd, because shareProfileAd compresses
        // that bitmap.
        _buttonShare.setEnabled(false);
        _buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    shareProfileAd();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        _imageViewAd = (ImageView)findViewById(R.id.image_ad);

        final Person person = PersistentStorage.getInstance().getPerson();
        _imageLoadingTarget = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ProfileAdActivity.this._bitmapAd = bitmap;
                ProfileAdActivity.this._imageViewAd.setImageBitmap(bitmap);
                // Only the success path enables sharing; onBitmapFailed leaves the button disabled
                // and the image empty.
                ProfileAdActivity.this._buttonShare.setEnabled(true);
            }
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
            @Override
            public boolean equals(Object o) {
                return person.pid.equals(o);
            }
            @Override
            public int hashCode() {
                return person.pid.hashCode();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Load ad image
        String url = BuildConstants.ProfileAd;
        Person person = PersistentStorage.getInstance().getPerson();
        // The pid is appended directly to the BuildConstants.ProfileAd base with no separator, so
        // a base ending in "/ad/" and pid "42" gives ".../ad/42"; the load is repeated on each
        // start.
        url += person.pid;
        _loader.loadImage(url, _imageLoadingTarget);
    }

    private void shareProfileAd() throws IOException {
        String tempFolderPath = getCacheDir() + "/" + PROFILE_AD_TEMP_FOLDER;
        String tempFilePath = tempFolderPath + PROFILE_AD_TEMP_IMAGE_FILENAME;
        File folder = new File(tempFolderPath);
        // mkdirs returns false when the folder already exists, so its result is not checked; each
        // share overwrites the same profile.png.
        folder.mkdirs();

        FileOutputStream fos = new FileOutputStream(tempFilePath);
        _bitmapAd.compress(Bitmap.CompressFormat.PNG, 0, fos);
        fos.close();

        File imageFile = new File(tempFilePath);
        Uri contentUri = FileProvider.getUriForFile(this, PROFILE_AD_PROVIDER_AUTHORITY, imageFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Grants the receiving app read access to this content URI only, so it can open the
            // image without any storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, "image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            PackageManager pm = getPackageManager();
            ComponentName componentName = shareIntent.resolveActivity(pm);
            if (componentName != null) {
                Intent chooser = Intent.createChooser(shareIntent, getString(R.string.profile_ad_chooser_title));
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
                TrackerHelper.trackEvent(TrackerHelper.Category.Social, "Share", "Profile ad");
            }
            else{
                Log.w(TAG, "No activities are available when sharing profile ad picture");
            }

            // Reached whether or not an app was found for the share, so the screen closes after
            // every share attempt that produced a URI.
            finish();
        }
    }
}
