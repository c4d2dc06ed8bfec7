/*
 * Stand-in: a plain stand-in for a Xen host (Xend's Xen-API over XML-RPC, and the host's CIM CGI),
 * which cannot be had here. It answers the Xen-API calls this project makes and keeps the
 * policy, labels and VMs in memory.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: XendStandIn [--address A] [--port P] [--cgi-port C] [--sr NAME]...
 * (defaults 127.0.0.1 and 9363; no CGI without --cgi-port).
 */
public class XendStandIn {

	private static final String DEFAULT_POLICY =
		"<?xml version=\"1.0\" ?>\n"
		+ "<SecurityPolicyDefinition xmlns=\"http://www.ibm.com\">\n"
		+ "  <PolicyHeader><PolicyName>DEFAULT</PolicyName><Version>1.0</Version></PolicyHeader>\n"
		+ "  <SimpleTypeEnforcement><SimpleTypeEnforcementTypes><Type>SystemManagement</Type></SimpleTypeEnforcementTypes></SimpleTypeEnforcement>\n"
		+ "  <ChineseWall><ChineseWallTypes><Type>SystemManagement</Type></ChineseWallTypes></ChineseWall>\n"
		+ "  <SecurityLabelTemplate>\n"
		+ "    <SubjectLabels bootstrap=\"SystemManagement\"><VirtualMachineLabel><Name>SystemManagement</Name>\n"
		+ "      <SimpleTypeEnforcementTypes><Type>SystemManagement</Type></SimpleTypeEnforcementTypes>\n"
		+ "      <ChineseWallTypes><Type>SystemManagement</Type></ChineseWallTypes></VirtualMachineLabel></SubjectLabels>\n"
		+ "    <ObjectLabels><ResourceLabel><Name>SystemManagement</Name>\n"
		+ "      <SimpleTypeEnforcementTypes><Type>SystemManagement</Type></SimpleTypeEnforcementTypes></ResourceLabel></ObjectLabels>\n"
		+ "  </SecurityLabelTemplate>\n"
		+ "</SecurityPolicyDefinition>\n";

	private static final int XSERR_BAD_XML = 2;
	private static final int XSERR_POLICY_TYPE = 3;

	private final WebServer webServer;
	private HttpServer cgi;

	private String policy;
	private String policyName;
	private String policyVersion;
	private List<String> vmLabels;
	private int flags;

	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, String> resourceLabels = new HashMap<String, String>();
	/** Every object by its reference: VMs, VIFs, VBDs, VDIs, vTPMs and SRs, each a record of Xen-API fields. */
	private final Map<String, Map<String, Object>> objects = new LinkedHashMap<String, Map<String, Object>>();

	public XendStandIn(String address, int port, int cgiPort, List<String> srs) throws Exception {
		loadPolicy(DEFAULT_POLICY);
		flags = 3;
		create("VM", Map.of("name_label", "Domain-0", "power_state", "Running"));
		for (String sr : srs) {
			create("SR", Map.of("name_label", sr));
		}
		webServer = new WebServer(port, InetAddress.getByName(address)) {
			@Override
			public synchronized void shutdown() {
				super.shutdown();
				try {
					// free the port at once, not when the accept loop next wakes up
					serverSocket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		};
		XmlRpcHandlerMapping mapping = name -> request -> answer(request);
		webServer.getXmlRpcServer().setHandlerMapping(mapping);
		webServer.start();
		if (cgiPort > 0) {
			cgi = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), cgiPort), 0);
			cgi.createContext("/", exchange -> {
				Map<String, String> query = new HashMap<String, String>();
				String raw = exchange.getRequestURI().getRawQuery();
				for (String pair : raw == null ? new String[0] : raw.split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
				byte[] body = ("Ran " + query.get("op") + " " + query.get("script") + " for VM " + query.get("vm_name") + "\n")
						.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			cgi.start();
		}
	}

	public static void main(String[] args) throws Exception {
		String address = "127.0.0.1";
		int port = 9363;
		int cgiPort = 0;
		List<String> srs = new ArrayList<String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--address")) {
				address = args[i + 1];
			} else if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--cgi-port")) {
				cgiPort = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--sr")) {
				srs.add(args[i + 1]);
			}
		}
		new XendStandIn(address, port, cgiPort, srs);
		System.out.println("Xend stand-in listening on " + address + ":" + port + (cgiPort > 0 ? ", CIM CGI on port " + cgiPort : ""));
	}

	public void stop() {
		webServer.shutdown();
		if (cgi != null) {
			cgi.stop(0);
		}
	}

	/** Reads the name, version and VM labels of a policy; throws when it does not parse. */
	private void loadPolicy(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element header = (Element) doc.getElementsByTagName("PolicyHeader").item(0);
		String name = header.getElementsByTagName("PolicyName").item(0).getTextContent().trim();
		String version = header.getElementsByTagName("Version").item(0).getTextContent().trim();
		List<String> labels = new ArrayList<String>();
		NodeList vmls = doc.getElementsByTagName("VirtualMachineLabel");
		for (int i = 0; i < vmls.getLength(); i++) {
			labels.add(((Element) vmls.item(i)).getElementsByTagName("Name").item(0).getTextContent().trim());
		}
		policy = xml;
		policyName = name;
		policyVersion = version;
		vmLabels = labels;
	}

	private Map<String, Object> object(Object ref, String type) throws XenError {
		Map<String, Object> record = objects.get(ref);
		if (record == null || !record.get("type").equals(type)) {
			throw new XenError("HANDLE_INVALID", type, String.valueOf(ref));
		}
		return record;
	}

	/** Keeps a new object with these fields and gives its reference. */
	private String create(String type, Map<?, ?> fields) {
		Map<String, Object> record = new HashMap<String, Object>();
		for (Map.Entry<?, ?> e : fields.entrySet()) {
			record.put((String) e.getKey(), e.getValue());
		}
		record.put("type", type);
		String ref = "OpaqueRef:" + UUID.randomUUID();
		objects.put(ref, record);
		return ref;
	}

	private Object[] refs(String type, String field, Object value) {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, Map<String, Object>> e : objects.entrySet()) {
			if (e.getValue().get("type").equals(type) && (field == null || value.equals(e.getValue().get(field)))) {
				result.add(e.getKey());
			}
		}
		return result.toArray();
	}

	private Map<String, Object> policyState(int xserr) {
		Map<String, Object> state = new HashMap<String, Object>();
		state.put("repr", policy);
		state.put("type", 1);
		state.put("flags", flags);
		state.put("version", policyVersion);
		state.put("xserr", xserr);
		return state;
	}

	/** The ssidref of a VM label: its place among the loaded policy's VM labels. */
	private int ssidref(String label) throws XenError {
		String[] parts = label.split(":");
		if (parts.length != 3 || !parts[0].equals("ACM") || !parts[1].equals(policyName) || !vmLabels.contains(parts[2])) {
			throw new XenError("SECURITY_ERROR", "label not in the loaded policy", label);
		}
		return vmLabels.indexOf(parts[2]) + 1;
	}

	private static String location(Map<String, Object> vdi) {
		return (String) ((Map<?, ?>) vdi.get("other_config")).get("location");
	}

	private synchronized Object answer(XmlRpcRequest request) {
		Object[] p = new Object[request.getParameterCount()];
		for (int i = 0; i < p.length; i++) {
			p[i] = request.getParameter(i);
		}
		String method = request.getMethodName();
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Object value = "";
			if (method.equals("session.login_with_password")) {
				// Any credentials open a session here, whereas login_with_password on a Xen host
				// that authenticates rejects a wrong password.
				value = "OpaqueRef:" + UUID.randomUUID();
				sessions.add((String) value);
			} else if (!sessions.contains(p[0])) {
				throw new XenError("SESSION_INVALID", String.valueOf(p[0]));
			} else {
				value = call(method, p);
			}
			result.put("Status", "Success");
			result.put("Value", value);
		} catch (XenError e) {
			result.put("Status", "Failure");
			result.put("ErrorDescription", e.description);
		}
		return result;
	}

	private Object call(String method, Object[] p) throws XenError {
		switch (method) {
		case "session.logout":
			sessions.remove(p[0]);
			return "";
		case "XSPolicy.get_xstype":
			return 1;
		case "XSPolicy.get_xspolicy":
			return policyState(0);
		case "XSPolicy.set_xspolicy":
			if ((Integer) p[1] != 1) {
				return policyState(-XSERR_POLICY_TYPE);
			}
			try {
				loadPolicy((String) p[2]);
			} catch (Exception e) {
				return policyState(-XSERR_BAD_XML);
			}
			flags = 2 | ((Integer) p[3] & 1);
			return policyState(0);
		case "XSPolicy.reset_xspolicy":
			try {
				loadPolicy(DEFAULT_POLICY);
			} catch (Exception e) {
				throw new XenError("INTERNAL_ERROR", e.toString());
			}
			flags = 3;
			return policyState(0);
		case "XSPolicy.get_resource_label":
			return resourceLabels.getOrDefault(p[1], "");
		case "XSPolicy.set_resource_label":
			if (!resourceLabels.getOrDefault(p[1], "").equals(p[3])) {
				throw new XenError("SECURITY_ERROR", "old label does not match", (String) p[1]);
			}
			if (((String) p[2]).isEmpty()) {
				resourceLabels.remove(p[1]);
			} else {
				resourceLabels.put((String) p[1], (String) p[2]);
			}
			return "";
		case "XSPolicy.get_labeled_resources":
			return new HashMap<String, String>(resourceLabels);
		case "VM.get_all":
			return refs("VM", null, null);
		case "VM.get_by_name_label":
			return refs("VM", "name_label", p[1]);
		case "VM.create":
			String vm = create("VM", (Map<?, ?>) p[1]);
			objects.get(vm).put("power_state", "Halted");
			return vm;
		case "VM.get_name_label":
			return object(p[1], "VM").get("name_label");
		case "VM.get_security_label":
			return object(p[1], "VM").getOrDefault("security_label", "");
		case "VM.set_security_label":
			int ssidref = ssidref((String) p[2]);
			object(p[1], "VM").put("security_label", p[2]);
			return ssidref;
		case "VM.start":
			Map<String, Object> started = object(p[1], "VM");
			if (!started.get("power_state").equals("Halted")) {
				throw new XenError("VM_BAD_POWER_STATE", (String) p[1], "Halted", (String) started.get("power_state"));
			}
			started.put("power_state", (Boolean) p[2] ? "Paused" : "Running");
			return "";
		case "VM.hard_shutdown":
			object(p[1], "VM").put("power_state", "Halted");
			return "";
		case "VM.migrate":
			object(p[1], "VM");
			// The destination host and the live flag are ignored here: the VM is simply removed,
			// whereas a real migrate moves the VM to the other host.
			objects.remove(p[1]);
			return "";
		case "VM.get_VIFs":
			object(p[1], "VM");
			return refs("VIF", "VM", p[1]);
		case "VIF.create":
		case "VBD.create":
		case "VTPM.create":
			String type = method.substring(0, method.indexOf('.'));
			object(((Map<?, ?>) p[1]).get("VM"), "VM");
			if (type.equals("VBD")) {
				object(((Map<?, ?>) p[1]).get("VDI"), "VDI");
			}
			return create(type, (Map<?, ?>) p[1]);
		case "VIF.get_security_label":
			return object(p[1], "VIF").getOrDefault("security_label", "");
		case "VIF.set_security_label":
			object(p[1], "VIF").put("security_label", p[2]);
			return "";
		case "VDI.create":
			object(((Map<?, ?>) p[1]).get("SR"), "SR");
			return create("VDI", (Map<?, ?>) p[1]);
		case "VDI.get_security_label":
			return resourceLabels.getOrDefault(location(object(p[1], "VDI")), "");
		case "VDI.set_security_label":
			return call("XSPolicy.set_resource_label", new Object[] { p[0], location(object(p[1], "VDI")), p[2], p[3] });
		case "SR.get_by_name_label":
			return refs("SR", "name_label", p[1]);
		default:
			throw new XenError("MESSAGE_METHOD_UNKNOWN", method);
		}
	}

	/** A Xen-API failure, answered with its ErrorDescription. */
	private static class XenError extends Exception {
		private static final long serialVersionUID = 1L;
		final String[] description;

		XenError(String... description) {
			this.description = description;
		}
	}
}
