/*
 * A LinearLayout that calls one optional listener, with no size arguments, each time the framework
 * reports a new size.
 */
package com.obtania.haxi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that notifies a listener whenever its size changes.
 */
public class SizeChangingLinearLayout extends LinearLayout {
    /**
     * Null until setListener runs; a later call replaces the earlier listener.
     */
    private Listener _listener;

    public SizeChangingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SizeChangingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeChangingLinearLayout(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs first so base handling finishes before the listener reacts.
        super.onSizeChanged(w, h, oldw, oldh);

        // With no listener the resize goes unreported.
        if (_listener != null)
            _listener.onViewResized();
    }

    public interface Listener {
        public void onViewResized();
    }
}
