/*
 * Stand-in for a vendor daemon (the licence server), which can't be had here.
 * It answers the client's messages on a loopback port: the hello, heartbeats
 * and the encryption handshake. It refuses every checkout (MAXUSERS) and
 * never grants a licence. It keeps no licence file, counts or other state.
 *
 *   java -cp target/classes vendord.VendorDaemon <port> <data0> <data1>
 *
 * data0 and data1 are the vendor's data words (vendorcode data[0], data[1]).
 */
package vendord;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import velmelio.LM;

public class VendorDaemon implements Runnable {

    static final int LEN = 147;			/* every message */
    static final int[] FIELDS = { 4, 22, 31, 40 };	/* handshake keys */

    private final Socket socket;
    private final int seed;			/* data0 ^ data1 */
    private int key;				/* traffic key, 0 before the handshake */

    VendorDaemon(Socket socket, int seed) {
        this.socket = socket;
        this.seed = seed;
    }

    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()),
              (int) (long) Long.decode(args[1]), (int) (long) Long.decode(args[2]));
    }

    /* Answers each connection in a thread of its own until ss is closed. */
    public static void serve(ServerSocket ss, int data0, int data1) throws IOException {
        while (true)
            new Thread(new VendorDaemon(ss.accept(), data0 ^ data1)).start();
    }

    public void run() {
        byte[] m = new byte[LEN];
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                in.readFully(m);
                crypt(m, key);
                if (m[1] != cksum(m))
                    crypt(m, key);		/* sent in the clear */
                if (m[1] != cksum(m))
                    continue;
                byte[] r = new byte[LEN];
                switch (m[0]) {
                case 'h':
                case '`':
                    text(r, 2, "11");		/* version */
                    text(r, 13, "2");		/* revision */
                    text(r, 25, "1");		/* comm version */
                    text(r, 36, "3");		/* comm revision */
                    text(r, 112, "vendord");
                    send(s, 'O', r, key);
                    break;
                case 'g':
                    send(s, 'G', r, key);
                    break;
                case 'a':
                    for (int off : FIELDS)
                        field(r, off, Integer.toHexString((int) Long.parseLong(field(m, off), 16) ^ 0x012ff210));
                    send(s, 'a', r, 0);
                    key = (int) Long.parseLong(field(m, 4), 16);
                    break;
                case 'o':
                    text(r, 2, Integer.toString(LM.MAXUSERS));
                    send(s, 'W', r, key);
                    break;
                default:			/* a checkin has no answer */
                    break;
                }
            }
        } catch (IOException | NumberFormatException e) {
            /* the connection ends */
        }
    }

    static byte cksum(byte[] m) {
        int sum = m[0];
        for (int i = 2; i < LEN; i++)
            sum += m[i];
        return (byte) sum;
    }

    /* XOR with the four low-first bytes of k */
    static void crypt(byte[] m, int k) {
        for (int i = 0; i < m.length; i++)
            m[i] ^= k >> (8 * (i % 4));
    }

    static void text(byte[] r, int off, String s) {
        byte[] b = s.getBytes();
        System.arraycopy(b, 0, r, off, b.length);
    }

    /* The hex text of a handshake field, XORed with the seed */
    private String field(byte[] m, int off) {
        byte[] b = new byte[8];
        int n = 0;
        System.arraycopy(m, off, b, 0, 8);
        crypt(b, seed);
        while (n < 8 && b[n] != 0)
            n++;
        return new String(b, 0, n);
    }

    private void field(byte[] r, int off, String hex) {
        byte[] b = new byte[8];
        text(b, 0, hex);
        crypt(b, seed);
        System.arraycopy(b, 0, r, off, 8);
    }

    private static void send(Socket s, char type, byte[] r, int k) throws IOException {
        r[0] = (byte) type;
        r[1] = cksum(r);
        crypt(r, k);
        s.getOutputStream().write(r);
    }
}
