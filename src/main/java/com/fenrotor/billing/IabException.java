/*
 * Carries an IabResult out of IabHelper's blocking calls; the exception message is the result's
 * toString text.
 */
package com.fenrotor.billing;

/** A billing call that failed, with its result. */
public class IabException extends Exception {
	private final IabResult mResult;

	public IabException(IabResult result) {
		super(result.toString());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
