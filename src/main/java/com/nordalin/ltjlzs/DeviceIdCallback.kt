/*
 * Stores the OAID lookup's identifier or error text on the activity, then pushes the whole device
 * identity to Flutter either way.
 */
package com.nordalin.ltjlzs

import com.github.gzuliyujiang.oaid.IGetter

/** 获得OAID的回调 */
class DeviceIdCallback(private val activity: MainActivity) : IGetter {
  override fun onOAIDGetComplete(result: String) {
    activity.oaid = result
    activity.sendDeviceIdentity()
  }

  override fun onOAIDGetError(error: Exception) {
    activity.deviceError = error.toString()
    activity.sendDeviceIdentity()
  }
}
