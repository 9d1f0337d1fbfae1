package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationServices;
import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.helpers.LocationServiceHelper;

import org.json.JSONObject;
import kotlin.Unit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationTest extends JobTest {
    static final String ME = "8801711000051";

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

    @Test
    public void positionIsUploadedToTheProfile() {
        signIn(ME);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager lm = context.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.8103);
        here.setLongitude(90.4125);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        LocationServiceHelper.getLastLocationAndSend(context, activity, LocationServices.getFusedLocationProviderClient(activity), false);
        waitUntil("position on the profile", 5_000, () -> "23.8103".equals(info().optString("latitude")));
        assertEquals("90.4125", info().optString("longitude"));
    }
}
