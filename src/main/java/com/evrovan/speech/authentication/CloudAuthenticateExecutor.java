/*
 * Runs cloud authentication off the caller's thread on one worker thread. Each query is wrapped in
 * a task that calls the process, which reports to the listener from that worker.
 */
package com.evrovan.speech.authentication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudAuthenticateExecutor {
    private final ICloudAuthenticationProcess mProcess;
    private final ExecutorService mExecutor;

    public CloudAuthenticateExecutor(ICloudAuthenticationProcess process) {
        this.mProcess = process;
        // A single thread, so queued queries run one at a time in the order they were submitted.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns 0 once the task is queued and -1 if shut down; 0 says nothing about whether
     * authentication will pass.
     */
    public int getAuthenticateRes(final ICloudAuthenticationListener listener,
                                  final CloudAuthenticationQuery query) {
        int res = 0;
        if (mExecutor.isShutdown()) {
            AuthLogUtil.log("ExecutorService is shutdown when getAuthenticateRes");
            res = -1;
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mProcess.performClouodAuthenticate(query, listener);
                }
            });
            res = 0;
        }
        return res;
    }

    public void shutDown() {
        // Interrupts the running task and drops queued ones; later getAuthenticateRes calls return
        // -1.
        mExecutor.shutdownNow();
    }
}
