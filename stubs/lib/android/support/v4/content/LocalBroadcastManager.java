/*
 * Stand-in for android.support.v4.content.LocalBroadcastManager (support-v4 is served by no registry here).
 * Only the members the SDK calls: sendBroadcast delivers the intent at once, on the sending thread,
 * to every registered receiver whose filter matches it.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager mInstance;

    private final Context mAppContext;
    private final Map<BroadcastReceiver, IntentFilter> mReceivers = new LinkedHashMap<BroadcastReceiver, IntentFilter>();

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return mInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Re-registering a receiver replaces its filter here; the support library keeps every
        // filter.
        mReceivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        mReceivers.remove(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : mReceivers.entrySet()) {
                if (entry.getValue().match(intent.getAction(), intent.getType(), intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(entry.getKey());
                }
            }
        }
        // The support library queues this delivery for the main thread; only its sendBroadcastSync
        // delivers before returning.
        for (BroadcastReceiver receiver : targets) {
            receiver.onReceive(mAppContext, intent);
        }
        return !targets.isEmpty();
    }
}
