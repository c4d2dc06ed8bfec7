/*
 * Fields for VDI.create under their Xen-API names; the SR goes by its reference and fails with
 * XenAPIException when null.
 */
package com.ibm.xenapi.structures;

import com.ibm.xenapi.SR;
import com.ibm.xenapi.Session;
import com.ibm.xenapi.XenAPIException;

import java.util.HashMap;

/**
 * The fields of a VDI to create.
 */
public class VDIRecord extends XenAPIRecord {

	public VDIRecord(Session session) {
		super(session);
	}

	public void setNameLabel(String value) { fields.put("name_label", value); }

	public void setReadOnly(Boolean value) { fields.put("read_only", value); }

	public void setSharable(Boolean value) { fields.put("sharable", value); }

	public void setSR(SR value) throws XenAPIException { setRef("SR", value); }

	/**
	 * Sent as decimal text, for example 1073741824 becomes "1073741824"; null becomes "null".
	 */
	public void setVirtualSize(Long value) { fields.put("virtual_size", String.valueOf(value)); }

	/**
	 * Stores the map itself, so later changes to it show up in toMap.
	 */
	public void setOtherConfig(HashMap<String, String> value) { fields.put("other_config", value); }
}
