// Stand-in for the uni-app (weex) host's WXSDKInstance: the page a module belongs to, with the page's context.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) { this.context = context; }

    public Context getContext() { return context; }
}
