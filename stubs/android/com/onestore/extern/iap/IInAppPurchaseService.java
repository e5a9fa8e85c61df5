/*
 * Stand-in for the ONE store v5 in-app purchase AIDL interface
 * com.onestore.extern.iap.IInAppPurchaseService. The implementation is the ONE store app's service,
 * com.onestore.extern.iap.InAppPurchaseService.
 */
package com.onestore.extern.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppPurchaseService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName) throws RemoteException;

    Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload) throws RemoteException;

    Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) throws RemoteException;

    Bundle getProductDetails(int apiVersion, String packageName, String productType, Bundle skusBundle) throws RemoteException;

    Bundle getLoginIntent(int apiVersion, String packageName) throws RemoteException;

    /**
     * Only the in-process form is stood in for: the binder handed to onServiceConnected is the
     * service's own object.
     */
    abstract class Stub extends Binder implements IInAppPurchaseService {
        private static final String DESCRIPTOR = "com.onestore.extern.iap.IInAppPurchaseService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppPurchaseService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppPurchaseService) {
                return (IInAppPurchaseService) local;
            }
            // A generated AIDL stub wraps a remote binder in a proxy and dispatches incoming calls
            // in onTransact; this one does neither, so only the same-process object works.
            throw new UnsupportedOperationException("Only an in-process ONE store service is stood in for");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
