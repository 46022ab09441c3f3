/*
 * Exercises GeoInfo's static region checks. It overrides system properties through Robolectric's
 * ShadowSystemProperties and installs packages through the shadow package manager. Each test first
 * asserts false with no overrides, then sets properties one at a time. Each assertion therefore
 * reflects the overrides accumulated so far within that test.
 */
package com.teltario.microfilm.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The region rules the screens gate the store, ads and network on, read from system properties and packages. */
@RunWith(RobolectricTestRunner.class)
public class GeoInfoTest {

    @Test
    public void aCnRegionSkuOrProductMakesACnBuild() {
        assertFalse(GeoInfo.isCNSku());

        // A WW sku together with the product name WW_Phone still gives false, so neither value
        // alone marks a CN build.
        ShadowSystemProperties.override("ro.build.asus.sku", "WW");
        ShadowSystemProperties.override("ro.product.name", "WW_Phone");
        assertFalse(GeoInfo.isCNSku());

        ShadowSystemProperties.override("ro.build.asus.oem.region", "CN");
        assertTrue(GeoInfo.isCNSku());

        // Emptying the region leaves the sku value CUCC as the only thing that can make the result
        // true.
        ShadowSystemProperties.override("ro.build.asus.oem.region", "");
        ShadowSystemProperties.override("ro.build.asus.sku", "CUCC");
        assertTrue(GeoInfo.isCNSku());

        // With the sku back at WW and the region empty, only the product name cn_Phone is left to
        // make the result true.
        ShadowSystemProperties.override("ro.build.asus.sku", "WW");
        ShadowSystemProperties.override("ro.product.name", "cn_Phone");
        assertTrue(GeoInfo.isCNSku());
    }

    @Test
    public void eitherCtaPropertyAtOneMakesACtaBuild() {
        assertFalse(GeoInfo.isCTA());

        ShadowSystemProperties.override("ro.asus.cta", "0");
        assertFalse(GeoInfo.isCTA());

        ShadowSystemProperties.override("persist.sys.cta.security", "1");
        assertTrue(GeoInfo.isCTA());

        // persist.sys.cta.security is emptied so that the true result rests on ro.asus.cta alone.
        ShadowSystemProperties.override("persist.sys.cta.security", "");
        ShadowSystemProperties.override("ro.asus.cta", "1");
        assertTrue(GeoInfo.isCTA());
    }

    @Test
    public void theMarketIsThereOnlyWithThePlayStorePackage() {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh Robolectric application has no package named com.android.vending, so no market
        // is found.
        assertFalse(GeoInfo.hasMarket(app));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        assertTrue(GeoInfo.hasMarket(app));
    }
}
