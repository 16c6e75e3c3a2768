package com.nordalin.ltjlzs

import h3.e_2

/** 获得OAID的回调 */
class DeviceIdCallback(private val activity: MainActivity) : e_2 {
  /**
   * Each outcome stores its value and resends the whole identity to Flutter.
   */
  override fun a(result: String) {
    activity.oaid = result
    activity.sendDeviceIdentity()
  }

  override fun b(error: Exception) {
    activity.deviceError = error.toString()
    activity.sendDeviceIdentity()
  }
}
