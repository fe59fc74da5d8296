// Stand-in for Weex, the host that loads the module: a page's JavaScript callback.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers once; the callback is used up. */
    void invoke(Object data);

    /** Answers and keeps the callback usable for later answers. */
    void invokeAndKeepAlive(Object data);
}
