/*
 * Declares one callback that receives an Android Message to handle.
 */
package com.jalmetor.library.interfaces;

import android.os.Message;

public interface ApplicationMessageHandler {

    void handleMessage(Message message);

}
