/*
 * Bridges JavaScript in a Weex page to Espressif's EspTouch Wi-Fi provisioning. initEsptouch
 * stores the JS callback and registers a receiver, and each network or location change runs
 * check(), caches the connected network's SSID bytes and BSSID, and pushes a state 0 status object
 * to that callback. executeEsptouch takes ssid, password, deviceCount and broadcast from JS and
 * runs an EspTouch session on a background AsyncTask. That task reports to the same kept-alive
 * callback with state 1 on success, -1 on cancel and -2 on failure. initEsptouch must run before
 * the other methods, since it sets the context, WifiManager and callback they use.
 */
package com.fenlerix.esptouch;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.R;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps at most one provisioning task in mTask; starting a new one, cancelling, or losing Wi-Fi
 * cancels the one before it.
 */
public class EsptouchMoudle extends WXModule {

    private Context context;
    private EsptouchAsyncTask mTask;
    /**
     * Raw SSID bytes from the last Wi-Fi change; when non-null they are sent instead of the ssid
     * string passed from JavaScript.
     */
    private byte[] ssidBytes;
    /**
     * BSSID from the last Wi-Fi change; it becomes null again whenever check() stops before the
     * Wi-Fi stage.
     */
    private String bssid;
    /**
     * Invoked with invokeAndKeepAlive so one callback can receive every status push; each task
     * also gets this callback.
     */
    private JSCallback mJsCallback;
    private WifiManager mWifiManager;
    /**
     * Both registered actions lead to the same re-check; any other action is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    onWifiChanged();
                    break;
            }
        }
    };

    /**
     * The callback is stored, not answered, here. The location-provider action is only added on
     * API 28+, matching checkLocation, which only tests GPS from that level on.
     */
    @JSMethod(uiThread = true)
    public void initEsptouch(JSCallback callback) {
        context = mWXSDKInstance.getContext();
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        context.registerReceiver(mReceiver, filter);
        mJsCallback = callback;
    }

    /**
     * Replies code 0 if a task was running and -1 otherwise; the task's own cancel also pushes a
     * state -1 object to the callback from initEsptouch.
     */
    @JSMethod(uiThread = true)
    public void cancelEsptouch(JSCallback callback) {
        Log.e("TAG", "cancelEsptouch: >>>>>>>>>>>>>");
        if (mTask != null) {
            mTask.cancelEsptouch();
            mTask = null;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 0);
            callback.invoke(jsonObject);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            callback.invoke(jsonObject);
        }
    }

    /**
     * Replies code 0 as soon as the task is started, not when it ends; the outcome arrives later
     * through the kept-alive callback from initEsptouch.
     */
    @JSMethod(uiThread = true)
    public void executeEsptouch(JSONObject jsonObject, JSCallback callback) {
        if (callback != null) {
            String ssid = jsonObject.getString("ssid");
            String password = jsonObject.getString("password");
            // Kept as text and parsed only in the background task, where an absent value means -1.
            String deviceCount = jsonObject.getString("deviceCount");
            // getInteger returns a boxed value; a missing "broadcast" key unboxes null and throws
            // before anything is sent.
            int broadcast = jsonObject.getInteger("broadcast");
            executeEsptouch(ssid, password, deviceCount, broadcast);
            JSONObject resultObject = new JSONObject();
            resultObject.put("code", 0);
            callback.invoke(resultObject);
        }
    }

    /**
     * Packs the five inputs as byte arrays in the exact order doInBackground reads them by index.
     * For example, broadcast 1 becomes {1} and turns package broadcast on; 257 also casts to the
     * byte 1.
     */
    private void executeEsptouch(String ssid, String password, String deviceCount, int broadcast) {
        byte[] apSsid = ssidBytes != null ? ssidBytes : ByteUtil.getBytesByString(ssid);
        byte[] apPassword = password == null ? null : ByteUtil.getBytesByString(password);
        // The BSSID always comes from the last Wi-Fi change, never from JavaScript.
        byte[] apBssid = TouchNetUtil.parseBssid2bytes(bssid);
        byte[] deviceCountData = deviceCount == null ? new byte[0] : deviceCount.getBytes();
        byte[] broadcastData = {(byte) broadcast};
        // Cancelling the old task pushes state -1 to JS before the new task starts.
        if (mTask != null) {
            mTask.cancelEsptouch();
        }
        mTask = new EsptouchAsyncTask(mJsCallback, context);
        mTask.execute(apSsid, apBssid, apPassword, deviceCountData, broadcastData);
    }

    @JSMethod(uiThread = true)
    public void unregister(){
        context.unregisterReceiver(mReceiver);
    }

    /**
     * Copies the check's SSID bytes and BSSID into the fields that the next executeEsptouch reads.
     * confirmEnable is true only when Wi-Fi is connected, and every push from here carries state
     * 0.
     */
    private void onWifiChanged() {
        StateResult result = check();
        String message = result.message;
        String ssid = result.ssid;
        ssidBytes = result.ssidBytes;
        bssid = result.bssid;
        boolean confirmEnable;

        boolean is5G = false;
        if (result.wifiConnected) {
            confirmEnable = true;
            if (result.is5G) {
                is5G = true;
                // Replaces the frequency message that checkWifi set with a different resource
                // string.
                message = context.getString(R.string.esptouch1_wifi_5g_message);
            }
        } else {
            confirmEnable = false;

            // Losing Wi-Fi stops a running session; its state -1 push reaches JS before this state
            // 0 push.
            if (mTask != null) {
                mTask.cancelEsptouch();
                mTask = null;
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", message);
        jsonObject.put("ssid", ssid);
        jsonObject.put("confirmEnable", confirmEnable);
        jsonObject.put("is5G", is5G);
        jsonObject.put("state", 0);
        mJsCallback.invokeAndKeepAlive(jsonObject);
    }

    /**
     * Runs permission, location and Wi-Fi checks in order and returns the first one that fails.
     * Each check builds a fresh StateResult whose flags default to false, so the earlier outcomes
     * are set again here. For example, when the permission is granted and location is on, the
     * Wi-Fi result gets permissionGranted true and locationRequirement false.
     */
    private StateResult check() {
        StateResult result = checkPermission();
        if (result.permissionGranted == false) {
            return result;
        }

        result = checkLocation();
        result.permissionGranted = true;
        if (result.locationRequirement) {
            return result;
        }

        result = checkWifi();
        result.permissionGranted = true;
        result.locationRequirement = false;

        return result;
    }

    /**
     * Below API 23 the permission is granted at install time, so it counts as granted.
     */
    protected StateResult checkPermission() {
        StateResult result = new StateResult();
        result.permissionGranted = false;

        // see if we have the fine location permission

        boolean permissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
            Log.e("TAG", "checkPermission: >>>>>>>>>>>>" + permissionGranted);
            if (!permissionGranted) {
                String message = context.getString(R.string.esptouch_message_permission);

                // The resource must hold exactly two lines separated by a newline, or an
                // IllegalArgumentException is thrown.
                String[] items = message.split("\\n");
                if (items.length != 2) {
                    throw new IllegalArgumentException("Invalid String @RES esptouch_message_permission");
                }

                SpannableStringBuilder style = new SpannableStringBuilder(items[0]);
                style.append('\n');

                SpannableString secondLineSpannableString = new SpannableString(items[1]);
                secondLineSpannableString.setSpan(new ForegroundColorSpan(0xFF0022FF), 0, secondLineSpannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                style.append(secondLineSpannableString);

                // toString keeps only the text of the two lines, not the color span.
                result.message = style.toString();
                return result;
            }
        }

        result.permissionGranted = true;
        return result;
    }

    /**
     * Here locationRequirement true means the check failed. It starts true and is cleared only
     * when GPS is enabled on API 28+, or always below that level.
     */
    protected StateResult checkLocation() {
        StateResult result = new StateResult();
        result.locationRequirement = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // see if the location is enabled
            LocationManager lm = context.getSystemService(LocationManager.class);
            boolean locationGPSEnabled = (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER));

            if(!locationGPSEnabled){
                result.message = context.getString(R.string.esptouch_message_location);
                return result;
            }

        }

        result.locationRequirement = false;
        return result;
    }

    /**
     * Fails with a message when NetUtils reports no Wi-Fi connection. Otherwise it fills in the
     * SSID, raw SSID bytes, BSSID, address and 5 GHz flag.
     */
    protected StateResult checkWifi() {
        StateResult result = new StateResult();
        result.wifiConnected = false;

        // see if the phone is connected to Wi-Fi
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        if (!NetUtils.isWifiConnected(mWifiManager)) {
            result.message = context.getString(R.string.esptouch_message_wifi_connection);
            return result;
        }

        String ssid = NetUtils.getSsidString(wifiInfo);

        // A zero IP from WifiInfo falls back to an interface IPv4 address, and then to IPv6 if
        // there is none.
        if (wifiInfo.getIpAddress() != 0) {
            result.address = NetUtils.getAddress(wifiInfo.getIpAddress());
        } else {
            result.address = NetUtils.getIPv4Address();
            if (result.address == null) {
                result.address = NetUtils.getIPv6Address();
            }
        }

        result.wifiConnected = true;
        result.message = "";

        // A 5 GHz network still counts as connected; only the message changes.
        result.is5G = NetUtils.is5G(wifiInfo.getFrequency());
        if (result.is5G) {
            result.message = context.getString(R.string.esptouch_message_wifi_frequency);
        }

        result.ssid = ssid;
        // Raw SSID bytes are used when WifiInfo provides them; otherwise the SSID string is
        // encoded with the default charset.
        result.ssidBytes = NetUtils.getRawSsidBytesOrElse(wifiInfo, ssid.getBytes());

        result.bssid = wifiInfo.getBSSID();

        return result;
    }


    /**
     * Flat result of one check stage. Fields that a stage does not reach keep their false or null
     * defaults.
     */
    protected static class StateResult {
        public String message = null;
        public boolean permissionGranted = false;
        public boolean locationRequirement = false;
        public boolean wifiConnected = false;
        public boolean is5G = false;
        public InetAddress address = null;
        public String ssid = null;
        public byte[] ssidBytes = null;
        public String bssid = null;
    }


    /**
     * Static, so it holds no reference to the module; the context is only weakly held. Params are
     * ssid, bssid, password, device count and broadcast flag, in that order.
     */
    private static class EsptouchAsyncTask extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {

        private WeakReference<Context> context;

        /**
         * cancel(true) marks the AsyncTask so onPostExecute is not called for it. Interrupting
         * under mLock stops a session already in executeForResults. A state -1 object is pushed on
         * every call, even after the task has finished.
         */
        void cancelEsptouch() {
            cancel(true);
            synchronized (mLock) {
                if (mEsptouchTask != null) {
                    mEsptouchTask.interrupt();
                }
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", "");
            jsonObject.put("ssid", "");
            jsonObject.put("confirmEnable", false);
            jsonObject.put("is5G", false);
            jsonObject.put("state", -1);
            mJsCallback.invokeAndKeepAlive(jsonObject);

        }

        /**
         * Guards mEsptouchTask between the UI thread's cancel and the background setup.
         */
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        private JSCallback mJsCallback;

        public EsptouchAsyncTask(JSCallback jsCallback, Context context) {
            mJsCallback = jsCallback;
            this.context = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(IEsptouchResult... values) {
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            Context context = this.context.get();
            int taskResultCount;
            // Creating and publishing mEsptouchTask under mLock means cancelEsptouch either sees
            // null or a fully configured task, never a half-built one; a run it saw null for stops here.
            synchronized (mLock) {
                if (isCancelled()) {
                    return null;
                }
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] deviceCountData = params[3];
                byte[] broadcastData = params[4];
                // An empty count gives -1, and "3" gives 3. Non-numeric text throws
                // NumberFormatException.
                taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(deviceCountData));
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context.getApplicationContext());
                // Only the byte value 1 turns package broadcast on.
                mEsptouchTask.setPackageBroadcast(broadcastData[0] == 1);
                mEsptouchTask.setEsptouchListener(new IEsptouchListener() {
                    @Override
                    public void onEsptouchResultAdded(IEsptouchResult result) {
                        // onProgressUpdate is empty, so devices found along the way are not
                        // forwarded to JS; only the final list is.
                        EsptouchAsyncTask.this.publishProgress(result);
                    }
                });
            }
            // Runs outside the lock so cancelEsptouch can take mLock and interrupt the blocking
            // call.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        /**
         * A null list is reported as state -2 with a fixed failure message.
         */
        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {

            if (result == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "建立 EspTouch 任务失败, 端口可能被其他程序占用");
                jsonObject.put("ssid", "");
                jsonObject.put("confirmEnable", false);
                jsonObject.put("is5G", false);
                jsonObject.put("state", -2);
                mJsCallback.invokeAndKeepAlive(jsonObject);
                return;
            }

            // check whether the task is cancelled and no results received
            IEsptouchResult firstResult = result.get(0);
            // Nothing is pushed here, since cancelEsptouch has already sent state -1.
            if (firstResult.isCancelled()) {
                return;
            }
            // check whether the task fails
            if (!firstResult.isSuc()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "EspTouch 配网失败");
                jsonObject.put("ssid", "");
                jsonObject.put("confirmEnable", false);
                jsonObject.put("is5G", false);
                jsonObject.put("state", -2);
                mJsCallback.invokeAndKeepAlive(jsonObject);
                return;
            }

            // Each ResultBean carries a device's BSSID and InetAddress, and fastjson serializes
            // the list under "result".
            List<ResultBean> resultBeanList = new ArrayList<>(result.size());
            // collect only the successful results
            for (IEsptouchResult esptouchResultMsg : result) {
                if (null != esptouchResultMsg && esptouchResultMsg.isSuc()) {
                    String bssid = esptouchResultMsg.getBssid();
                    InetAddress inetAddress = esptouchResultMsg.getInetAddress();
                    ResultBean resultBean = new ResultBean();
                    resultBean.setBssid(bssid);
                    resultBean.setInetAddress(inetAddress);
                    resultBeanList.add(resultBean);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", "EspTouch 配网成功");
            jsonObject.put("ssid", "");
            jsonObject.put("confirmEnable", true);
            jsonObject.put("is5G", false);
            jsonObject.put("state", 1);
            jsonObject.put("result", resultBeanList);
            mJsCallback.invokeAndKeepAlive(jsonObject);
        }
    }
}
