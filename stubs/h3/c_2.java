// Stand-in for the OAID part of an OAID library that no registry here serves. The OAID comes from
// a phone maker's identifier service, which this machine lacks, so every request ends in an error.
package h3;

import android.content.Context;

public final class c_2 {
  private c_2() {}

  /** Asks for the OAID; the answer reaches callback. */
  public static void h(Context context, e_2 callback) {
    callback.b(new UnsupportedOperationException("no OAID provider service on this device"));
  }
}
