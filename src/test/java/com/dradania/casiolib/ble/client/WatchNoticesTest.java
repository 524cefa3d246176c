/*
 * Checks the bytes the library writes to the watch's new-alert characteristic after each kind of
 * phone event. Each test builds a WatchAppHost and connects a multi-service StandInWatch over
 * Robolectric's shadowed GATT. It then sets off one event: a telephony call-state change, a mail
 * poll started through host.fire, or a calendar check. host.await polls until the expected number
 * of writes appears, and the writes are compared with values from newAlert: category byte, count
 * 1, then UTF-8 text. The mail tests share a GreenMail server through a field that tearDown stops.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.email.ImapMailClient;
import com.dradania.casiolib.email.MailServer;
import com.dradania.casiolib.email.ResultCode;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.watch.StandInWatch;
import standin.watch.StandInWatchGatt;

/**
 * Notices to the watch, from the start: an incoming call, a new mail and a calendar reminder
 * each write the watch's new alert (category, count, then the text).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWatchGatt.class)
public class WatchNoticesTest {
    /**
     * Category bytes that lead each expected alert; they are compared with the first byte of each
     * value the library writes.
     */
    private static final byte CALL = 3;
    private static final byte MAIL = 1;
    private static final byte SCHEDULE = 7;

    /**
     * Set only by mailAccount, so it stays null in tests that never start a mail server.
     */
    private GreenMail mMailServer;

    @After
    public void tearDown() {
        // Only the mail tests start a server, so the other tests skip the stop.
        if (mMailServer != null) {
            mMailServer.stop();
        }
    }

    /** Connects an older model: the newer ones (part-time link) get no call, mail polling or calendar notices. */
    private static StandInWatch connect(WatchAppHost host) {
        return host.connect(StandInWatch.multiService("00:11:22:33:44:55", "CASIO GB-6900B"));
    }

    private static List<byte[]> newAlerts(StandInWatch watch) {
        // Returns the values written to NEW_ALERT in write order; the await lambdas call this
        // again on each poll, so they see writes that arrive later.
        return watch.writes(GattUuid.NEW_ALERT.getUuid());
    }

    /**
     * Builds the expected alert, for example newAlert(SCHEDULE, "Dentist") gives 9 bytes: 7, 1,
     * then the seven UTF-8 bytes of the title.
     */
    private static byte[] newAlert(byte category, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Two leading bytes (category and a count fixed at 1) come before the text, so the length
        // is the text's byte count plus 2.
        byte[] value = new byte[bytes.length + 2];
        value[0] = category;
        value[1] = 1;
        System.arraycopy(bytes, 0, value, 2, bytes.length);
        return value;
    }

    @Test
    public void aRingingCallWritesItsNumberOrTheFixedText() throws Exception {
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = connect(host);
        TelephonyManager telephony = (TelephonyManager) host.mApp.getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing call with a number gives the first alert, whose text is that number.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+81312345678");
        host.await(() -> newAlerts(watch).size() == 1);
        // The first call ends before the second rings, so each ringing is its own call; the second
        // has an empty number, and the expected text is the fixed one instead.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        host.await(() -> newAlerts(watch).size() == 2);

        assertArrayEquals(newAlert(CALL, "+81312345678"), newAlerts(watch).get(0));
        assertArrayEquals(newAlert(CALL, "Incoming call"), newAlerts(watch).get(1));
    }

    /** The watch silences a ringing call twice; once the call has ended the phone rings as before. */
    @Test
    public void aCallSilencedTwiceFromTheWatchLeavesTheRingerAsItWas() throws Exception {
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = connect(host);
        TelephonyManager telephony = (TelephonyManager) host.mApp.getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager audio = (AudioManager) host.mApp.getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts in normal mode, so the last await can show that the mode goes back to
        // what it was before the call.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ShadowLog.setLoggable("casiolib", android.util.Log.DEBUG);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+81312345678");
        host.await(() -> newAlerts(watch).size() == 1);
        for (int i = 0; i < 2; i++) {
            // Each notify writes value 2 to the ringer control point, as the watch does when it
            // asks to silence the call; it is sent twice on purpose.
            watch.notify(GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE.getUuid(), GattUuid.RINGER_CONTROL_POINT.getUuid(),
                    new byte[] {2});
        }
        // The ringer mode alone could not show that the second request was handled, so the test
        // waits for two "set mute once." lines logged under the User tag.
        host.await(() -> ShadowLog.getLogsForTag("User").stream().filter(l -> l.msg.equals("set mute once.")).count() == 2);
        // Two silence requests leave the ringer silent rather than switching it back.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // The ringer is restored only once the call has gone idle; the test waits for it instead
        // of asserting at once.
        host.await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
    }

    /** A mail server on this machine, with the watch owner's mailbox holding one new mail. */
    private MailAccountInfo mailAccount(boolean imap, String password) throws Exception {
        // The actual ports are read back from the running server in setPort, not taken from these
        // setups.
        mMailServer = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        mMailServer.start();
        // A null session is enough to build the message in memory; deliver puts it straight into
        // the mailbox.
        MimeMessage message = new MimeMessage((Session) null);
        // The display name is quoted and holds a comma; the POP test expects the alert to show the
        // address alone.
        message.setFrom("\"Sender, A\" <sender@mail.test>");
        message.setRecipients(MimeMessage.RecipientType.TO, "watch@mail.test");
        message.setSubject("hello");
        message.setText("body");
        message.setSentDate(new Date());
        // The login is "watch" and the password is "secret", so an account built with any other
        // password fails to log in.
        mMailServer.setUser("watch@mail.test", "watch", "secret").deliver(message);
        MailAccountInfo account = new MailAccountInfo();
        account.setImap(imap);
        account.setHost("127.0.0.1");
        // The port follows the protocol, so one server answers both POP3 and IMAP accounts.
        account.setPort(imap ? mMailServer.getImap().getPort() : mMailServer.getPop3().getPort());
        account.setUser("watch");
        account.setPassword(password);
        return account;
    }

    /** Runs the mail check that the server polls for, and waits until it has ended. */
    private static void pollMail(WatchAppHost host) {
        List<MailServer.State> states = new CopyOnWriteArrayList<>();
        // The listener is added before polling starts and the list starts empty, so only states
        // from this poll are recorded.
        host.mService.getMailServer().addListener(states::add);
        host.fire("private/mail_polling");
        // Reaching WAIT is taken as the end of this poll.
        host.await(() -> states.contains(MailServer.State.WAIT));
    }

    @Test
    public void aNewMailOnAPopAccountWritesItsSender() throws Exception {
        WatchAppHost host = new WatchAppHost();
        // The account is stored before the watch connects, so it is in the database when the poll
        // reads accounts.
        CasioLib.getInstance().getDBHelper().insertOrUpdateMailAccountInfo(mailAccount(false, "secret"));
        StandInWatch watch = connect(host);

        pollMail(host);
        host.await(() -> !newAlerts(watch).isEmpty());
        assertArrayEquals(newAlert(MAIL, "sender@mail.test"), newAlerts(watch).get(0));
    }

    @Test
    public void anImapAccountWithAWrongPasswordReportsTheAuthenticationError() throws Exception {
        WatchAppHost host = new WatchAppHost();
        CasioLib.getInstance().getDBHelper().insertOrUpdateMailAccountInfo(mailAccount(true, "wrong"));
        connect(host);

        // The server's check of it ends, so that later ones run; the app's check of the stored
        // account hears why.
        pollMail(host);
        // The account is read back from the database, so the check works on what the library
        // stored, not on the object mailAccount built.
        MailAccountInfo stored = CasioLib.getInstance().getDBHelper().getMailAccountInfoList().get(0);
        List<ResultCode> results = new CopyOnWriteArrayList<>();
        // The deadline is one minute past the library's corrected clock; the callback keeps each
        // result code for the await.
        new ImapMailClient(host.mApp).checkNewMail(host.mService.getConnectionDeviceType(), stored, false,
                TimeCorrectInfo.getInstance().currentTimeMillis() + TimeUnit.MINUTES.toMillis(1), false,
                (mail, code) -> results.add(code));
        host.await(() -> !results.isEmpty());
        assertEquals(ResultCode.AUTHENTICATION_ERROR, results.get(0));
    }

    /** The phone's calendar: one event, 30 minutes ahead, with a reminder 10 minutes before it. */
    public static class PhoneCalendar extends ContentProvider {
        /**
         * Fixed once when the class loads, so every query returns the same begin time.
         */
        static final long BEGIN = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The columns follow the caller's projection, so each row's values have to be in the
            // order the library asks for them.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Queries on instance paths get the event row; any other query gets the reminder row.
            if (uri.getPath().startsWith("/instances")) {
                cursor.addRow(new Object[] {5L, BEGIN, "Dentist"});  // event id, begin, title
            } else {
                cursor.addRow(new Object[] {10L});  // reminder minutes
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is only read, so type, insert, delete and update do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void anEventsReminderWritesItsTitle() throws Exception {
        // The provider is registered under the calendar authority before the host is built, so the
        // library's calendar queries reach it.
        Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
        WatchAppHost host = new WatchAppHost();
        // Calendar notices are off unless this preference is set, and it is set before the watch
        // connects.
        CasioLibPrefs.setEnabledCalendarNotification(host.mApp, true);
        StandInWatch watch = connect(host);

        // Starts the calendar check the library schedules, instead of waiting for its timer.
        host.fire("private/calendar");
        host.await(() -> !newAlerts(watch).isEmpty());
        assertArrayEquals(newAlert(SCHEDULE, "Dentist"), newAlerts(watch).get(0));
    }
}
