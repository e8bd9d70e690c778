package com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.listener;

/**
 * Told by ReceiverConnection whether the device is connected after a connectivity change.
 */
public interface ConnectionListener {
    /**
     * connected is false when there is no active network.
     */
    void onConnectionChanged(boolean connected);
}
