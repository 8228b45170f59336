/*
 * Checks whether a given package is installed and offers a service that matches an intent action.
 * isServiceAvailable returns true only when getPackageInfo finds the package and
 * queryIntentServices returns at least one match for an intent limited to a package. Any
 * exception, including NameNotFoundException for a missing package, yields false. decodeString
 * uses the same char transform as OaidProvider's with different constants.
 */
package com.netease.mobsec.devicecheck;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ServiceChecker {

  public static final String primaryText = decodeString(new char[] {  }, "");
  public static final class IdResult {
    public final String oaid;

    public IdResult(String oaid, boolean trackLimited) {
      this.oaid = oaid;
    }
  }

  /**
   * Chars above 0xff are XORed with the low byte of the matching key char. The rest pass through
   * byte-wide steps that add 135 and subtract 121, each masked to 0..255. The key must be
   * non-empty whenever buff is.
   */
  public static String decodeString(char[] buff, final String key) {
    final int KEY = key.length();
    for (int i = 0; i < buff.length; i++) {
      char c = buff[i];
      if (c > 0xff) {
        buff[i] = (char) ((c ^ (key.charAt(i % KEY) & 0xff)) & 0xffff);
      } else {
        int mixed = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 135 & 0xff;
        int rotated = ((mixed << 7 & 0xff ^ mixed >> 1 & 0xff) & 0xff) - 121 & 0xff;
        buff[i] = (char) (((rotated << 5 & 0xff | rotated >> 3 & 0xff) & 0xff ^ key.charAt(i % KEY)) & 0xff & 0xff);
      }
    }
    return new String(buff);
  }
  public static final String secondaryText = decodeString(new char[] {  }, "");
  public static final boolean isServiceAvailable(Context context) {
    boolean ret = false;
    try {
      PackageManager packageManager = context.getPackageManager();
      packageManager.getPackageInfo(decodeString(new char[] {  }, ""), 0);
      Intent intent = new Intent(decodeString(new char[] {  }, ""));
      intent.setPackage(decodeString(new char[] {  }, ""));
      List<ResolveInfo> list = packageManager
              .queryIntentServices(intent, 0);
      // A null list and an empty list both mean no service answers the intent.
      ret = (list != null && !list.isEmpty());
    } catch (Exception e) {
    }
    return ret;
  }
}
