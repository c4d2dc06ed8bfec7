package com.ibm.xenapi.structures;

import com.ibm.xenapi.Session;
import com.ibm.xenapi.XenAPIException;
import com.ibm.xenapi.XenAPIObject;

import java.util.HashMap;

/**
 * The fields of an object to create on a host, under their Xen-API names, with the session to create it in.
 */
public abstract class XenAPIRecord {

	private final Session session;

	protected final HashMap<String, Object> fields = new HashMap<String, Object>();

	protected XenAPIRecord(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	public HashMap<String, Object> toMap() {
		return fields;
	}

	protected void setRef(String field, XenAPIObject object) throws XenAPIException {
		if (object == null) {
			throw new XenAPIException("HANDLE_INVALID " + field);
		}
		fields.put(field, object.getRef());
	}
}
