package com.weltano.learnfrenchfree.game;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Part of the Robolectric host, not of the app: the code looks resources up as
 * getIdentifier("@drawable/" + name, "drawable", pkg). A device drops the leading '@';
 * Robolectric's lookup doesn't and answers 0, so this shadow drops it before the lookup.
 * Registered through robolectric.properties' shadows=.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAtAssetManager extends ShadowArscAssetManager14 {

    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        // Only a leading '@' is dropped. Null and names without it pass through unchanged.
        if (name != null && name.startsWith("@")) {
            name = name.substring(1);
        }
        // Hands off to the stock lookup, so every other identifier request keeps Robolectric's
        // behaviour.
        return ShadowArscAssetManager14.nativeGetResourceIdentifier(ptr, name, defType, defPackage);
    }
}
