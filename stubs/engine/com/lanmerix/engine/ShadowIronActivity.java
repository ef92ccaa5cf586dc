package com.lanmerix.engine;

import com.lanmerix.iron.android.IronActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game engine, the native code behind IronActivity (see README): a Robolectric
 * shadow that takes IronActivity's native calls and records what the engine receives, for tests to
 * read. It calls nothing itself.
 */
@Implements(IronActivity.class)
public class ShadowIronActivity extends ShadowActivity {
    /** Formatted price by game product id. */
    public static final Map<Integer, String> prices = new HashMap<>();
    /** Each purchase outcome in order: result, product id, JSON, signature. */
    public static final List<List<Object>> outcomes = new ArrayList<>();

    @Implementation
    protected static void nativeSetProductPrice(int productId, String price) {
        prices.put(productId, price);
    }

    @Implementation
    protected void GooglePurchaseFinished(int result, int productId, String json, String signature) {
        outcomes.add(Arrays.asList(result, productId, json, signature));
    }
}
