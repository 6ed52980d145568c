/*
 * Carries the app id, device identifier and package name for one cloud authentication request. The
 * fields are package-visible and can be changed through setters after construction.
 */
package com.evrovan.speech.authentication;

public class CloudAuthenticationQuery {
    String appid;
    String imeiNo;
    String packageName;

    /**
     * The constructor order is app id, identifier, package name, not the order used in the request
     * body.
     */
    public CloudAuthenticationQuery(String appid, String imeiNo, String packageName) {
        this.appid = appid;
        this.imeiNo = imeiNo;
        this.packageName = packageName;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getImeiNo() {
        return imeiNo;
    }

    public void setImeiNo(String imeiNo) {
        this.imeiNo = imeiNo;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
