// Stand-in for a piece of the NetEase device-check SDK that the app's copy of it calls (not served here).
package com.netease.mobsec.devicecheck;

public interface LibraryNameResolver {
    String toLibraryFileName(String soName);
}
