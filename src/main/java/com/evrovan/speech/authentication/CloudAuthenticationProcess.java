/*
 * Runs a cloud authentication query through the protocol, repeating failed attempts up to a set
 * count, and reports the last response to the listener as success or failure.
 */
package com.evrovan.speech.authentication;

public class CloudAuthenticationProcess implements ICloudAuthenticationProcess {
    private final ICloudAuthenticationProtocol mProtocal;
    private final int maxRetryCount;

    public CloudAuthenticationProcess(ICloudAuthenticationProtocol mProtocal, int maxRetryCount) {
        this.mProtocal = mProtocal;
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    public void performClouodAuthenticate(CloudAuthenticationQuery query, ICloudAuthenticationListener listener) {
        if (listener == null) {
            throw new NullPointerException("ICloudAuthenticationListener is null");
        }
        CloudAuthenticationResponse response;
        boolean suc;
        int responseStatus;
        int errorCode;
        byte responseContent[];
        Exception ex;
        ICloudAuthenticationListener localListener = listener;
        int count = 0;

        // A do-while makes at least one attempt even when maxRetryCount is zero or negative; with
        // 3, two failures then a success make three calls.
        do {
            response = mProtocal.cloudAuthenticate(query);
            suc = response.suc;
            responseStatus = response.responseStatus;
            errorCode = response.errorCode;
            responseContent = response.responseContent;
            ex = response.ex;

            if (suc) {
                break;
            }
            count++;
        }
        while (count < maxRetryCount);

        // Only the last response is reported, and the listener is called on the calling thread.
        if (suc) {
            localListener.onSuccess(query, responseStatus, responseContent);
        } else {
            localListener.onFailure(query, responseStatus, errorCode, ex);
        }
    }
}
