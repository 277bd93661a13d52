package com.jalmetor.mask.message.searcher;

public interface Mentionable {

    /**
     * Placeholder id; SearchableLabel.equals compares two such labels by position and length only.
     */
    long UNFINALIZED_MENTIONABLE_ID = 0;

    long getId();

    String getMentionedName();

    /** @return String - get the image associated with this
     */
    String getImage();

    String toSerializedString();
}
