package com.dradania.casiolib.email;

/**
 * A new mail found by a mail check: when it came and who sent it.
 */
public class NewMailInfo {
    /** Date of the mail (ms since the epoch). */
    private final long mDate;
    /** Sender shown on the watch: the contact's name, or the sender's address. */
    private final String mDisplayString;

    public NewMailInfo(long aDate, String aDisplayString) {
        mDate = aDate;
        mDisplayString = aDisplayString;
    }

    /**
     * @return date of the mail (ms since the epoch)
     */
    public long getDate() {
        return mDate;
    }

    /**
     * @return the sender as shown on the watch
     */
    public String getDisplayString() {
        return mDisplayString;
    }

    @Override
    public String toString() {
        return "NewMailInfo [date=" + mDate + ", displayString=" + mDisplayString + "]";
    }
}
