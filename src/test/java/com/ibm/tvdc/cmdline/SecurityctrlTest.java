/*
 * Runs securityctrl_parse_cmdline on argument lists and checks its exit code, 0 for success or 255
 * for failure, and the state it leaves behind. Each test gets a fresh XendStandIn holding the
 * default policy. The switch and blade tests also start a SwitchStandIn. tearDown stops both, so
 * their ports are free for the next test. Host state is read back over a new Session through
 * XSPolicy and ACMPolicyBuilder, so every check sees the host as it is after the command.
 */
package com.ibm.tvdc.cmdline;

import com.ibm.switches.NortelSwitch;
import com.ibm.tvdc.acmpolicy.ACMPolicyBuilder;
import com.ibm.xenapi.Session;
import com.ibm.xenapi.XSPolicy;

import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import standin.SwitchStandIn;
import standin.XendStandIn;

/**
 * securityctrl commands against a Xend stand-in at 127.0.0.1:9363 and a switch stand-in at 127.0.0.1:23,
 * the hosts of the shipped datacenter description.
 */
public class SecurityctrlTest extends TestCase {

	/**
	 * A relative path, resolved against the working directory, so the tests expect to run from the
	 * project root.
	 */
	private static final String DATACENTER = "src/main/resources/configs/cso/cso-datacenter-config.xml";

	private XendStandIn xend;
	private SwitchStandIn sw;
	/**
	 * Holds what the last run call wrote to its first writer; what goes to the second writer is
	 * dropped.
	 */
	private StringWriter out;

	protected void setUp() throws Exception {
		xend = new XendStandIn("127.0.0.1", 9363, 0, Collections.<String>emptyList());
	}

	protected void tearDown() throws Exception {
		xend.stop();
		if (sw != null) {
			sw.close();
		}
	}

	private void startSwitch() throws Exception {
		sw = new SwitchStandIn("127.0.0.1", 23);
		new Thread(sw).start();
	}

	private int run(String... args) {
		out = new StringWriter();
		return securityctrl.securityctrl_parse_cmdline(out, new StringWriter(), args, 0);
	}

	private static ACMPolicyBuilder hostPolicy() throws Exception {
		// Each read opens and closes its own session and fetches the policy anew after every
		// command.
		Session session = new Session(new URL("http://127.0.0.1:9363"), "", "");
		try {
			return new ACMPolicyBuilder(XSPolicy.get_xspolicy(session).get_repr());
		} finally {
			session.close();
		}
	}

	private static String resourceLabel(String resource) throws Exception {
		Session session = new Session(new URL("http://127.0.0.1:9363"), "", "");
		try {
			return XSPolicy.get_resource_label(session, resource).toString();
		} finally {
			session.close();
		}
	}

	public void testPolicyCommands() throws Exception {
		assertEquals(0, run("help"));
		assertTrue(out.toString().startsWith("Usage: securityctrl"));

		assertEquals(0, run("policy", "add", "label", "green", "host", "127.0.0.1", "port", "9363"));
		assertNotNull(hostPolicy().getVMLabel("green"));
		// Adding a label is expected to create both a VM label and a resource label with that
		// name.
		assertNotNull(hostPolicy().getResourceLabel("green"));

		// No port is given here, and the command is still expected to reach the host on 9363.
		assertEquals(0, run("policy", "add", "reslabel", "disk", "host", "127.0.0.1"));
		ACMPolicyBuilder policy = hostPolicy();
		assertNull("reslabel must not add a VM label", policy.getVMLabel("disk"));
		assertTrue(policy.getResourceLabel("disk").getSTETypes().contains("disk"));

		assertEquals(0, run("policy", "del", "reslabel", "disk", "host", "127.0.0.1"));
		assertNull(hostPolicy().getResourceLabel("disk"));

		// Reset is expected to bring back the DEFAULT policy of XendStandIn, which has no green
		// label.
		assertEquals(0, run("policy", "reset", "host", "127.0.0.1"));
		assertEquals("DEFAULT", hostPolicy().getPolicyName());
		assertNull(hostPolicy().getVMLabel("green"));
	}

	public void testPolicyCommandErrors() {
		assertEquals(255, run("policy", "add", "bogus", "x", "host", "127.0.0.1"));
		// An unknown keyword, colour, fails the whole command.
		assertEquals(255, run("policy", "add", "label", "x", "host", "127.0.0.1", "colour", "red"));
		// Nothing listens on port 9 in this test, so reset is expected to fail.
		assertEquals(255, run("policy", "reset", "host", "127.0.0.1", "port", "9"));
		// the type is still used by the SystemManagement label
		assertEquals(255, run("policy", "del", "STE", "SystemManagement", "host", "127.0.0.1"));
		// no arguments at all
		assertEquals(255, run(new String[0]));
		assertTrue(out.toString().startsWith("Usage: securityctrl"));
	}

	public void testSwitchShowVlans() throws Exception {
		startSwitch();
		// Puts VLAN 10 on port 1 directly; show vlans is then expected to print exactly 1 and 10.
		new NortelSwitch("127.0.0.1", 23, "admin", "admin", null, 10L).add("1", new java.util.Vector<String>(Arrays.asList("10")), false);
		assertEquals(0, run("switch", "show", "vlans", "datacenterxml", DATACENTER, "host", "127.0.0.1"));
		assertEquals("Active VLANs: 1 10 \n", out.toString());
	}

	public void testBladeAddAndDel() throws Exception {
		startSwitch();
		// blade add is expected to do three things: add a VM label, give resource vlan:30 the
		// label ACM:mypolicy:green, and put VLAN 30 on switch port 1.
		assertEquals(0, run("blade", "add", "label", "green", "vlan", "30", "datacenterxml", DATACENTER, "host", "127.0.0.1"));
		assertNotNull(hostPolicy().getVMLabel("green"));
		assertEquals("ACM:mypolicy:green", resourceLabel("vlan:30"));
		NortelSwitch ns = new NortelSwitch("127.0.0.1", 23, "admin", "admin", null, 10L);
		assertEquals(Arrays.asList("1", "30"), ns.getActiveVlansOfPort("1"));

		// blade del is expected to undo all three. XendStandIn gives an empty string for a
		// resource with no label.
		assertEquals(0, run("blade", "del", "label", "green", "datacenterxml", DATACENTER, "host", "127.0.0.1"));
		assertNull(hostPolicy().getVMLabel("green"));
		assertEquals("", resourceLabel("vlan:30"));
		assertEquals(Arrays.asList("1"), ns.getActiveVlansOfPort("1"));
	}

	public void testBladeAddWithoutSwitchFails() throws Exception {
		// no switch stand-in: the switch cannot be programmed, so label and policy are rolled back
		assertEquals(255, run("blade", "add", "label", "green", "vlan", "30", "datacenterxml", DATACENTER, "host", "127.0.0.1"));
		assertEquals("", resourceLabel("vlan:30"));
		assertNull(hostPolicy().getVMLabel("green"));
		assertEquals(255, run("blade", "add", "label", "green", "vlan", "30", "datacenterxml", DATACENTER, "host", "127.0.0.9"));

		// a VLAN that already carries a label keeps it when the switch cannot be programmed
		startSwitch();
		assertEquals(0, run("blade", "add", "label", "green", "vlan", "30", "datacenterxml", DATACENTER, "host", "127.0.0.1"));
		// Closing the switch after the first add leaves vlan:30 labelled green. The second add has
		// to fail and leave that label unchanged.
		sw.close();
		assertEquals(255, run("blade", "add", "label", "blue", "vlan", "30", "datacenterxml", DATACENTER, "host", "127.0.0.1"));
		assertEquals("ACM:mypolicy:green", resourceLabel("vlan:30"));
	}
}
