package com.ibm.xenapi;

import com.ibm.xenapi.structures.VBDRecord;

import org.apache.xmlrpc.XmlRpcException;

/**
 * A virtual block device: connects a VDI to a VM.
 */
public class VBD extends XenAPIObject {

	VBD(Session session, String ref) {
		super(session, ref);
	}

	protected String apiClass() {
		return "VBD";
	}

	public static VBD create(VBDRecord record) throws XmlRpcException, XenAPIException {
		return new VBD(record.getSession(), (String) record.getSession().call("VBD.create", record.toMap()));
	}
}
