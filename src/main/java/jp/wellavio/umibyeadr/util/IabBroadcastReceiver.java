package jp.wellavio.umibyeadr.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's com.android.vending.billing.PURCHASES_UPDATED broadcast and tells its
 * listener, which queries the inventory again.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    IabBroadcastListener mListener;

    /**
     * The listener must not be null; the intent's contents are never read, so any delivery counts
     * as an update.
     */
    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.receivedBroadcast();
    }
}
