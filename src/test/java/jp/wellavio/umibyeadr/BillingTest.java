/*
 * Drives the app's billing through SakGLMain's static functions, against a store object that the
 * test registers as the billing service through Robolectric's package manager and bind hooks. Each
 * test sets billing up, then checks FnGetStatIAB values, owned-item ints and price texts after
 * purchases, consumes, store broadcasts and cleanup. The inventory query reports back from a
 * thread of its own, so tests wait with idleUntil, which sleeps and drains the main looper until a
 * condition holds.
 */
package jp.wellavio.umibyeadr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Purchase of the first catalogue item; paired with BAD_SIGNATURE it is expected to fail the
     * key check.
     */
    static final String PURCHASE = "{\"productId\":\"umibyekey100\",\"purchaseToken\":\"t1\",\"developerPayload\":\"\"}";
    static final String BAD_SIGNATURE = "AAAA";

    Application app;
    ActivityController<MainActivity> controller;
    /**
     * A mutable copy, so tests can remove or reprice items before or after setup.
     */
    Map<String, String> catalogue = new HashMap<>(Map.of("umibyekey100", "$1.00", "umibyekey200", "$2.00"));
    InAppBillingServiceStandIn store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        store = new InAppBillingServiceStandIn(app, catalogue);
    }

    // Installs the store the way Android finds Play's billing service.
    void installStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        // The resolve entry lets queryIntentServices find a service, and the bind mapping below
        // hands the store to onServiceConnected.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /**
     * Gives up after 300 rounds of 10 ms, about three seconds, and leaves the verdict to the
     * assertion that follows.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs main-thread callbacks, such as the inventory result posted by the worker
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void setUpBilling() throws InterruptedException {
        installStore();
        SakGLMain.FnSetupIAB();
        // After the first posted task the status reads 16; it turns to 256 once the inventory
        // query has reported back.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(16, SakGLMain.FnGetStatIAB());
        idleUntil(() -> SakGLMain.FnGetStatIAB() != 16);
        assertEquals(256, SakGLMain.FnGetStatIAB());
    }

    @Test
    public void setupQueriesTheInventory() throws InterruptedException {
        setUpBilling();
        // -1 for both items means neither is owned.
        for (int i = 0; i < 2; i++) assertEquals(-1, SakGLMain.FnGetIABItemInt(i, 0));
        assertEquals("$1.00", SakGLMain.FnGetIABItemText(0, 0));
        assertEquals("$2.00", SakGLMain.FnGetIABItemText(1, 0));
    }

    @Test
    public void noBillingServiceTurnsBillingOff() {
        // installStore is not called, so no service resolves and billing ends at -1.
        SakGLMain.FnSetupIAB();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, SakGLMain.FnGetStatIAB());
    }

    @Test
    public void storePurchaseThatFailsTheKeyCheckIsNotOwned() throws InterruptedException {
        store.addPurchase("t1", PURCHASE, BAD_SIGNATURE);
        setUpBilling();
        assertEquals(-1, SakGLMain.FnGetIABItemInt(0, 0));
    }

    @Test
    public void purchaseCancelledEndsBilling() throws InterruptedException {
        setUpBilling();
        assertEquals(1, SakGLMain.FnPurchaseIABItem(0));
        assertEquals(512, SakGLMain.FnGetStatIAB());
        assertEquals(10001, shadowOf(controller.get()).getLastIntentSenderRequest().requestCode);
        // A second purchase is refused while the first is pending.
        assertEquals(0, SakGLMain.FnPurchaseIABItem(1));

        // A cancelled result with no data ends billing.
        shadowOf(controller.get()).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertEquals(-1, SakGLMain.FnGetStatIAB());
    }

    @Test
    public void purchaseThatFailsTheKeyCheckEndsBilling() throws InterruptedException {
        setUpBilling();
        SakGLMain.FnPurchaseIABItem(1);
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", BAD_SIGNATURE);
        shadowOf(controller.get()).callOnActivityResult(10001, Activity.RESULT_OK, result);
        assertEquals(-1, SakGLMain.FnGetStatIAB());
    }

    @Test
    public void purchaseThatCannotStartFailsAfterTheCallReturns() throws InterruptedException {
        // With the item gone, the buy request fails, but the status reads 512 until the posted
        // failure runs.
        catalogue.remove("umibyekey100");
        setUpBilling();
        assertEquals(1, SakGLMain.FnPurchaseIABItem(0));
        assertEquals(512, SakGLMain.FnGetStatIAB());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, SakGLMain.FnGetStatIAB());
    }

    @Test
    public void consumingAnItemNotOwnedDoesNothing() throws InterruptedException {
        setUpBilling();
        // 0 means nothing was consumed, and the status stays at 256.
        assertEquals(0, SakGLMain.FnConsumeIABItem(0));
        assertEquals(256, SakGLMain.FnGetStatIAB());
    }

    @Test
    public void storeBroadcastQueriesAgainWithPrices() throws InterruptedException {
        setUpBilling();
        catalogue.put("umibyekey200", "$3.00");
        // The broadcast makes the app query the inventory again, which picks up the new price.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idleUntil(() -> "$3.00".equals(SakGLMain.FnGetIABItemText(1, 0)));
        assertEquals(256, SakGLMain.FnGetStatIAB());
        assertEquals("$1.00", SakGLMain.FnGetIABItemText(0, 0));
        assertEquals("$3.00", SakGLMain.FnGetIABItemText(1, 0));
    }

    @Test
    public void cleanupAndDestroyUnbindAndUnregister() throws InterruptedException {
        ShadowApplication shadowApp = shadowOf(app);
        setUpBilling();
        SakGLMain.FnCleanupIAB();
        assertEquals(-1, SakGLMain.FnGetStatIAB());
        // Cleanup unbinds one connection and leaves no receiver registered.
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        assertTrue(shadowApp.getRegisteredReceivers().isEmpty());

        SakGLMain.FnSetupIAB();
        idleUntil(() -> SakGLMain.FnGetStatIAB() == 256);
        // Destroying the activity does the same cleanup for the second setup.
        controller.pause().stop().destroy();
        assertEquals(-1, controller.get().getStatIAB());
        assertEquals(2, shadowApp.getUnboundServiceConnections().size());
        assertTrue(shadowApp.getRegisteredReceivers().isEmpty());
    }
}
