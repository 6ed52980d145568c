/*
 * Holds one cloud attempt's result: a success flag, HTTP status, error code, exception and raw
 * reply bytes. CloudAuthenticationProcess reads the fields directly.
 */
package com.evrovan.speech.authentication;

import java.util.Arrays;

public class CloudAuthenticationResponse {
    boolean suc;
    int responseStatus;
    int errorCode;
    Exception ex;
    /**
     * Null unless the status was 200.
     */
    byte[] responseContent;

    public CloudAuthenticationResponse(boolean suc, int responseStatus, int errorCode, Exception ex, byte[] responseContent) {
        this.suc = suc;
        this.responseStatus = responseStatus;
        this.errorCode = errorCode;
        this.ex = ex;
        this.responseContent = responseContent;
    }

    @Override
    public String toString() {
        return "CloudAuthenticationResponse{" +
                "suc=" + suc +
                ", responseStatus=" + responseStatus +
                ", errorCode=" + errorCode +
                ", ex=" + ex +
                ", responseContent=" + Arrays.toString(responseContent) +
                '}';
    }
}
