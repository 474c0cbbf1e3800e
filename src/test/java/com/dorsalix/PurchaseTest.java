/*
 * Runs purchases end to end. The game asks the store for a buy intent and starts it; the test then
 * plays the purchase screen's answer back through onActivityResult and reads the outcome from the
 * native game's log. Prices come from the store's catalogue, or from fixed fallbacks when the
 * catalogue is empty.
 */
package com.dorsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own store, whose pays stays
     * false unless the test sets it.
     */
    private final PlayStore store = TestGame.store(Map.of(TestGame.COINPACK1, "$0.79", TestGame.COINPACK2, "$1.79"));

    /** The native game buys; the store's purchase screen answers, as often as it is handed back. */
    private void buy(String sku, int answers) throws Exception {
        SpeedOfLight game = TestGame.start(store).get();
        SpeedOfLight.purchaseItem(sku);
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        // The answer is later delivered with this same request code, which the game must recognise
        // as its purchase.
        assertEquals(SpeedOfLight.IAP_REQUEST_CODE, request.requestCode);
        ActivityResult answer = store.answerLastBuyIntent();
        for (int i = 0; i < answers; i++) {
            shadowOf(game).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
        }
    }

    @Test
    public void aPaidPurchaseIsConsumedOnceAndTheGameGetsTheItem() throws Exception {
        store.pays = true;
        buy(TestGame.COINPACK1, 2);

        assertEquals("resultOfPurchaseOperation(1, " + TestGame.COINPACK1 + ")", TestGame.log("cocos2dcpp").get(0));
        // Both deliveries carry one token: the first consumes it and reports 1, the second gets
        // RESULT_ITEM_NOT_OWNED from consumePurchase and reports 0.
        assertEquals("resultOfPurchaseOperation(0, " + TestGame.COINPACK1 + ")", TestGame.log("cocos2dcpp").get(1));
    }

    @Test
    public void anUnpaidPurchaseIsCanceled() throws Exception {
        buy(TestGame.COINPACK2, 1);

        // A canceled purchase reports 0 with an empty product id.
        assertEquals("resultOfPurchaseOperation(0, )", TestGame.log("cocos2dcpp").get(0));
        assertTrue(TestGame.log("FlurryAgent").contains("Purchase CANCELED"));
    }

    @Test
    public void pricesComeFromTheStoreElseFromTheFallbacks() throws Exception {
        TestGame.start(store);
        assertEquals("$1.79", SpeedOfLight.getPrice(1));

        // Starting again with an empty catalogue replaces the fetched prices with the fallbacks.
        TestGame.start(TestGame.store(Map.of()));
        assertEquals("$0.99", SpeedOfLight.getPriceWithString(0));
        assertEquals("$1.49", SpeedOfLight.getPriceWithString(1));
        // Index 2 has no fallback price and gives an empty string.
        assertEquals("", SpeedOfLight.getPriceWithString(2));
    }
}
