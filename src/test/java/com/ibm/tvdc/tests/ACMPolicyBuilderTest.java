/*
 * Exercises the policy builder end to end: it fills a builder with types, a conflict set and
 * labels, rebuilds a second builder from the first one's string form, then renames and removes
 * entries on that copy. Steps depend on their order, since the green STE type can only be removed
 * after the green label using it is gone.
 */
package com.ibm.tvdc.tests;

import com.ibm.tvdc.acmpolicy.ACMPolicyBuilder;
import com.ibm.tvdc.acmpolicy.ACMPolicyBuilderException;
import com.ibm.tvdc.acmpolicy.ACMPolicyLabel;

import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

public class ACMPolicyBuilderTest extends TestCase {

	//Constructor: Name of the test case.
	public ACMPolicyBuilderTest(String testName) {
		super(testName);
	}

	//Sets up the test fixture.
	//Called before every test case method.
	protected void setUp() throws Exception {
		super.setUp();
	}
	

	//Tears down the test fixture.
	//Called after every test case method.
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	//Tests the core functionality of the builder: creating a policy, storing values
	//and re-creating a builder from the policy's XML.
	public void testPolicyBuiling() {
		
		ACMPolicyBuilder acmpb= new ACMPolicyBuilder("test", 1, 0);
		acmpb.addSTEType("STE-1");
		acmpb.addChwallType("CHWALL-1");
		Set<String> set= new HashSet<String>();
		set.add("a");
		set.add("b");
		// The set holds 'a' and 'b', which are not among the declared Chwall types; the assertions
		// only check that both members are stored under the set's name.
		acmpb.addConflictSet("test-cf", set);
		assertNotNull("Could not find conflict set 'test-cf'.", acmpb.getConflictSetByName("test-cf"));
		assertEquals("Could not find ChWall type 'a' in conflict set 'test-cf'",true,acmpb.getConflictSetByName("test-cf").contains("a"));
		assertEquals("Could not find ChWall type 'b' in conflict set 'test-cf'",true,acmpb.getConflictSetByName("test-cf").contains("b"));
		ACMPolicyLabel acmpl= new ACMPolicyLabel("VMLabel-1", "old_VMLabel-1");
		try {
			acmpb.addVMLabel(acmpl);
		} catch (ACMPolicyBuilderException e) {
			fail("Could not add the VM label to the policy: " + e.getMessage());	
		}
		acmpl.addSTETypes(new String[]{"STE-A","STE-B"});
		acmpl.addCHWTypes(new String[]{"CHWALL-A", "CHWALL-B"});
		
		ACMPolicyLabel acmpl_res= new ACMPolicyLabel("ResourceLabel", null);
		acmpl_res.addSTEType("ResLabel-1");
		try {
			acmpb.addResourceLabel(acmpl_res);
		} catch (ACMPolicyBuilderException e1) {
			fail("Could not add resource label to policy: " + e1.getMessage());
		}
		ACMPolicyBuilder acmpb2=null;
		try {
			// The string form is fed back into the constructor as XML, so acmpb2 holds the
			// round-tripped copy and every later step works on acmpb2, not acmpb.
			acmpb2= new ACMPolicyBuilder(acmpb.toString());
		} catch (Exception e) {
			fail("Could not create ACMPolicyBuilder object from existing XML : " + e.getMessage());
		}
		
		Set<String> stes= new HashSet<String>();
		stes.add("green");
		Set<String> chws= new HashSet<String>();
		chws.add("green");
		// 'green' serves as label name, STE type and Chwall type at once, which ties the later
		// removeSTEType calls to this label.
		ACMPolicyLabel vmlabel= new ACMPolicyLabel("green", null);
		vmlabel.addSTETypes(stes);
		vmlabel.addCHWTypes(chws);
		assertEquals("Could not find green STE type in green VM label", true, vmlabel.getSTETypes().contains("green"));
		assertEquals("Could not find green CHWall type in green VM label", true, vmlabel.getCHWallTypes().contains("green"));
		
		try {
		 acmpb2.addVMLabel(vmlabel);
		} catch (ACMPolicyBuilderException e) {
			fail("Could not add VM label 'green' to policy : " + e.getMessage());
		}
		// Per the assertions below, passing -1 for both numbers is expected to keep major at 1 and
		// raise minor from 0 to 1.
		acmpb2.updatePolicyHeader("newName", -1, -1);
		assertEquals("The minor of the policy is "+acmpb2.getMinor()+", but expected it to be 1",acmpb2.getMinor(),1);
		assertEquals("The minor of the policy is "+acmpb2.getMajor()+", but expected it to be 1",acmpb2.getMajor(),1);
		assertEquals("The policy has the wrong name. Expected 'newName', got '"+acmpb2.getPolicyName()+"'.","newName",acmpb2.getPolicyName());
		
		// The new name comes first and the old name second; VMLabel-1 reached acmpb2 only through
		// the XML round trip.
		acmpb2.renameVMLabel("New-VMLabel-1", "VMLabel-1");
		assertNotNull("Could not find renamed label with new name New-VMLabel-1", acmpb2.getVMLabel("New-VMLabel-1"));
		// This call must throw while the green label still uses the type; reaching fail means an
		// in-use type was removed.
		try {
			acmpb2.removeSTEType("green");
			fail("Could remove green STE type from policy even though it is in use by a label");
		} catch (ACMPolicyBuilderException e) {
			// must be the case.
		}
		acmpb2.removeVMLabel("green");
		assertNull("Could find green label even though it has been removed",acmpb2.getVMLabel("green"));
		// Once removeVMLabel has dropped green, nothing references the type, so the same call must
		// succeed and getSTETypes must no longer list it.
		try {
			acmpb2.removeSTEType("green");
		} catch (ACMPolicyBuilderException e) {
			fail("Could not remove green STE type after removing all labels that use it.");
		}
		assertEquals("Found green STE type even though it has been removed", acmpb2.getSTETypes().contains("green"),false);
		
	}
	

}
