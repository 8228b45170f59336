package app.compat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PermissionUtils {
    /**
     *
     * @param context The context
     * @return An array of permissions requested in the manifest of the application.
     * Returns {@code null} if none are specified or the package info could not be read.
     */
    public static String[] getRequestedPermissions(Context context) {
        PackageManager pm = context.getPackageManager();
        String[] reqPermissions = null;
        try {
            // GET_PERMISSIONS is what makes requestedPermissions get filled in.
            PackageInfo info = PackageInfoCompat.getPackageInfoCompat(pm, context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info != null)
                reqPermissions = info.requestedPermissions;
        } catch (Exception ignore) {
        }
        return reqPermissions;
    }

    /**
     * Get the permissions from the given list that are not requested in the manifest
     *
     * @param context            The context
     * @param requestedPermissions The list of permissions to look for
     * @return An array of permissions not found in the manifest, or the given list
     * if the manifest requests none
     */
    public static String[] getNotGrantedPermissions(Context context, String[] requestedPermissions) {
        ArrayList<String> notFound = new ArrayList<>();
        String[] found = getRequestedPermissions(context);
        if (found!= null && found.length > 0) {
            List<String> foundList = Arrays.asList(found);
            ArrayList<String> foundArrayList = new ArrayList<>(foundList);
            for (String requested : requestedPermissions) {
                if (!foundArrayList.contains(requested))
                    notFound.add(requested);
            }
            return notFound.toArray(new String[notFound.size()]);
        }
        return requestedPermissions;
    }

    /**
     * Verifies that a permission is in the list of requested permissions in the context.
     *
     * @param context    The context
     * @param permission The permission to check
     * @return True if permission is in list of permissions for this context.
     * False if not or if none specified in list of requests.
     */
    public static boolean hasPermission(Context context, String permission) {
        String[] requestedList = getRequestedPermissions(context);
        if ((requestedList != null) && (requestedList.length > 0)) {
            List<String> requestedArray = Arrays.asList(requestedList);
            ArrayList<String> requestedPermissions = new ArrayList<>(requestedArray);
            return requestedPermissions.contains(permission);
        }
        return false;
    }

    /**
     * An empty array returns true. Each permission re-reads the package info.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String perm : permissions) {
            if (!hasPermission(context, perm))
                return false;
        }
        return true;
    }

    /**
     * Stops at the first result that is not PERMISSION_GRANTED. An empty array returns true.
     */
    public static boolean checkAllPermissions(Context context, String[] permissions) {
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
