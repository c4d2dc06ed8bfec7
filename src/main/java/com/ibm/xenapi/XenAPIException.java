package com.ibm.xenapi;

/**
 * A Xen-API call that the host answered with a Failure; the message carries its ErrorDescription.
 */
public class XenAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public XenAPIException(String message) {
		super(message);
	}
}
