package com.dradania.casiolib.email;

/**
 * Receives the end of a mail check.
 */
public interface IOnFinishedMailCheckListener {
    /**
     * @param aNewMailInfo the newest new mail, or null when there is none (or the check failed)
     * @param aCode the result of the check
     */
    void onFinishedMailCheck(NewMailInfo aNewMailInfo, ResultCode aCode);
}
