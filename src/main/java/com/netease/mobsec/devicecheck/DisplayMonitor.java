/*
 * Tracks the display ids reported through DisplayManager callbacks and publishes, in the static
 * missingDisplayId, a non-default id that the manager no longer resolves. Each callback updates
 * the id set under the listener's lock and then rescans the set. decodeString turns an encoded
 * char array back into text using a key.
 */
package com.netease.mobsec.devicecheck;

import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.HashSet;
import java.util.Set;

public class DisplayMonitor {
    /**
     * Reset to 0 at the start of each rescan; since id 0 is skipped, 0 means no missing display
     * was found. If several ids are missing, the last one iterated wins, and HashSet iteration
     * order is unspecified.
     */
    public static volatile int missingDisplayId;
    public static volatile boolean displayReady;

    public static class DisplayChangeListener implements DisplayManager.DisplayListener {
        public final DisplayManager displayManager;
        public final Set<Integer> displayIds = new HashSet();

        public DisplayChangeListener(DisplayManager manager) {
            this.displayManager = manager;
        }

        @Override // android.hardware.display.DisplayManager.DisplayListener
        public void onDisplayAdded(int displayId) {
            synchronized (this) {
                try {
                    displayIds.add(displayId);
                    refreshDisplays();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        @Override // android.hardware.display.DisplayManager.DisplayListener
        public void onDisplayRemoved(int displayId) {
            synchronized (this) {
                try {
                    // The id is removed before the rescan, so a removed display is no longer
                    // checked and cannot itself be reported as missing.
                    displayIds.remove(displayId);
                    refreshDisplays();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        @Override // android.hardware.display.DisplayManager.DisplayListener
        public void onDisplayChanged(int displayId) {
            synchronized (this) {
                try {
                    // A change event adds the id too, so a display first seen through
                    // onDisplayChanged is tracked as well.
                    displayIds.add(displayId);
                    refreshDisplays();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        public final void refreshDisplays() {
            missingDisplayId = 0;
            // The loop works on a copy, so the live set is not iterated while getDisplay is
            // called.
            HashSet<Integer> set = new HashSet<>(displayIds);
            if (set.size() <= 0) {
                return;
            }

            // Remembers a non-default display id that the manager no longer returns
            for (Integer displayId : set) {
                // Id 0 is Display.DEFAULT_DISPLAY, the built-in screen, which is never reported.
                if (displayId == 0) {
                    continue;
                }

                try {
                    Display display = displayManager.getDisplay(displayId);
                    // getDisplay returns null when no display with that id currently exists.
                    if (display == null) {
                        missingDisplayId = displayId;
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    public static String decodeString(char[] chars, String key) {
        int keyLen = key.length();
        // The caller's array is overwritten in place, and the returned string is built from the
        // mutated array.
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > 255) {
                // Wide characters are XOR-ed with the low byte of the key
                chars[i] = (char) ((c ^ (key.charAt(i % keyLen) & 255)) & 65535);
            } else {
                // Byte rotations mixed with the index and two constants, then XOR with the key
                int first = (((((c << 7) | (c >> 1)) & 255) + i & 255 ^ i) & 255) + 139 & 255;
                // Every step is masked with & 255, so intermediate values stay in 0..255 and chars
                // in this branch decode to values below 256.
                int second = ((((first << 7) & 255) ^ ((first >> 1) & 255)) & 255) - 117 & 255;
                chars[i] = (char) (((((second << 5) & 255) | ((second >> 3) & 255)) & 255 ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(chars);
    }
}
