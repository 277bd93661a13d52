/*
 * Declares a single no-argument dump method for implementers to define.
 */
package com.jalmetor.library.interfaces;

public interface Dumpable {

    void dump();

}
