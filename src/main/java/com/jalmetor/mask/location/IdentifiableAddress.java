/*
 * Joins IdentifiableObject and Addressable into one type without adding members.
 */
package com.jalmetor.mask.location;

import com.jalmetor.library.interfaces.IdentifiableObject;

public interface IdentifiableAddress extends IdentifiableObject, Addressable {
}
