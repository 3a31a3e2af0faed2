/*
 * Loads remote images into views or callbacks through a Picasso instance obtained for the given
 * context, with on-image debug indicators in debug builds. Sized loads reject layout-param
 * sentinels and ask Service for a resized URL before loading. Without a size, loadImage uses the
 * URL as given and skips the memory cache.
 */
package com.obtania.haxi.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.api.Service;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class ImageLoader {
    private Picasso _picasso;

    public ImageLoader(Context context) {
        _picasso = Picasso.with(context);
        if (BuildConstants.IS_DEBUG) {
            _picasso.setIndicatorsEnabled(true);
        }
    }

    public void loadResizedImage(String url, ImageView imageView) {
        // Reads the layout params, so the view must have fixed pixel sizes; match_parent or
        // wrap_content makes the next call throw.
        int imageWidth = imageView.getLayoutParams().width;
        int imageHeight = imageView.getLayoutParams().height;
        loadResizedImage(url, imageView, imageWidth, imageHeight);
    }

    public void loadResizedImage(String url, ImageView imageView, int imageWidth, int imageHeight) {
        loadResizedImage(url, imageView, imageWidth, imageHeight, null);
    }

    public void loadResizedImage(String url, ImageView imageView, int imageWidth, int imageHeight, Drawable placeholder) {
        // MATCH_PARENT and WRAP_CONTENT are negative constants, not pixel sizes, so they cannot go
        // into the resize URL.
        if (imageWidth == ViewGroup.LayoutParams.MATCH_PARENT || imageWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            throw new IllegalArgumentException("imageWidth must be a real size");
        }
        if (imageHeight == ViewGroup.LayoutParams.MATCH_PARENT || imageHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            throw new IllegalArgumentException("imageHeight must be a real size");
        }
        // A null URL skips resizing, and Picasso treats a null path as no request, showing the
        // placeholder if one is set.
        String resizedUrl = url == null ? null : Service.getResizedImageUrl(url, imageWidth, imageHeight);
        RequestCreator requestCreator = _picasso.load(resizedUrl);
        if (placeholder != null) {
            requestCreator = requestCreator.placeholder(placeholder);
        }
        requestCreator.into(imageView);
    }

    public void loadResizedImage(String url, int imageWidth, Target targetCallback) {
        if (imageWidth == ViewGroup.LayoutParams.MATCH_PARENT || imageWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            throw new IllegalArgumentException("imageWidth must be a real size");
        }
        // Only the width is passed for resizing, and the result goes to a Target callback instead
        // of a view.
        String resizedUrl = url == null ? null : Service.getResizedImageUrl(url, imageWidth);
        RequestCreator requestCreator = _picasso.load(resizedUrl);
        requestCreator.into(targetCallback);
    }

    public void loadResizedImage(String url, int imageWidth, int imageHeight, Target targetCallback) {
        if (imageWidth == ViewGroup.LayoutParams.MATCH_PARENT || imageWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            throw new IllegalArgumentException("imageWidth must be a real size");
        }
        if (imageHeight == ViewGroup.LayoutParams.MATCH_PARENT || imageHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            throw new IllegalArgumentException("imageHeight must be a real size");
        }
        String resizedUrl = url == null ? null : Service.getResizedImageUrl(url, imageWidth, imageHeight);
        RequestCreator requestCreator = _picasso.load(resizedUrl);
        requestCreator.into(targetCallback);
    }

    public void loadImage(String url, Target target) {
        // skipMemoryCache bypasses both reading and writing Picasso's memory cache, so this image
        // neither comes from that cache nor fills it.
        _picasso.
                load(url).
                skipMemoryCache().
                into(target);
    }
}
