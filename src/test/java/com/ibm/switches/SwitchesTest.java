package com.ibm.switches;

import com.ibm.shype.XmlShypePolicy;
import com.ibm.tvdc.acmpolicy.ACMPolicyBuilder;
import com.ibm.tvdc.acmpolicy.ACMPolicyLabel;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import junit.framework.TestCase;
import standin.SwitchStandIn;

/**
 * SwitchManager, NortelSwitch and ExecuteRemoteCmd against the switch stand-in and the plink stand-in.
 */
public class SwitchesTest extends TestCase {

	private SwitchStandIn sw;

	protected void setUp() throws Exception {
		sw = new SwitchStandIn("127.0.0.1", 23);
		new Thread(sw).start();
	}

	protected void tearDown() throws Exception {
		sw.close();
	}

	private static Vector<String> vlans(String... ids) {
		return new Vector<String>(Arrays.asList(ids));
	}

	/**
	 * The result of initialize is not checked here, so a policy that fails to parse only shows up
	 * in later assertions.
	 */
	private static XmlShypePolicy policy(String xml) {
		XmlShypePolicy policy = new XmlShypePolicy(xml);
		policy.initialize();
		return policy;
	}

	public void testSwitchManagerSetsVlansOfPolicy() {
		SwitchManager sm = new SwitchManager();
		assertTrue(sm.setInitialConfigState(XmlShypePolicy.loadFile(SwitchManager.SCALEOUT3_TEST_DATACENTER)));
		assertTrue(sm.findVLANMembership(policy(XmlShypePolicy.loadFile(SwitchManager.SCALEOUT_TEST_POLICY)), true));
		Map<Object, Object> map = new HashMap<Object, Object>();
		// The entries run from VLAN id to LabelAssignment; they are copied with the label
		// descriptor name as the value so the whole mapping can be compared as one string.
		for (Object o : sm.getGlobalVlanMap()) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			map.put(e.getKey(), ((LabelAssignment) e.getValue()).getLabelDescriptorName().toString());
		}
		assertEquals("{20=ACM:scaleout:blue, 10=ACM:scaleout:red}", map.toString());

		// After setNortelSwitch(true, false), ports 1 and 2 are each expected to carry both policy
		// VLANs, 10 and 20, beside VLAN 1.
		assertTrue(sm.setNortelSwitch(true, false));
		NortelSwitch ns = new NortelSwitch("127.0.0.1", 23, "admin", "admin", null, 10L);
		assertEquals(vlans("1", "10", "20"), ns.getActiveVlansOfPort("1"));
		assertEquals(vlans("1", "10", "20"), ns.getActiveVlansOfPort("2"));
	}

	public void testSwitchManagerMainGivesBladeOnlyVlansOfItsLabel() {
		// The config given here makes port 1 expect only VLAN 10, which the first test maps to the
		// red label, and not VLAN 20.
		SwitchManager.main(new String[] { "--policy", SwitchManager.SCALEOUT_TEST_POLICY, "--config",
				"/com/ibm/switches/red-blade-datacenter-config.xml", "--setswitch" });
		assertEquals(vlans("1", "10"), new NortelSwitch("127.0.0.1", 23, "admin", "admin", null, 10L).getActiveVlansOfPort("1"));
	}

	public void testResourceLabelWithoutVlanFailsMembership() throws Exception {
		ACMPolicyBuilder acmpb = new ACMPolicyBuilder(XmlShypePolicy.loadFile(SwitchManager.SCALEOUT_TEST_POLICY));
		// A resource label green with no VLAN makes findVLANMembership fail, with the same config
		// that succeeds in the first test.
		acmpb.addResourceLabel(new ACMPolicyLabel("green", null, new String[] { "red" }, null));
		SwitchManager sm = new SwitchManager();
		assertTrue(sm.setInitialConfigState(XmlShypePolicy.loadFile(SwitchManager.SCALEOUT3_TEST_DATACENTER)));
		assertFalse(sm.findVLANMembership(policy(acmpb.toString()), true));
	}

	public void testNortelSwitchPortOperations() {
		NortelSwitch ns = new NortelSwitch("127.0.0.1", 23, "admin", "admin", null, 10L);
		// Of the ids given, 50 and 60 show up beside VLAN 1, and 4096 and x are dropped.
		assertTrue(ns.add("3", vlans("1", "50", "4096", "x", "60"), false));
		assertEquals(vlans("1", "50", "60"), ns.getActiveVlansOfPort("3"));
		assertTrue(ns.removeVlanFromPort("3", 50, true));
		assertEquals(vlans("1", "60"), ns.getActiveVlansOfPort("3"));
		// resetAddPortToVlan is expected to drop 60 and put 70 in its place, with VLAN 1 kept.
		assertTrue(ns.resetAddPortToVlan("3", vlans("70"), false));
		assertEquals(vlans("1", "70"), ns.getActiveVlansOfPort("3"));
		assertTrue(ns.reset("3", false));
		assertEquals(vlans("1"), ns.getActiveVlansOfPort("3"));
		// nothing left to remove: the session is closed without apply
		assertFalse(ns.reset("3", false));
		// an external port is read under its EXT label
		assertTrue(ns.add("18", vlans("30"), false));
		// SwitchStandIn numbers ports 17 and up as EXT1 onward, so port 18 is listed as EXT2.
		assertEquals(vlans("1", "30"), ns.getActiveVlansOfPort("18"));
	}

	public void testNortelSwitchReportsFailureWhenSwitchStopsAnswering() throws Exception {
		// a switch that takes the log-on and then answers no command
		final ServerSocket mute = new ServerSocket(0);
		// At each connection this thread answers both log-on prompts in one write and then never
		// reads or writes again. Each operation below is therefore expected to return false
		// instead of hanging.
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = mute.accept();
					s.getOutputStream().write("Enter username: Enter password: ".getBytes());
				}
			} catch (Exception e) {
				// closed
			}
		});
		// Daemon, so a thread still blocked in accept cannot keep the JVM alive; mute.close() at
		// the end makes accept throw, which ends the loop.
		t.setDaemon(true);
		t.start();
		NortelSwitch ns = new NortelSwitch("127.0.0.1", mute.getLocalPort(), "admin", "admin", null, 1L);
		assertFalse(ns.add("4", vlans("50"), false));
		assertFalse(ns.reset("4", false));
		assertFalse(ns.resetAddPortToVlan("4", vlans("50"), false));
		Map<String, Vector<String>> ports = new HashMap<String, Vector<String>>();
		ports.put("4", vlans("50"));
		assertFalse(ns.resetAddPortsToVlans(ports.entrySet(), false));
		mute.close();
	}

	public void testNortelSwitchRejectsBadInput() {
		NortelSwitch ns = new NortelSwitch("127.0.0.1", 23, "admin", "admin", null, 10L);
		// no VLAN id within 2..4095 is left, so no session is opened although the switch answers
		assertFalse(ns.add("4", vlans("1", "4096", "0"), false));
		// Port 23 is one past the 22 ports that SwitchStandIn serves.
		assertFalse(ns.add("23", vlans("50"), false));
		assertFalse(ns.resetAddPortToVlan("x", vlans("50"), false));
		// SwitchStandIn answers /info/port only for ports 1 to 22, so port 0 reads as empty. Port
		// 4 reads VLAN 1 alone because the failed add above changed nothing.
		assertEquals(vlans(), ns.getActiveVlansOfPort("0"));
		assertEquals(vlans("1"), ns.getActiveVlansOfPort("4"));
		// a switch that does not answer
		assertFalse(new NortelSwitch("127.0.0.1", 2323, "admin", "admin", null, 1L).add("4", vlans("50"), false));
	}

	public void testExecuteRemoteCmdRunsCommandThroughPlink() throws Exception {
		File file = File.createTempFile("remote", ".txt");
		assertTrue(file.delete());
		// The file was deleted first, so its existence afterwards shows the command really ran;
		// runCmd is also expected to return 0.
		assertEquals(0, new ExecuteRemoteCmd("127.0.0.1", "root", "secret").runCmd("touch " + file));
		assertTrue(file.exists());
		file.delete();
	}
}
