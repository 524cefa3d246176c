package com.dradania.casiolib.email;

import android.content.Context;

import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

/**
 * The mail check that {@link PopMailClient} and {@link ImapMailClient} share: log in to the
 * account's server (the mail library speaks the protocol), read the inbox and report the newest
 * mail that came after the newest one looked at by the previous check of the same account.
 * Checks run one at a time on the client's own thread; each ends in exactly one callback.
 */
abstract class MailClientBase {
    /** Name of the inbox folder. */
    private static final String INBOX = "INBOX";
    /** Largest size (bytes) of a contact's name shown on the watch, as for incoming calls. */
    private static final int DISPLAY_MAX_BYTES = 18;

    /**
     * Per account, the date of the newest mail already looked at. Kept for the process, so that a
     * mail is reported once, also across the watch's reconnections (each makes new clients).
     */
    private static final Map<String, Long> sLastMailDates = new ConcurrentHashMap<>();

    private final Context mContext;
    private final ExecutorService mExecutor;
    private volatile boolean mClosed;

    MailClientBase(Context aContext) {
        mContext = aContext;
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Mail library protocol name.
     *
     * @param aSsl true to connect over SSL/TLS
     */
    protected abstract String getProtocol(boolean aSsl);

    /**
     * The inbox's messages that may be new, oldest first.
     */
    protected abstract Message[] getCandidateMessages(Folder aInbox) throws MessagingException;

    /**
     * Date of a message, or null when it has none.
     */
    protected abstract Date getDate(Message aMessage) throws MessagingException;

    /**
     * Checks one account for new mail; the listener hears the newest new mail (or null) and the
     * result code.
     *
     * @param aDeviceType the watch, for the characters it can show
     * @param aInfo the account (host, port, user, password, SSL)
     * @param aIsFiltering true to report only mail from senders in the contacts
     * @param aDeadline corrected time (ms) by which the check must end: the next check's time
     * @param aTriggerFromWatch true when the watch asks for checks (MailServer acts on it; the
     *            check itself is the same)
     * @param aListener receives the result
     */
    public void checkNewMail(final CasioLibUtil.DeviceType aDeviceType, final MailAccountInfo aInfo,
            final boolean aIsFiltering, final long aDeadline, final boolean aTriggerFromWatch,
            final IOnFinishedMailCheckListener aListener) {
        Log.d(Log.Tag.MAIL, getClass().getSimpleName() + " checkNewMail() account=" + aInfo
                + ", filtering=" + aIsFiltering + ", triggerFromWatch=" + aTriggerFromWatch);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                check(aDeviceType, aInfo, aIsFiltering, aDeadline, aListener);
            }
        });
    }

    /**
     * Stops the client: a running check is interrupted.
     */
    public void close() {
        mClosed = true;
        for (Runnable queued : mExecutor.shutdownNow()) {
            queued.run();
        }
    }

    private void check(CasioLibUtil.DeviceType aDeviceType, MailAccountInfo aInfo, boolean aIsFiltering,
            long aDeadline, IOnFinishedMailCheckListener aListener) {
        if (mClosed) {
            aListener.onFinishedMailCheck(null, ResultCode.CONNECTION_ERROR);
            return;
        }
        long remaining = aDeadline - TimeCorrectInfo.getInstance().currentTimeMillis();
        if (remaining <= 0) {
            aListener.onFinishedMailCheck(null, ResultCode.TIMEOUT);
            return;
        }
        // Each connect and each read waits at most the response timeout, and never past the
        // deadline.
        String timeout = String.valueOf(Math.min(MailUtils.Const.RESPONSE_TIMEOUT, remaining));
        String protocol = getProtocol(aInfo.isSsl());
        Properties props = new Properties();
        props.setProperty("mail." + protocol + ".connectiontimeout", timeout);
        props.setProperty("mail." + protocol + ".timeout", timeout);
        Store store = null;
        Folder inbox = null;
        NewMailInfo newMailInfo = null;
        ResultCode code;
        try {
            store = Session.getInstance(props).getStore(protocol);
            store.connect(aInfo.getHost(), aInfo.getPort(), aInfo.getUser(), aInfo.getPassword());
            inbox = store.getFolder(INBOX);
            inbox.open(Folder.READ_ONLY);
            newMailInfo = findNewMail(protocol + "://" + aInfo.getUser() + "@" + aInfo.getHost() + ":" + aInfo.getPort(),
                    getCandidateMessages(inbox), aDeviceType, aIsFiltering);
            code = ResultCode.SUCCESS;
        } catch (AuthenticationFailedException e) {
            Log.w(Log.Tag.MAIL, "login failed. account=" + aInfo, e);
            code = ResultCode.AUTHENTICATION_ERROR;
        } catch (MessagingException e) {
            Log.w(Log.Tag.MAIL, "mail check failed. account=" + aInfo, e);
            code = (e.getCause() instanceof SocketTimeoutException ? ResultCode.TIMEOUT : ResultCode.CONNECTION_ERROR);
        } finally {
            close(inbox, store);
        }
        Log.d(Log.Tag.MAIL, getClass().getSimpleName() + " check end. code=" + code + ", new mail=" + newMailInfo);
        aListener.onFinishedMailCheck(newMailInfo, code);
    }

    /**
     * Walks the messages from the newest back to the first one not newer than the last check's
     * newest, and returns the newest whose sender passes the filter.
     */
    private NewMailInfo findNewMail(String aAccountKey, Message[] aMessages, CasioLibUtil.DeviceType aDeviceType,
            boolean aIsFiltering) throws MessagingException {
        Long last = sLastMailDates.get(aAccountKey);
        long lastDate = (last != null ? last : 0L);
        long newestDate = lastDate;
        NewMailInfo ret = null;
        for (int i = aMessages.length - 1; i >= 0 && ret == null; --i) {
            Date date = getDate(aMessages[i]);
            if (date == null) {
                continue;
            }
            if (date.getTime() <= lastDate) {
                break;  // looked at by an earlier check, and so are the older ones
            }
            newestDate = Math.max(newestDate, date.getTime());
            String[] from = aMessages[i].getHeader("From");
            String address = (from != null && from.length > 0 ? MailUtils.getAddressFromHeader(from[0]) : null);
            long contactId = CasioLibUtil.getContactIdFromAddress(mContext, address);
            if (aIsFiltering && contactId < 0) {
                continue;  // not from a contact
            }
            String displayString = (contactId >= 0
                    ? CasioLibUtil.getDisplayStringFromContactId(mContext, contactId, DISPLAY_MAX_BYTES, aDeviceType)
                    : null);
            ret = new NewMailInfo(date.getTime(), displayString != null ? displayString : address);
        }
        sLastMailDates.put(aAccountKey, newestDate);
        return ret;
    }

    private static void close(Folder aFolder, Store aStore) {
        try {
            if (aFolder != null && aFolder.isOpen()) {
                aFolder.close(false);
            }
        } catch (MessagingException e) {
            Log.w(Log.Tag.MAIL, "catch:", e);
        }
        try {
            if (aStore != null) {
                aStore.close();
            }
        } catch (MessagingException e) {
            Log.w(Log.Tag.MAIL, "catch:", e);
        }
    }
}
