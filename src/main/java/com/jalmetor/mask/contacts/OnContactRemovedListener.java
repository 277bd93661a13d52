/*
 * Callback for removal of one contact by id, or of all contacts.
 */
package com.jalmetor.mask.contacts;

public interface OnContactRemovedListener {

	void onContactRemoved(long id);
	
	void onAllContactsRemoved();
	
}
