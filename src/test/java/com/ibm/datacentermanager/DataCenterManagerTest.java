/*
 * Runs DataCenterManager deployments end to end against two XendStandIn hosts and a SwitchStandIn.
 * Each test then checks, through a Xen-API session on a host, what the deployment left: the loaded
 * policy, VM and resource labels, created VMs and VIFs, and switch VLANs. Each test gets fresh
 * servers and a fresh session from setUp and releases them in tearDown. Policy and description
 * inputs come from classpath resources.
 */
package com.ibm.datacentermanager;

import com.ibm.datacentermanager.cache.DataCenterConfiguration;
import com.ibm.switches.NortelSwitch;
import com.ibm.tvdc.acmpolicy.ACMPolicyBuilder;
import com.ibm.tvdc.datacenterdescription.DocumentRoot;
import com.ibm.tvdc.datacenterdescription.util.DatacenterdescriptionResourceUtil;
import com.ibm.xenapi.Session;
import com.ibm.xenapi.VM;
import com.ibm.xenapi.XSPolicy;
import com.ibm.xenapi.structures.ACMPolicyLabel;
import com.ibm.xenapi.structures.XSPolicyLabel;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import junit.framework.TestCase;
import standin.SwitchStandIn;
import standin.XendStandIn;

/**
 * Deploys the shipped cso policy and description onto Xend stand-ins at 127.0.0.1 and 127.0.0.2
 * (port 9363, the port the program uses) and a switch stand-in at 127.0.0.1:23.
 */
public class DataCenterManagerTest extends TestCase {

	/**
	 * All four operation flags ORed together, so each deploy sets VM and resource labels and both
	 * resets and deploys the policy.
	 */
	private static final int ALL = DataCenterManager.OPFLAG_SETVMLABELS | DataCenterManager.OPFLAG_SETRESLABELS
			| DataCenterManager.OPFLAG_RESET_POLICY | DataCenterManager.OPFLAG_DEPLOY_POLICY;

	private XendStandIn host1;
	private XendStandIn host2;
	private SwitchStandIn sw;
	private Session session;

	protected void setUp() throws Exception {
		host1 = new XendStandIn("127.0.0.1", 9363, 8080, Arrays.asList("Local"));
		host2 = new XendStandIn("127.0.0.2", 9363, 8080, Arrays.asList("Local"));
		sw = new SwitchStandIn("127.0.0.1", 23);
		// The switch server runs on its own thread, so setUp can continue while it accepts
		// connections.
		new Thread(sw).start();
		session = new Session(new URL("http://127.0.0.1:9363"), "root", "xen");
	}

	protected void tearDown() throws Exception {
		// Closing logs out over the session's host, so it comes before the hosts stop; the
		// host-down test moves the session to the second host for the same reason.
		session.close();
		host1.stop();
		host2.stop();
		sw.close();
	}

	private static String resource(String name) {
		// The \A delimiter makes the whole stream one token; an empty resource makes next throw
		// NoSuchElementException.
		return new Scanner(DataCenterManagerTest.class.getResourceAsStream(name), "UTF-8").useDelimiter("\\A").next();
	}

	private static DocumentRoot description(String name) throws Exception {
		return DatacenterdescriptionResourceUtil.getInstance().load(DataCenterManagerTest.class.getResourceAsStream(name));
	}

	private static boolean deploy(String policy, boolean setswitch) throws Exception {
		return deploy(description("/configs/cso/cso-datacenter-config.xml"), policy, setswitch);
	}

	private static boolean deploy(DocumentRoot docroot, String policy, boolean setswitch) throws Exception {
		DataCenterManager dcm = new DataCenterManager();
		try {
			return dcm.deploy(docroot, policy, setswitch, ALL);
		} finally {
			// Runs even when deploy throws, so no manager is left undisposed between tests.
			dcm.dispose();
		}
	}

	public void testDeploy() throws Exception {
		assertTrue(deploy(resource("/configs/cso/cso-security_policy.xml"), true));

		// The loaded policy is read back as its XML representation and parsed to get its name.
		assertEquals("cso", new ACMPolicyBuilder(XSPolicy.get_xspolicy(session).get_repr()).getPolicyName());
		assertEquals("ACM:cso:SystemManagement", VM.get_by_name_label(session, "Domain-0")[0].get_security_label().toString());
		Map<String, XSPolicyLabel> labels = XSPolicy.get_labeled_resources(session);
		assertEquals(new ACMPolicyLabel("cso", "red"), labels.get("vlan:10"));
		assertEquals(new ACMPolicyLabel("cso", "blue"), labels.get("vlan:20"));
		assertEquals(new ACMPolicyLabel("cso", "red"), labels.get("nfs:storage:/export/red"));
		assertEquals(new ACMPolicyLabel("cso", "blue"), labels.get("file:/images/blue-data.img"));
		// the VDI of red-vm, labeled through its location
		assertEquals(new ACMPolicyLabel("cso", "red"), labels.get("file:/images/red-vm.img"));

		VM[] vms = VM.get_by_name_label(session, "red-vm");
		assertEquals(1, vms.length);
		assertEquals("ACM:cso:red", vms[0].get_security_label().toString());
		assertEquals(1, vms[0].get_VIFs().length);
		assertEquals("ACM:cso:red", vms[0].get_VIFs()[0].get_security_label().toString());
		// blue-vm goes to blade2 only
		assertEquals(0, VM.get_by_name_label(session, "blue-vm").length);

		NortelSwitch ns = new NortelSwitch("127.0.0.1", 23, "admin", "admin", null, 10L);
		// Port 2 carries VLAN 1 plus 10 and 20, the VLANs labeled red and blue above.
		assertEquals(Arrays.asList("1", "10", "20"), ns.getActiveVlansOfPort("2"));
	}

	public void testHostRefusingThePolicyFailsTheDeployment() throws Exception {
		// A truncated XML fragment that the host cannot process; false is passed for setswitch.
		assertFalse(deploy("<SecurityPolicyDefinition", false));
		// The policy the host had before, named DEFAULT, remains.
		assertEquals("DEFAULT", new ACMPolicyBuilder(XSPolicy.get_xspolicy(session).get_repr()).getPolicyName());
	}

	public void testHostDownFailsDeploymentAndBaysWithoutHostAreSkipped() throws Exception {
		session.close();
		// The session moves to the second host before the first stops, so the checks and tearDown
		// still reach a running host.
		session = new Session(new URL("http://127.0.0.2:9363"), "root", "xen");
		// the first host is down; the second still gets the policy, but the deployment fails
		host1.stop();
		assertFalse(deploy(description("/com/ibm/datacentermanager/gaps-datacenter-config.xml"),
				resource("/configs/cso/cso-security_policy.xml"), false));
		assertEquals("cso", new ACMPolicyBuilder(XSPolicy.get_xspolicy(session).get_repr()).getPolicyName());
	}

	public void testDiscoverFindsEveryHostOfABladeCenter() throws Exception {
		DataCenterManager dcm = new DataCenterManager();
		// discover takes only the datacenter element, not the whole DocumentRoot.
		DataCenterConfiguration dcc = dcm.discover(description("/com/ibm/datacentermanager/gaps-datacenter-config.xml").getDatacenter());
		dcm.dispose();
		assertEquals("127.0.0.1", dcc.getHostInSlot("bc1", 1).getName());
		assertEquals("127.0.0.2", dcc.getHostInSlot("bc1", 2).getName());
		// One Domain-0 per discovered host, two in all.
		assertEquals(2, dcc.findVMbyName("Domain-0").size());
	}

	public void testSecondRunRelabelsExistingVMs() throws Exception {
		String policy = resource("/configs/cso/cso-security_policy.xml");
		assertTrue(deploy(policy, false));
		VM vm = VM.get_by_name_label(session, "red-vm")[0];
		// Gives the VM a different label, so the second run has something to correct.
		vm.set_security_label(new ACMPolicyLabel("cso", "blue"), vm.get_security_label());

		assertTrue(deploy(policy, false));
		VM[] vms = VM.get_by_name_label(session, "red-vm");
		// The rerun reuses the existing VM rather than creating a second one.
		assertEquals(1, vms.length);
		assertEquals("ACM:cso:red", vms[0].get_security_label().toString());
		assertEquals(new ACMPolicyLabel("cso", "red"), XSPolicy.get_labeled_resources(session).get("file:/images/red-vm.img"));
	}
}
