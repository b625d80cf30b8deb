/*
 * Sends one consume request for a purchase token on its own thread, keeping the blocking billing
 * call off the UI thread. The billing service is reached through the activity's bound
 * MonitorService, and the thread does nothing if either is missing or the remote call throws.
 */
package de.priritor.wififixer;

import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

class ConsumePurchaseThread extends Thread
{
    final PurchaseActivity purchaseActivity;
    final String purchaseToken;

    ConsumePurchaseThread(PurchaseActivity purchaseActivity_, String purchaseToken_)
    {
        purchaseActivity = purchaseActivity_;
        purchaseToken = purchaseToken_;
    }

    @Override public void run()
    {
        /*
         * Consumes the purchase identified by purchaseToken,
         * so that the product can be bought again.
         */
        MonitorService monitorService = purchaseActivity.mMonitorService;
        if (monitorService == null)
            return;
        IInAppBillingService mIAB = monitorService.mIAB;
        if (mIAB == null)
            return;

        try {
            mIAB.consumePurchase(3, purchaseActivity.getPackageName(), purchaseToken);
        } catch (RemoteException e) { }
    }
}
