/*
 * A static helper that hands its four arguments directly to the SessionConfiguration constructor
 * and adds no checks of its own.
 */
package com.alipay.camera2.operation;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.SessionConfiguration;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Creates a {@link SessionConfiguration} from the given parameters.
 */
public abstract class SessionConfigFactory {
  public static SessionConfiguration createSessionConfiguration(int sessionType,
      List outputConfigs, Executor executor,
      CameraCaptureSession.StateCallback callback) {
    // The raw List is passed on as is, so the constructor receives whatever element types the
    // caller put in it.
    return new SessionConfiguration(sessionType, outputConfigs, executor, callback);
  }
}
