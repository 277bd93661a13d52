/*
 * Stand-in for the Facebook SDK's FacebookException: the Facebook login host can't run here.
 * The stand-in login never fails, so none is ever thrown. Called members only.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
