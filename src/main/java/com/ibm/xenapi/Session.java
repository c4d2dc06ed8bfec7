/*
 * Holds an XML-RPC client and the session reference obtained by logging in during construction.
 * Every call puts that reference first among the parameters and unwraps the host's Status/Value
 * answer, turning a Failure into a XenAPIException. close logs out through the same path.
 */
package com.ibm.xenapi;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * A Xen-API session with a host: logs in when created, logs out on close.
 */
public class Session {

	private final XmlRpcClient client;

	private final String ref;

	public Session(URL url, String username, String password) throws XmlRpcException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(url);
		client = new XmlRpcClient();
		client.setConfig(config);
		try {
			ref = (String) answer(client.execute("session.login_with_password", new Object[] { username, password }));
		} catch (XenAPIException e) {
			// A refused login is rethrown as an XmlRpcException carrying the host's error
			// description.
			throw new XmlRpcException("Login failed: " + e.getMessage());
		}
	}

	public void close() throws XmlRpcException, XenAPIException {
		call("session.logout");
	}

	/**
	 * Calls a Xen-API method with this session's reference as the first parameter and gives its Value.
	 */
	Object call(String method, Object... params) throws XmlRpcException, XenAPIException {
		Object[] args = new Object[params.length + 1];
		args[0] = ref;
		// For example, call("VM.get_all") sends [ref], and call("VM.start", vmRef, false) sends
		// [ref, vmRef, false].
		System.arraycopy(params, 0, args, 1, params.length);
		return answer(client.execute(method, args));
	}

	private static Object answer(Object result) throws XenAPIException {
		Map<?, ?> map = (Map<?, ?>) result;
		if ("Success".equals(map.get("Status"))) {
			return map.get("Value");
		}
		Object description = map.get("ErrorDescription");
		// An ErrorDescription array such as [HANDLE_INVALID, VM, x] becomes the text
		// "[HANDLE_INVALID, VM, x]".
		throw new XenAPIException(description instanceof Object[] ? Arrays.toString((Object[]) description) : String.valueOf(description));
	}
}
