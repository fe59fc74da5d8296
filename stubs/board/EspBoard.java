// Stand-in for ESP boards, a device: listens on EsptouchTask.BOARD_PORT at 127.0.0.1, prints what the
// ESP-Touch replacement sent, and answers each run once for each board that it plays.
// As a main: java board.EspBoard 18:fe:34:00:00:01/192.0.2.1 ... (one "bssid/ip" a board).
package board;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EspBoard implements Closeable {
    /** What each run sent, as "ssid=... password=... broadcast=...". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final String[] mBoards;
    private final DatagramSocket mSocket;

    public EspBoard(String... boards) throws IOException {
        mBoards = boards;
        mSocket = new DatagramSocket(EsptouchTask.BOARD_PORT, InetAddress.getLoopbackAddress());
        new Thread(this::listen).start();
    }

    private void listen() {
        byte[] last = null;
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                mSocket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (Arrays.equals(data, last)) {
                    continue; // the same run sending again
                }
                last = data;
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.getLong();
                boolean broadcast = buffer.get() == 1;
                buffer.position(buffer.position() + 6);
                byte[] ssid = new byte[buffer.get() & 0xff];
                byte[] password = new byte[buffer.get(ssid).remaining()];
                buffer.get(password);
                String line = "ssid=" + new String(ssid, StandardCharsets.UTF_8) + " password="
                        + new String(password, StandardCharsets.UTF_8) + " broadcast=" + broadcast;
                System.out.println("board received: " + line);
                received.add(line);
                for (String board : mBoards) {
                    String[] parts = board.split("/");
                    byte[] answer = ByteBuffer.allocate(10).put(TouchNetUtil.parseBssid2bytes(parts[0]))
                            .put(InetAddress.getByName(parts[1]).getAddress()).array();
                    mSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() {
        mSocket.close();
    }

    public static void main(String[] args) throws IOException {
        new EspBoard(args);
    }
}
