/*
 * Stand-in for the ONE store v5 in-app purchase AIDL interface
 * com.onestore.extern.iap.IInAppPurchaseService (kept under the shrunk name com.b.a.a.a, shown as
 * a_2, that the code uses). Its Stub is a_2.a_3, with a(IBinder) standing for asInterface.
 *
 * a(int, String) isBillingSupported; a(.., productId, productName, type, payload)
 * getPurchaseIntent; a(.., purchaseId) consumePurchase; a(.., type, continuationKey) getPurchases;
 * a(.., type, Bundle) getProductDetails; b(int, String) getLoginIntent. The implementation is the
 * ONE store app's service, com.onestore.extern.iap.InAppPurchaseService.
 */
package com.b.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface {

    int a(int apiVersion, String packageName) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String purchaseId) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String productType, String continuationKey) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String productType, Bundle skusBundle) throws RemoteException;

    Bundle b(int apiVersion, String packageName) throws RemoteException;

    /**
     * IInAppPurchaseService.Stub. Only the in-process form is stood in for: the binder handed to
     * onServiceConnected is the service's own object.
     */
    abstract class a_3 extends Binder implements a_2 {
        private static final String DESCRIPTOR = "com.onestore.extern.iap.IInAppPurchaseService";

        public a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface
         */
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof a_2) {
                return (a_2) local;
            }
            throw new UnsupportedOperationException("Only an in-process ONE store service is stood in for");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
