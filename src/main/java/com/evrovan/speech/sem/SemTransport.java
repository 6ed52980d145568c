/*
 * Performs one request for a query and returns its SemResponse.
 */
package com.evrovan.speech.sem;

public interface SemTransport {

	public SemResponse request(OnlineSemQuery query);


}
