package galvivex.aleph.weather_module.iconpack_free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tries to find Weather ACE, and launches the compatible version according to
 * the version code.
 */
public class WeatherAceIconPack extends Activity {

    /**
     * Immutable package-to-minimum-versionCode table; every lookup below reads only this map, so
     * adding a package here is enough to make it eligible.
     */
    private static final Map<String, Integer> compatiblePackages = buildCompatiblePackages();

    private boolean debug = false;
    
    /**
     * Returns the requested package if it is installed in a compatible version,
     * otherwise any other installed compatible package.
     * 
     * @param pm
     *      Package Manager, so queries can be done
     * @param requestedPackage
     *      Package name of the app that is requesting the compatible package. If an entry matches it and it is a compatible version, it will be used
     * @return
     *      The appropriate package name, or null if none is installed.
     */
    public static String findCompatiblePackage(PackageManager pm, String requestedPackage) {
        List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
        // A null requestedPackage fails this check and skips straight to the general scan, which
        // is how onCreate uses it.
        if (compatiblePackages.containsKey(requestedPackage)) {
            for (PackageInfo pi : installedPackages) {
                if (requestedPackage.equals(pi.packageName)) {
                    // Minimum is inclusive: versionCode 116 qualifies, 115 does not.
                    if (compatiblePackages.get(requestedPackage) <= pi.versionCode) {
                        return pi.packageName;
                    } else {
                        // Package names are unique on a device, so once the requested package is
                        // found too old there is nothing further to check in this loop.
                        break;
                    }
                }
            }
        }
        // HashMap order is unspecified, so with several entries the fallback choice among
        // compatible packages is arbitrary.
        for (String packageName : compatiblePackages.keySet()) {
            // Already rejected above as missing or too old; skipping avoids checking it twice.
            if (packageName.equals(requestedPackage)) {
                continue;
            }
            for (PackageInfo pi : installedPackages) {
                if (packageName.equals(pi.packageName)) {
                    if (compatiblePackages.get(packageName) <= pi.versionCode) {
                        return pi.packageName;
                    } else {
                        break;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Defines the package name and minimum version code for the compatible applications.
     * 
     * @return
     *      The compatible versions of Weather ACE.
     */
    private static Map<String, Integer> buildCompatiblePackages() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("galvivex.aleph.weather", 116);
        return Collections.unmodifiableMap(map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PackageManager pm = getPackageManager();
        // Null request means any compatible package is accepted.
        String compatiblePackage = findCompatiblePackage(pm, null);
        if (compatiblePackage != null) {
            if (debug) {
                Log.v("AppFreeIconPack",
                        String.format(Locale.US, "Weather ACE compatible package %s is installed", compatiblePackage));
            }
            try {
                // Returns null when the package has no launcher activity; the resulting
                // NullPointerException is absorbed by the catch below.
                Intent launchIntent = pm.getLaunchIntentForPackage(compatiblePackage);
                // Needed so the target app opens in its own task rather than on top of this one.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            } catch (Exception e) {
                if (debug) {
                    Log.e("AppFreeIconPack", "Error launching Activity", e);
                }
            }
        } else {
            if (debug) {
                Log.i("AppFreeIconPack", "Weather ACE compatible package is not installed");
            }
            try {
                // caller is this pack's own package name, reported as the referrer source in the
                // store link.
                String pkg = "galvivex.aleph.weather", caller = getPackageName();
                String url = String.format(Locale.US, "market://details?id=%s&referrer=utm_source%%3D%s%%26utm_medium" +
                        "%%3Dapp%%26utm_campaign%%3Dplugin", pkg, caller);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (Exception e) {
                if (debug) {
                    Log.e("AppFreeIconPack", "Error launching Activity", e);
                }
            }
        }
    }
}
