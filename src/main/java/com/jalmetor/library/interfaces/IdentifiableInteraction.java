/*
 * Exposes a primitive id and a boxed root message id that may be null.
 */
package com.jalmetor.library.interfaces;

public interface IdentifiableInteraction {
    public Long getRootMessageId();
    public long getId();
}
