package com.lanmerix.iron.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.lanmerix.Billing.BillingClientLifecycle;

/**
 * The game's main activity. The engine is native code loaded below; this activity is also the
 * LifecycleOwner that the billing component follows.
 */
public class IronActivity extends Activity implements LifecycleOwner {
    private static IronActivity GameActivity = null;
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    static {
        System.loadLibrary("iron");
    }

    public static IronActivity GetGameActivity() {
        return GameActivity;
    }

    /**
     * Hands a store's formatted price to the engine under the game's product id.
     */
    public static native void nativeSetProductPrice(int productId, String price);

    /**
     * Hands a purchase outcome to the engine: -1 cancelled, 0 paid, 1 failed.
     */
    public native void GooglePurchaseFinished(int result, int productId, String json, String signature);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The billing singleton reads GetGameActivity() when it is built.
        GameActivity = this;
        this.lifecycleRegistry.addObserver(BillingClientLifecycle.getInstance(getApplication()));
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }
}
