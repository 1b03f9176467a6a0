package com.ralnevan.android;

/**
 * Takes part in a logout started through LoginController.logoutWithCallback.
 */
public interface LogoutHandler {
}
