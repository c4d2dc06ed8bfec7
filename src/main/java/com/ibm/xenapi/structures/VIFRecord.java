/*
 * Fields for VIF.create: the owning VM by reference, a MAC address and a security label.
 */
package com.ibm.xenapi.structures;

import com.ibm.xenapi.Session;
import com.ibm.xenapi.VM;
import com.ibm.xenapi.XenAPIException;

/**
 * The fields of a VIF to create.
 */
public class VIFRecord extends XenAPIRecord {

	public VIFRecord(Session session) {
		super(session);
	}

	public void setVM(VM value) throws XenAPIException { setRef("VM", value); }

	public void setMAC(String value) { fields.put("MAC", value); }

	/**
	 * Stored as text, for example "ACM:cso:red".
	 */
	public void setSecurityLabel(XSPolicyLabel value) { fields.put("security_label", value.toString()); }
}
