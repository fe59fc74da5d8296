// Stand-in for Weex, the host that loads the module: it sets mWXSDKInstance before calling a method.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
