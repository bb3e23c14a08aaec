/*
 * Keeps listeners in insertion order and notifies each one through a FireHandler callback;
 * fireEvent walks a copy, so handlers may add or remove listeners without disturbing the loop.
 */
package com.alvaza.ui;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {

	private List<L> listenerList = new ArrayList<L>();

	public void add(L listener) {
		listenerList.add(listener);
	}

	public void fireEvent(FireHandler<L> fireHandler) {
		List<L> copy = new ArrayList<L>(listenerList);
		for (L listener : copy) {
			fireHandler.fireEvent(listener);
		}
	}

	public void remove(L l) {
		listenerList.remove(l);
	}

	public List<L> getListenerList() {
		return listenerList;
	}

	public interface FireHandler<L> {
	        public void fireEvent(L listener);
	    }
}
