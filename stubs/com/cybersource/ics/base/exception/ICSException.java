// Stand-in for the CyberSource ICS client library (not to be had): the exception it throws.
package com.cybersource.ics.base.exception;

public class ICSException extends Exception {
	public ICSException(String sMessage) {
		super(sMessage);
	}
}
