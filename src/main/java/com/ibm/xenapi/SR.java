/*
 * Storage repository objects of Xen-API class "SR", with a static lookup by name label.
 */
package com.ibm.xenapi;

import org.apache.xmlrpc.XmlRpcException;

/**
 * A storage repository on a Xen host.
 */
public class SR extends XenAPIObject {

	SR(Session session, String ref) {
		super(session, ref);
	}

	protected String apiClass() {
		return "SR";
	}

	public static SR[] get_by_name_label(Session session, String name) throws XmlRpcException, XenAPIException {
		// The host answers an array of references, possibly empty; each becomes an SR bound to
		// this session.
		String[] refs = refs(session.call("SR.get_by_name_label", name));
		SR[] result = new SR[refs.length];
		for (int i = 0; i < refs.length; i++) {
			result[i] = new SR(session, refs[i]);
		}
		return result;
	}
}
