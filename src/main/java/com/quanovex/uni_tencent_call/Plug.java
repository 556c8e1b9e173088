/*
 * Weex module methods called from the page. Each open method copies the page options into intent
 * extras, stores the page callback in TRTCCloudClass and starts an activity. Pages and
 * VideoService later report events through setAllRteurn and setRteurn, which read that stored
 * callback, so events go to the page that opened the most recent call.
 */
package com.quanovex.uni_tencent_call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Map;

/**
 * 音视频通话插件的入口模块（页面调用）：每个方法用页面参数作为 intent extras 启动对应页面，
 * 并保存页面回调；各页面通过 setAllRteurn / setRteurn 把事件回传给页面。
 */
public class Plug extends WXModule {
  /** 是否开启云端混流（页面参数 isCloudMixture） */
  public static boolean isCloudMixture = false;

  /** 多人视频房间 TRTCMainActivity */
  @JSMethod(uiThread = true)
  public void openRoomVideo(JSONObject options, JSCallback callback) {
    startPage(TRTCMainActivity.class, options, callback);
  }

  /** 一对一视频通话 TRTCMainActivity_OneByOneVideo */
  @JSMethod(uiThread = true)
  public void openOneByOneVideo(JSONObject options, JSCallback callback) {
    startPage(TRTCMainActivity_OneByOneVideo.class, options, callback);
  }

  /** 关闭通话：一对一通话由 VideoService 离开房间（停止响铃、关闭悬浮窗），并发送各页面监听的 "trtc_close-包名" 广播 */
  @JSMethod(uiThread = true)
  public void closeCall() {
    // The service is asked to exit the room before the broadcast goes out, and the broadcast is
    // limited to this app's package.
    Context context = mWXSDKInstance.getContext();
    context.startService(new Intent(context, VideoService.class).putExtra("toType", "exitRoom"));
    Intent intent = new Intent("trtc_close-" + context.getPackageName());
    intent.putExtra("state", "close"); // 一对一通话页面按 state 处理
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  /** 第二风格一对一/多人语音、视频通话 style2.VoiceOneByOneActivity（callType 2 视频，3 语音） */
  @JSMethod(uiThread = true)
  public void openVoiceCall(JSONObject options, JSCallback callback) {
    startPage(com.quanovex.uni_tencent_call.style2.VoiceOneByOneActivity.class, options, callback);
  }

  /** 参数按类型放入 intent：整数为 int，布尔为 boolean，字符串为 String，对象/数组为 JSON 字符串 */
  protected void startPage(Class<? extends Activity> page, JSONObject options, JSCallback callback) {
    Context context = mWXSDKInstance.getContext();
    // Overwrites any earlier callback, so only the last page opened receives events.
    TRTCCloudClass.setCallback(callback);
    // getBooleanValue yields false when the key is missing, so mixing stays off unless the page
    // asks for it.
    isCloudMixture = options.getBooleanValue("isCloudMixture");
    Intent intent = new Intent(context, page);
    for (Map.Entry<String, Object> e : options.entrySet()) {
      String k = e.getKey();
      Object v = e.getValue();
      // Long values are narrowed with intValue, so a number outside int range wraps; for example
      // 4294967297 becomes 1. Null values are skipped, and nested objects or arrays arrive as a
      // JSON string that the page must parse.
      if (v instanceof Integer || v instanceof Long) intent.putExtra(k, ((Number) v).intValue());
      else if (v instanceof Boolean) intent.putExtra(k, (boolean) (Boolean) v);
      else if (v instanceof String) intent.putExtra(k, (String) v);
      else if (v != null) intent.putExtra(k, JSON.toJSONString(v));
    }
    context.startActivity(intent);
  }

  /** 多人房间事件 → 页面：{code, data} */
  public static void setAllRteurn(int code, JSONObject data) {
    JSONObject obj = new JSONObject();
    obj.put("code", code);
    obj.put("data", data);
    send(obj);
  }

  /** 一对一通话事件 → 页面：{code, time(通话时长), data} */
  public static void setRteurn(int code, String time, JSONObject data) {
    JSONObject obj = new JSONObject();
    obj.put("code", code);
    obj.put("time", time);
    obj.put("data", data);
    send(obj);
  }

  private static void send(JSONObject obj) {
    JSCallback callback = TRTCCloudClass.getCallback();
    // invokeAndKeepAlive keeps the callback usable for later events; when no callback is stored,
    // the event is dropped.
    if (callback != null) callback.invokeAndKeepAlive(obj);
  }
}
