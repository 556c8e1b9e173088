/*
 * Static holders that share one TRTCCloud and one page callback between modules, activities and
 * services. Each setter replaces the previous value, and each getter returns null until its setter
 * has been called.
 */
package com.quanovex.uni_tencent_call;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloud;

/**
 * 共享的 TRTCCloud 与页面回调：活动/服务创建的 TRTCCloud，以及 Plug 保存的页面 JSCallback。
 */
public class TRTCCloudClass {
  private static TRTCCloud trtcCloud;
  private static JSCallback callback;

  public static void setTrtcCloud(TRTCCloud cloud) { trtcCloud = cloud; }

  public static TRTCCloud getTrtcCloud() { return trtcCloud; }

  public static void setCallback(JSCallback cb) { callback = cb; }

  public static JSCallback getCallback() { return callback; }
}
