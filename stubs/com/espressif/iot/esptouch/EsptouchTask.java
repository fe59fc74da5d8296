// Replaces Espressif's ESP-Touch library, written from its callers in this project; not its protocol.
// It sends one plain UDP datagram (run id, broadcast flag, BSSID, SSID length, SSID, password) to
// BOARD_PORT at the address in the system property esptouch.target, again every RESEND_MS, and
// reads the boards' answers (BSSID, 6 bytes, and IPv4 address, 4 bytes) on LOCAL_PORT.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    public static final int LOCAL_PORT = 39001;
    public static final int BOARD_PORT = 39002;
    public static final String TARGET_PROPERTY = "esptouch.target";
    static final int RESEND_MS = 300;
    static final int TIMEOUT_MS = 4000;

    private final byte[] mSsid;
    private final byte[] mBssid;
    private final byte[] mPassword;
    private boolean mBroadcast;
    private IEsptouchListener mListener;
    private volatile boolean mInterrupted;
    private volatile DatagramSocket mSocket;

    /**
     * The context argument is ignored in this stub. Espressif's task uses it to find the phone's
     * own address.
     */
    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        mSsid = apSsid;
        mBssid = apBssid;
        mPassword = apPassword == null ? new byte[0] : apPassword;
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        mBroadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        mListener = listener;
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * This stub lets one task run executeForResults more than once. Espressif's task throws
     * IllegalStateException on a second call.
     */
    @Override
    public List<IEsptouchResult> executeForResults(int expectCount) {
        try {
            mSocket = new DatagramSocket(LOCAL_PORT);
        } catch (SocketException e) {
            return null;
        }
        List<IEsptouchResult> results = new ArrayList<>();
        try (DatagramSocket socket = mSocket) {
            socket.setBroadcast(mBroadcast);
            socket.setSoTimeout(RESEND_MS);
            byte[] data = ByteBuffer.allocate(16 + mSsid.length + mPassword.length)
                    .putLong(System.nanoTime()).put((byte) (mBroadcast ? 1 : 0)).put(mBssid)
                    .put((byte) mSsid.length).put(mSsid).put(mPassword).array();
            DatagramPacket request = new DatagramPacket(data, data.length,
                    InetAddress.getByName(System.getProperty(TARGET_PROPERTY)), BOARD_PORT);
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            long nextSend = 0;
            while (!mInterrupted && System.currentTimeMillis() < end
                    && (expectCount <= 0 || results.size() < expectCount)) {
                if (System.currentTimeMillis() >= nextSend) {
                    socket.send(request);
                    nextSend = System.currentTimeMillis() + RESEND_MS;
                }
                DatagramPacket answer = new DatagramPacket(new byte[10], 10);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                byte[] a = answer.getData();
                String bssid = String.format("%02x:%02x:%02x:%02x:%02x:%02x", a[0], a[1], a[2], a[3], a[4], a[5]);
                if (answer.getLength() == 10 && results.stream().noneMatch(r -> r.getBssid().equals(bssid))) {
                    IEsptouchResult result = new EsptouchResult(true, false, bssid,
                            InetAddress.getByAddress(Arrays.copyOfRange(a, 6, 10)));
                    results.add(result);
                    if (mListener != null) {
                        mListener.onEsptouchResultAdded(result);
                    }
                }
            }
        } catch (IOException e) {
            // the socket was closed by interrupt(), or sending failed: what has come stands
        }
        if (mInterrupted) {
            return Collections.singletonList(new EsptouchResult(false, true, null, null));
        }
        if (results.isEmpty()) {
            return Collections.singletonList(new EsptouchResult(false, false, null, null));
        }
        return results;
    }
}
