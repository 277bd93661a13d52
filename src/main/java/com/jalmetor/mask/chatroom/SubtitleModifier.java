/*
 * Declares two calls: one sets a subtitle with a load flag, the other marks it as a dropdown.
 */
package com.jalmetor.mask.chatroom;

public interface SubtitleModifier {

    void updateSubtitle(String subtitle, boolean load);

    void markAsDropdown(boolean dropdown);
}
