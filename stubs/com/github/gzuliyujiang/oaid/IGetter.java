// Stand-in for IGetter, the OAID callback of the Android_CN_OAID library, which no registry here
// serves.
package com.github.gzuliyujiang.oaid;

public interface IGetter {
  /** The OAID. */
  void onOAIDGetComplete(String result);

  /** The request failed. */
  void onOAIDGetError(Exception error);
}
