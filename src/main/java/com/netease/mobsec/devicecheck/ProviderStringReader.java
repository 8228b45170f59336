/*
 * readProviderString checks a system property, then reads one column of a content provider's first
 * row; every string it needs comes from decodeString, and any mismatch, missing row, empty value
 * or exception gives null.
 */
package com.netease.mobsec.devicecheck;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class ProviderStringReader {
    // Decodes an obfuscated string with the given key.
    public static String decodeString(char[] chars, String key) {
        int keyLength = key.length();

        // Changes the given array in place and returns a new String of it; key characters repeat
        // by index modulo the key length.
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Chars above 0xFF are XORed with the key char's low byte; others pass a fixed shift,
            // add and XOR chain within 0–255.
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ '\u00ff' & key.charAt(i % keyLength)) & '\uFFFF');
            } else {
                c = (char) (c << 7 | c >> 1);
                c = (char) (c & 255);
                c = (char) (c + i);
                c = (char) (c & 255);
                c = (char) ((c ^ i) & 255);
                c = (char) ((c + 105) & 255);
                c = (char) ((c << 7 & 255 ^ c >> 1 & 255) & 255);
                c = (char) ((c - 151) & 255);
                c = (char) ((c << 5 & 255 | c >> 3 & 255) & 255);
                c = (char) ((c ^ key.charAt(i % keyLength)) & 255);
                c = (char) (c & 255);
                chars[i] = (char) (c & 255);
            }
        }

        return new String(chars);
    }

    // Reads a single column from a content provider, only when a system property has the expected value.
    public static String readProviderString(Context context) {
        String property = IoUtils.readSystemProperty(
                decodeString(new char[]{}, ""),
                decodeString(new char[]{}, ""));
        // Exact match required; a null property also fails, as equals(null) is false.
        if (!decodeString(new char[]{}, "").equals(property)) {
            return null;
        }
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(decodeString(new char[]{}, ""));
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read, and the cursor is closed on every path.
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndexOrThrow(
                        decodeString(new char[]{}, "")));
                IoUtils.closeQuietly(cursor);
                // An empty column value counts as none and gives null.
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            } else {
                IoUtils.closeQuietly(cursor);
            }
        } catch (Exception e) {
            IoUtils.closeQuietly(cursor);
        }
        return null;
    }
}
