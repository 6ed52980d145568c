/*
 * Outcome of one transport request, held in final fields: success flag, reply body, HTTP status,
 * error code and any exception.
 */
package com.evrovan.speech.sem;

/**
 * 语义分析结果类
 *
 */
public class SemResponse
{
	public final boolean success;
	public final String content;
	public final int httpStatus;
	public final int errorCode;
	public final Exception exception;

	public SemResponse(Boolean success, String content, int responseCode,
					   int errorCode, Exception exception) {
		this.success = success;
		this.content = content;
		this.httpStatus = responseCode;
		this.errorCode = errorCode;
		this.exception = exception;
	}
}
