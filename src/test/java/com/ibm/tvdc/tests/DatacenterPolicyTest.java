/*
 * JUnit 3 tests for a datacenter policy model: loading policies from XML resources on the
 * classpath, deciding whether a physical machine may host a virtual machine and whether two VMs
 * may share a host, and deriving a per-host ACM policy through ACMPolicyBuilder. Most tests load
 * datacenterpolicy-1.xml through getTestDatacenterPolicy, which turns any load error into a test
 * failure, while others build a policy in code or load datacenterpolicy-2.xml. Each test creates
 * its own objects, so no state is shared between tests. Two tests write a policy out with
 * toString, parse it back and rely on DatacenterPolicy.equals to compare the two.
 */
package com.ibm.tvdc.tests;

import com.ibm.tvdc.acmpolicy.ACMPolicyBuilder;
import com.ibm.tvdc.acmpolicy.ACMPolicyBuilderException;
import com.ibm.tvdc.acmpolicy.ACMPolicyLabel;
import com.ibm.tvdc.datacenterpolicy.DatacenterPolicy;
import com.ibm.tvdc.datacenterpolicy.DatacenterPolicyException;
import com.ibm.tvdc.datacenterpolicy.PhysicalMachine;
import com.ibm.tvdc.datacenterpolicy.VirtualMachine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.xmlbeans.XmlException;

public class DatacenterPolicyTest extends TestCase {

	
	/**
	 * JUnit 3 uses the name to pick which test method to run when a single test is selected.
	 */
	public DatacenterPolicyTest(String name)
	{
		super(name);
	}

	/**
	 * Left empty because each test loads or builds its own policy and machines.
	 */
	protected void setUp() throws Exception {
	
	}
	
	protected void tearDown() throws Exception {
	
	}
	
	/**
	 * Loads a policy from a classpath resource; the leading slash in every caller's path makes the
	 * lookup start at the classpath root rather than this class's package.
	 */
	private DatacenterPolicy getTestDatacenterPolicy(String filename)
	{
		InputStream is = DatacenterPolicyTest.class.getResourceAsStream(filename);
		
		try {
			return new DatacenterPolicy(is,true);
		} catch (XmlException e) {
			// fail throws, so a caught exception ends the test here instead of reaching the return
			// below.
			fail("Could not get test policy : " + e.getMessage());
		} catch (IOException e) {			
			fail("Could not get test policy : " + e.getMessage());
		} catch (DatacenterPolicyException e) {
			fail("Could not get test policy : " + e.getMessage());
		}
		// Only here to satisfy the compiler, which cannot see that fail always throws.
		return null;
		
	}
	
	public void testConstructor()
	{
		DatacenterPolicy dp = null;
		dp = getTestDatacenterPolicy("/com/ibm/tvdc/tests/datacenterpolicy-1.xml");
		// The policy in datacenterpolicy-1.xml is expected to declare exactly two virtual conflict
		// sets, keyed by name.
		Map<String,Set<String>> cfs = dp.getVirtualConflictSets();
		int expect = 2;
		int actual = cfs.size();
		assertEquals("Number of conflict sets in policy expected to be " + expect + " but actually is " + actual , cfs.size(),expect);
		
		assertNotNull("Could not get virtual conflict set with name 'vcfs1'", cfs.get("vcfs1"));
		assertNotNull("Could not get virtual conflict set with name 'vcfs2'", cfs.get("vcfs2"));				
	}
	
	
	
	public void testVMonPMPlacement()
	{
		DatacenterPolicy dp = null;
		boolean can_place = false;
		
		dp = getTestDatacenterPolicy("/com/ibm/tvdc/tests/datacenterpolicy-1.xml");
		
		String auths[] = new String[]{"a","b"};
		Set<String> set_auths = new HashSet<String>();
		set_auths.addAll(Arrays.asList(auths));
		
		// No VMs are running, so the placement answers below depend only on the authorizations and
		// the policy.
		String run_vms[] = new String[]{};
		Set<String> set_runvms = new HashSet<String>();
		set_runvms.addAll(Arrays.asList(run_vms));
		
		// The host is authorized for 'a' and 'b' only; those two placements must succeed.
		PhysicalMachine pm = new PhysicalMachine(set_auths,set_runvms);
		
		VirtualMachine vm = new VirtualMachine("a");
		
		try {
			can_place = pm.canHostVM(dp, vm);
		} catch (DatacenterPolicyException e) {
			fail("1. pm.canHostVM operation failed : " + e.getMessage());
		}
		assertEquals("2. Could not place VM on PM.",can_place,true);		
		
		vm = new VirtualMachine("b");
		
		try {
			can_place = pm.canHostVM(dp, vm);
		} catch (DatacenterPolicyException e) {
			fail("3. pm.canHostVM operation failed : " + e.getMessage());
		}
		assertEquals("4. Could place VM on PM.",can_place,true);
		
		
		// 'c' is missing from the authorization set, so placement must be refused rather than
		// raise an error.
		vm = new VirtualMachine("c");
		try {
			can_place = pm.canHostVM(dp, vm);
		} catch (DatacenterPolicyException e) {
			fail("5. pm.canHostVM operation failed : " + e.getMessage());
		}
		assertEquals("6. Could place VM on PM although it is not authorized for 'c'.",can_place,false);
		
		// 'd' is expected to be absent from the policy, and canHostVM must throw for an unknown
		// label instead of returning false.
		vm = new VirtualMachine("d");
		try {
			can_place = pm.canHostVM(dp, vm);
			// Reached only if canHostVM returned normally; the AssertionFailedError thrown here is
			// not a DatacenterPolicyException, so the catch below does not swallow it.
			fail("7. pm.canHosty : tried with label that does not exist");
			
		} catch (DatacenterPolicyException e) {
			// what we expect
		}
		
		
		
	}
	
	public void testBuildDatacenterPolicy()
	{
		// Builds the policy in code, where each VM label uses its own name as the single entry in
		// both string arrays.
		DatacenterPolicy dp = new DatacenterPolicy();
		ACMPolicyLabel acmpl1 = new ACMPolicyLabel("__UNLABELED__", null, (new String[]{"__UNLABELED__"}),(new String[]{"__UNLABELED__"}));
		try {
			dp.addVMLabel(acmpl1);			
		} catch (DatacenterPolicyException e) {
			fail("Could not add label '__UNLABELED__' to the policy.");
		}
		ACMPolicyLabel acmpl2 = new ACMPolicyLabel("A", null, (new String[]{"A"}),(new String[]{"A"}));
		try {
			dp.addVMLabel(acmpl2);
		} catch (DatacenterPolicyException e) {
			fail("Could not add label 'A' to the policy.");
		}
		
		// This host runs only '__UNLABELED__', so the derived policy must hold that label but not
		// 'A'.
		PhysicalMachine pm = new PhysicalMachine();
		pm.addRunningVMLabel("__UNLABELED__");
		pm.addPossibleAuthorization("__UNLABELED__");
		
		ACMPolicyBuilder acmpb = null;
		try {
			acmpb = pm.createACMPolicy(dp, "testpolicy", true);			
		} catch (ACMPolicyBuilderException e) {
			fail("Could not create the sHype policy for the physical machine : " + e.getMessage());
		} catch (DatacenterPolicyException e) {
			fail("Could not create the sHype policy for the physical machine : " + e.getMessage());
		}
		assertNotNull("Could not get the label '__UNLABELED__' from the target system.",acmpb.getVMLabel("__UNLABELED__"));
		assertNull("Could get the label 'A' even though it should not be there.",acmpb.getVMLabel("A"));
		// 'SystemManagement' was never added to the policy, so createACMPolicy is expected to add
		// it itself.
		assertNotNull("Could not get 'SystemManagement' label from policy.",acmpb.getVMLabel("SystemManagement"));
		
		
		// The mirror case: a host running only 'A' must get 'A' and not '__UNLABELED__'.
		PhysicalMachine pm2 = new PhysicalMachine();
		pm2.addRunningVMLabel("A");
		pm2.addPossibleAuthorization("A");
		try {
			acmpb = pm2.createACMPolicy(dp, "testpolicy", true);
		} catch (ACMPolicyBuilderException e) {
			fail("Could not create the sHype policy for the physical machine : " + e.getMessage());
		} catch (DatacenterPolicyException e) {
			fail("Could not create the sHype policy for the physical machine : " + e.getMessage());
		}
		assertNull("Could get the label '__UNLABELED__' even though it should not be there.",acmpb.getVMLabel("__UNLABELED__"));
		assertNotNull("Could not get the label 'A' from the sHype policy.",acmpb.getVMLabel("A"));
		assertNotNull("Could not get 'SystemManagement' label from policy.",acmpb.getVMLabel("SystemManagement"));
	}
	
	public void testVMVMcolocation()
	{
		boolean can_colocate = false;
		DatacenterPolicy dp = null;
		
		dp = getTestDatacenterPolicy("/com/ibm/tvdc/tests/datacenterpolicy-1.xml");
	
		VirtualMachine vm1 = new VirtualMachine("a");
		VirtualMachine vm2 = new VirtualMachine("b");
		
		try {
			// The assertions expect 'a' and 'b' to be barred from sharing a host while 'a' and 'c'
			// may.
			can_colocate = vm1.canColocate(vm2,dp);			
		} catch (DatacenterPolicyException e) {
			fail("1. vm.canColocate operation failed : " + e.getMessage());
		}
		
		assertEquals("Could colocate 'a' and 'b' although this should NOT be possible",can_colocate,false);
		
		vm1 = new VirtualMachine("a");
		vm2 = new VirtualMachine("c");
		
		try {
			can_colocate = vm1.canColocate(vm2,dp);			
		} catch (DatacenterPolicyException e) {
			fail("1. vm.canColocate operation failed : " + e.getMessage());
		}
		
		assertEquals("Could not colocate 'a' and 'c' although this should be possible",can_colocate,true);
		
	}
	
	public void testPMPolicyCreation()
	{
		DatacenterPolicy dp = getTestDatacenterPolicy("/com/ibm/tvdc/tests/datacenterpolicy-1.xml");
		
		String auths[] = new String[]{"a","b"};
		Set<String> set_auths = new HashSet<String>();
		set_auths.addAll(Arrays.asList(auths));
		
		String run_vms[] = new String[]{"a"};
		Set<String> set_runvms = new HashSet<String>();
		set_runvms.addAll(Arrays.asList(run_vms));
		
		// The same host is reused for three rounds, with its labels changed between rounds to
		// check that each call to createACMPolicy reflects the current state.
		PhysicalMachine pm = new PhysicalMachine(set_auths,set_runvms);
		ACMPolicyBuilder acmpb = null;
		
		try {
			acmpb = pm.createACMPolicy(dp,"testpolicy",true);
		} catch (ACMPolicyBuilderException e) {
			fail("1. pm.createACMPolicy() failed : " + e.getMessage());
		} catch (DatacenterPolicyException e) {
			
			fail("2. pm.createACMPolicy() failed : " + e.getMessage());
		}
		
		assertNotNull("ACMPolicyBuilder object is null.",acmpb);
		assertNotNull("Could not find label 'a' in the policy.",acmpb.getVMLabel("a"));
		assertNull("Could find label 'b' in the policy although it should not be there.",acmpb.getVMLabel("b"));
		ACMPolicyLabel acmpl = acmpb.getVMLabel("SystemManagement");
		assertNotNull("Could not find label 'SystemManagement' in the policy.",acmpl);
		assertNotNull(acmpl.getSTETypes());
		// With 'a' running and 'b' only authorized, the SystemManagement types must contain 'a'
		// alone, so they follow the running labels, not the authorizations.
		assertEquals("SystemManagement label does not contain STE type 'a'",acmpl.getSTETypes().contains("a"),true);
		assertEquals("SystemManagement label contains STE type 'b', but should not",acmpl.getSTETypes().contains("b"),false);
		assertEquals("SystemManagement label contains STE type 'c', but should not",acmpl.getSTETypes().contains("c"),false);
		
		// Second round: 'c' is added as both running and authorized, so 'a' and 'c' must now
		// appear.
		pm.addRunningVMLabel("c");
		pm.addPossibleAuthorization("c");
		
		try {
			acmpb = pm.createACMPolicy(dp,"testpolicy",true);
		} catch (ACMPolicyBuilderException e) {
			fail("3. pm.createACMPolicy() failed : " + e.getMessage());
		} catch (DatacenterPolicyException e) {
			
			fail("4. pm.createACMPolicy() failed : " + e.getMessage());
		}
		
		assertNotNull("ACMPolicyBuilder object is null.",acmpb);
		assertNotNull("Could not find label 'a' in the policy.",acmpb.getVMLabel("a"));
		assertNotNull("Could not find label 'c' in the policy.",acmpb.getVMLabel("c"));
		assertNull("Could find label 'b' in the policy although it should not be there.",acmpb.getVMLabel("b"));
		acmpl = acmpb.getVMLabel("SystemManagement");
		assertNotNull("Could not find label 'SystemManagement' in the policy.",acmpl);
		assertNotNull(acmpl.getSTETypes());
		assertEquals("SystemManagement label does not contain STE type 'a'",acmpl.getSTETypes().contains("a"),true);		
		assertEquals("SystemManagement label does not contain STE type 'c'",acmpl.getSTETypes().contains("c"),true);
		assertEquals("SystemManagement label contains STE type 'b', but should not",acmpl.getSTETypes().contains("b"),false);
		
		// Third round: 'c' stays authorized but stops running and 'b' starts running; 'c' must
		// drop out and 'b' appear, showing that authorization alone does not put a label into the
		// policy.
		pm.delRunningVMLabel("c");
		pm.addRunningVMLabel("b");
		
		try {
			acmpb = pm.createACMPolicy(dp,"testpolicy",true);
		} catch (ACMPolicyBuilderException e) {
			fail("3. pm.createACMPolicy() failed : " + e.getMessage());
		} catch (DatacenterPolicyException e) {
			
			fail("4. pm.createACMPolicy() failed : " + e.getMessage());
		}
		
		assertNotNull("ACMPolicyBuilder object is null.",acmpb);
		assertNotNull("Could not find label 'a' in the policy.",acmpb.getVMLabel("a"));
		assertNotNull("Could not find label 'b' in the policy.",acmpb.getVMLabel("b"));
		assertNull("Could find label 'c' in the policy although it should not be there.",acmpb.getVMLabel("c"));
		acmpl = acmpb.getVMLabel("SystemManagement");
		assertNotNull("Could not find label 'SystemManagement' in the policy.",acmpl);
		assertNotNull(acmpl.getSTETypes());
		assertEquals("SystemManagement label does not contain STE type 'a'",acmpl.getSTETypes().contains("a"),true);		
		assertEquals("SystemManagement label does not contain STE type 'b'",acmpl.getSTETypes().contains("b"),true);
		assertEquals("SystemManagement label contains STE type 'c', but should not",acmpl.getSTETypes().contains("c"),false);
		
		// The built policy also carries conflict set 'vcfs1' from the datacenter policy, expected
		// here to hold two elements.
		Set<String> chws = acmpb.getConflictSetByName("vcfs1");
		assertNotNull("Could not get the conflict set 'vcfs1'", chws);
		assertEquals("Conflict set does not contain 2 elements, but " + chws.size(),2,chws.size());						
	}
	
	public void testDataCenterPolicyParserAndXMLGenerator()
	{	
		DatacenterPolicy dp = getTestDatacenterPolicy("/com/ibm/tvdc/tests/datacenterpolicy-1.xml");
		DatacenterPolicy dp2 = null;
		
		// toString yields the XML form that is parsed back below with the String constructor.
		String xml = dp.toString();
		System.out.println(xml);
		
		try {
			dp2 = new DatacenterPolicy(xml,true);
		} catch (XmlException e) {
			// assertTrue with false acts as fail; the String constructor declares no IOException,
			// so only these two are caught.
			assertTrue("Could not generate object from xml : " +e.getMessage(),false);
		} catch (DatacenterPolicyException e) {
			assertTrue("Could not generate object from xml : " +e.getMessage(),false);
		}
		
		assertEquals("DatacenterPolicy object did not pass the equality test.",dp,dp2);
		
	}
	
	public void testDataCenterPolicyLabelRenaming()
	{
		DatacenterPolicy dp = null;
		
		// datacenterpolicy-2.xml gives labels names in the built policy that differ from the names
		// the host runs.
		dp = getTestDatacenterPolicy("/com/ibm/tvdc/tests/datacenterpolicy-2.xml");
		
		// No authorizations are added; the host only runs 'a' and 'c'.
		PhysicalMachine pm = new PhysicalMachine();
		pm.addRunningVMLabel("a");
		pm.addRunningVMLabel("c");
		
		ACMPolicyBuilder acmpb = null;
		try {
			acmpb = pm.createACMPolicy(dp, "testpolicy", true);
		} catch (DatacenterPolicyException e) {
			assertTrue("Could not create the ACM policy for the host : " + e.getMessage(),false);
		} catch (ACMPolicyBuilderException e) {
			assertTrue("Could not create the ACM policy for the host : " + e.getMessage(),false);
		}
		
		System.out.println(acmpb.toString());
		
		assertNotNull("ACMPolicyBuilder object is null.",acmpb);
		// The assertions expect VM label 'A' but not 'B' or 'C', and resource labels 'a' and 'C'
		// but not 'b' or 'c'; the mapping comes from the loaded policy.
		assertNotNull("VM label with name A does not exist.",acmpb.getVMLabel("A"));
		assertNull("VM label with name B does exist.",acmpb.getVMLabel("B"));
		assertNull("VM label with name C does exist.",acmpb.getVMLabel("C"));
		assertNotNull("Resource label with name a does not exist.", acmpb.getResourceLabel("a"));
		assertNull("Resource label with name b does not exist.", acmpb.getResourceLabel("b"));
		assertNull("Resource label with name 'c' does exist.", acmpb.getResourceLabel("c"));
		assertNotNull("Resource label with name C does not exist.",acmpb.getResourceLabel("C"));
	}
	
	/**
	 * Unlike the other tests, checked exceptions are allowed to propagate, so JUnit reports them
	 * as errors rather than failures.
	 */
	public void testLabelEditsKeepPolicyReadable() throws Exception
	{
		DatacenterPolicy dp = new DatacenterPolicy();
		// '&' and '<' are XML markup characters, so these names must be escaped when the policy is
		// written out.
		dp.addVMLabel(new ACMPolicyLabel("R&D", null, new String[] { "R&D" }, null));
		// The resource label gets an empty type array, which the assertions below treat as having
		// no type.
		dp.addResourceLabel(new ACMPolicyLabel("<disk>", null, new String[] {}, null));
		// a type added to a VM label is declared by the policy too
		dp.addSTETypeToVMLabel("R&D", "blue");
		assertTrue(dp.getSTETypes().contains("blue"));
		// a resource label read without a type has none
		assertNull(dp.getSTETypeOfResourceLabel("<disk>"));
		// The VM label holds 'R&D' and 'blue' while the resource label holds no type, so the two
		// share none.
		assertFalse(dp.haveCommonTypeVMandResourceLabels("R&D", "<disk>"));
		// names with markup characters are read back as they were
		assertEquals(dp, new DatacenterPolicy(dp.toString(), true));
	}

}
