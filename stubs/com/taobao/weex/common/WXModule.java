// Stand-in for the uni-app (weex) host's WXModule: the base of a native module; the host sets the page's instance.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
