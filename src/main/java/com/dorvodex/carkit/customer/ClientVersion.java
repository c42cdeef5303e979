package com.dorvodex.carkit.customer;

/**
 * A newer version found by an update check: what the listener reads is the version, its download
 * URL and its description.
 */
public class ClientVersion {
    private String mVersion;
    private String mVersionUrl;
    private String mDescription;

    public ClientVersion(String clientID, String clientModule, String version, String date,
                         String versionUrl, String description) {
        mVersion = version;
        mVersionUrl = versionUrl;
        mDescription = description;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getVersionUrl() {
        return mVersionUrl;
    }

    public String getDescription() {
        return mDescription;
    }
}
