package com.ibm.xenapi.structures;

import com.ibm.xenapi.Session;
import com.ibm.xenapi.VM;
import com.ibm.xenapi.XenAPIException;

/**
 * The fields of a vTPM to create.
 */
public class VTPMRecord extends XenAPIRecord {

	public VTPMRecord(Session session) {
		super(session);
	}

	public void setVM(VM value) throws XenAPIException { setRef("VM", value); }
}
