// Stand-in for a piece of the NetEase device-check SDK that the app's copy of it calls (not served here).
// The SDK's native library does not exist here (and could not load on the JVM): the loader finds
// no file for the name and loads nothing.
package com.netease.mobsec.devicecheck;

import android.content.Context;
import android.util.Log;

public class NativeLibraryLoader {
    private final LibraryNameResolver resolver;
    private final LibraryExtractor extractor;

    public NativeLibraryLoader(LibraryNameResolver resolver, LibraryExtractor extractor) {
        this.resolver = resolver;
        this.extractor = extractor;
    }

    public void loadLibrary(Context context, String soName, String version, Object listener) {
        String fileName = resolver.toLibraryFileName(soName);
        if (extractor.extract(context, fileName) == null) {
            Log.w("NativeLibraryLoader", "no native library " + fileName + ": nothing loaded");
        }
    }
}
