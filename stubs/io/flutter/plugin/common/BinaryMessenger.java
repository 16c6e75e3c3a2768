// Stand-in for Flutter's BinaryMessenger (not served by any registry here). It carries method
// calls as objects, with no message codec, between the app's channel handlers and the handlers of
// the Dart side, which a test or the example plays.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

  void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
    put(platformHandlers, channel, handler);
  }

  /** The Dart side's handler for what the app invokes on channel. */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    put(dartHandlers, channel, handler);
  }

  /** A call from the Dart side to the app's handler of channel; with none, notImplemented. */
  public void callPlatform(String channel, String method, Object arguments, MethodChannel.Result result) {
    deliver(platformHandlers.get(channel), new MethodCall(method, arguments), result);
  }

  void callDart(String channel, MethodCall call, MethodChannel.Result result) {
    deliver(dartHandlers.get(channel), call, result);
  }

  private static void deliver(
      MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
    if (handler != null) {
      handler.onMethodCall(call, result);
    } else {
      result.notImplemented();
    }
  }

  private static void put(
      Map<String, MethodChannel.MethodCallHandler> map,
      String channel,
      MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      map.remove(channel);
    } else {
      map.put(channel, handler);
    }
  }
}
