/*
 * Rewrites each text it is given into a SpannableString with links, replacing phone-number links
 * by a span that also calls the listener. Touches are handled here rather than by a movement
 * method: onTouchEvent maps the touch point to a character offset, looks for a clickable span
 * there and fires the first one on ACTION_UP. Returning false off a link lets the parent take the
 * touch.
 */
package com.obtania.haxi.views;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that links web addresses and phone numbers in its text. Only touches on a link are
 * taken; all others fall through, so a list row holding this view stays clickable. A tap on a
 * phone link is reported to the listener before the dialer opens.
 */
public class LinkifiedTextView extends TextView {
    private Listener _listener;

    public LinkifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is kept; null stops notifications.
     */
    public void setListener(Listener listener) {
        _listener = listener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text skips Linkify and is set unchanged.
        if (text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableString linked = new SpannableString(text);
        Linkify.addLinks(linked, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        for (URLSpan span : linked.getSpans(0, linked.length(), URLSpan.class)) {
            // Linkify gives phone numbers a tel: URL; those spans are swapped for PhoneNumberSpan
            // over the same range, and removing the old one first leaves a single clickable span
            // there.
            if (span.getURL().startsWith("tel:")) {
                int start = linked.getSpanStart(span);
                int end = linked.getSpanEnd(span);
                linked.removeSpan(span);
                linked.setSpan(new PhoneNumberSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // SPANNABLE keeps the spans when the text is stored.
        super.setText(linked, BufferType.SPANNABLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();
        Layout layout = getLayout();
        if (!(text instanceof Spanned) || layout == null) {
            // Before the first layout, or with plain text, there is nothing to hit.
            return false;
        }
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        // Moves the touch into layout coordinates: with 10 px left padding and no scroll, a touch
        // at x = 50 becomes 40.
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = ((Spanned) text).getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            links[0].onClick(this);
        }
        // True for ACTION_DOWN too, so the view keeps getting the gesture and sees the ACTION_UP
        // that clicks.
        return true;
    }

    private class PhoneNumberSpan extends URLSpan {
        PhoneNumberSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            if (_listener != null)
                _listener.onClickedLinkPhoneNumber();
            // The listener hears of the tap first; then URLSpan opens the tel: URL.
            super.onClick(widget);
        }
    }

    public interface Listener {
        public void onClickedLinkPhoneNumber();
    }
}
