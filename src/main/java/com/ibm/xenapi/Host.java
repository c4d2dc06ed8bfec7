/*
 * A Xen-API object of class "host", known only by its reference.
 */
package com.ibm.xenapi;

/**
 * A Xen host.
 */
public class Host extends XenAPIObject {

	Host(Session session, String ref) {
		super(session, ref);
	}

	protected String apiClass() {
		return "host";
	}
}
