/*
 * Tests PurchaseActivity with AppHost's billing service. Prices from that service appear on the
 * two buy buttons. A buy click launches the purchase through an intent sender, and a successful
 * result shows thanks and reruns the purchase query. purchasedItem marks a product as owned only
 * when its data parses and carries a purchase token.
 */
package de.priritor.wififixer;

import static de.priritor.wififixer.AppHost.PREFIX;
import static de.priritor.wififixer.AppHost.await;
import static de.priritor.wififixer.AppHost.idle;
import static de.priritor.wififixer.AppHost.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    /**
     * Creates the host and waits until the first purchase query has stored PURCHASED before
     * building the activity, then idles so the activity's posted work has run.
     */
    private static PurchaseActivity start() throws InterruptedException {
        new AppHost();
        await(() -> prefs().contains(PREFIX + "PURCHASED"));
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        idle();
        return purchase;
    }

    @Test
    public void buttonsShowPricesAndACompletedPurchaseIsThanked() throws InterruptedException {
        PurchaseActivity purchase = start();
        Button buy1 = purchase.findViewById(R.id.buy_license_button_1);
        Button buy2 = purchase.findViewById(R.id.buy_license_button_2);
        // The prices arrive in the background, so await polls until both button texts carry the
        // prices from AppHost's price map.
        await(() -> buy1.getText().toString().equals("Buy a lifetime licence (1,99 €)")
                && buy2.getText().toString().equals("Buy a lifetime licence and support development (4,99 €)"));

        buy1.performClick();
        // The buy click ends in an intent-sender request that Robolectric records, here with
        // request code 12345.
        await(() -> shadowOf(purchase).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(purchase).getLastIntentSenderRequest();
        assertEquals(12345, request.requestCode);

        // Clears preferences, so PURCHASED reappearing proves the OK result started a fresh query;
        // it is still false because no purchase exists.
        prefs().edit().clear().commit();
        shadowOf(purchase).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent());
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Thank you for your purchase.", message.getText().toString());
        await(() -> prefs().contains(PREFIX + "PURCHASED"));
        assertFalse(prefs().getBoolean(PREFIX + "PURCHASED", true));
    }

    @Test
    public void ownedProductShowsThankYouAndDisablesOnlyItsButton() throws InterruptedException {
        PurchaseActivity purchase = start();
        // Neither call shows thanks: the first data does not parse and the second has no
        // purchaseToken.
        purchase.purchasedItem("not json", "lifetime_1");
        purchase.purchasedItem("{\"productId\":\"lifetime_2\"}", "lifetime_2");
        idle();
        assertEquals(View.GONE, purchase.findViewById(R.id.thank_you_1).getVisibility());
        assertEquals(View.GONE, purchase.findViewById(R.id.thank_you_2).getVisibility());

        // Only data with a token shows the second thank-you, disables just its button, leaves the
        // first button enabled and records token "t" under its product.
        purchase.purchasedItem("{\"productId\":\"lifetime_2\",\"purchaseToken\":\"t\"}", "lifetime_2");
        idle();
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.thank_you_2).getVisibility());
        assertFalse(purchase.findViewById(R.id.buy_license_button_2).isEnabled());
        assertTrue(purchase.findViewById(R.id.buy_license_button_1).isEnabled());
        assertEquals("t", purchase.purchaseTokens.get("lifetime_2"));
    }
}
