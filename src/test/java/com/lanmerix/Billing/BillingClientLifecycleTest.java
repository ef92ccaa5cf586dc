/*
 * Tests BillingClientLifecycle under Robolectric against BillingClient's static store and the
 * engine calls that ShadowIronActivity records. The billing singleton and both recorders outlive
 * each test, so startApp resets them before the activity is built, and each test reads only what
 * it recorded after its own clearing. The tests expect the singleton to be connected once setup()
 * has run. Connection is probed through querySkuDetails, and timed reconnects are driven by
 * advancing the main looper's clock.
 */
package com.lanmerix.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lanmerix.engine.ShadowIronActivity;
import com.lanmerix.iron.android.IronActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each test starts the app from its launch intent; the test then does the engine's part by calling
 * BillingClientLifecycle, and reads what the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingClientLifecycleTest {
    private Intent launch;
    private ActivityController<IronActivity> controller;
    private BillingClientLifecycle billing;

    @Before
    public void startApp() {
        // Tokens are not reset here, so purchase tokens stay unique across tests.
        BillingClient.reset();
        BillingClient.addProduct("gog3_general_pack_1", "$0.99");
        BillingClient.addProduct("gog3_special_package_1", "$4.99");
        // Cleared before the activity is built, so nothing from an earlier test is left in them.
        ShadowIronActivity.prices.clear();
        ShadowIronActivity.outcomes.clear();
        Application app = RuntimeEnvironment.getApplication();
        this.launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the registry passes ON_CREATE, ON_START and
        // ON_RESUME to the billing observer before any test body runs.
        this.controller = Robolectric.buildActivity(IronActivity.class, this.launch).setup();
        this.billing = BillingClientLifecycle.getInstance(app);
    }

    /**
     * The billing component is a process-wide singleton: what it posted to the main thread runs
     * before the next test, or its LiveData would wait for it.
     */
    @After
    public void runPostedTasks() {
        // idle() runs only tasks due at the current clock time; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long milliseconds) {
        // idleFor moves the clock forward and runs each task that comes due, so a reconnect
        // delayed by seconds runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** Whether the singleton's billing client is connected: only then do prices reach the engine. */
    private boolean connected() {
        // Clearing prices is a side effect, so a test that checks prices must not call this
        // afterwards.
        ShadowIronActivity.prices.clear();
        this.billing.querySkuDetails();
        return !ShadowIronActivity.prices.isEmpty();
    }

    private static List<Object> failed(int productId) {
        // Result 1 with empty JSON and signature is the failure outcome the tests expect.
        return Arrays.asList(1, productId, "", "");
    }

    private static void assertPaid(List<Object> outcome, int productId, String sku) {
        assertEquals(Arrays.asList(0, productId), outcome.subList(0, 2));
        assertTrue(((String) outcome.get(2)).contains("\"productId\":\"" + sku + "\""));
        // Any purchase the store returns has a non-empty signature, so this checks only that one
        // was passed on.
        assertFalse(((String) outcome.get(3)).isEmpty());
    }

    @Test
    public void startConnectsAndDestroyEndsTheConnection() {
        assertEquals(IronActivity.class.getName(), this.launch.getComponent().getClassName());
        assertSame(this.controller.get(), IronActivity.GetGameActivity());
        assertTrue(connected());
        this.controller.destroy();
        // ON_DESTROY reaches the billing observer; the test expects the connection to end, so
        // product queries find nothing.
        assertFalse(connected());
    }

    @Test
    public void reconnectBacksOffAndStopsAfterFourTries() {
        // Tries at 1, 3 and 7 s fail; the fourth, 8 s later, connects, and no fifth comes.
        BillingClient.setServiceAvailable(false);
        // The retries fall at 1 s, 3 s (1 + 2) and 7 s (3 + 4), so after 7000 ms all three have
        // failed.
        idle(1000 + 2000 + 4000);
        BillingClient.setServiceAvailable(true);
        // 7999 ms leaves the clock at 14999 ms, 1 ms before the fourth try at 7 s + 8 s = 15000
        // ms.
        idle(7999);
        assertFalse(connected());
        idle(1);
        assertTrue(connected());
        BillingClient.setServiceAvailable(false);
        // The service is up again at once, so any retry would connect; still being disconnected
        // after 900 s shows none was scheduled.
        BillingClient.setServiceAvailable(true);
        idle(900000);
        assertFalse(connected());
    }

    @Test
    public void productIdsMapBothWays() {
        assertEquals("gog3_general_pack_1", this.billing.GetSku(1));
        // Ids 11 and 12 are expected to give the string "null", while 0 and negative ids give an
        // empty string.
        assertEquals("null", this.billing.GetSku(11));
        assertEquals("null", this.billing.GetSku(12));
        assertEquals("gog3_special_package_1", this.billing.GetSku(13));
        assertEquals("", this.billing.GetSku(0));
        assertEquals("", this.billing.GetSku(-1));
        assertEquals(13, this.billing.GetId("gog3_special_package_1"));
        assertEquals(0, this.billing.GetId("gog3_unknown"));
    }

    @Test
    public void pricesReachTheEngineUnderTheGameId() {
        this.billing.querySkuDetails();
        Map<Integer, String> expected = new HashMap<>();
        expected.put(1, "$0.99");
        expected.put(13, "$4.99");
        // The two catalogue products come back keyed by the game's ids, not by sku.
        assertEquals(expected, ShadowIronActivity.prices);
    }

    @Test
    public void paidPurchaseReachesTheEngine() {
        BillingClient.setUserPays(true);
        // The flow ends through the listener before launchBillingFlow returns, so the outcome is
        // recorded without idling the looper.
        this.billing.pay(13);
        assertEquals(1, ShadowIronActivity.outcomes.size());
        assertPaid(ShadowIronActivity.outcomes.get(0), 13, "gog3_special_package_1");
    }

    @Test
    public void purchaseCancelledFailedOrOwned() {
        // The user has not paid yet, so id 1 ends cancelled; ids 2 and 11 are expected to end as
        // failures.
        this.billing.pay(1);
        this.billing.pay(2);
        this.billing.pay(11);
        assertEquals(Arrays.asList(Arrays.asList(-1, 1, "", ""), failed(2), failed(11)), ShadowIronActivity.outcomes);

        BillingClient.setUserPays(true);
        this.billing.pay(1);
        ShadowIronActivity.outcomes.clear();
        // Product 1 is now owned, so the store answers ITEM_ALREADY_OWNED; the engine is expected
        // to get a failure first and then the owned purchase as paid.
        this.billing.pay(1);
        assertEquals(2, ShadowIronActivity.outcomes.size());
        assertEquals(failed(1), ShadowIronActivity.outcomes.get(0));
        assertPaid(ShadowIronActivity.outcomes.get(1), 1, "gog3_general_pack_1");
    }

    @Test
    public void restoreReportsPurchasedAndSkipsPending() {
        BillingClient.setUserPays(true);
        this.billing.pay(1);
        BillingClient.addPendingPurchase("gog3_special_package_1");
        ShadowIronActivity.outcomes.clear();
        this.billing.queryPurchases();
        // The pending purchase is left out of the engine's report.
        assertEquals(1, ShadowIronActivity.outcomes.size());
        assertPaid(ShadowIronActivity.outcomes.get(0), 1, "gog3_general_pack_1");
        idle(0);
        // The LiveData still holds both purchases, pending included, and the event carries the
        // same list object.
        assertEquals(2, this.billing.purchases.getValue().size());
        assertSame(this.billing.purchases.getValue(), this.billing.purchaseUpdateEvent.getValue());
    }

    @Test
    public void consumeRemovesOnlyThatProductSoItCanBeBoughtAgain() {
        BillingClient.setUserPays(true);
        this.billing.pay(1);
        this.billing.pay(13);
        // Consuming removes product 1's purchase from the store, so it is no longer owned.
        this.billing.handlePurchase(1);
        ShadowIronActivity.outcomes.clear();
        this.billing.queryPurchases();
        assertEquals(1, ShadowIronActivity.outcomes.size());
        assertPaid(ShadowIronActivity.outcomes.get(0), 13, "gog3_special_package_1");
        ShadowIronActivity.outcomes.clear();
        this.billing.pay(1);
        assertEquals(1, ShadowIronActivity.outcomes.size());
        assertPaid(ShadowIronActivity.outcomes.get(0), 1, "gog3_general_pack_1");
    }

    @Test
    public void eventIsHandedOnOnceWhilePurchasesKeepTheLatest() {
        List<List<Purchase>> first = new ArrayList<>();
        List<List<Purchase>> later = new ArrayList<>();
        List<List<Purchase>> kept = new ArrayList<>();
        IronActivity activity = this.controller.get();
        // The activity is resumed after setup, so values reach this observer as soon as they are
        // set.
        this.billing.purchaseUpdateEvent.observe(activity, first::add);
        // An event that an earlier test posted and nobody took is handed on now.
        first.clear();
        this.billing.queryPurchases();
        idle(0);
        // Nothing is owned in this test, so the one delivered list is empty.
        assertEquals(Collections.singletonList(Collections.emptyList()), first);
        this.billing.purchaseUpdateEvent.observe(activity, later::add);
        this.billing.purchases.observe(activity, kept::add);
        assertEquals(1, first.size());
        // The pending flag was already taken by the first observer, so a new observer of the event
        // gets nothing.
        assertTrue(later.isEmpty());
        // Plain LiveData hands its latest value to a new observer at once.
        assertEquals(1, kept.size());
        this.billing.queryPurchases();
        idle(0);
        // One value sets the flag once, so whichever event observer runs first takes it: two
        // deliveries in all, not three.
        assertEquals(2, first.size() + later.size());
        assertEquals(2, kept.size());
    }
}
