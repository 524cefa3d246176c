package com.dradania.casiolib.gts;

import android.os.SystemClock;

import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Simple SNTP client (RFC 4330) that asks one NTP server for the time over UDP.
 * <p>After a successful {@link #requestTime(String, int)}, {@link #getNtpTime()} is the server's
 * time at the moment {@link #getNtpTimeReference()} (an {@link SystemClock#elapsedRealtime()}
 * value), so the NTP time at any later moment is
 * {@code getNtpTime() + SystemClock.elapsedRealtime() - getNtpTimeReference()}.</p>
 */
class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_LEAP_NOSYNC = 3;

    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    /**
     * Seconds from 1900-01-01 (NTP era 0) to 1970-01-01: 70 years with 17 leap days.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private long mNtpTime;
    private long mNtpTimeReference;
    private long mRoundTripTime;
    private int mStratum;
    private String mIPAddress;
    private Exception mError;

    /**
     * Asks the server for the time.
     *
     * @param host      host name or address, optionally followed by {@code :port} (123 if not given).
     * @param timeoutMs how long to wait for the answer, in milliseconds.
     * @return true when a valid answer came; otherwise {@link #getError()} tells why
     * ({@link java.net.SocketTimeoutException} when no answer came in time,
     * {@link java.net.UnknownHostException} when the host could not be resolved).
     */
    public boolean requestTime(String host, int timeoutMs) {
        mError = null;
        mIPAddress = null;
        DatagramSocket socket = null;
        try {
            String hostName = host;
            int port = NTP_PORT;
            int colon = host.lastIndexOf(':');
            if (colon > 0 && colon == host.indexOf(':')) {
                hostName = host.substring(0, colon);
                port = Integer.parseInt(host.substring(colon + 1));
            }
            InetAddress address = InetAddress.getByName(hostName);
            mIPAddress = address.getHostAddress();

            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            socket.connect(address, port);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // LI = 0, VN = 3, Mode = 3 (client)
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            final long requestTime = System.currentTimeMillis();
            final long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            final byte[] sentTransmitTime = Arrays.copyOfRange(buffer, TRANSMIT_TIME_OFFSET, TRANSMIT_TIME_OFFSET + 8);
            socket.send(new DatagramPacket(buffer, buffer.length, address, port));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            final long responseTicks = SystemClock.elapsedRealtime();
            // The device time at the answer is taken from the monotonic clock, so a change of the
            // device clock during the request does not disturb the result.
            final long responseTime = requestTime + (responseTicks - requestTicks);

            final int leap = (buffer[0] >> 6) & 0x3;
            final int mode = buffer[0] & 0x7;
            final int stratum = buffer[1] & 0xff;
            final byte[] originateTimeBytes = Arrays.copyOfRange(buffer, ORIGINATE_TIME_OFFSET, ORIGINATE_TIME_OFFSET + 8);
            final long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            final long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            final long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            if (response.getLength() < NTP_PACKET_SIZE) {
                throw new IOException("short NTP answer: " + response.getLength() + " bytes");
            }
            if (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST) {
                throw new IOException("untrusted mode: " + mode);
            }
            if (leap == NTP_LEAP_NOSYNC) {
                throw new IOException("server clock not synchronized");
            }
            if (stratum == 0) {
                throw new IOException("untrusted stratum: " + stratum);
            }
            if (!Arrays.equals(sentTransmitTime, originateTimeBytes)) {
                throw new IOException("answer does not match the request");
            }
            if (isZero(buffer, TRANSMIT_TIME_OFFSET)) {
                throw new IOException("zero transmit time");
            }

            // RFC 4330: delay d = (T4 - T1) - (T3 - T2), offset t = ((T2 - T1) + (T3 - T4)) / 2
            final long roundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
            final long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
            mRoundTripTime = roundTripTime;
            mStratum = stratum;
            Log.d(Log.Tag.GTS, "SntpClient " + host + " (" + mIPAddress + ") offset=" + clockOffset + " rtt=" + roundTripTime + " stratum=" + stratum);
            return true;
        } catch (Exception e) {
            Log.d(Log.Tag.GTS, "SntpClient " + host + " request failed: " + e);
            mError = e;
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * The server's time in milliseconds since 1970 at {@link #getNtpTimeReference()}.
     */
    public long getNtpTime() {
        return mNtpTime;
    }

    /**
     * The {@link SystemClock#elapsedRealtime()} at which {@link #getNtpTime()} holds.
     */
    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    /**
     * Round trip time of the request in milliseconds, less the time the server held it.
     */
    public long getRoundTripTime() {
        return mRoundTripTime;
    }

    /**
     * The server's stratum (0 = unspecified or kiss-o'-death, 1 = primary, 2..15 = secondary).
     */
    public int getStratum() {
        return mStratum;
    }

    /**
     * The address that the host resolved to, or null when it did not resolve.
     */
    public String getIPAddress() {
        return mIPAddress;
    }

    /**
     * Why the last request failed, or null when it succeeded.
     */
    public Exception getError() {
        return mError;
    }

    private static boolean isZero(byte[] buffer, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            if (buffer[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static long read32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24)
                | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8)
                | (buffer[offset + 3] & 0xffL);
    }

    /**
     * Reads an NTP timestamp as milliseconds since 1970. Seconds whose top bit is clear lie in
     * NTP era 1 (from 2036-02-07).
     */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        if ((seconds & 0x80000000L) == 0) {
            seconds += 0x100000000L;
        }
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    /**
     * Writes milliseconds since 1970 as an NTP timestamp.
     */
    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        long fraction = (milliseconds << 32) / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) (seconds & 0xff);
            seconds >>>= 8;
        }
        for (int i = 7; i >= 4; i--) {
            buffer[offset + i] = (byte) (fraction & 0xff);
            fraction >>>= 8;
        }
    }
}
