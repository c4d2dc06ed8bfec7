/*
 * Checks XmlShypePolicy against the policy file named by XmlShypePolicy.RAY_TEST_POLICY. setUp
 * parses and initializes a fresh policy before each test. One test covers type lookups; the other
 * builds a changed copy of the same file with ACMPolicyBuilder and reads back what
 * calcUpdatePolicy makes of it.
 */
package com.ibm.shype;

import com.ibm.tvdc.acmpolicy.ACMPolicyBuilder;

import java.util.HashMap;

import junit.framework.TestCase;

/**
 * XmlShypePolicy on the shipped policy of its --ray preset.
 */
public class XmlShypePolicyTest extends TestCase {

	private XmlShypePolicy policy;

	protected void setUp() {
		policy = new XmlShypePolicy(XmlShypePolicy.loadFile(XmlShypePolicy.RAY_TEST_POLICY));
		assertTrue(policy.initialize());
	}

	public void testTypeLookups() {
		assertTrue(policy.shareSimpleTypeTypes("red", "red"));
		assertTrue(policy.shareSimpleTypeTypes("SystemManagement", "blue"));
		assertFalse(policy.shareSimpleTypeTypes("blue", "red"));
		assertFalse(policy.shareSimpleTypeTypes("green", "red"));
		assertFalse(policy.shareSimpleTypeTypes("red", "green"));
		assertEquals("blue", policy.getObjectSimpleTypeEnforcementType("blue"));
		assertNull(policy.getObjectSimpleTypeEnforcementType("green"));
		assertEquals(3, policy.getSubjectSimpleTypeEnforcementTypes("SystemManagement").size());
		assertNull(policy.getSubjectSimpleTypeEnforcementTypes("green"));
		// A root tag that is never closed makes initialize return false; the test would fail if it
		// threw instead.
		assertFalse(new XmlShypePolicy("<SecurityPolicyDefinition").initialize());
	}

	public void testUpdatePolicyReadsBack() throws Exception {
		ACMPolicyBuilder future = new ACMPolicyBuilder(XmlShypePolicy.loadFile(XmlShypePolicy.RAY_TEST_POLICY));
		future.updatePolicyHeader("next", 1, 0);
		future.removeVMLabel("red");
		future.addVMLabel(new com.ibm.tvdc.acmpolicy.ACMPolicyLabel("crimson", null, new String[] { "red" }, new String[] { "red" }));
		HashMap<String, String> renamings = new HashMap<String, String>();
		renamings.put("red", "crimson");

		// The old version 0.1 and the label renaming red to crimson are passed in. The assertions
		// expect the name and major number from the new header, the old name kept as the old
		// policy name, version 1.1, and red recorded as where crimson comes from.
		ACMPolicyBuilder update = new ACMPolicyBuilder(policy.calcUpdatePolicy(future.toString(), 0, 1, renamings, null));
		assertEquals("next", update.getPolicyName());
		assertEquals("xm-test", update.getOldPolicyName());
		assertEquals(1, update.getMajor());
		assertEquals(1, update.getMinor());
		assertEquals("red", update.getVMLabel("crimson").getFrom());

		// resource renamings for a new policy that has no resource labels
		renamings.put("blue", "azure");
		// The last argument carries resource renamings, here for a policy built with no labels at
		// all; the call is only expected to give a non-null result.
		assertNotNull(policy.calcUpdatePolicy(new ACMPolicyBuilder("bare", 1, 0).toString(), 0, 1, null, renamings));
	}
}
