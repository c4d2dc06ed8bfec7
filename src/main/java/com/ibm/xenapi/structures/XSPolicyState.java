package com.ibm.xenapi.structures;

import java.util.Map;

/**
 * The answer of a host about its security policy: {repr, type, flags, version, xserr}.
 */
public class XSPolicyState {

	private final Map<?, ?> state;

	public XSPolicyState(Map<?, ?> state) {
		this.state = state;
	}

	/** 0, or a negative error code. */
	public Integer get_xserr() {
		return (Integer) state.get("xserr");
	}

	/** flags &amp; 2: a policy is loaded; flags &amp; 1: it is the boot policy. */
	public int get_flags() {
		return (Integer) state.get("flags");
	}

	public String get_repr() {
		return (String) state.get("repr");
	}
}
