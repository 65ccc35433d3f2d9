/*
 * Shows an Android notification by passing it to the storage SDK service. The call is queued on
 * the shared ServiceManager, and the notification is only sent once the queued call is given a
 * connected service session.
 */
package com.galmefen.storage_sdk;

import android.app.Notification;
import android.os.RemoteException;

/**
 * Helper class for publish notification. Use {@link #publish(Notification)} method to show
 * notification.
 */
public final class NotificationPublisher {

  public static void publish(final Notification notification) {
    // Queues the call with queue type 0 and a null second argument; publish returns at once
    // without waiting for the notification to be shown.
    ServiceManager.instance.enqueue(
        new ServiceManager.RemoteCall() {
          @Override
          public int getQueueType() {
            return 0;
          }

          @Override
          public void onConnected(IStorageSdkService session, ServiceManager.CallbackState state)
              throws RemoteException {
            // Runs only when the manager calls onConnected, and a RemoteException from the service
            // propagates out of this method to the manager.
            session.showNotification(notification);
          }
        },
        null);
  }
}
