/*
 * Checks that a device position reaches the user's profile on the server: once from the hub using
 * the last known GPS location, and once through the location helper, which asks for permissions
 * while they are missing, opens location settings while no provider is on, and otherwise uploads a
 * fresh location. Each result is read back through the profile-info API.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.location.LocationServices;
import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.helpers.LocationServiceHelper;
import com.jalrilin.ducommcore.utils.P;

import kotlin.Unit;
import net.brivonor.dial.activity.NavigationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LocationTest extends JobTest {
    static final String ME = "8801711000051";
    /**
     * The permissions the helper requests, in this order; the first test grants both before the
     * hub starts.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Makes a new profile request on each call and waits up to five seconds for its data object,
     * so inside waitUntil every poll asks the server again.
     */
    JSONObject info() {
        JSONObject[] out = {null};
        Rester.INSTANCE.execute(context, Rester.API.GET_PROFILE_INFO, new Object[]{ME},
                new Rester.ResterPack(context, (st, json, h) -> {
                    out[0] = json.optJSONObject("data");
                    return Unit.INSTANCE;
                }));
        waitUntil("profile info", 5_000, () -> out[0] != null);
        return out[0];
    }

    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    LocationManager locations() {
        return context.getSystemService(LocationManager.class);
    }

    @Test
    public void hubUploadsTheLastKnownPositionToTheProfile() {
        signIn(ME);
        shadowOf((Application) context).grantPermissions(PERMISSIONS);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.8103, 90.4125));
        P.setFCMDeviceToken(context, "token-" + ME);
        ActivityController<NavigationActivity> hub = start(NavigationActivity.class, new Intent(context, NavigationActivity.class));
        // The latitude comes back as the string 23.8103, the location's value to four places.
        waitUntil("position on the profile", 5_000, () -> "23.8103".equals(info().optString("latitude")));
        assertEquals("90.4125", info().optString("longitude"));
        hub.pause().stop().destroy();
    }

    @Test
    public void asksForPermissionAndLocationServicesThenTakesOneFreshFix() {
        signIn(ME);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no permissions granted the helper only requests them, exactly these two.
        LocationServiceHelper.getLastLocationAndSend(activity, activity, LocationServices.getFusedLocationProviderClient(activity), true);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf((Application) context).grantPermissions(PERMISSIONS);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Granted but with GPS and network both off, the helper starts the location-source
        // settings screen instead.
        LocationServiceHelper.getLastLocationAndSend(activity, activity, LocationServices.getFusedLocationProviderClient(activity), true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity).getAction());

        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationServiceHelper.getLastLocationAndSend(activity, activity, LocationServices.getFusedLocationProviderClient(activity), true);
        pump(200);
        // This location arrives after the helper started listening; its latitude differs from
        // every earlier one, so seeing it on the profile shows a fresh location was sent.
        shadowOf(locations()).simulateLocation(fix(22.3569, 91.7832));
        waitUntil("fresh fix on the profile", 5_000, () -> "22.3569".equals(info().optString("latitude")));
    }
}
