/*
 * Base for host objects named by a reference inside a session. Each subclass supplies its class
 * name, and call builds "Class.method" and sends the object reference ahead of the parameters;
 * Session then puts the session reference in front of both. Labels are read and written here as
 * text.
 */
package com.ibm.xenapi;

import com.ibm.xenapi.structures.XSPolicyLabel;

import org.apache.xmlrpc.XmlRpcException;

/**
 * An object on a Xen host, known by its reference within a session.
 */
public abstract class XenAPIObject {

	protected final Session session;

	protected final String ref;

	protected XenAPIObject(Session session, String ref) {
		this.session = session;
		this.ref = ref;
	}

	public String getRef() {
		return ref;
	}

	/** The Xen-API class name, the prefix of its methods. */
	protected abstract String apiClass();

	protected Object call(String method, Object... params) throws XmlRpcException, XenAPIException {
		Object[] args = new Object[params.length + 1];
		args[0] = ref;
		System.arraycopy(params, 0, args, 1, params.length);
		// For example, VM.start(false) sends "VM.start" with [sessionRef, vmRef, false].
		return session.call(apiClass() + "." + method, args);
	}

	public XSPolicyLabel get_security_label() throws XmlRpcException, XenAPIException {
		return XSPolicyLabel.parse((String) call("get_security_label"));
	}

	protected Object set_label(XSPolicyLabel label, XSPolicyLabel oldlabel) throws XmlRpcException, XenAPIException {
		return call("set_security_label", label.toString(), oldlabel.toString());
	}

	@Override
	public String toString() {
		return apiClass() + ":" + ref;
	}

	static String[] refs(Object value) {
		// Throws ClassCastException if the answer is not an array of strings.
		Object[] values = (Object[]) value;
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (String) values[i];
		}
		return result;
	}
}
