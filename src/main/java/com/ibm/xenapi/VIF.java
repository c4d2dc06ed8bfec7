/*
 * Network interfaces of Xen-API class "VIF": create sends a VIFRecord's fields over its session
 * and wraps the answered reference, and labeling goes through XenAPIObject.set_label.
 */
package com.ibm.xenapi;

import com.ibm.xenapi.structures.VIFRecord;
import com.ibm.xenapi.structures.XSPolicyLabel;

import org.apache.xmlrpc.XmlRpcException;

/**
 * A virtual network interface of a VM.
 */
public class VIF extends XenAPIObject {

	VIF(Session session, String ref) {
		super(session, ref);
	}

	protected String apiClass() {
		return "VIF";
	}

	public static VIF create(VIFRecord record) throws XmlRpcException, XenAPIException {
		return new VIF(record.getSession(), (String) record.getSession().call("VIF.create", record.toMap()));
	}

	public void set_security_label(XSPolicyLabel label, XSPolicyLabel oldlabel) throws XmlRpcException, XenAPIException {
		// Sends both labels as their text, for example "ACM:cso:red"; the host's answer is
		// dropped.
		set_label(label, oldlabel);
	}
}
