/*
 * Named integer error codes; the values are not contiguous or ordered, for example 1, 7, 29 and
 * 105.
 */
package com.jalmetor.library;

public interface ErrorCodes {

    int INVALID_SESSION = 1;
    int INVALID_CRED = 7;
    int BAD_USER_PERMISSION = 29;
    int INTRODUCTION_FAILED = 32;
    int SOCIAL_REGISTER_USER = 36;
    int EMAIL_NOT_VERIFIED = 53;
    int CONVERSATION_ALREADY_EXISTS = 59;
    int CHANNEL_NOT_SUBSCRIBED = 46;
    int CHANNEL_NOT_UNSUBSCRIBED = 47;

    int VERIFICATION_CODE_REQUEST_RATE_EXCEEDED = 105;
}
