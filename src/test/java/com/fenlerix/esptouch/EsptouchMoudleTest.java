/*
 * Robolectric tests that drive EsptouchMoudle through Page, which plays the JavaScript callback,
 * and check the JSON answers. One test checks the Wi-Fi event for each state. The others check a
 * run answered by an EspBoard, a run that fails, cancelling, and unregistering. state flattens the
 * fields of an event into one pipe-joined string, so each case is a single string comparison.
 */
package com.fenlerix.esptouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.util.List;

import board.EspBoard;

@RunWith(RobolectricTestRunner.class)
public class EsptouchMoudleTest {
    /**
     * fastjson's lenient parser accepts the unquoted keys and single quotes. deviceCount is a
     * string and broadcast is a number.
     */
    private static final JSONObject ARGS =
            JSON.parseObject("{ssid: 'home', password: 'secret', deviceCount: '2', broadcast: 1}");

    /**
     * A missing key prints as null. For example a not-connected event reads
     * "...|null|false|false|0".
     */
    private static String state(JSONObject event) {
        return event.getString("message") + "|" + event.getString("ssid") + "|" + event.getBoolean("confirmEnable")
                + "|" + event.getBoolean("is5G") + "|" + event.getInteger("state");
    }

    @Test
    public void initEsptouchReportsEachWifiState() {
        Page page = new Page();
        page.module.initEsptouch(page);
        // The checks are met one at a time: first no location permission, then GPS off, then no
        // Wi-Fi, then connected. Each step changes only one of these and expects a different
        // message.
        page.wifiChanged();
        String permission = page.app.getString(R.string.esptouch_message_permission);
        assertEquals(permission + "|null|false|false|0", state(page.last()));

        shadowOf(page.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = page.app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page.wifiChanged();
        assertEquals(page.app.getString(R.string.esptouch_message_location) + "|null|false|false|0", state(page.last()));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.wifiChanged();
        assertEquals(page.app.getString(R.string.esptouch_message_wifi_connection) + "|null|false|false|0",
                state(page.last()));

        // 2437 MHz is outside is5G's range, so there is no 5G message. 5180 MHz is inside it, and
        // is5G is true.
        page.connect("home", 2437);
        assertEquals("|home|true|false|0", state(page.last()));
        page.connect("home5", 5180);
        assertEquals(page.app.getString(R.string.esptouch1_wifi_5g_message) + "|home5|true|true|0", state(page.last()));
    }

    @Test
    public void executeEsptouchReportsTheBoardsThatAnswered() throws Exception {
        Page page = Page.connected("home");
        try (EspBoard board = new EspBoard("18:fe:34:00:00:01/192.0.2.1", "18:fe:34:00:00:02/192.0.2.2")) {
            page.module.executeEsptouch(ARGS, page);
            // The first answer, {"code":0}, comes at once, before any board has answered.
            assertEquals("{\"code\":0}", page.last().toJSONString());
            // Waiting for -2 as well lets a failure come back as an answer instead of timing out
            // after 10 s. The assertion that follows then tells the two apart.
            JSONObject outcome = page.await(1, -2);
            assertEquals(1, (int) outcome.getInteger("state"));
            assertEquals("[{\"bssid\":\"18:fe:34:00:00:01\",\"inetAddress\":\"192.0.2.1\"},"
                    + "{\"bssid\":\"18:fe:34:00:00:02\",\"inetAddress\":\"192.0.2.2\"}]",
                    JSON.toJSONString(outcome.get("result")));
            // The task sends its request again every RESEND_MS, but EspBoard skips a datagram
            // equal to the one before, so one run is recorded once. broadcast 1 arrives as true.
            assertEquals(List.of("ssid=home password=secret broadcast=true"), board.received);
        }
    }

    @Test
    public void executeEsptouchReportsFailures() throws Exception {
        Page page = Page.connected("home");
        // With no board listening, no answer comes, and after TIMEOUT_MS the task returns a failed
        // result, which gives -2.
        page.module.executeEsptouch(ARGS, page);
        assertEquals("EspTouch 配网失败", page.await(-2).getString("message"));

        // Holding LOCAL_PORT makes the task's socket creation fail, so executeForResults returns
        // null, which leads to the second message.
        try (DatagramSocket taken = new DatagramSocket(EsptouchTask.LOCAL_PORT)) {
            // Cleared so await cannot find the first run's -2 again.
            page.answers.clear();
            page.module.executeEsptouch(ARGS, page);
            assertEquals("建立 EspTouch 任务失败, 端口可能被其他程序占用", page.await(-2).getString("message"));
        }
    }

    @Test
    public void cancelEsptouchEndsARun() throws Exception {
        Page page = Page.connected("home");
        page.module.cancelEsptouch(page);
        // A cancel with no run going answers code -1.
        assertEquals("{\"code\":-1}", page.last().toJSONString());

        page.module.executeEsptouch(ARGS, page);
        // The wait gives the task time to start on its own thread before the cancel.
        Thread.sleep(300);
        page.answers.clear();
        page.module.cancelEsptouch(page);
        Thread.sleep(500);
        page.wifiChanged();
        // The cancelled run's state -1 event comes ahead of the cancel's own {"code":0} answer.
        assertEquals("||false|false|-1", state(page.answers.get(0)));
        assertEquals("{\"code\":0}", page.answers.get(1).toJSONString());
        assertEquals(3, page.answers.size()); // no outcome after the cancel, only the Wi-Fi event

        page.module.executeEsptouch(ARGS, page);
        Thread.sleep(300);
        page.answers.clear();
        // A blank connection info takes the phone off Wi-Fi while a run is going, and the first
        // answer then carries state -1.
        shadowOf(page.wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
        page.wifiChanged();
        assertEquals(-1, (int) page.answers.get(0).getInteger("state"));
    }

    @Test
    public void unregisterStopsTheWatch() {
        Page page = Page.connected("home");
        page.answers.clear();
        // After unregister, a Wi-Fi broadcast reaches no receiver of the module, so no answer is
        // added.
        page.module.unregister();
        page.wifiChanged();
        assertTrue(page.answers.isEmpty());
    }
}
