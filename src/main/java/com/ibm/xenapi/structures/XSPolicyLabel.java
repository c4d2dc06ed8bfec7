package com.ibm.xenapi.structures;

/**
 * A security label as the Xen-API carries it: "type:policy:label", or "" for no label.
 */
public class XSPolicyLabel {

	private final String text;

	/** The empty label. */
	public XSPolicyLabel() {
		text = "";
	}

	public XSPolicyLabel(String type, String policy, String label) {
		text = type + ":" + policy + ":" + label;
	}

	private XSPolicyLabel(String text) {
		this.text = text;
	}

	public static XSPolicyLabel parse(String text) {
		return new XSPolicyLabel(text == null ? "" : text);
	}

	@Override
	public String toString() {
		return text;
	}

	/** Holds for a label or a String with the same text. */
	@Override
	public boolean equals(Object o) {
		return (o instanceof XSPolicyLabel || o instanceof String) && text.equals(o.toString());
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}
}
