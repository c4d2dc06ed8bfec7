/*
 * Virtual disk images of Xen-API class "VDI": create sends a VDIRecord's fields over the record's
 * session, and labels are set through XenAPIObject.
 */
package com.ibm.xenapi;

import com.ibm.xenapi.structures.VDIRecord;
import com.ibm.xenapi.structures.XSPolicyLabel;

import org.apache.xmlrpc.XmlRpcException;

/**
 * A virtual disk image in a storage repository.
 */
public class VDI extends XenAPIObject {

	VDI(Session session, String ref) {
		super(session, ref);
	}

	protected String apiClass() {
		return "VDI";
	}

	public static VDI create(VDIRecord record) throws XmlRpcException, XenAPIException {
		// The answered reference becomes the new VDI, bound to the record's session.
		return new VDI(record.getSession(), (String) record.getSession().call("VDI.create", record.toMap()));
	}

	public void set_security_label(XSPolicyLabel label, XSPolicyLabel oldlabel) throws XmlRpcException, XenAPIException {
		set_label(label, oldlabel);
	}
}
