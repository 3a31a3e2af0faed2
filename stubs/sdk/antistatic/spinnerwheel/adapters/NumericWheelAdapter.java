/*
 * Stand-in for android-spinnerwheel's NumericWheelAdapter: the numbers min to max, each shown in
 * the item layout's text view.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NumericWheelAdapter {
    private final Context _context;
    private final int _minValue;
    private final int _maxValue;
    private int _itemResourceId;
    private int _itemTextResourceId;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        _context = context;
        _minValue = minValue;
        _maxValue = maxValue;
    }

    public void setItemResource(int itemResourceId) {
        _itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        _itemTextResourceId = itemTextResourceId;
    }

    public int getItemsCount() {
        return _maxValue - _minValue + 1;
    }

    /**
     * Each call inflates a fresh view; the library's adapter is also passed a view it can reuse,
     * and this one has no parameter for that.
     */
    public View getItem(int index, ViewGroup parent) {
        View view = LayoutInflater.from(_context).inflate(_itemResourceId, parent, false);
        TextView text = (TextView) view.findViewById(_itemTextResourceId);
        text.setText(Integer.toString(_minValue + index));
        return view;
    }
}
