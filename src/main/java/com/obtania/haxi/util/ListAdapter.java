/*
 * Base adapter that keeps its items in an internal list and calls notifyDataSetChanged after each
 * mutation. It can present the items in reverse order, and subclasses supply the views.
 */
package com.obtania.haxi.util;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ListAdapter<T> extends BaseAdapter {

	private boolean _isReversed;
	private List<T> _data = new ArrayList<T>();

	/**
	 * Set by every add and set method and cleared only by clearAndReset, so clearData and
	 * removeItem leave it true.
	 */
	private boolean _hasAddedData = false;

	public List<T> getData() {
		return _data;
	}

	public void clearAndReset() {
		_hasAddedData = false;
		clearData();
	}

	public void clearData() {
		_data.clear();
		notifyDataSetChanged();
	}

	public void setData(T[] data) {
		_hasAddedData = true;
		_data.clear();
		for (T o : data) {
			_data.add(o);
		}
		notifyDataSetChanged();
	}

	public void setData(List<T> data) {
		_hasAddedData = true;
		// getData returns the live backing list; if that same list is passed back, clearing it
		// first would empty the source, so the copy is skipped.
		if (data != _data) {
			_data.clear();
			_data.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void addData(T data) {
		_hasAddedData = true;
		_data.add(data);
		notifyDataSetChanged();
	}

	public void addDataAtStart(T data) {
		_hasAddedData = true;
		_data.add(0, data);
		notifyDataSetChanged();
	}

	public void addData(List<T> data) {
		_hasAddedData = true;
		_data.addAll(data);
		notifyDataSetChanged();
	}

	public void removeItem(T item) {
		_data.remove(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		Object o;
		// Reversed view maps position p to index size-1-p: with 5 items, position 0 reads index 4.
		if (_isReversed) {
			final int size = _data.size();
			o = _data.get(size - 1 - position);
		} else {
			o = _data.get(position);
		}
		return o;
	}
	
	@SuppressWarnings("unchecked")
	public T getListItem(int position) {
		Object o = getItem(position);
		return (T)o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sends no change notification; the view keeps its old order until the data is next refreshed.
	 */
	public void setReversed(boolean isReversed) {
		_isReversed = isReversed;
	}

	public boolean isReversed() {
		return _isReversed;
	}

	public boolean hasAddedData() {
		return _hasAddedData;
	}
}
