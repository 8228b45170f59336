package com.alipay.camera2.operation;

import android.hardware.camera2.CaptureRequest;

/**
 * Creates {@link CaptureRequest.Key} instances by name and type.
 */
public abstract class CaptureRequestKeyFactory {
  /**
   * The raw Class means value types are checked only at use.
   */
  public static CaptureRequest.Key createCaptureRequestKey(String name, Class type) {
    return new CaptureRequest.Key<>(name, type);
  }
}
