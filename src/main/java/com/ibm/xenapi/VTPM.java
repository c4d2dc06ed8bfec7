/*
 * Virtual TPMs of Xen-API class "VTPM"; create sends a VTPMRecord, whose VM field names the owner,
 * and wraps the answered reference.
 */
package com.ibm.xenapi;

import com.ibm.xenapi.structures.VTPMRecord;

import org.apache.xmlrpc.XmlRpcException;

/**
 * A virtual TPM of a VM.
 */
public class VTPM extends XenAPIObject {

	VTPM(Session session, String ref) {
		super(session, ref);
	}

	protected String apiClass() {
		return "VTPM";
	}

	public static VTPM create(VTPMRecord record) throws XmlRpcException, XenAPIException {
		return new VTPM(record.getSession(), (String) record.getSession().call("VTPM.create", record.toMap()));
	}
}
