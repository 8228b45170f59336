/*
 * Builds an Android Bundle from key/value pairs by checking each value's runtime type and calling
 * the matching typed put method. The when branches are tried top to bottom, so a value that fits
 * several types takes the first match. For example, a Bundle is also Parcelable and a String is
 * also Serializable. Object arrays get a second check on their declared element type. Any value
 * that no branch accepts makes the whole call throw, and the Bundle is never returned.
 */
package app.compat

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import java.io.Serializable

/**
 * The result has one entry per distinct key. A repeated key keeps the last pair's value, because
 * later puts overwrite earlier ones.
 */
fun createBundle(vararg pairs: Pair<String, Any?>): Bundle {
    // The pair count is passed as the initial capacity, so no resizing is needed for distinct
    // keys.
    return Bundle(pairs.size).apply {
        pairs.forEach { (key, value) ->
            when (value) {
                // A null value still creates the key, stored as a null String, so containsKey
                // reports true for it.
                null -> putString(key, null)
                is Boolean -> putBoolean(key, value)
                is Byte -> putByte(key, value)
                is Char -> putChar(key, value)
                is Double -> putDouble(key, value)
                is Float -> putFloat(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Short -> putShort(key, value)
                is Bundle -> putBundle(key, value)
                is CharSequence -> putCharSequence(key, value)
                is Parcelable -> putParcelable(key, value)
                is BooleanArray -> putBooleanArray(key, value)
                is ByteArray -> putByteArray(key, value)
                is CharArray -> putCharArray(key, value)
                is DoubleArray -> putDoubleArray(key, value)
                is FloatArray -> putFloatArray(key, value)
                is IntArray -> putIntArray(key, value)
                is LongArray -> putLongArray(key, value)
                is ShortArray -> putShortArray(key, value)
                is Array<*> -> {
                    // Object arrays are dispatched on their runtime element type.
                    val valueType = value::class.java.componentType as Class<*>
                    // Parcelable is checked first, and String before CharSequence, so String[]
                    // goes through putStringArray and not the more general CharSequence form.
                    when {
                        Parcelable::class.java.isAssignableFrom(valueType) -> {
                            @Suppress("UNCHECKED_CAST")
                            putParcelableArray(key, value as Array<Parcelable?>)
                        }

                        String::class.java.isAssignableFrom(valueType) -> {
                            @Suppress("UNCHECKED_CAST")
                            putStringArray(key, value as Array<String?>)
                        }

                        CharSequence::class.java.isAssignableFrom(valueType) -> {
                            @Suppress("UNCHECKED_CAST")
                            putCharSequenceArray(key, value as Array<CharSequence?>)
                        }

                        // Any other array whose element class is Serializable is stored as a
                        // single serialized object, not as a typed array.
                        Serializable::class.java.isAssignableFrom(valueType) -> putSerializable(
                            key,
                            value
                        )

                        else -> {
                            // The check uses the array's declared component type, not its
                            // contents. For example, arrayOf<Any>("a") has component Object, which
                            // is not Serializable, so it lands here even though every element is a
                            // String.
                            val valueTypeCanonicalName = valueType.canonicalName
                            throw IllegalArgumentException(
                                "Illegal value array type $valueTypeCanonicalName for key \"$key\""
                            )
                        }
                    }
                }

                is Serializable -> putSerializable(key, value)
                is IBinder -> putBinder(key, value)
                is Size -> SizeBundleHelper.putSize(
                    this,
                    key,
                    value
                )

                is SizeF -> SizeBundleHelper.putSizeF(
                    this,
                    key,
                    value
                )

                else -> {
                    // Values that match none of the branches throw here. Any entries already put
                    // are discarded along with the Bundle.
                    val valueTypeCanonicalName = value::class.java.canonicalName
                    throw IllegalArgumentException(
                        "Illegal value type $valueTypeCanonicalName for key \"$key\""
                    )
                }
            }
        }
    }
}
