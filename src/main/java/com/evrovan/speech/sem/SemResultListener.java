/*
 * Callbacks for a query's outcome; the boolean returns tell the executor whether to stop.
 */
package com.evrovan.speech.sem;

public interface SemResultListener {
	public boolean onSuccess(OnlineSemQuery query, int responseCode, String content);

	public void onFailure(OnlineSemQuery query, int responseCode, int errorCode, Exception e);

	public boolean onReportError(OnlineSemQuery query, int retryCount, int responseCode, int errorCode, Exception e);
}
