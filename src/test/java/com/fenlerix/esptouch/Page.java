/*
 * Test double for the Weex host and the page. It owns the Robolectric application, its
 * WifiManager, a module given a WXSDKInstance, and a list of every answer. connect and wifiChanged
 * fake Wi-Fi changes by setting shadow state, sending the network-state broadcast and idling the
 * main looper, so receivers have run before a test looks. await polls the same list while the
 * task's thread may still be adding to it.
 */
package com.fenlerix.esptouch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays Weex and a page for the tests and the example: prints and keeps every answer. */
class Page implements JSCallback {
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifiManager = app.getSystemService(WifiManager.class);
    final EsptouchMoudle module = new EsptouchMoudle();
    /**
     * Answers can be added from the task's thread while await iterates the list. Copy-on-write
     * iteration works on a snapshot and does not throw during concurrent adds.
     */
    final List<JSONObject> answers = new CopyOnWriteArrayList<>();

    Page() {
        // The module reads its Context through mWXSDKInstance, which Weex sets before any call, so
        // it must be set here first.
        module.mWXSDKInstance = new WXSDKInstance(app);
    }

    /** Location granted, the watch started and the phone on the 2.4 GHz Wi-Fi ssid. */
    static Page connected(String ssid) {
        Page page = new Page();
        shadowOf(page.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.module.initEsptouch(page);
        page.connect(ssid, 2437);
        return page;
    }

    void connect(String ssid, int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("18:fe:34:aa:bb:cc");
        // A network id other than -1 is what makes NetUtils.isWifiConnected report true.
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setFrequency(frequency);
        shadowOf(wifiManager).setConnectionInfo(info);
        wifiChanged();
    }

    void wifiChanged() {
        // The broadcast is only queued on the main looper, and idling delivers it, so the module's
        // answer is in answers when this returns.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject last() {
        return answers.get(answers.size() - 1);
    }

    /** Idles the main looper until an answer with one of these states has come, 10 s at most. */
    JSONObject await(int... states) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. Each round idles the main looper so that work
        // posted there runs. The first answer in list order whose state is any of the given ones
        // wins, and an answer without a state never matches.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject answer : answers) {
                for (int state : states) {
                    if (Integer.valueOf(state).equals(answer.getInteger("state"))) {
                        return answer;
                    }
                }
            }
            Thread.sleep(50);
        }
        // The message lists every answer so far, which shows what came instead.
        throw new AssertionError("no outcome in " + answers);
    }

    @Override
    public void invoke(Object data) {
        System.out.println("invoke: " + JSON.toJSONString(data));
        // The cast requires the module to answer with a JSONObject. Both methods record the same
        // way, so Page does not track whether a callback was used up.
        answers.add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        System.out.println("invokeAndKeepAlive: " + JSON.toJSONString(data));
        answers.add((JSONObject) data);
    }
}
