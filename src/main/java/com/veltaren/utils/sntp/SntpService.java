/*
 * Keeps a millisecond offset between the device clock and an SNTP server, named by a string
 * resource, and applies it to produce UTC time. `getUTCTime` never blocks on the network. It
 * starts a background query at most once per ten minutes and uses whatever offset is current,
 * which is 0 until the first query succeeds. The worker thread and callers share the static
 * `offset`, `lastSync` and `worker`. Only `refresh` starts workers, and it is synchronized.
 */
package com.veltaren.utils.sntp;

import android.content.Context;
import android.util.Log;

import com.veltaren.utils.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.TimeZone;

public class SntpService {

    private static final String TAG = "SntpService";
    private static final int NTP_PORT = 123;
    private static final int TIMEOUT_MS = 5000;
    /**
     * 10 minutes, or 600000 ms.
     */
    private static final long REFRESH_INTERVAL_MS = 10 * 60 * 1000;
    /**
     * Seconds from the NTP era start (1900-01-01) to the Unix epoch (1970-01-01).
     */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    /**
     * Volatile because the worker writes it and caller threads read it.
     */
    private static volatile long offset = 0;
    /**
     * 0 means no query has succeeded yet, so failed queries are retried on the next call.
     */
    private static long lastSync = 0;
    private static Thread worker;

    /** The UTC wall clock as a Date whose fields, read in the device's zone, show UTC. */
    public static Date getUTCTime(Context context) {
        refresh(context);
        long now = System.currentTimeMillis() + offset;
        // Shifts by the default zone's offset. In a UTC-3 zone that offset is -10800000, so 3 h
        // are added and the local-zone fields read as UTC.
        return new Date(now - TimeZone.getDefault().getOffset(now));
    }

    private static synchronized void refresh(Context context) {
        if ((worker != null && worker.isAlive())
                || (lastSync != 0 && System.currentTimeMillis() - lastSync < REFRESH_INTERVAL_MS)) {
            return;
        }
        final String host = context.getString(R.string.sntp_host);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On failure both `offset` and `lastSync` keep their old values.
                    offset = requestOffset(host);
                    lastSync = System.currentTimeMillis();
                } catch (IOException e) {
                    Log.e(TAG, "SNTP query to " + host + " failed: " + e);
                }
            }
        });
        worker.start();
    }

    private static long requestOffset(String host) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            // A missing answer makes `receive` throw a timeout (an `IOException`) after 5 s, and
            // the worker logs it.
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // LI 0, version 3, mode 3 (client)
            long t0 = System.currentTimeMillis();
            // Puts the client's send time in the transmit-timestamp field at byte 40.
            writeTimestamp(buffer, 40, t0);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT));
            // The reply overwrites the same 48-byte buffer.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long t3 = System.currentTimeMillis();
            // Bytes 32 and 40 of the reply hold the server's receive and transmit times.
            long t1 = readTimestamp(buffer, 32);
            long t2 = readTimestamp(buffer, 40);
            // The standard clock-offset formula. With t0=1000, t1=1600, t2=1610 and t3=1020 it
            // gives (600+590)/2 = 595 ms.
            return ((t1 - t0) + (t2 - t3)) / 2;
        } finally {
            socket.close();
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // Converts 32.32 fixed-point NTP time to Unix milliseconds. A fraction of 0x80000000 gives
        // 0x80000000*1000/2^32 = 500 ms.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // Masking each byte with `0xFFL` stops sign extension, so the value stays unsigned in a
        // long.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        // The inverse of `readTimestamp`'s fraction step: 500 ms becomes 500*2^32/1000 =
        // 0x80000000.
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            // Writes big-endian, most significant byte first. The byte cast keeps the low 8 bits
            // of each shift.
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
