/*
 * Stand-in for android-spinnerwheel's AbstractWheel. Instead of a scrolling wheel it shows the
 * visible items as the adapter's item views, the current one in the middle and the others dimmed;
 * tapping an item makes it current.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends LinearLayout {
    private final List<OnWheelChangedListener> _changingListeners = new ArrayList<OnWheelChangedListener>();
    private NumericWheelAdapter _adapter;
    private int _visibleItems = 4;
    private boolean _isCyclic;
    private int _currentItem;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        _adapter = adapter;
        showItems();
    }

    public void setVisibleItems(int count) {
        _visibleItems = count;
        showItems();
    }

    public void setCyclic(boolean isCyclic) {
        _isCyclic = isCyclic;
        showItems();
    }

    public int getCurrentItem() {
        return _currentItem;
    }

    /** An index out of range wraps around on a cyclic wheel and is ignored otherwise. */
    public void setCurrentItem(int index) {
        int count = _adapter == null ? 0 : _adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!_isCyclic) {
                return;
            }
            index = (index % count + count) % count;
        }
        // A change here happens at once, and listeners hear of it right away. The library's wheel
        // can also scroll to the new item in an animation (setCurrentItem with an animated flag),
        // which this stub does not offer.
        if (index != _currentItem) {
            int old = _currentItem;
            _currentItem = index;
            showItems();
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(_changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        _changingListeners.add(listener);
    }

    /**
     * Every change clears the child views and builds them again from the adapter, with no view
     * reuse and no scrolling.
     */
    private void showItems() {
        removeAllViews();
        if (_adapter == null) {
            return;
        }
        int count = _adapter.getItemsCount();
        int first = _currentItem - _visibleItems / 2;
        for (int i = first; i < first + _visibleItems; i++) {
            final int index = _isCyclic ? (i % count + count) % count : i;
            View item;
            if (index >= 0 && index < count) {
                item = _adapter.getItem(index, this);
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCurrentItem(index);
                    }
                });
                item.setAlpha(i == _currentItem ? 1f : 0.4f);
            } else {
                item = new View(getContext());
            }
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }
}
