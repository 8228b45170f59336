/*
 * Fetches a device advertising identifier by one of two routes. getOaidInfo first calls
 * isProviderSupported, which requires the service package to declare a meta-data version of at
 * least 30462100. It also requires the provider at providerUri to share the caller's signature or
 * be a system app. When both hold, the identifier comes from the provider's first row. Otherwise
 * the code binds to the service package, reads the values through the IOpenDeviceIdentifierService
 * proxy and unbinds. On failure the provider route returns an IdInfo holding fallbackId, and the
 * binding route returns null.
 */
package com.netease.mobsec.devicecheck;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OaidProvider {

  static public final class IdInfo {

    public final String oaid;

    public IdInfo(String oaid, boolean trackLimited) {
      this.oaid = oaid;
    }
  }

  public static final String primaryText = decodeString(new char[] {  }, "");
  public static final String secondaryText = decodeString(new char[] {  }, "");
  public static final String fallbackId = decodeString(new char[] {  }, "");
  /**
   * Holds no core threads and at most three workers, each ending after 60 idle seconds. Up to 2048
   * tasks can wait in the queue; further tasks are dropped without an error.
   */
  public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 3, 60, TimeUnit.SECONDS,
          new LinkedBlockingQueue<Runnable>(2048), new ThreadPoolExecutor.DiscardPolicy());


  /**
   * Rewrites buff in place and returns it as a String. Chars above 0xff are XORed with the low
   * byte of the key char at position i modulo the key length. Other chars go through a rotate, add
   * and XOR sequence keyed by i, ending in an XOR with the key char masked to one byte. The key
   * must be non-empty whenever buff is, because i % KEY divides by the key length.
   */
  public static String decodeString(char[] buff, final String key) {
    final int KEY = key.length();
    for (int i = 0; i < buff.length; i++) {
      char c = buff[i];
      if (c > 0xff) {
        buff[i] = (char) ((c ^ (key.charAt(i % KEY) & 0xff)) & 0xffff);
      } else {
        int mixed = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 148 & 0xff;
        int rotated = ((mixed << 7 & 0xff ^ mixed >> 1 & 0xff) & 0xff) - 108 & 0xff;
        buff[i] = (char) (((rotated << 5 & 0xff | rotated >> 3 & 0xff) & 0xff ^ key.charAt(i % KEY)) & 0xff & 0xff);
      }
    }
    return new String(buff);
  }

  public static final Uri providerUri = new Uri.Builder()
          .scheme(decodeString(new char[] {  }, ""))
          .authority(decodeString(new char[] {  }, ""))
          .path(decodeString(new char[] {  }, "")).build();

  static public boolean isProviderSupported(Context context) {
    if (null == context || null == providerUri) {
      return false;
    }

    // version starts at -1, so an absent meta-data entry, a parse failure or any thrown error
    // leaves it below the threshold and the method returns false.
    int version = -1;
    try {
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo appInfo = packageManager.
              getApplicationInfo(IoUtils.getServicePackage(context), PackageManager.GET_META_DATA);
      if (null != appInfo) {
        BaseBundle bundle = appInfo.metaData;
        if (null != bundle) {
          Object obj = bundle.get(decodeString(new char[] {  }, ""));
          if (null != obj) {
            version = Integer.parseInt(obj.toString());
          }
        }
      }
    } catch (Throwable t) {
    }
    // For example, a meta-data value of 30462100 passes, while 30462099 returns false.
    if (30462100 > version) {
      return false;
    }
    if (null == providerUri) {
      return false;
    }

    try {
      final String authority = providerUri.getAuthority();
      if (null == authority) {
        return false;
      }

      PackageManager packageManager = context.getPackageManager();
      ProviderInfo info = packageManager.resolveContentProvider(authority, 0);
      if (null == info) {
        return false;
      }
      ApplicationInfo appInfo = info.applicationInfo;
      if (null == appInfo) {
        return false;
      }

      String packageName = appInfo.packageName;
      if (TextUtils.isEmpty(packageName)) {
        return false;
      }

      // The provider package must be signed like the caller or carry FLAG_SYSTEM. FLAG_SYSTEM is
      // bit 1, so the masked value equals 1 only for system apps.
      if (PackageManager.SIGNATURE_MATCH != packageManager.
              checkSignatures(context.getPackageName(), packageName)) {
        if (0x0001 != (appInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
          return false;
        }
      }
    } catch (Exception e) {
      return false;
    }

    return true;
  }
  static public final IdInfo getOaidInfo(Context context) {
    boolean providerSupported = isProviderSupported(context);

    if (providerSupported) {
      if (!isProviderSupported(context)) {
        return new IdInfo(fallbackId, true);
      }
      Cursor cursor = null;
      try {
        ContentResolver resolver = context.getContentResolver();
        cursor = resolver.query(providerUri, null, null, null, null);
        // Only the first row is read. A null cursor or an empty result returns fallbackId.
        if (cursor != null && cursor.moveToFirst()) {
          int oaidIdx = cursor.getColumnIndexOrThrow(decodeString(new char[] {  }, ""));
          int limitIdx = cursor.getColumnIndexOrThrow(decodeString(new char[] {  }, ""));
          String oaid = cursor.getString(oaidIdx);
          String check = cursor.getString(limitIdx);
          // The second argument is true when the identifier equals fallbackId, ignoring case, or
          // when the column text parses as true. Boolean.parseBoolean treats null and any other
          // text as false.
          return new IdInfo(oaid, fallbackId.equalsIgnoreCase(oaid) || Boolean.parseBoolean(check));
        } else {
          return new IdInfo(fallbackId, true);
        }
      } catch (Throwable t) {
        return new IdInfo(fallbackId, true);
      }
      finally {
        IoUtils.close(cursor);
      }
    }

    IdInfo result = null;
    try {
      PackageManager packageManager = context.getPackageManager();
      // If the service package is not installed, getPackageInfo throws NameNotFoundException. That
      // exception is caught below, and null is returned before any binding is attempted.
      packageManager.getPackageInfo(IoUtils.getServicePackage(context), PackageManager.GET_META_DATA);
      OaidServiceConnection serviceConnection = new OaidServiceConnection();
      Intent intent = new Intent(decodeString(new char[] {  }, ""));
      intent.setPackage(IoUtils.getServicePackage(context));
      // If no service matches the intent, null is returned without unbinding, since nothing was
      // bound.
      if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
        return null;
      }
      try {
        IBinder iBinder = serviceConnection.getBinder();
        int noTransaction = IOpenDeviceIdentifierService.Stub.NO_TRANSACTION;
        IOpenDeviceIdentifierService service = null;
        if (iBinder != null) {
          // A local implementation from the binder is used directly. Otherwise calls go through
          // the Proxy. Any exception from either call leaves result as null.
          IInterface iInterface = iBinder.queryLocalInterface("");
          if (iInterface != null && iInterface instanceof IOpenDeviceIdentifierService)
            service = (IOpenDeviceIdentifierService) iInterface;
          else {
            service = new IOpenDeviceIdentifierService.Stub.Proxy(iBinder);
          }
        }
        result = new IdInfo(service.getOaid(), service.isTrackLimited());
      } catch (Exception e) {

      } finally {
        try {
          // Unbinding in finally releases the connection whether or not the calls succeeded, and
          // errors from unbinding are ignored.
          context.unbindService(serviceConnection);
        } catch (Exception e) {
          // just ignore
        }
      }
    } catch (PackageManager.NameNotFoundException e) {

    }
    return result;
  }
}
