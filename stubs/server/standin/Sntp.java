// Stand-in for an SNTP time server (the app's pool.ntp.org): answers each client request with this machine's clock.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

final class Sntp {
    private static final long NTP_EPOCH_OFFSET = 2208988800L; // seconds from 1900 to 1970

    static void serve(DatagramSocket socket) {
        byte[] in = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(in, in.length);
                socket.receive(p);
                long received = System.currentTimeMillis();
                if (p.getLength() < 48 || (in[0] & 7) != 3) continue; // mode 3 = client
                byte[] out = new byte[48];
                out[0] = (byte) ((in[0] & 0x38) | 4); // leap 0, client's version, mode 4 = server
                out[1] = 2;                           // stratum
                out[2] = in[2];                       // poll
                out[3] = (byte) -20;                  // precision ~1 us
                out[12] = 127; out[15] = 1;           // reference id
                put(out, 16, received);               // reference
                System.arraycopy(in, 40, out, 24, 8); // originate = client's transmit
                put(out, 32, received);               // receive
                put(out, 40, System.currentTimeMillis()); // transmit
                socket.send(new DatagramPacket(out, 48, p.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private static void put(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET, fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (seconds >>> (24 - 8 * i));
            b[at + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
