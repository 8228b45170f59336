// Stand-in for the OPlus StdID SDK (not served here). The ids come from a device service; the
// stand-in plays that service: it makes each id once, at random, and keeps it in its own
// preferences file, so the same device answers the same ids until the app's data is cleared.
package stdidsupport;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;
import stdid.StdIdData;

public final class StdIdSupport {
    private static SharedPreferences service;

    private StdIdSupport() {}

    public static synchronized void initialize(Context context) {
        if (service == null) {
            service = context.getApplicationContext().getSharedPreferences("stdid_service_standin", Context.MODE_PRIVATE);
        }
    }

    public static boolean isSupported() {
        return service != null;
    }

    public static StdIdData getIds(Context context, int kinds) {
        initialize(context);
        StdIdData data = new StdIdData();
        if ((kinds & StdIdData.GUID) != 0) data.guid = id("guid");
        if ((kinds & StdIdData.OUID) != 0) data.ouid = id("ouid");
        if ((kinds & StdIdData.DUID) != 0) data.duid = id("duid");
        if ((kinds & StdIdData.APID) != 0) data.apid = id("apid");
        return data;
    }

    private static synchronized String id(String kind) {
        String id = service.getString(kind, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            service.edit().putString(kind, id).apply();
        }
        return id;
    }
}
