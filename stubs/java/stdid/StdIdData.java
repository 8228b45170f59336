// Stand-in for the OPlus StdID SDK's result type (the SDK is not served here).
package stdid;

/** The ids asked for with the GUID/OUID/DUID/APID flags (or-ed); an id not asked for is null. */
public final class StdIdData {
    public static final int GUID = 1;
    public static final int OUID = 2;
    public static final int DUID = 4;
    public static final int APID = 8;

    public String guid;
    public String ouid;
    public String duid;
    public String apid;

    public String getGuidValue() { return guid; }

    public String getOuidValue() { return ouid; }

    public String getDuidValue() { return duid; }

    public String getApidValue() { return apid; }
}
