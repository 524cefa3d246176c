/*
 * Runs PopMailClient and ImapMailClient against a GreenMail server with POP3 and IMAP on the
 * loopback interface, started before and stopped after each test. Each check goes through check(),
 * which passes a one-minute deadline and a listener to checkNewMail and blocks on a latch until
 * the single callback arrives. Tests assert what a first and a repeated check report, how a sender
 * is shown and which code a wrong password gives.
 */
package com.dradania.casiolib.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks against POP3 and IMAP servers that the test runs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MailClientTest {

    /**
     * Created anew for each test, so no mailbox content carries over between tests.
     */
    private GreenMail mGreenMail;
    private GreenMailUser mUser;

    @Before
    public void setUp() {
        mGreenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        mGreenMail.start();
        // Mail delivered through mUser lands in the mailbox that login "watch" with password
        // "secret" opens.
        mUser = mGreenMail.setUser("watch@mail.test", "watch", "secret");
    }

    @After
    public void tearDown() {
        mGreenMail.stop();
    }

    private MailAccountInfo account(boolean aImap, String aPassword) {
        MailAccountInfo info = new MailAccountInfo();
        info.setImap(aImap);
        info.setHost("127.0.0.1");
        // The port is read from the running server, matching the protocol the account uses.
        info.setPort(aImap ? mGreenMail.getImap().getPort() : mGreenMail.getPop3().getPort());
        info.setUser("watch");
        info.setPassword(aPassword);
        return info;
    }

    /** Runs one check and waits (bounded) for its single callback. */
    private static Object[] check(MailClientBase aClient, MailAccountInfo aInfo) throws InterruptedException {
        // Slot 0 holds the NewMailInfo or null, and slot 1 the ResultCode; an array is used
        // because the anonymous listener can only write through a final reference.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        long deadline = TimeCorrectInfo.getInstance().currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
        // The device type is passed as null, and the mail client still checks the account.
        aClient.checkNewMail(null, aInfo, false, deadline, false, new IOnFinishedMailCheckListener() {
            @Override
            public void onFinishedMailCheck(NewMailInfo aNewMailInfo, ResultCode aCode) {
                result[0] = aNewMailInfo;
                result[1] = aCode;
                done.countDown();
            }
        });
        // A missing callback fails the test after 30 seconds instead of hanging it.
        assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void reportsANewMailOnceWithItsDateAndSender() throws Exception {
        // A fixed send time lets getDate be compared exactly.
        Date sent = new Date(1_700_000_000_000L);
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom("\"Sender, A\" <sender@mail.test>");
        message.setRecipients(MimeMessage.RecipientType.TO, "watch@mail.test");
        message.setSubject("hello");
        message.setText("body");
        message.setSentDate(sent);
        mUser.deliver(message);

        PopMailClient client = new PopMailClient(RuntimeEnvironment.getApplication());
        try {
            // Both checks use the same client object and account, so only the earlier check
            // differs between the two calls.
            Object[] first = check(client, account(false, "secret"));
            assertEquals(ResultCode.SUCCESS, first[1]);
            NewMailInfo info = (NewMailInfo) first[0];
            assertEquals(sent.getTime(), info.getDate());
            assertEquals("sender@mail.test", info.getDisplayString());
            // the same mail is not new any more
            Object[] second = check(client, account(false, "secret"));
            assertEquals(ResultCode.SUCCESS, second[1]);
            assertNull(second[0]);
        } finally {
            // Closed in finally so that a failed assertion still releases the client.
            client.close();
        }
    }

    @Test
    public void aSenderWrittenRightAfterItsQuotedNameIsReportedByItsAddress() throws Exception {
        MimeMessage message = new MimeMessage((Session) null);
        // A raw header with no space between the quoted name and the bracketed address; the
        // expected display is still the address alone.
        message.setHeader("From", "\"Sender, A\"<sender@mail.test>");
        message.setRecipients(MimeMessage.RecipientType.TO, "watch@mail.test");
        message.setText("body");
        message.setSentDate(new Date());
        mUser.deliver(message);

        PopMailClient client = new PopMailClient(RuntimeEnvironment.getApplication());
        try {
            Object[] result = check(client, account(false, "secret"));
            assertEquals("sender@mail.test", ((NewMailInfo) result[0]).getDisplayString());
        } finally {
            client.close();
        }
    }

    @Test
    public void anEmptyInboxReportsNoMailAndAWrongPasswordAnError() throws Exception {
        // Nothing is delivered in this test, so the IMAP mailbox is empty.
        ImapMailClient client = new ImapMailClient(RuntimeEnvironment.getApplication());
        try {
            Object[] empty = check(client, account(true, "secret"));
            assertEquals(ResultCode.SUCCESS, empty[1]);
            assertNull(empty[0]);
            // A refused login gives AUTHENTICATION_ERROR and no mail info.
            Object[] refused = check(client, account(true, "wrong"));
            assertEquals(ResultCode.AUTHENTICATION_ERROR, refused[1]);
            assertNull(refused[0]);
        } finally {
            client.close();
        }
    }
}
