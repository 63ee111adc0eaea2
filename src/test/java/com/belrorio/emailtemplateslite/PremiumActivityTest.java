package com.belrorio.emailtemplateslite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.belrorio.emailtemplateslite.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens the screen as a caller would, passing the title and message it should show.
     */
    private PremiumActivity start() {
        Intent intent = new Intent(context, PremiumActivity.class)
                .putExtra("PREMIUM_TITLE", "Unlimited templates")
                .putExtra("PREMIUM_MESSAGE", "Free users keep 10");
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        // The billing client posts its setup and price answers to the main looper; without this
        // idle the price would still read as loading.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static String text(PremiumActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void freeUserSeesTheCallersTextAndThePriceAndStaysUnpaidAfterBuying() {
        PremiumActivity activity = start();
        assertEquals("Unlimited templates", text(activity, R.id.tPremiumTitle));
        assertEquals("Free users keep 10", text(activity, R.id.tPremiumMessage));
        assertEquals("Upgrade Email Templates Lite once and get unlimited templates and no ads.", text(activity, R.id.tPremiumDetail));
        String price = text(activity, R.id.tPremiumControlAction);
        assertNotEquals(context.getString(R.string.loading), price);
        // The price is 1.99 formatted with the default locale's currency format.
        assertEquals(true, price.contains("1.99"));

        // Buying posts a cancelled result, as when the user backs out, so after idling the user is
        // still unpaid and the price stays shown.
        activity.findViewById(R.id.vPremium).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(Globals.isPremiumUser(context));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tPremiumControlAction).getVisibility());
    }

    @Test
    public void premiumUserSeesTheThankYouState() {
        // Recorded before start() so the screen opens in the premium state.
        BillingClient.recordPurchase(context, "com.belrorio.emailtemplateslite.inapp.premium");
        PremiumActivity activity = start();
        assertEquals(context.getString(R.string.premium_user), text(activity, R.id.tPremiumTitle));
        assertEquals(context.getString(R.string.thank_you_premium_upgrade), text(activity, R.id.tPremiumControlMessage));
        assertEquals(View.GONE, activity.findViewById(R.id.tPremiumControlAction).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tPremiumMessage).getVisibility());

        activity.findViewById(R.id.vPremium).performClick();
        assertEquals(context.getString(R.string.you_are_already_a_premium_user), ShadowToast.getTextOfLatestToast());
    }
}
