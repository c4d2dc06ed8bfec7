package com.ibm.xen;

import com.ibm.xenapi.Session;
import com.ibm.xenapi.VM;
import com.ibm.xenapi.structures.ACMPolicyLabel;
import com.ibm.xenapi.structures.VMRecord;
import com.ibm.xenapi.structures.XSPolicyLabel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collections;

import junit.framework.TestCase;
import standin.XendStandIn;

/**
 * xm through its main against a Xend stand-in at 127.0.0.1:9363, the port xm uses.
 */
public class XmTest extends TestCase {

	private XendStandIn xend;
	private Session session;

	protected void setUp() throws Exception {
		xend = new XendStandIn("127.0.0.1", 9363, 0, Collections.<String>emptyList());
		session = new Session(new URL("http://127.0.0.1:9363"), "", "");
		VMRecord rec = new VMRecord(session);
		rec.setNameLabel("web");
		// The label has to name a VM label of the loaded DEFAULT policy, or XendStandIn answers
		// with SECURITY_ERROR.
		VM.create(rec).set_security_label(new ACMPolicyLabel("DEFAULT", "SystemManagement"), new XSPolicyLabel());
	}

	protected void tearDown() throws Exception {
		session.close();
		xend.stop();
	}

	/** Runs xm and gives what it printed, standard output first. */
	private static String xm(String... args) {
		// Both streams go into the same buffer in the order they are written, and both are
		// restored in finally even when main throws.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		System.setErr(new PrintStream(buffer, true));
		try {
			xm.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

	public void testVMOperations() throws Exception {
		String list = xm("--host", "127.0.0.1", "list");
		// XendStandIn keeps its objects in insertion order, so Domain-0 is listed before web.
		assertTrue(list, list.startsWith("Domain-0\nweb\n"));

		assertTrue(xm("-h", "127.0.0.1", "start", "web").contains("VM start was successful."));
		// The second start is expected to report failure, because XendStandIn only starts a VM
		// that is Halted.
		assertTrue(xm("-h", "127.0.0.1", "start", "web").contains("Could not start the domain."));
		assertTrue(xm("-h", "127.0.0.1", "getlabel", "web").contains("The label of the VM is :ACM:DEFAULT:SystemManagement"));
		assertTrue(xm("-h", "127.0.0.1", "shutdown", "web").contains("Shutdown was successful."));
		assertTrue(xm("-h", "127.0.0.1", "start", "web").contains("VM start was successful."));

		assertTrue(xm("-h", "127.0.0.1", "-u", "root", "-p", "xen", "migrate", "web", "127.0.0.2", "--live").contains("Successfully migrated VM."));
		// After migration XendStandIn no longer holds the VM, so no VM named web is left on this
		// host.
		assertEquals(0, VM.get_by_name_label(session, "web").length);
	}
}
