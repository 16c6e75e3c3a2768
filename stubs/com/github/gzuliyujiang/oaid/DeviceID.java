// Stand-in for DeviceID of the Android_CN_OAID library, which no registry here serves. The OAID comes from
// a phone maker's identifier service, which this machine lacks, so every request ends in an error.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public final class DeviceID {
  private DeviceID() {}

  /** Asks for the OAID; the answer reaches callback. */
  public static void getOAID(Context context, IGetter callback) {
    callback.onOAIDGetError(new UnsupportedOperationException("no OAID provider service on this device"));
  }
}
