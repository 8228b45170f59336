/*
 * Holds one static method whose body is empty.
 */
package com.alipay.camera2.operation;

public abstract class NoOpCameraHelperOne {
   public static void doNothing() {}
}
