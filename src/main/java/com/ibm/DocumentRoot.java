package com.ibm;

/**
 * The root of an ACM security policy document: holds its SecurityPolicyDefinition.
 */
public class DocumentRoot {

	private SecurityPolicyDefinitionType securityPolicyDefinition;

	public DocumentRoot(SecurityPolicyDefinitionType securityPolicyDefinition) {
		this.securityPolicyDefinition = securityPolicyDefinition;
	}

	public SecurityPolicyDefinitionType getSecurityPolicyDefinition() {
		return securityPolicyDefinition;
	}
}
