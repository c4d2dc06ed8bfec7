/*
 * Builds one JUnit 3 suite that runs the datacenter policy tests, then the policy builder tests.
 */
package com.ibm.tvdc.tests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests {

	public static Test suite() {
		TestSuite suite = new TestSuite("Test for com.ibm.tvdc.tests");
		//$JUnit-BEGIN$
		suite.addTestSuite(DatacenterPolicyTest.class);
		suite.addTestSuite(ACMPolicyBuilderTest.class);
		//$JUnit-END$
		return suite;
	}

}
