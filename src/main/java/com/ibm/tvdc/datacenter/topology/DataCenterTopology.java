/*
 * Answers lookups about blades, their hosts and the switch modules of their bladecenter from a
 * datacenter description XML file, which the constructor parses once into a DOM. Every lookup
 * searches by local element name in any namespace, and matches blades and hosts by their name
 * attribute. The code relies on the nesting bladecenter > bays > bay > blade > host, and climbs
 * parent nodes by that shape to reach a blade's bay slot or its bladecenter.
 */
package com.ibm.tvdc.datacenter.topology;

import com.ibm.tvdc.datacenter.HostData;
import com.ibm.tvdc.datacenter.SwitchData;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The blades, hosts and switch modules of a datacenter description file.
 */
public class DataCenterTopology {

	/**
	 * Used when a host element has no xenapiPort attribute.
	 */
	private static final short DEFAULT_XENAPI_PORT = 9363;

	private Document doc;

	public DataCenterTopology(File file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so that elements carry local names, which the "*" namespace searches below match
		// against.
		factory.setNamespaceAware(true);
		doc = factory.newDocumentBuilder().parse(file);
	}

	private static Element child(Element parent, String name) {
		// Searches all descendants, not only direct children, and returns the first one in
		// document order.
		NodeList list = parent.getElementsByTagNameNS("*", name);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	/**
	 * With duplicate names the first blade in document order wins; a missing name attribute reads
	 * as "", as DOM getAttribute gives.
	 */
	private Element getBlade(String bladename) {
		NodeList blades = doc.getElementsByTagNameNS("*", "blade");
		for (int i = 0; i < blades.getLength(); i++) {
			Element blade = (Element) blades.item(i);
			if (blade.getAttribute("name").equals(bladename)) {
				return blade;
			}
		}
		return null;
	}

	/** The name of the blade whose host has this name, or null. */
	public String getBladeNameByHostName(String hostname) {
		NodeList hosts = doc.getElementsByTagNameNS("*", "host");
		for (int i = 0; i < hosts.getLength(); i++) {
			Element host = (Element) hosts.item(i);
			if (host.getAttribute("name").equals(hostname)) {
				return ((Element) host.getParentNode()).getAttribute("name");
			}
		}
		return null;
	}

	/** The switch modules of the blade's bladecenter. */
	public Vector<SwitchData> getBladeSwitches(String bladename) {
		Vector<SwitchData> result = new Vector<SwitchData>();
		Element blade = getBlade(bladename);
		if (blade != null) {
			// blade < bay < bays < bladecenter
			Element bladecenter = (Element) blade.getParentNode().getParentNode().getParentNode();
			NodeList switches = bladecenter.getElementsByTagNameNS("*", "switchmodule");
			for (int i = 0; i < switches.getLength(); i++) {
				Element sw = (Element) switches.item(i);
				result.add(new SwitchData(sw.getAttribute("name"), sw.getAttribute("type"), sw.getAttribute("ip"),
						sw.getAttribute("username"), sw.getAttribute("password")));
			}
		}
		return result;
	}

	/** The slot of the bay holding the blade, or -1 for an unknown blade. */
	public int getSlotOfBlade(String bladename) {
		Element blade = getBlade(bladename);
		if (blade == null) {
			return -1;
		}
		// A missing slot attribute reads as "" and makes parseInt throw NumberFormatException.
		return Integer.parseInt(((Element) blade.getParentNode()).getAttribute("slot"));
	}

	/** The host of the blade, or null when there is none. */
	public HostData getHostDataByBladeName(String bladename) {
		Element blade = getBlade(bladename);
		Element host = blade == null ? null : child(blade, "host");
		if (host == null) {
			return null;
		}
		// An empty value means the attribute is absent, so the default port applies.
		String port = host.getAttribute("xenapiPort");
		return new HostData(host.getAttribute("type"), host.getAttribute("name"),
				port.isEmpty() ? DEFAULT_XENAPI_PORT : Short.parseShort(port),
				host.getAttribute("xendUsername"), host.getAttribute("xendPassword"));
	}
}
