/*
 * Both aliases name the same enum, so their values are interchangeable and compare equal.
 */
package app.device

import com.capacitorjs.plugins.qpon.StdIdTypeEnum

/** The std-id kinds of DeviceIdentityStore: one enum, StdIdTypeEnum, under the names its callers use. */
typealias DeviceIdType = StdIdTypeEnum
typealias DeviceIdKind = StdIdTypeEnum
