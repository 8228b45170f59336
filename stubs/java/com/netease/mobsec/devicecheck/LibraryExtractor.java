// Stand-in for a piece of the NetEase device-check SDK that the app's copy of it calls (not served here).
// The SDK ships no native library here, so there is nothing to extract.
package com.netease.mobsec.devicecheck;

import android.content.Context;
import java.io.File;

public class LibraryExtractor {
    /** Where the library would be unpacked; null, since no library file comes with the app. */
    File extract(Context context, String fileName) {
        return null;
    }
}
