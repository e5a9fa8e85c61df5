/*
 * Stand-in for android.support.v4.content.LocalBroadcastManager (Android support library v4); the
 * first commit also names it by its shrunk name android.support.v4.a.e, with e.a(Context) =
 * getInstance(Context) and a(Intent) = sendBroadcast(Intent). Broadcasts stay inside the process:
 * each one goes to the receivers registered here whose IntentFilter matches it, delivered on the
 * main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no sendBroadcastSync here, unlike the support library, so receivers can only be reached
 * through the main-thread post in sendBroadcast.
 */
public final class LocalBroadcastManager {

    private static final Object sLock = new Object();
    private static LocalBroadcastManager sInstance;

    private static final class ReceiverRecord {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        volatile boolean dead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private final Context mAppContext;
    private final Handler mHandler;
    private final List<ReceiverRecord> mReceivers = new ArrayList<ReceiverRecord>();

    /**
     * One instance per process, bound to the application context.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(new ReceiverRecord(filter, receiver));
        }
    }

    /**
     * Removes every registration of the receiver; broadcasts already sent to it are not delivered.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            for (int i = mReceivers.size() - 1; i >= 0; i--) {
                ReceiverRecord record = mReceivers.get(i);
                if (record.receiver == receiver) {
                    record.dead = true;
                    mReceivers.remove(i);
                }
            }
        }
    }

    /**
     * Returns whether any registered receiver matched. The matched receivers get the intent on
     * the main thread, after this call has returned.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<ReceiverRecord> matched = new ArrayList<ReceiverRecord>();
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        synchronized (mReceivers) {
            for (ReceiverRecord record : mReceivers) {
                int match = record.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) {
                    matched.add(record);
                }
            }
        }

        if (matched.isEmpty()) {
            return false;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiverRecord record : matched) {
                    if (!record.dead) {
                        record.receiver.onReceive(mAppContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
