/*
 * Sells two products through the billing service that the bound MonitorService holds. Once the
 * service connects, the layout is built and a background thread fetches prices for "lifetime_1"
 * and "lifetime_2" and posts them onto the buy buttons, then asks the service to query owned
 * items. The service answers through purchasedItem(), which shows a thank-you, disables the
 * matching button and records the purchase token. A button click starts the buy flow on another
 * thread, and onActivityResult() re-queries purchases and shows a dialog. mMonitorService is read
 * from several threads, so each user copies it into a local and checks for null.
 */
package de.priritor.wififixer;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity
        implements MonitorService.InterestedParty
{
    /*
     * Enables consuming purchases for debugging.
     *
     * This must be FALSE in release builds.
     */
    private static final boolean ALLOW_CONSUMING_THROUGH_LONG_CLICK_FOR_DEBUGGING = false;

    /*
     * product ID string -> purchase token
     */
    HashMap<String,String> purchaseTokens = new HashMap<>();

    /*
     * Request ID for startIntentSenderForResult()
     */
    private static final int REQUEST_CODE = 12345;

    /*
     * Connection to the MonitorService, which holds the
     * IInAppBillingService used to query product details
     * and to purchase products.
     */
    public MonitorService mMonitorService;
    /**
     * The layout and price query wait for this callback, so the activity shows no content until
     * the service is bound.
     */
    private final ServiceConnection mMonitorServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            MonitorService.MonitorServiceBinder msb = (MonitorService.MonitorServiceBinder)binder;
            mMonitorService = msb.getService();
            // mMonitorService is assigned first because the thread started inside setUpUI() reads
            // it and gives up if it is null.
            setUpUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mMonitorService = null;
            // Without the service there is nothing to buy or query, so the screen closes.
            runOnUiThread(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Config.get(this).setLocale(this);

        setTitle(R.string.title_activity_purchase);

        Intent monitorServiceIntent = new Intent(this, MonitorService.class);
        // BIND_AUTO_CREATE creates the service if needed; startService() also makes it a started
        // service, so it keeps running after this activity unbinds.
        bindService(monitorServiceIntent, mMonitorServiceConnection, BIND_ABOVE_CLIENT|BIND_AUTO_CREATE);
        startService(monitorServiceIntent);
    }

    /**
     * Runs on the main thread from onServiceConnected(). Only the network-style billing calls are
     * moved to a worker thread.
     */
    void setUpUI()
    {
        setContentView(R.layout.activity_purchase);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // An empty price fills the format strings until real prices arrive; a failed query leaves
        // the buttons like this.
        _setPrice(R.id.buy_license_button_1, R.string.buy_license_1, "");
        _setPrice(R.id.buy_license_button_2, R.string.buy_license_2, "");

        (new Thread() {
            @Override public void run()
            {
                // Local copy, because onStop() or a disconnect can null the field while this
                // thread runs.
                MonitorService monitorService = mMonitorService;
                if (monitorService == null)
                    return;
                IInAppBillingService mIAB = monitorService.mIAB;
                if (mIAB == null)
                    return;

                // Registered before queryPurchasedItems() is called at the end of this thread;
                // purchasedItem() is the callback through which owned products are shown.
                monitorService.registerInterest(PurchaseActivity.this);
                ArrayList<String> itemList = new ArrayList<>();
                itemList.add("lifetime_1");
                itemList.add("lifetime_2");
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("ITEM_ID_LIST", itemList);
                try {
                    String packageName = getPackageName();
                    Bundle skuDetails = mIAB.getSkuDetails(3, packageName,
                            "inapp", bundle);
                    // Only a zero response code is treated as success; any other code leaves the
                    // placeholder prices.
                    if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        if (responseList == null)
                            return;
                        Iterator<String> iterator = responseList.iterator();
                        while (iterator.hasNext()) {
                            JSONObject obj = new JSONObject(iterator.next());
                            String sku = obj.getString("productId");
                            String price = obj.getString("price");
                            // Entries for any other product ID are skipped.
                            if (sku.equals("lifetime_1"))
                                setPrice(R.id.buy_license_button_1, R.string.buy_license_1, price);
                            else if (sku.equals("lifetime_2"))
                                setPrice(R.id.buy_license_button_2, R.string.buy_license_2, price);
                        }
                    }
                } catch (RemoteException | JSONException e) {}
                // Still reached after a non-zero response or a swallowed exception, but the early
                // return on a null DETAILS_LIST skips it.
                monitorService.queryPurchasedItems();
            }
        }).start();

        addOnClickHandler(R.id.buy_license_button_1, "lifetime_1");
        addOnClickHandler(R.id.buy_license_button_2, "lifetime_2");
    }

    @Override protected void onStop()
    {
        super.onStop();

        try {
            // Pairs with the bindService() in onCreate(). A second unbind throws
            // IllegalArgumentException, which is ignored.
            unbindService(mMonitorServiceConnection);
        } catch (IllegalArgumentException e) {
            /*
             * This can happen if the service has already
             * been unbound.
             */
        }
        mMonitorService = null;
    }

    /**
     * Called from the price thread; views may only be touched on the UI thread, so the update is
     * posted there.
     */
    void setPrice(final int buttonId, final int stringId, final String price)
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                _setPrice(buttonId, stringId, price);
            }
        });
    }

    void _setPrice(final int buttonId, final int stringId, final String price)
    {
        Button button = findViewById(buttonId);
        if (button == null)
            return;
        // The price is inserted into the button's format string, e.g.
        // getString(R.string.buy_license_1, "") before prices load.
        String buttonText = getString(stringId, price);
        button.setText(buttonText);
    }

    void addOnClickHandler(int buttonId, final String sku)
    {
        Button button = findViewById(buttonId);
        if (button == null)
            return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                sendPurchaseRequest(sku);
            }
        });
    }

    /**
     * The billing calls in _sendPurchaseRequest() are remote calls, so they run on a fresh thread
     * for each click.
     */
    void sendPurchaseRequest(final String sku)
    {
        (new Thread() {
            @Override public void run()
            {
                _sendPurchaseRequest(sku);
            }
        }).start();
    }

    void _sendPurchaseRequest(final String sku)
    {
        MonitorService monitorService = mMonitorService;
        if (monitorService == null)
            return;
        IInAppBillingService mIAB = monitorService.mIAB;
        if (mIAB == null)
            return;

        try {
            Bundle buyIntentBundle = mIAB.getBuyIntent(3, getPackageName(),
                    sku, "inapp", null);
            // A non-zero code or a missing intent or sender ends the attempt silently; only
            // exceptions are logged.
            if (buyIntentBundle.getInt("RESPONSE_CODE") != 0)
                return;
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null)
                return;
            IntentSender intentSender = pendingIntent.getIntentSender();
            if (intentSender == null)
                return;
            // Opens the billing UI. Its outcome comes back through onActivityResult() tagged with
            // REQUEST_CODE.
            startIntentSenderForResult(intentSender, REQUEST_CODE,
                    new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e("failed to send purchase intent");
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Cancelled flows and results for other request codes are ignored.
        if ((requestCode == REQUEST_CODE)
                && (resultCode == RESULT_OK))
        {
            MonitorService monitorService = mMonitorService;
            if (monitorService != null) {
                /*
                 * In case we registered a new purchase.
                 */
                monitorService.queryPurchasedItems();
            }

            runOnUiThread(new Runnable() {
                public void run() { sayThankYou(); }
            });
        }
    }

    void sayThankYou()
    {
        // The OK listener is empty; the dialog is dismissed by the button press itself.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.thank_you)
                .setMessage(R.string.thank_you_text)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            { }
                        })
                .setIcon(android.R.mipmap.sym_def_app_icon)
                .show();
    }

    void displayThankYou(int thankYouId)
    {
        TextView tv = findViewById(thankYouId);
        tv.setVisibility(View.VISIBLE);
        // Brings the thank-you text in front of its siblings and asks for a new layout so it shows
        // on top.
        ViewParent parent = tv.getParent();
        parent.bringChildToFront(tv);
        parent.requestLayout();

        /*
         * Obviously we can only offer purchases that have not yet
         * been made.
         */
        int buttonId = 0;
        // An ID other than the two thank-you views leaves buttonId at 0, so the text is shown but
        // no button changes.
        switch (thankYouId)
        {
            case R.id.thank_you_1:
                buttonId = R.id.buy_license_button_1;
                break;
            case R.id.thank_you_2:
                buttonId = R.id.buy_license_button_2;
                break;
        }
        if (buttonId == 0)
            return;
        Button button = findViewById(buttonId);
        button.setEnabled(false);
    }

    /*
     * Callback from the MonitorService receiver thread;
     * as such, be sure to dispatch onto the UI thread
     * if you have to do UI stuff.
     */
    @Override public void newWifiInfoAvailable(WifiInfo wifiInfo, ArrayList<ScanResult> scanResults) { }
    @Override public void statsHaveChanged() { }
    /**
     * Runs on the service's thread. If the purchase JSON cannot be parsed or lacks purchaseToken,
     * the whole callback is dropped, including the thank-you display.
     */
    @Override public void purchasedItem(final String JSONpurchaseData, final String sku)
    {
        String purchaseToken;
        try {
            JSONObject purchaseObj = new JSONObject(JSONpurchaseData);
            purchaseToken = purchaseObj.getString("purchaseToken");
        } catch (JSONException e) {
            return;
        }

        runOnUiThread(new Runnable() {
            public void run()
            {
                switch (sku)
                {
                    case "lifetime_1":
                        displayThankYou(R.id.thank_you_1);
                        break;
                    case "lifetime_2":
                        displayThankYou(R.id.thank_you_2);
                        break;
                }

                // purchaseTokens is written only here, on the UI thread, keyed by product ID; a
                // later purchase of the same product replaces the token.
                purchaseTokens.put(sku, purchaseToken);
            }
        });
    }

    void consumePurchase(String sku)
    {
        // While this flag is false the method returns at once and no consume thread is ever
        // started.
        if (!ALLOW_CONSUMING_THROUGH_LONG_CLICK_FOR_DEBUGGING)
            return;

        String purchaseToken = purchaseTokens.get(sku);
        // No token is known until purchasedItem() has reported this product.
        if (purchaseToken == null)
            return;

        (new ConsumePurchaseThread(this, purchaseToken)).start();
    }
}
