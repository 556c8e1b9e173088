// Stand-in for the TRTC SDK's LocalBroadcastManager: an in-process broadcast; receivers whose filter matches the
// action get the intent on the main thread.
package com.tencent.ugc.videobase.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalBroadcastManager {
    private static final LocalBroadcastManager INSTANCE = new LocalBroadcastManager();
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static LocalBroadcastManager getInstance() { return INSTANCE; }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) { receivers.put(receiver, filter); }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) { receivers.remove(receiver); }

    public synchronized boolean sendBroadcast(Intent intent) {
        ArrayList<BroadcastReceiver> hit = new ArrayList<>();
        for (Map.Entry<BroadcastReceiver, IntentFilter> e : receivers.entrySet()) {
            if (e.getValue().hasAction(intent.getAction())) hit.add(e.getKey());
        }
        for (BroadcastReceiver r : hit) main.post(() -> r.onReceive(null, intent));
        return !hit.isEmpty();
    }
}
