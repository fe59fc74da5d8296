/*
 * Holds one answering board's BSSID and address. Through its getters, fastjson writes it as
 * {"bssid":...,"inetAddress":...}, as the tests expect. It has no checks, and either field may
 * stay null.
 */
package com.fenlerix.esptouch;

import java.net.InetAddress;

/** One board that answered, as it reaches JavaScript. */
public class ResultBean {
    private String bssid;
    private InetAddress inetAddress;

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }
}
