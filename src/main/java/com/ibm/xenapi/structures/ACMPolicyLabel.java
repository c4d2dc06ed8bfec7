package com.ibm.xenapi.structures;

/**
 * A label of an ACM policy.
 */
public class ACMPolicyLabel extends XSPolicyLabel {

	public ACMPolicyLabel(String policy, String label) {
		super("ACM", policy, label);
	}
}
