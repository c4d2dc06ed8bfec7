/*
 * Virtual machines of Xen-API class "VM". Static methods find or create VMs over a session, and
 * instance methods call "VM.<method>" with the VM's reference through XenAPIObject.call. Reference
 * arrays from the host become VM or VIF objects bound to the same session.
 */
package com.ibm.xenapi;

import com.ibm.xenapi.structures.VMRecord;
import com.ibm.xenapi.structures.XSPolicyLabel;

import java.util.HashMap;

import org.apache.xmlrpc.XmlRpcException;

/**
 * A virtual machine on a Xen host.
 */
public class VM extends XenAPIObject {

	VM(Session session, String ref) {
		super(session, ref);
	}

	protected String apiClass() {
		return "VM";
	}

	/**
	 * Each reference in the answered array, possibly empty, becomes one VM, in the same order.
	 */
	private static VM[] vms(Session session, Object value) {
		String[] refs = refs(value);
		VM[] result = new VM[refs.length];
		for (int i = 0; i < refs.length; i++) {
			result[i] = new VM(session, refs[i]);
		}
		return result;
	}

	public static VM[] get_all(Session session) throws XmlRpcException, XenAPIException {
		return vms(session, session.call("VM.get_all"));
	}

	public static VM[] get_by_name_label(Session session, String name) throws XmlRpcException, XenAPIException {
		// Gives an array, so zero or several matches come back in the order the host answers them.
		return vms(session, session.call("VM.get_by_name_label", name));
	}

	public static VM create(VMRecord record) throws XmlRpcException, XenAPIException {
		return new VM(record.getSession(), (String) record.getSession().call("VM.create", record.toMap()));
	}

	public String get_name_label() throws XmlRpcException, XenAPIException {
		return (String) call("get_name_label");
	}

	/** Gives the ssidref of the new label. */
	public int set_security_label(XSPolicyLabel label, XSPolicyLabel oldlabel) throws XmlRpcException, XenAPIException {
		// The host's answer is cast to Integer and unboxed.
		return (Integer) set_label(label, oldlabel);
	}

	public void start(boolean paused) throws XmlRpcException, XenAPIException {
		call("start", paused);
	}

	public void hard_shutdown() throws XmlRpcException, XenAPIException {
		call("hard_shutdown");
	}

	public void migrate(String dest, boolean live, HashMap<String, String> options) throws XmlRpcException, XenAPIException {
		// dest is sent as given, and the options map travels as an XML-RPC struct.
		call("migrate", dest, live, options);
	}

	public VIF[] get_VIFs() throws XmlRpcException, XenAPIException {
		String[] refs = refs(call("get_VIFs"));
		VIF[] result = new VIF[refs.length];
		for (int i = 0; i < refs.length; i++) {
			result[i] = new VIF(session, refs[i]);
		}
		return result;
	}
}
