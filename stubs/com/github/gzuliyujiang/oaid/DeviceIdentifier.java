// Stand-in for DeviceIdentifier of the Android_CN_OAID library, which no registry here serves. It
// reads each identifier from the device itself.
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DeviceIdentifier {
  private DeviceIdentifier() {}

  /** Registers the application; the stand-in reads everything on demand, so it keeps nothing. */
  public static void register(Application application) {}

  /** The IMEI, or "" where the device refuses it or has none. */
  public static String getIMEI(Context context) {
    try {
      TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
      String imei = telephony == null ? null : telephony.getImei();
      return imei == null ? "" : imei;
    } catch (SecurityException | UnsupportedOperationException e) {
      return "";
    }
  }

  /** The Android ID from the secure settings. */
  public static String getAndroidID(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    return id == null ? "" : id;
  }

  /** A pseudo ID derived from Build's fields: the same on every call on one device. */
  public static String getPseudoID() {
    String fields =
        Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
            + Build.MODEL + Build.PRODUCT;
    return UUID.nameUUIDFromBytes(fields.getBytes(StandardCharsets.UTF_8)).toString();
  }

  /** A GUID made on the first call and kept in preferences. */
  public static String getGUID(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("oaid_device_id", Context.MODE_PRIVATE);
    String guid = prefs.getString("guid", null);
    if (guid == null) {
      guid = UUID.randomUUID().toString();
      prefs.edit().putString("guid", guid).apply();
    }
    return guid;
  }
}
