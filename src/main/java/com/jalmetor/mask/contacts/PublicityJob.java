/*
 * Holds one invitation's type and recipient list; the flags are separate bits so phone and email
 * combine, e.g. 3 means both.
 */
package com.jalmetor.mask.contacts;

import java.util.List;

public class PublicityJob {

    public static int INVITATION_FLAG_PHONE = 0x1;
    public static int INVITATION_FLAG_EMAIL = 0x1 << 1;

    private int mInvitationType;
    private List<String> mRecipients;

    public PublicityJob(int type, List<String> recipients) {
        mInvitationType = type;
        mRecipients = recipients;
    }

    public int getInvitationType() {
        return mInvitationType;
    }
    public List<String> getRecipients() {
        return mRecipients;
    }
}
