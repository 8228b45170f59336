// Stand-in for a piece of the NetEase device-check SDK that the app's copy of it calls (not served here).
package com.netease.mobsec.devicecheck;

/** Init options: the token server (url, or a host), timeout in ms, token cache minutes, collection switches. */
public class NTESCSConfig {
    private String url;
    private String host;
    private boolean overseas;
    private int timeout = 10_000;
    private int cacheTime;
    private boolean collectWifiInfo;
    private boolean collectLocationInfo;
    private boolean collectCallState;

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getHost() { return host; }

    public boolean isOverseas() { return overseas; }

    public int getTimeout() { return timeout; }

    public int getCacheTime() { return cacheTime; }

    public boolean getCollectWifiInfo() { return collectWifiInfo; }

    public boolean getCollectLocationInfo() { return collectLocationInfo; }

    public boolean getCollectCallState() { return collectCallState; }
}
