// Stand-in for the uni-app (weex) host's JSCallback: the page's callback function a module method receives.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Calls the page once; the callback is then released. */
    void invoke(Object data);

    /** Calls the page and keeps the callback for further calls. */
    void invokeAndKeepAlive(Object data);
}
