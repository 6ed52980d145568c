/*
 * Runs one query through a SemTransport and repeats the request in a loop until the listener
 * accepts a result, the listener asks to stop, or the retry limit is reached. Each pass makes one
 * request and routes the response either to onSuccess, or to onReportError and then onFailure once
 * it gives up. retryNum is local, so every execute call starts counting from zero.
 */
package com.evrovan.speech.sem;

import com.evrovan.speech.utils.LogUtil;

public class RetryingSemQueryExecutor implements SemQueryExecutor {

    private final SemTransport requester;
    private final int maxRetryCount;

    public RetryingSemQueryExecutor(SemTransport requester,
                                     int maxRetryCount) {
        this.requester = requester;
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    public void execute(OnlineSemQuery query, SemResultListener listener) {
        int retryNum = 0;
        while (true) {
            SemResponse response = requester.request(query);
            final String semContent = response.content;
            final int responseCode = response.httpStatus;
            final int errorCode = response.errorCode;
            final Exception exception = response.exception;
            final boolean isSucceed = response.success;
            LogUtil.log(String.format(
                    "responseCode:%d,errorCode:%d,semContent:%s, succeed:%b, exception:%s",
                    responseCode, errorCode, semContent, isSucceed, exception));
            final boolean isCallSuc;
            if (isSucceed) {
                final boolean isSuc = listener.onSuccess(query, responseCode, semContent);
                if (isSuc) {
                    isCallSuc = true;
                } else {
                    retryNum += 1;
                    isCallSuc = retryNum >= maxRetryCount;
                }
            } else {
                retryNum += 1;
                // The count is checked first, so onReportError is skipped once the limit is hit;
                // with maxRetryCount 1 the first failure gives up at once, and any value below 1
                // behaves the same way.
                final boolean giveUp = (retryNum >= maxRetryCount) ||
                        listener.onReportError(query, retryNum, responseCode, errorCode, exception);
                LogUtil.log("sem request failed, retryCount:"+ retryNum + ",mMaxRetryCount:" + maxRetryCount + ", in?:" + giveUp);
                if (giveUp) {
                    isCallSuc = true;
                    listener.onFailure(query, responseCode, errorCode, exception);
                } else {
                    isCallSuc = false;
                }
            }

            if (isCallSuc) {
                break;
            }
        }
    }


}
