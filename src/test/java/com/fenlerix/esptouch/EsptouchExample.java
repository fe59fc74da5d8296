/*
 * Runs the module end to end against an EspBoard, with board count, SSID, password, device count
 * and broadcast flag taken from system properties. It connects, cancels while nothing runs,
 * executes and waits for state 1 or -2. It then cancels again, unregisters and fires one more
 * Wi-Fi change, so every answer Page prints can be seen in order.
 */
package com.fenlerix.esptouch;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import board.EspBoard;

/**
 * The start: plays Weex and a page that calls the module, with the board stand-in answering.
 * mvn test -Dtest=EsptouchExample -Dssid=home -Dpassword=secret -DdeviceCount=2 -Dbroadcast=1 -Dboards=2
 */
@RunWith(RobolectricTestRunner.class)
public class EsptouchExample {
    @Test
    public void run() throws Exception {
        String[] boards = new String[Integer.getInteger("boards", 2)];
        for (int i = 0; i < boards.length; i++) {
            boards[i] = String.format("18:fe:34:00:00:%02x/192.0.2.%d", i + 1, i + 1);
        }
        String ssid = System.getProperty("ssid", "home");
        // Closing the board frees its socket on BOARD_PORT, so a later run in the same JVM can
        // bind the port again.
        try (EspBoard board = new EspBoard(boards)) {
            Page page = Page.connected(ssid);
            page.module.cancelEsptouch(page);
            JSONObject args = new JSONObject();
            args.put("ssid", ssid);
            args.put("password", System.getProperty("password", "secret"));
            // deviceCount goes in as a string, the same form the tests' ARGS uses.
            args.put("deviceCount", System.getProperty("deviceCount", "2"));
            args.put("broadcast", Integer.getInteger("broadcast", 1));
            page.module.executeEsptouch(args, page);
            page.await(1, -2);
            page.module.cancelEsptouch(page);
            page.module.unregister();
            page.wifiChanged();
        }
    }
}
