/*
 * FIFO queue where removing an item also discards every item queued ahead of it.
 */
package com.obtania.haxi.util;

import android.util.Log;

import com.obtania.haxi.BuildConstants;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class KnockoutQueue<T> {

	private Queue<T> _pendingDataQueue = new LinkedList<T>();

	private static final String TAG = "KnockoutQueue";

	public Iterator<T> getItems() {
		return _pendingDataQueue.iterator();
	}

	public boolean isEmpty() {
		return _pendingDataQueue.isEmpty();
	}
	
	public void add(T data) {
		_pendingDataQueue.add(data);
	}

	/**
	 * Pops from the head until an element equal to data comes off. For example, removing B from A,
	 * B, C leaves only C. If data is absent, it returns false and leaves the queue untouched. data
	 * must be non-null.
	 */
	public boolean remove(T data) {
		boolean result = false;
		boolean exists = _pendingDataQueue.contains(data);
		if (!exists) {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "Item does not exists. Previously removed.");
			}
		} else {
			boolean poppedItself = false;
			do {
				T poppedData = _pendingDataQueue.remove();
				poppedItself = data.equals(poppedData);
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "Popped item. poppedItself = " + poppedItself);
				}
			} while (!poppedItself);
			result = true;
		}
		return result;
	}
}
