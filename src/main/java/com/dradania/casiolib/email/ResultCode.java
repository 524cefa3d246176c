package com.dradania.casiolib.email;

/**
 * Result of a mail check, as reported to {@link IOnFinishedMailCheckListener}.
 */
public enum ResultCode {
    /** The mailbox was read; a new mail may or may not have been found. */
    SUCCESS,
    /** The server refused the account's user name or password. */
    AUTHENTICATION_ERROR,
    /** The server could not be reached or the session broke off. */
    CONNECTION_ERROR,
    /** The check did not end before its deadline. */
    TIMEOUT,
    /** Incoming mail alerts are off, or no account is enabled: nothing was checked. */
    DISABLE_ALERT,
    /** Another check is still running: nothing was checked. */
    BEFORE_RUNNING,
}
