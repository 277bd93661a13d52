/*
 * Gives the RowStack state-listener callbacks empty bodies, so subclasses override only the
 * callbacks they need.
 */
package com.jalmetor.library.core.widgets;

import com.jalmetor.library.core.views.RowStack;

public class RowStackStateListenerAdapter implements RowStack.RowStackStateListener {

	
	public RowStackStateListenerAdapter() {
	}
	
	@Override
	public void onRowStackStateChanged(RowStack rowStack, int state, boolean fromUser) {
	}
	
	@Override
	public void onDragStarted(RowStack rowStack) {
	}
	
	@Override
	public void onDrag(RowStack rowStack, float fraction, float offset) {
	}
	
	@Override
	public void onDragEnded(RowStack rowStack) {
	}
}
