/*
 * Tests, under Robolectric, which intent the WeatherAceIconPack activity starts on launch and how
 * its findCompatiblePackage lookup works. Each test installs a fake package with a chosen
 * versionCode, optionally with a launcher activity. It then either calls the lookup directly or
 * builds the activity and reads the next intent it started. Version 116 is accepted and 115 is
 * rejected.
 */
package galvivex.aleph.weather_module.iconpack_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WeatherAceIconPackTest {

    private static final String COMPATIBLE = "galvivex.aleph.weather";

    /**
     * Taken from the application so that the test and the activity see the same shadowed package
     * list.
     */
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    private void install(String packageName, int versionCode, boolean launcher) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionCode = versionCode;
        ShadowPackageManager spm = shadowOf(pm);
        spm.installPackage(pi);
        if (launcher) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            // Registering an activity with a MAIN/LAUNCHER filter gives the package a launcher
            // entry; without it the app has no launchable activity.
            spm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(main, filter);
        }
    }

    private Intent startedByLaunch() {
        WeatherAceIconPack activity = Robolectric.buildActivity(WeatherAceIconPack.class).setup().get();
        // Returns null when the activity started nothing, which the no-launcher test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchesCompatibleAppAtMinimumVersion() {
        install(COMPATIBLE, 116, true);
        Intent started = startedByLaunch();
        assertEquals(COMPATIBLE, started.getComponent().getPackageName());
        // Masking checks that NEW_TASK is set without caring about any other flags on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void opensStorePageWhenOnlyAnOlderVersionIsInstalled() {
        install(COMPATIBLE, 115, true);
        Intent started = startedByLaunch();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The referrer value is URL-encoded, so its inner separators appear as %3D and %26.
        assertEquals("market://details?id=" + COMPATIBLE + "&referrer=utm_source%3Dgalvivex.aleph.weather_module"
                + ".iconpack_free%26utm_medium%3Dapp%26utm_campaign%3Dplugin", started.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void findCompatiblePackageHonoursRequestAndMinimum() {
        install(COMPATIBLE, 116, false);
        assertEquals(COMPATIBLE, WeatherAceIconPack.findCompatiblePackage(pm, COMPATIBLE));
        // The requested name need not be installed; the compatible package is still returned.
        assertEquals(COMPATIBLE, WeatherAceIconPack.findCompatiblePackage(pm, "other.app"));
        // Reinstalling the same package replaces its record, so the lookup now sees only version
        // 115.
        install(COMPATIBLE, 115, false);
        assertNull(WeatherAceIconPack.findCompatiblePackage(pm, COMPATIBLE));
    }

    @Test
    public void startsNothingWhenCompatibleAppHasNoLauncher() {
        install(COMPATIBLE, 116, false);
        assertNull(startedByLaunch());
    }
}
