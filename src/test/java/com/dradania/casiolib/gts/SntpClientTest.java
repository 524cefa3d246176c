/*
 * Runs a minimal NTP server on the loopback interface and calls TimeCorrectInfoUpdater's private
 * per-server SntpCallable against it through reflection. The NtpServer system property points the
 * servers at the responder's port, and restoreSetting puts the property back after each test. One
 * test expects SUCCESS, stratum 2 and an offset close to the 12,345 ms the responder adds to its
 * clock. The other test expects FAILED_TIMEOUT when the responder reads requests and never
 * replies.
 */
package com.dradania.casiolib.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.Callable;

/**
 * SNTP through TimeCorrectInfoUpdater's per-server query (SntpCallable), with the servers pointed
 * at 127.0.0.1 by the NtpServer setting.
 */
@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {
    private static final long APPLIED_OFFSET_MS = 12_345;
    /**
     * Seconds from the NTP epoch to the Unix epoch: 70 years of 365 days plus 17 leap days is
     * 25,567 days, and 25,567 × 86,400 gives 2,208,988,800 s.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * NTP server on 127.0.0.1 whose clock runs APPLIED_OFFSET_MS ahead of this one (stratum 2);
     * silent when {@code answer} is false.
     */
    private static class Responder implements Closeable {
        /**
         * Port 0 lets the OS pick a free port, which host() reads back, and binding to loopback
         * keeps the exchange on this machine.
         */
        final DatagramSocket mSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final Thread mThread;

        Responder(final boolean answer) throws SocketException {
            // The loop runs until close() makes receive throw. With answer false each request is
            // read and dropped, so the client has to wait out its timeout.
            mThread = new Thread(() -> {
                byte[] buffer = new byte[48];
                try {
                    while (true) {
                        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                        mSocket.receive(request);
                        if (!answer) {
                            continue;
                        }
                        long now = System.currentTimeMillis() + APPLIED_OFFSET_MS;
                        byte[] reply = new byte[48];
                        reply[0] = (byte) ((3 << 3) | 4); // LI 0, VN 3, mode 4 (server)
                        // Byte 1 is the stratum, which the first test expects back as 2.
                        reply[1] = 2;
                        System.arraycopy(buffer, 40, reply, 24, 8); // originate = client's transmit
                        // Receive (offset 32) and transmit (offset 40) carry the same skewed time,
                        // so the server's turnaround counts as zero and the computed offset lands
                        // near APPLIED_OFFSET_MS.
                        writeTimeStamp(reply, 32, now);
                        writeTimeStamp(reply, 40, now);
                        mSocket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    }
                } catch (Exception closed) {
                    // socket closed: stop
                }
            });
            mThread.start();
        }

        String host() {
            return "127.0.0.1:" + mSocket.getLocalPort();
        }

        @Override
        public void close() {
            mSocket.close();
        }

        /**
         * Writes a 64-bit NTP timestamp big-endian: four bytes of whole seconds since 1900, then a
         * 32-bit binary fraction. For example, 1,500 ms gives a fraction of (500 << 32) / 1000 =
         * 2,147,483,648, which is 0x80000000 or half a second.
         */
        private static void writeTimeStamp(byte[] buffer, int offset, long time) {
            long seconds = time / 1000L + OFFSET_1900_TO_1970;
            long fraction = ((time % 1000L) << 32) / 1000L;
            for (int i = 3; i >= 0; i--, seconds >>>= 8) {
                buffer[offset + i] = (byte) seconds;
            }
            for (int i = 7; i >= 4; i--, fraction >>>= 8) {
                buffer[offset + i] = (byte) fraction;
            }
        }
    }

    /**
     * Builds the private nested SntpCallable for the given server and runs call() on the test
     * thread, returning the NtpData it produces.
     */
    @SuppressWarnings("unchecked")
    private static Result.NtpData query(NtpServer server) throws Exception {
        Class<?> type = Class.forName("com.dradania.casiolib.gts.TimeCorrectInfoUpdater$SntpCallable");
        Constructor<?> constructor = type.getDeclaredConstructor(NtpServer.class);
        constructor.setAccessible(true);
        return ((Callable<Result.NtpData>) constructor.newInstance(server)).call();
    }

    /**
     * Captured when the test instance is built, before any test changes the property, so
     * restoreSetting can restore either the old value or its absence.
     */
    private final String mSetting = System.getProperty(NtpServer.PROPERTY_NTP_SERVERS);

    @After
    public void restoreSetting() {
        if (mSetting == null) {
            System.clearProperty(NtpServer.PROPERTY_NTP_SERVERS);
        } else {
            System.setProperty(NtpServer.PROPERTY_NTP_SERVERS, mSetting);
        }
    }

    @Test
    public void answerGivesTheResponderOffsetAndStratum() throws Exception {
        try (Responder responder = new Responder(true)) {
            System.setProperty(NtpServer.PROPERTY_NTP_SERVERS, responder.host());
            // With a single host in the setting, SERVER2 is expected to have no address and to be
            // disabled.
            assertFalse(NtpServer.SERVER2.isEnable());

            Result.NtpData data = query(NtpServer.SERVER1);
            assertEquals(Result.NtpData.State.SUCCESS, data.getState());
            assertEquals(2, data.getStratum());
            // setOffset receives the current elapsed time and wall clock before getOffset is read.
            // The 100 ms tolerance covers the loopback round trip and timing jitter.
            data.setOffset(SystemClock.elapsedRealtime(), System.currentTimeMillis());
            assertEquals(APPLIED_OFFSET_MS, data.getOffset(), 100);
        }
    }

    @Test
    public void silentServerGivesTimeout() throws Exception {
        try (Responder responder = new Responder(false)) {
            System.setProperty(NtpServer.PROPERTY_NTP_SERVERS, responder.host());
            // Because no reply comes, the call returns only after the callable's own receive
            // timeout.
            assertEquals(Result.NtpData.State.FAILED_TIMEOUT, query(NtpServer.SERVER1).getState());
        }
    }
}
