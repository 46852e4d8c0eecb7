// Stand-in for a new solar charge controller waiting for its Wi-Fi setup (the Wi-Fi chip's
// ESPTouch and AirKiss receiver): it reads the lengths of the phone's ESPTouch datagrams on UDP
// 7001, decodes SSID, password, BSSID and phone IP, prints them and acks to the phone on UDP 18266
// with (ssidLen + pwdLen + 9) & 0xFF, its MAC and its IP; it reads AirKiss lengths on UDP 10001 and
// prints the SSID and password. The decoding follows the module's encoder (mpptWifiProvision).
// Run: java stubs/espcontroller/EspController.java [host, default 127.0.0.1]
package espcontroller;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

public final class EspController {
    public static final int ESPTOUCH_PORT = 7001;
    public static final int ACK_PORT = 18266;
    public static final int AIRKISS_PORT = 10001;

    /** What a phone sent: by ESPTouch all four fields, by AirKiss ssid and password. */
    public static final class Setup {
        public final String ssid, password, bssid, phoneIp;

        Setup(String ssid, String password, String bssid, String phoneIp) {
            this.ssid = ssid;
            this.password = password;
            this.bssid = bssid;
            this.phoneIp = phoneIp;
        }

        @Override
        public String toString() {
            return "ssid=" + ssid + " password=" + password + (bssid == null ? "" : " bssid=" + bssid + " phone=" + phoneIp);
        }
    }

    private final InetAddress host;
    private final byte[] mac;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private volatile Setup esptouch, airkiss;

    public EspController(String host, byte[] mac) throws Exception {
        this.host = InetAddress.getByName(host);
        this.mac = mac.clone();
    }

    public void start() throws Exception {
        EsptouchDecoder et = new EsptouchDecoder();
        AirkissDecoder ak = new AirkissDecoder();
        listen(ESPTOUCH_PORT, len -> {
            Setup s = et.offer(len);
            if (s != null) {
                esptouch = s;
                System.out.println("esptouch: " + s);
                ack(s);
            }
        });
        listen(AIRKISS_PORT, len -> {
            Setup s = ak.offer(len);
            if (s != null) {
                airkiss = s;
                System.out.println("airkiss: " + s);
            }
        });
    }

    public void stop() {
        synchronized (sockets) {
            sockets.forEach(DatagramSocket::close);
            sockets.clear();
        }
    }

    /** The last ESPTouch setup decoded, or null. */
    public Setup esptouch() {
        return esptouch;
    }

    /** The last AirKiss setup decoded, or null. */
    public Setup airkiss() {
        return airkiss;
    }

    private void listen(int port, IntConsumer onLength) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, port));
        synchronized (sockets) {
            sockets.add(socket);
        }
        Thread t = new Thread(() -> {
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            while (!socket.isClosed()) {
                try {
                    p.setLength(1024);
                    socket.receive(p);
                    onLength.accept(p.getLength());
                } catch (Exception e) {
                    // closed by stop()
                }
            }
        }, "espcontroller-" + port);
        t.setDaemon(true);
        t.start();
    }

    private void ack(Setup s) {
        byte[] ssid = s.ssid.getBytes(StandardCharsets.UTF_8), pwd = s.password.getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[11];
        reply[0] = (byte) (ssid.length + pwd.length + 9);
        System.arraycopy(mac, 0, reply, 1, 6);
        System.arraycopy(host.getAddress(), 0, reply, 7, 4);
        try {
            DatagramSocket out;
            synchronized (sockets) {
                out = sockets.get(0);
            }
            out.send(new DatagramPacket(reply, 11, InetAddress.getByName(s.phoneIp), ACK_PORT));
        } catch (Exception e) {
            System.out.println("ack failed: " + e);
        }
    }

    /** Dallas/Maxim CRC-8 (reflected polynomial 0x8C, start 0). */
    static int crc8(int... bytes) {
        int crc = 0;
        for (int b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * ESPTouch: each byte goes as three lengths, 40 + (crcHigh << 4 | dataHigh), 296 + index,
     * 40 + (crcLow << 4 | dataLow), the CRC over the byte and its index. Index 0 total length
     * (5 + 4 + pwd + ssid), 1 password length, 2 SSID CRC, 3 BSSID CRC, 4 XOR of 0-3 and the data;
     * 5.. phone IP (4), password, SSID; the six BSSID bytes at total length onward.
     */
    public static final class EsptouchDecoder {
        private final int[] last = new int[3];
        private final int[] bytes = new int[256 + 6];
        private int seen;

        public EsptouchDecoder() {
            java.util.Arrays.fill(bytes, -1);
        }

        /** One datagram length; the setup once every byte is in and the checks hold, else null. */
        public Setup offer(int len) {
            last[0] = last[1];
            last[1] = last[2];
            last[2] = len;
            if (++seen < 3) {
                return null;
            }
            int hi = last[0] - 40, index = last[1] - 296, lo = last[2] - 40;
            if (hi < 0 || hi > 255 || index < 0 || index > 255 || lo < 0 || lo > 255) {
                return null;
            }
            int data = (hi & 0x0F) << 4 | (lo & 0x0F);
            if (crc8(data, index) != ((hi & 0xF0) | lo >> 4)) {
                return null;
            }
            bytes[index] = data;
            return complete();
        }

        private Setup complete() {
            int total = bytes[0], pwdLen = bytes[1];
            if (total < 9 || pwdLen < 0 || 9 + pwdLen > total) {
                return null;
            }
            int xor = 0;
            for (int i = 0; i < total + 6; i++) {
                if (bytes[i] < 0) {
                    return null;
                }
                if (i != 4 && i < total) {
                    xor ^= bytes[i];
                }
            }
            int[] ssid = java.util.Arrays.copyOfRange(bytes, 9 + pwdLen, total);
            int[] bssid = java.util.Arrays.copyOfRange(bytes, total, total + 6);
            if (xor != bytes[4] || crc8(ssid) != bytes[2] || crc8(bssid) != bytes[3]) {
                return null;
            }
            StringBuilder mac = new StringBuilder();
            for (int b : bssid) {
                mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            Setup s = new Setup(text(ssid), text(java.util.Arrays.copyOfRange(bytes, 9, 9 + pwdLen)), mac.toString(),
                    bytes[5] + "." + bytes[6] + "." + bytes[7] + "." + bytes[8]);
            java.util.Arrays.fill(bytes, -1);
            return s;
        }
    }

    /**
     * AirKiss: guide lengths 515, 514, 513, 512, then the values key, ssid length, password
     * length, SSID bytes, password bytes, key; value v at position i is v + 1 datagrams of length
     * 40 + (i % 4) + v.
     */
    public static final class AirkissDecoder {
        private final List<Integer> values = new ArrayList<>();
        private int guide, length, left;
        private boolean inData;

        /** One datagram length; the setup once the closing key is in, else null. */
        public Setup offer(int len) {
            if (len >= 512) {
                guide = len == 515 ? 1 : len == 515 - guide ? guide + 1 : 0;
                inData = guide == 4;
                values.clear();
                left = 0;
                return null;
            }
            if (!inData) {
                return null;
            }
            if (left > 0) {
                left--;
                inData = len == length;
                return null;
            }
            int v = len - 40 - values.size() % 4;
            if (v < 0 || v > 255) {
                inData = false;
                return null;
            }
            values.add(v);
            length = len;
            left = v;
            if (values.size() < 3 || values.size() < 4 + values.get(1) + values.get(2)) {
                return null;
            }
            inData = false;
            if (!values.get(values.size() - 1).equals(values.get(0))) {
                return null;
            }
            int ssidLen = values.get(1);
            int[] v2 = values.stream().mapToInt(Integer::intValue).toArray();
            return new Setup(text(java.util.Arrays.copyOfRange(v2, 3, 3 + ssidLen)),
                    text(java.util.Arrays.copyOfRange(v2, 3 + ssidLen, v2.length - 1)), null, null);
        }
    }

    static String text(int[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b : bytes) {
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        EspController c = new EspController(host, new byte[] {0x18, (byte) 0xfe, 0x34, 0x12, 0x34, 0x56});
        c.start();
        System.out.println("controller on " + host + ": ESPTouch UDP " + ESPTOUCH_PORT + ", AirKiss UDP " + AIRKISS_PORT + " (Ctrl-C ends)");
        Thread.currentThread().join();
    }
}
