package com.dalvolin.blueberry.utilities;

/**
 * Login hand-over flags between the screens that need a login and the login screens.
 */
public class Flags {

    /** Set before a login screen is started from a screen that needs a logged-in customer. */
    public static boolean LOG_IN_REQUESTED = false;
    /** Set when the user leaves a requested login without logging in. */
    public static boolean LOGGED_IN_REJECTED = false;
}
