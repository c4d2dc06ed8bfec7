/*
 * Static wrappers for the host-wide security policy calls of Xen-API class XSPolicy, each sent
 * over a given session with no object reference. Policy calls answer a map, which is wrapped in
 * XSPolicyState. Label calls exchange labels as "type:policy:label" text, turned back into
 * XSPolicyLabel on return. xserr2string turns an error code into text.
 */
package com.ibm.xenapi;

import com.ibm.xenapi.structures.XSPolicyLabel;
import com.ibm.xenapi.structures.XSPolicyState;

import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * The security policy of a Xen host (Xen-API class XSPolicy).
 */
public class XSPolicy {

	/** Texts of the error codes (xserr magnitudes) a host answers. */
	private static final String[] XSERR_TEXTS = {
		"Success",
		"General failure",
		"The policy XML could not be processed",
		"The policy type is not supported",
	};

	public static int get_xstype(Session session) throws XmlRpcException, XenAPIException {
		return (Integer) session.call("XSPolicy.get_xstype");
	}

	public static XSPolicyState get_xspolicy(Session session) throws XmlRpcException, XenAPIException {
		return new XSPolicyState((Map<?, ?>) session.call("XSPolicy.get_xspolicy"));
	}

	public static XSPolicyState set_xspolicy(Session session, int type, String xml, int flags, boolean overwrite)
			throws XmlRpcException, XenAPIException {
		// The parameters go in this order: policy type, policy XML, flags, overwrite.
		return new XSPolicyState((Map<?, ?>) session.call("XSPolicy.set_xspolicy", type, xml, flags, overwrite));
	}

	public static XSPolicyState reset_xspolicy(Session session, int type) throws XmlRpcException, XenAPIException {
		return new XSPolicyState((Map<?, ?>) session.call("XSPolicy.reset_xspolicy", type));
	}

	public static XSPolicyLabel get_resource_label(Session session, String resource) throws XmlRpcException, XenAPIException {
		// A null answer parses to the empty label.
		return XSPolicyLabel.parse((String) session.call("XSPolicy.get_resource_label", resource));
	}

	public static void set_resource_label(Session session, String resource, XSPolicyLabel label, XSPolicyLabel oldlabel)
			throws XmlRpcException, XenAPIException {
		// Both labels travel as their text, so the empty label sends "".
		session.call("XSPolicy.set_resource_label", resource, label.toString(), oldlabel.toString());
	}

	public static HashMap<String, XSPolicyLabel> get_labeled_resources(Session session) throws XmlRpcException, XenAPIException {
		HashMap<String, XSPolicyLabel> result = new HashMap<String, XSPolicyLabel>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) session.call("XSPolicy.get_labeled_resources")).entrySet()) {
			// Keys are resource names such as "vlan:10" or "file:/images/blue-data.img"; each
			// value becomes an XSPolicyLabel.
			result.put((String) entry.getKey(), XSPolicyLabel.parse((String) entry.getValue()));
		}
		return result;
	}

	public static String xserr2string(int xserr) {
		// Out-of-range codes such as 4 or -2 give "Unknown error 4" or "Unknown error -2", while 2
		// gives the processing text.
		if (xserr >= 0 && xserr < XSERR_TEXTS.length) {
			return XSERR_TEXTS[xserr];
		}
		return "Unknown error " + xserr;
	}
}
