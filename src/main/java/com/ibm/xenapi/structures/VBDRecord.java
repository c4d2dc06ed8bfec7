/*
 * Fields for VBD.create, linking a VDI to a VM; object fields store references and fail with
 * XenAPIException on null.
 */
package com.ibm.xenapi.structures;

import com.ibm.xenapi.Session;
import com.ibm.xenapi.VDI;
import com.ibm.xenapi.VM;
import com.ibm.xenapi.XenAPIException;

/**
 * The fields of a VBD to create.
 */
public class VBDRecord extends XenAPIRecord {

	public enum VbdMode { RO, RW }

	public VBDRecord(Session session) {
		super(session);
	}

	public void setBootable(Boolean value) { fields.put("bootable", value); }

	public void setDevice(String value) { fields.put("device", value); }

	public void setVDI(VDI value) throws XenAPIException { setRef("VDI", value); }

	public void setVM(VM value) throws XenAPIException { setRef("VM", value); }

	/**
	 * The mode goes as the enum name, "RO" or "RW", unlike the lower-cased actions in VMRecord.
	 */
	public void setMode(VbdMode value) { fields.put("mode", value.name()); }
}
