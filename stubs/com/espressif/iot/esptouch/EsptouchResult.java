// Replaces Espressif's ESP-Touch library, written from its callers in this project; not its protocol.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public class EsptouchResult implements IEsptouchResult {
    private final boolean mSuc;
    private final boolean mCancelled;
    private final String mBssid;
    private final InetAddress mInetAddress;

    public EsptouchResult(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
        mSuc = suc;
        mCancelled = cancelled;
        mBssid = bssid;
        mInetAddress = inetAddress;
    }

    @Override
    public boolean isSuc() {
        return mSuc;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public String getBssid() {
        return mBssid;
    }

    @Override
    public InetAddress getInetAddress() {
        return mInetAddress;
    }
}
