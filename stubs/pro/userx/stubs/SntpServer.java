/*
 * Stand-in time server for the SDK's TrueTime client: a small SNTP server (RFC 4330) on
 * 127.0.0.1 that answers each client request with a server-mode reply stamped from this machine's
 * clock. Run it on its own with `java stubs/pro/userx/stubs/SntpServer.java [port] [stratum]`
 * (port 123 by default, which needs root), or start it from a test with start(port, stratum).
 * Point the SDK at it with -Duserx.time.host=127.0.0.1.
 */
package pro.userx.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SntpServer implements AutoCloseable {

    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket socket;
    private final int stratum;

    private SntpServer(int port, int stratum) throws SocketException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.stratum = stratum;
    }

    /**
     * Answers on its own daemon thread until closed; stratum 1 is a good server, 0 a reply the
     * client must refuse.
     */
    public static SntpServer start(int port, int stratum) throws IOException {
        final SntpServer server = new SntpServer(port, stratum);
        Thread thread = new Thread(server::serve, "sntp-stand-in");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long receiveTime = System.currentTimeMillis();
                int version = (buffer[0] >> 3) & 0x7;
                // the client's transmit timestamp comes back as the originate timestamp
                System.arraycopy(buffer, 40, buffer, 24, 8);
                buffer[0] = (byte) ((version << 3) | 4);
                buffer[1] = (byte) stratum;
                buffer[2] = 6;
                buffer[3] = (byte) -20;
                for (int i = 4; i < 12; i++) {
                    buffer[i] = 0;
                }
                buffer[12] = 'L';
                buffer[13] = 'O';
                buffer[14] = 'C';
                buffer[15] = 'L';
                writeTimestamp(buffer, 16, receiveTime);
                writeTimestamp(buffer, 32, receiveTime);
                writeTimestamp(buffer, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(buffer, buffer.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("sntp stand-in: " + e);
                }
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + 3 - i] = (byte) (seconds >> (8 * i));
            buffer[offset + 7 - i] = (byte) (fraction >> (8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 123;
        int stratum = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        start(port, stratum);
        System.out.println("SNTP stand-in answering on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
