/*
 * Implements a command-line tool that reads an object word (policy, switch or blade), then a
 * command word, then positional arguments, with each parser level passing an index into the shared
 * args array to the next. Every level returns an exit status of 0 or 255, and main hands it to
 * System.exit after flushing the writers. Policy commands open a Xen API session to the host,
 * require ACM policy support, fetch the current policy XML, edit it through ACMPolicyBuilder and
 * upload the result. Switch and blade commands first load a datacenter topology file and map the
 * host name to a blade. They then query that blade's first switch for VLANs or hand label and VLAN
 * changes to BladeSecurityControl. Trailing host arguments are parsed by HostObject, and all
 * output goes through print helpers that ignore write errors.
 */
package com.ibm.tvdc.cmdline;

import com.ibm.switches.NortelSwitch;
import com.ibm.tvdc.acmpolicy.ACMPolicyBuilder;
import com.ibm.tvdc.acmpolicy.ACMPolicyBuilderException;
import com.ibm.tvdc.acmpolicy.ACMPolicyLabel;
import com.ibm.tvdc.control.BladeSecurityControl;
import com.ibm.tvdc.control.VSControlException;
import com.ibm.tvdc.datacenter.SwitchData;
import com.ibm.tvdc.datacenter.topology.DataCenterTopology;
import com.ibm.xenapi.Session;
import com.ibm.xenapi.XSPolicy;
import com.ibm.xenapi.XenAPIException;
import com.ibm.xenapi.structures.XSPolicyState;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xmlrpc.XmlRpcException;
import org.xml.sax.SAXException;

/**
 * Holds only static methods; no state is shared between calls apart from the two writers passed
 * down each call chain.
 */
public class securityctrl
{

	/*************************************************************************
	 * Inner classes
	 *************************************************************************/
	private static class HostObject
	{

		/**
		 * Defaults that apply when a key is absent: protocol http, empty credentials, port 9363;
		 * hostname has no default.
		 */
		private String hostname = null;
		private String protocol = "http";
		private String username = "";
		private String password = "";
		private int port = 9363;

		/**
		 * Consumes key/value pairs from idx to the end of args, so HOST-ARG must be the last part
		 * of any command line. A repeated key keeps its last value. For example,
		 * ["host","h1","port","80"] gives hostname h1, port 80 and protocol http. A non-numeric
		 * port makes Integer.parseInt throw NumberFormatException, which callers catch as a plain
		 * Exception and report as a HOST-OBJ parse error.
		 */
		public HostObject(String args[], int idx) throws Exception
		{

			// idx is a local copy, so the caller's index is not advanced by this loop.
			for (; idx < args.length; idx++) {

				if (args[idx].equals("host")) {

					// Steps onto the value; the bounds check turns a key at the very end into a
					// readable error instead of an index exception.
					idx++;
					if (idx >= args.length) {

						throw new Exception("Missing command line parameter for 'host'.");
					}

					hostname = args[idx];

				} else if (args[idx].equals("proto")) {

					idx++;
					if (idx >= args.length) {

						throw new Exception("Missing command line parameter for 'proto'.");
					}

					protocol = args[idx];

				} else if (args[idx].equals("username")) {

					idx++;
					if (idx >= args.length) {

						throw new Exception("Missing command line parameter for 'username'.");
					}

					username = args[idx];

				} else if (args[idx].equals("password")) {

					idx++;
					if (idx >= args.length) {

						throw new Exception("Missing command line parameter for 'password'.");
					}

					password = args[idx];

				} else if (args[idx].equals("port")) {

					idx++;
					if (idx >= args.length) {

						throw new Exception("Missing command line parameter for 'proto'.");
					}

					port = Integer.parseInt(args[idx]);

				} else {

					// Any word that is not one of the five keys aborts the whole parse, including
					// stray words left over by the caller.
					throw new Exception("Unknown command line parameter '" + args[idx] + "'.");
				}
			}
		}

		public String getHostname()
		{

			return hostname;
		}

		public String getPassword()
		{

			return password;
		}

		public int getPort()
		{

			return port;
		}

		public String getProtocol()
		{

			return protocol;
		}

		public String getUsername()
		{

			return username;
		}

	}

	/*************************************************************************
	 * Methods
	 *************************************************************************/
	public static void main(String args[])
	{

		// PrintWriter over a stream buffers its output and does not flush on its own, so the
		// explicit flush below is what makes the text appear before exit.
		Writer stdout = new PrintWriter(System.out);
		Writer stderr = new PrintWriter(System.err);

		int rc = securityctrl_parse_cmdline(stdout, stderr, args, 0);

		// Writer.flush declares IOException, so the catch is required even though nothing is done
		// with a failure.
		try {
			stdout.flush();
			stderr.flush();
		} catch (IOException ioe) {
		}

		// The status is 0 on success and 255 on any reported error.
		System.exit(rc);
	}

	/**
	 * Dispatches on the object word at idx and forwards idx + 1 to the object parser. For example,
	 * "policy reset host h1" matches "policy" at index 0 and continues with "reset" at index 1.
	 * With no word at all, usage is printed and 255 returned; the explicit "help" word prints the
	 * same usage but returns 0.
	 */
	public static int securityctrl_parse_cmdline(Writer stdout, Writer stderr, String args[], int idx)
	{

		int rc = 0;

		if (idx >= args.length) {

			securityctrl_usage(stdout, stderr);
			rc = 255;

		} else if (args[idx].equals("policy")) {

			rc = policy_obj_parse_cmdline(stdout, stderr, args, idx + 1);

		} else if (args[idx].equals("switch")) {

			rc = switch_obj_parse_cmdline(stdout, stderr, args, idx + 1);

		} else if (args[idx].equals("blade")) {

			rc = blade_obj_parse_cmdline(stdout, stderr, args, idx + 1);

		} else if (args[idx].equals("help")) {
			
			securityctrl_usage(stdout, stderr);

		} else {

			println(stdout, "Unknown object '" + args[idx] + "'.");
			rc = 255;
		}

		return rc;
	}

	private static void securityctrl_usage(Writer stdout, Writer stderr)
	{
		println(stdout, "Usage: securityctrl [OPTIONS] OBJECT { COMMAND | help}\n" +
				"where  OBJECT := { policy | switch | blade}\n" +
				"       OPTIONS := {}\n");
	}
	
	/**
	 * Selects the policy command; add and del share one argument parser, which branches on the
	 * command string afterwards.
	 */
	private static int policy_obj_parse_cmdline(Writer stdout, Writer stderr, String[] args, int idx)
	{

		int rc = 0;

		if (rc == 0 && idx >= args.length) {

			println(stdout, "Missing command line parametes.");
			rc = 255;
		}

		if (rc == 0) {

			String command = args[idx];

			if (command.equals("add")) {

				rc = policy_obj_cmd_parse_cmdline(stdout, stderr, args, idx + 1, command);

			} else if (command.equals("del")) {

				rc = policy_obj_cmd_parse_cmdline(stdout, stderr, args, idx + 1, command);

			} else if (command.equals("reset")) {

				rc = policy_obj_reset_parse_cmdline(stdout, stderr, args, idx + 1, command);

			} else if (command.equals("help")) {

				policy_obj_usage(stdout, stderr);

			} else {

				println(stdout, "Unknown command '" + command + "'.");
				rc = 255;
			}
		}

		return rc;
	}

	/**
	 * Writes usage directly; IOException is dropped like in the print helpers.
	 */
	private static void policy_obj_usage(Writer stdout, Writer stderr)
	{

		try {
			stdout.write("Usage: securityctrl policy [COMMAND]\n" +
					"where  COMMAND   := [ ADD-CMD | DEL-CMD | RESET-CMD | help]\n" +
				    "       ADD-CMD   := add [ARGS1]\n" + 
					"       DEL-CMD   := del [ARGS1]\n" +
					"       RESET-CMD := reset [ARGS2]\n" + 
				    "       ARGS1     := {label <label> | STE <ste type> | CHWALL <chwall type>}\n" +
					"                    HOST-ARG\n" +
					"       ARGS2     := HOST-ARG\n" + 
					"       HOST-ARG  := host <hostname> [proto <protocol>] [port <portnum>]\n");
		} catch (IOException ioe) {
		}		
	}
	
	/**
	 * Parses "<option> <value> HOST-ARG" for add and del. For example, "policy add STE web host
	 * h1" yields option STE, value web and host h1. That leads to policy_obj_add_op and then to
	 * policy_obj_policy_change with "add-ste".
	 */
	private static int policy_obj_cmd_parse_cmdline(Writer stdout, Writer stderr, String args[], int idx, String command)
	{

		int rc = 0;

		HostObject host = null;
		String option = null;
		String optionarg = null;

		if (rc == 0 && idx >= args.length) {

			println(stdout, "Missing command line parametes.");
			rc = 255;
		}

		if (rc == 0) {

			option = args[idx];
			// Five option words are accepted; anything else prints usage and returns 255 at once
			// instead of going through rc.
			if (!option.equals("label") && !option.equals("STE") && !option.equals("CHWALL") && !option.equals("reslabel") && !option.equals("vmlabel")) {
				println(stdout, "Missing option for policy object.");
				policy_obj_usage(stdout, stderr);
				return 255;
			}

			idx++;
			if (idx >= args.length) {

				println(stdout, "Missing command line parameter.");
				policy_obj_usage(stdout, stderr);
				return 255;
			}
			optionarg = args[idx];
			
			// idx now points at the first HOST-ARG word, which HostObject reads to the end.
			idx++;
		}

		if (rc == 0) {

			try {
				host = new HostObject(args, idx);
			} catch (Exception e) {
				println(stdout, "Error while parsing HOST-OBJ: " + e.getMessage());
				rc = 255;
			}
		}

		if (rc == 0) {

			if (command.equals("add")) {

				rc = policy_obj_add_op(stdout, stderr, option, optionarg, host);

			} else if (command.equals("del")) {

				rc = policy_obj_del_op(stdout, stderr, option, optionarg, host);
			}
		}

		return rc;
	}

	/**
	 * Requires at least one word after "reset"; all remaining words are parsed as HOST-ARG.
	 */
	private static int policy_obj_reset_parse_cmdline(Writer stdout, Writer stderr, String[] args, int idx, String command)
	{

		int rc = 0;

		HostObject host = null;

		if (rc == 0 && idx >= args.length) {

			println(stdout, "Missing command line parametes.");
			rc = 255;
		}

		if (rc == 0) {

			try {
				host = new HostObject(args, idx);
			} catch (Exception e) {
				println(stdout, "Error while parsing HOST-OBJ: " + e.getMessage());
				rc = 255;
			}
		}

		if (rc == 0) {

			rc = policy_obj_reset(stdout, stderr, host);
		}

		return rc;
	}

	private static int policy_obj_reset(Writer stdout, Writer stderr, HostObject host)
	{

		int rc = 0;

		Session session = null;
		URL url = null;

		String url_string = host.getProtocol() + "://" + host.getHostname() + ":" + host.getPort();
		
		try {
			url = new URL(url_string);
		} catch (MalformedURLException e) {
			println(stdout, "Could not create a valid URL (" + url_string + ").");
			rc = 255;
		}

		try {
			session = new Session(url, host.getUsername(), host.getPassword());
		} catch (XmlRpcException e1) {
			println(stdout, "Could not create a xen-api session with host" + host.getHostname() + ".");
			rc = 255;
		}

		try {

			int xs_type = 0;

			if (rc == 0) {

				try {
					// The type read here is also the type passed to the reset call below.
					xs_type = XSPolicy.get_xstype(session);
					// 1 is the ACM policy type
					if (xs_type != 1) {
						println(stdout, "Target system does not support ACM policy.");
						rc = 255;
					}
				} catch (Exception e) {
					println(stdout, "Could not determine policy type supported on host " + host.getHostname() + " : " + e.getMessage());
					rc = 255;
				}

			}

			if (rc == 0) {

				try {

					// A non-zero xserr in the returned state means the host refused; its absolute
					// value is what xserr2string is given, so negative codes are looked up by
					// magnitude.
					XSPolicyState xsps = XSPolicy.reset_xspolicy(session, xs_type);
					int xserr = xsps.get_xserr();
					if (xserr != 0) {

						println(stdout, "ERROR: Could not reset the policy : " + XSPolicy.xserr2string(Math.abs(xserr)));
						rc = 255;

					} else {

						println(stdout, "Successfully reset the policy on host " + host.getHostname() + ".");

					}

				} catch (Exception e) {
					println(stdout, "Could not update the policy on host " + host.getHostname() + " : " + e.getMessage() + ".");
					rc = 255;
				}
			}

		} finally {

			// Errors while closing are ignored so that the status computed above is what gets
			// returned.
			try {
				if (session != null) {
					session.close();
				}
			} catch (XmlRpcException e) {
			} catch (XenAPIException e) {
			}
		}

		return rc;
	}

	/**
	 * Maps the option word to an "add-" command name that selects a branch in
	 * policy_obj_policy_change; an option outside the five leaves rc at 0 without any call.
	 */
	private static int policy_obj_add_op(Writer stdout, Writer stderr, String option, String optionarg, HostObject host)
	{

		int rc = 0;

		if (option.equals("label")) {

			rc = policy_obj_policy_change(stdout, stderr, host, "add-label", optionarg);

		} else if (option.equals("vmlabel")) {

			rc = policy_obj_policy_change(stdout, stderr, host, "add-vmlabel", optionarg);

		} else if (option.equals("reslabel")) {

			rc = policy_obj_policy_change(stdout, stderr, host, "add-reslabel", optionarg);

		} else if (option.equals("STE")) {

			rc = policy_obj_policy_change(stdout, stderr, host, "add-ste", optionarg);

		} else if (option.equals("CHWALL")) {

			rc = policy_obj_policy_change(stdout, stderr, host, "add-chwall", optionarg);

		}

		return rc;
	}

	/**
	 * Same mapping as the add path, producing "del-" command names.
	 */
	private static int policy_obj_del_op(Writer stdout, Writer stderr, String option, String optionarg, HostObject host)
	{

		int rc = 0;

		if (option.equals("label")) {

			rc = policy_obj_policy_change(stdout, stderr, host, "del-label", optionarg);

		} else if (option.equals("vmlabel")) {

			rc = policy_obj_policy_change(stdout, stderr, host, "del-vmlabel", optionarg);

		} else if (option.equals("reslabel")) {

			rc = policy_obj_policy_change(stdout, stderr, host, "del-reslabel", optionarg);

		} else if (option.equals("STE")) {

			rc = policy_obj_policy_change(stdout, stderr, host, "del-ste", optionarg);

		} else if (option.equals("CHWALL")) {

			rc = policy_obj_policy_change(stdout, stderr, host, "del-chwall", optionarg);

		}

		return rc;
	}

	/**
	 * Runs one edit on the live policy in fixed order: open session, check type 1, fetch the
	 * current XML, parse and edit it with ACMPolicyBuilder, then upload. Every step is guarded by
	 * rc == 0, so the first failure skips the rest, while the finally block still closes the
	 * session.
	 */
	private static int policy_obj_policy_change(Writer stdout, Writer stderr, HostObject host, String command, String optionarg)
	{

		int rc = 0;

		Session session = null;
		URL url = null;

		String url_string = host.getProtocol() + "://" + host.getHostname() + ":" + host.getPort();
		
		try {
			url = new URL(url_string);
		} catch (MalformedURLException e) {
			println(stdout, "Could not create a valid URL (" + url_string + ").");
			rc = 255;
		}

		try {
			session = new Session(url, host.getUsername(), host.getPassword());
		} catch (XmlRpcException e1) {
			println(stdout, "Could not create a xen-api session with host" + host.getHostname() + ".");
			rc = 255;
		}

		try {

			int xs_type = 0;

			if (rc == 0) {

				try {
					xs_type = XSPolicy.get_xstype(session);
					// 1 is the ACM policy type
					if (xs_type != 1) {
						println(stdout, "Target system does not support ACM policy.");
						rc = 255;
					}
				} catch (Exception e) {
					println(stdout, "Could not determine policy type supported on host " + host.getHostname() + " : " + e.getMessage());
					rc = 255;
				}

			}

			String policy_xml = null;

			if (rc == 0) {

				try {
					// The policy text comes from the state's representation; a null text counts as
					// a failure just like an exception.
					XSPolicyState xsps = XSPolicy.get_xspolicy(session);

					policy_xml = xsps.get_repr();
					if (policy_xml == null) {
						println(stdout, "Could not get current policy from host " + host.getHostname() + ".");
						rc = 255;
					}
				} catch (Exception e) {
					println(stdout, "Could not get current policy from host " + host.getHostname() + " : " + e.getMessage());
					rc = 255;
				}

			}

			ACMPolicyBuilder acmpb = null;

			if (rc == 0) {

				try {

					// The builder is created from the host's current XML, so edits are applied on
					// top of whatever policy the host already has.
					acmpb = new ACMPolicyBuilder(policy_xml);
					if (command.equals("add-ste")) {
						acmpb.addSTEType(optionarg);
					} else if (command.equals("add-chwall")) {
						acmpb.addChwallType(optionarg);
					} else if (command.equals("add-label")) {
				
						// add-label creates a VM label and a resource label with the same name.
						// The name is used as the label name and as the entry of its type arrays;
						// the resource label's second array is empty. The same type is also added
						// to the system-management VM label when the policy contains one.
						acmpb.addVMLabel(new ACMPolicyLabel(optionarg, null, new String[] { optionarg }, new String[] { optionarg }));
						acmpb.addResourceLabel(new ACMPolicyLabel(optionarg, null, new String[] { optionarg }, new String[] {}));
						ACMPolicyLabel acmpl = acmpb.getVMLabel(ACMPolicyBuilder.ACMPOLICY_SYSTEMMANAGEMENT);
						if (acmpl != null) {
							acmpl.addSTEType(optionarg);							
						}
						
					} else if (command.equals("add-vmlabel")) {
						
						// Only the VM half of add-label, including the system-management update.
						acmpb.addVMLabel(new ACMPolicyLabel(optionarg, null, new String[] { optionarg }, new String[] { optionarg }));
						ACMPolicyLabel acmpl = acmpb.getVMLabel(ACMPolicyBuilder.ACMPOLICY_SYSTEMMANAGEMENT);
						if (acmpl != null) {
							acmpl.addSTEType(optionarg);
						}
						
					} else if (command.equals("add-reslabel")) {
						
						// Only the resource half of add-label; the system-management label is left
						// unchanged.
						acmpb.addResourceLabel(new ACMPolicyLabel(optionarg, null, new String[] { optionarg }, new String[] {}));
						
					} else if (command.equals("del-ste")) {
						
						// A builder exception here is reported as the type being in use. rc
						// becomes 255, but the rest of this try block still runs; only the later
						// upload step is skipped because it checks rc.
						try {
							acmpb.removeSTEType(optionarg);
						} catch (ACMPolicyBuilderException acmpbe) {
							println(stdout, "STE type in use by a label.");
							rc = 255;
						 }
						
					} else if (command.equals("del-chwall")) {
						
						try {
							acmpb.removeCHWallType(optionarg);
						} catch (ACMPolicyBuilderException acmpbe) {
							println(stdout, "CHWall type in use by a label.");
							rc = 255;
						}
						
					} else if (command.equals("del-label")) {
						
						// Undoes add-label: removes the label and drops its type from the
						// system-management label if present.
						acmpb.removeLabel(optionarg);
						ACMPolicyLabel acmpl = acmpb.getVMLabel(ACMPolicyBuilder.ACMPOLICY_SYSTEMMANAGEMENT);
						if (acmpl != null) {
							acmpl.removeSTEType(optionarg);
						}

					} else if (command.equals("del-reslabel")) {
						
						acmpb.removeResourceLabel(optionarg);
						
					} else if (command.equals("del-vmlabel")) {
						
						acmpb.removeVMLabel(optionarg);
						ACMPolicyLabel acmpl = acmpb.getVMLabel(ACMPolicyBuilder.ACMPOLICY_SYSTEMMANAGEMENT);
						if (acmpl != null) {
							acmpl.removeSTEType(optionarg);
						}
					}

					// The header is rewritten with the fixed name "mypolicy" before cleanupTypes
					// runs. The builder's text is printed afterwards, so the output reflects both
					// changes.
					acmpb.updatePolicyHeader("mypolicy", -1, -1);
					acmpb.cleanupTypes();
				
					println(stdout, acmpb.toString());
					
				} catch (Exception e) {
					println(stdout, "Internal error: Operation on policy object failed : " + e.getMessage() + ".");
					rc = 255;
				}
			}

			
			
			if (rc == 0) {

				try {
					// The builder is serialized again here, so the uploaded text is the same as
					// the text printed above; on a non-zero xserr it is printed once more for
					// inspection.
					XSPolicyState xsps = XSPolicy.set_xspolicy(session, xs_type, acmpb.toString(), 2, true);
					
					int xserr = xsps.get_xserr();
					if (xserr != 0) {

						println(stdout, "ERROR: Could not update the policy: " + XSPolicy.xserr2string(Math.abs(xserr)) +"\n");
						println(stdout, acmpb.toString() +"\n");
						rc = 255;

					} else {

						println(stdout, "Successfully updated the policy on host " + host.getHostname() + ".");

					}

				} catch (Exception e) {
					println(stdout, "Could not update the policy on host " + host.getHostname() + " : " + e.getMessage() + ".\n");
					rc = 255;
				}

			}

		} finally {

			try {
				// Same close handling as in the reset path; close errors do not change rc.
				if (session != null) {
					session.close();
				}
			} catch (XmlRpcException e) {
			} catch (XenAPIException e) {
			}
		}

		return rc;
	}

	/**
	 * Only "show" goes further; "help" returns 0 after usage, and any other command prints usage
	 * and returns 255.
	 */
	private static int switch_obj_parse_cmdline(Writer stdout, Writer stderr, String args[], int idx)
	{

		int rc = 0;

		if (rc == 0 && idx >= args.length) {

			println(stdout, "Missing command line parametes.");
			rc = 255;
		}

		if (rc == 0) {

			String command = args[idx];

			if (command.equals("show")) {

				rc = switch_obj_cmd_parse_cmdline(stdout, stderr, args, idx + 1, command);

			} else if (command.equals("help")) {

				switch_obj_usage(stdout, stderr);

			} else {

				switch_obj_usage(stdout, stderr);

				rc = 255;
			}
		}

		return rc;
	}

	
	private static void switch_obj_usage(Writer stdout, Writer stderr)
	{
		
		println(stdout, "Usage: securityctrl [OPTIONS] switch { COMMAND | help}\n" +
				"where  COMMAND := { show | add | del }\n");
	}
	
	private static int switch_obj_cmd_parse_cmdline(Writer stdout, Writer stderr, String[] args, int idx, String command)
	{

		int rc = 0;

		if (rc == 0 && idx >= args.length) {

			println(stdout, "Missing command line parametes.");
			rc = 255;
		}

		if (rc == 0) {

			if (args[idx].equals("vlans")) {
				
				idx += 1;
				// The literal keyword "datacenterxml" must come right after "vlans"; a missing
				// word and a wrong word give the same message.
				if (idx >= args.length || !args[idx].equals("datacenterxml")) {
					
					println(stdout, "Expected datacenter XML parameter.\n");
					rc = 255;					
				}
				
				if (rc == 0) {
					idx += 1;
				    if (idx >= args.length) {
				    	println(stdout, "Missing command line parameter.\n");
				    	rc = 255;
				    }
				}
				
				HostObject host = null;
				
				String datacenterxmlfile = null;
				if (rc == 0) {
					
					datacenterxmlfile = args[idx];
					
					try {
						// Host arguments start at the word after the file name.
						host = new HostObject(args, idx+1);						
					} catch (Exception e) {
						println(stdout, "Error while parsing HOST-OBJ: " + e.getMessage());
						rc = 255;
					}							
				}
				
				
				if (rc == 0) rc = switch_show_vlans(stdout, stderr, host, datacenterxmlfile);
			} else if (args[idx].equals("help")) {
				
				switch_show_vlan_usage(stdout, stderr);
			}
		}

		return rc;
	}


	private static void switch_show_vlan_usage (Writer stdout, Writer stderr) {
		
		println(stdout, "Usage: securityctrl switch show { vlans } datacenterxml <filename> HOST-ARGS\n" +
				"       HOST-ARG  := host <hostname> [proto <protocol>] [port <portnum>]\n");
	}

	
	/**
	 * Loads the topology file, maps the host name to a blade and takes the blade's switch list.
	 * Only the first switch is queried, and only when its type equals "nortel" ignoring case;
	 * other types print nothing. If the host has no blade, a message goes to stderr and rc stays
	 * 0.
	 */
	private static int switch_show_vlans(Writer stdout, Writer stderr, HostObject host, String datacenterxml)
	{

		int rc = 0;
					
		File file = new File(datacenterxml);
		DataCenterTopology dct = null;
    	
		try {
			dct = new DataCenterTopology(file);
 		} catch (ParserConfigurationException pce) {	
			println(stdout, "Could not initialize datacenter topology : " + pce.getMessage());
			rc = 255;
		} catch (SAXException saxe) {
			println(stdout, "Could not initialize datacenter topology : " + saxe.getMessage());
			rc = 255;
		} catch (java.io.IOException ioe) {
			println(stdout, "Could not initialize datacenter topology : " + ioe.getMessage());
			rc = 255;
		}

		if (rc == 0) {
			
			String hostname = host.getHostname();
			String bladename = dct.getBladeNameByHostName(hostname);
			
			if (bladename != null) {
				
				Vector<SwitchData> switches = dct.getBladeSwitches(bladename);
				
				if (switches.size() > 0) {
					
					SwitchData sd = switches.elementAt(0);
					if (sd.getType().equalsIgnoreCase("nortel")) {
						
						// telnet port 23, timeout 10
						NortelSwitch ns = new NortelSwitch(sd.getIP(), 23, sd.getUsername(), sd.getPassword(), null, 10L);
						// The blade's slot number, turned into a string, is used as the switch
						// port whose active VLANs are listed.
						Vector<String> vlans = ns.getActiveVlansOfPort(dct.getSlotOfBlade(bladename) + "");
						Enumeration<String> en = vlans.elements();
						print(stdout, "Active VLANs: ");
						while (en.hasMoreElements()) {
							print(stdout, en.nextElement() + " ");
						}
						println(stdout, "");
						
					}
				}
			} else {
				
				try {
					stderr.write("Could not determine the blade of host " + hostname + ".\n");
				} catch (IOException ioe) {
					
				}
			}		
		}
		
		return rc;
	}


	/*************************************************************************
	 * Blade methods
	 *************************************************************************/	
	private static int blade_obj_parse_cmdline(Writer stdout, Writer stderr, String[] args, int idx)
	{
		// Dispatches "add" and "del" with the index of the following word; "help" returns 0 and an
		// unknown word returns 255, both after usage.
		int rc = 0;
							
		if (rc == 0 && idx >= args.length) {
			
			println(stdout, "Missing command line parametes.");
			rc = 255;			
		}
		
		if (rc == 0) {
			
			if (args[idx].equals("add")) {
				
				rc = blade_obj_add_parse_cmdline(stdout, stderr, args, idx+1);				
			} else if (args[idx].equals("del")) {
				
				rc = blade_obj_del_parse_cmdline(stdout, stderr, args, idx+1);				
			} else if (args[idx].equals("help")) {
				
				blade_obj_usage(stdout, stderr);
			} else {
				
				blade_obj_usage(stdout, stderr);
				rc = 255;
			}			
		}
		
		
		return rc;
	}
	
	
	private static void blade_obj_usage(Writer stdout, Writer stderr)
	{
		
		try {	
			stdout.write("Usage: securityctrl blade { ADD-CMD | DEL-CMD }\n" +                    
				"with   ADD-CMD   := add label <label> vlan <vlan ID> \n" +
		        "                    datacenterxml <datacenterxml file> HOST-ARG\n" +
				"       DEL-CMD   := del label <label> datacenterxml <datacenterxml file>\n" +
		        "                    HOST-ARG\n" +
				"       HOST-ARG  := host <hostname> [proto <protocol>] [port <portnum>]");
		} catch (IOException ioe) {
		}		
	}


	private static int blade_obj_add_parse_cmdline(Writer stdout, Writer stderr, String[] args, int idx)
	{
		int rc = 0;
		
		String label = null;
		short vlan = -1;
						
		if (rc == 0 && idx >= args.length) {
			
			println(stdout, "Missing command line parametes.");
			rc = 255;			
		}
		
		if (rc == 0 && !args[idx].equals("label")) {
			
			println(stdout, "Bad command line parameter '" + args[idx] + "', expected 'label'.");
			rc = 255;
		}
		
		if (rc == 0) {
			
			idx++;
			if (idx >= args.length) {
				
				println(stdout, "Missing command line parameter.\n");
				blade_obj_usage(stdout, stderr);
				rc = 255;				
			} else {
				
				label = args[idx];	
			}		
		}
		
		if (rc == 0) {
			
			idx++;
			if (idx >= args.length) {
				
				println(stdout, "Missing command line parameter.\n");
				blade_obj_usage(stdout, stderr);
				rc = 255;				
			}				
		}
		
		// Reached with rc still 0 only when the preceding check found idx within bounds.
		if (rc == 0 && !args[idx].equals("vlan")) {
			
			println(stdout, "Bad command line parameter '" + args[idx] + "', expected 'vlan'.");
			rc = 255;
		}
		
		if (rc == 0) {
			
			idx++;
			if (idx >= args.length) {
				
				println(stdout, "Missing command line parameter.");
				blade_obj_usage(stdout, stderr);
				rc = 255;				
			} else {
				
				try {
					// parseShort accepts -32768 to 32767; on failure vlan keeps -1, which the
					// range check below also rejects.
					vlan = Short.parseShort(args[idx]);
					println(stdout, "vlan : "+vlan);
				} catch (NumberFormatException nfe) {
					
					println(stdout, "Invalid Vlan ID.");
					rc = 255;
				}
				
				// Only VLAN IDs from 1 to 4095 pass; for example 0 and 4096 are both refused.
				if (vlan <= 0 || vlan > 4095) {
					
					println(stdout, "Invalid Vlan ID.");
					rc = 255;		
				}
				
			}				
		}
		
		if (rc == 0) {
			
			idx++;
			if (idx >= args.length) {
				
				println(stdout, "Missing command line parameter.");
				blade_obj_usage(stdout, stderr);
				rc = 255;				
			}				
		}
		
		if (rc == 0 && !args[idx].equals("datacenterxml")) {
			
			println(stdout, "Bad command line parameter '" + args[idx] + "', expected 'datacenterxml'.");
			rc = 255;
		}
		
		
		String datacenterxmlfile = null;
		if (rc == 0) {
			
			idx++;
			if (idx >= args.length) {
				
				println(stdout, "Missing command line parameter.");
				blade_obj_usage(stdout, stderr);
				rc = 255;				
			} else {
				datacenterxmlfile = args[idx];
			}		
		}
		
		HostObject ho = null;
		if (rc == 0) {
			try {
				ho = new HostObject(args, idx+1);
			} catch (Exception e) {
				println(stdout, "Error while parsing HOST-OBJ: " + e.getMessage());
				rc = 255;
			}		
		}
		
		if (rc == 0) {
			
			// Fixed values handed through to BladeSecurityControl; this parser offers no way to
			// change them.
			int switchidx = 1;
			boolean flashSwitch = false;
			
			rc = blade_obj_add_label_vlan(stdout, stderr, ho, label, vlan, switchidx,
					flashSwitch, datacenterxmlfile);			
		}

		return rc;
	}
	
	
	private static int blade_obj_del_parse_cmdline(Writer stdout, Writer stderr, String[] args, int idx)
	{
		int rc = 0;
		
		String label = null;
						
		if (rc == 0 && idx >= args.length) {
			
			println(stdout, "Missing command line parametes.");
			rc = 255;			
		}
		
		if (rc == 0 && !args[idx].equals("label")) {
			
			println(stdout, "Bad command line parameter '" + args[idx] + "', expected 'label'.");
			rc = 255;
		}
		
		if (rc == 0) {
			
			idx++;
			if (idx >= args.length) {
				
				println(stdout, "Missing command line parameter.");
				blade_obj_usage(stdout, stderr);
				rc = 255;				
			} else {
				
				label = args[idx];	
			}		
		}
		
		if (rc == 0) {
			
			idx++;
			if (idx >= args.length) {
				
				println(stdout, "Missing command line parameter.\n");
				blade_obj_usage(stdout, stderr);
				rc = 255;				
			}
		}
		
		if (rc == 0 && !args[idx].equals("datacenterxml")) {
			
			println(stdout, "Bad command line parameter '" + args[idx] + "', expected 'datacenterxml'.");
			rc = 255;
		}
		
		
		String datacenterxmlfile = null;
		if (rc == 0) {
			
			idx++;
			if (idx >= args.length) {
				
				println(stdout, "Missing command line parameter.");
				blade_obj_usage(stdout, stderr);
				rc = 255;				
			} else {
				datacenterxmlfile = args[idx];
			}		
		}
		
		HostObject ho = null;
		try {
			ho = new HostObject(args, idx+1);
		} catch (Exception e) {
			println(stdout, "Error while parsing HOST-OBJ: " + e.getMessage());
			rc = 255;
		}
		
		if (rc == 0) {
			
			int switchidx = 1;
			boolean flashSwitch = false;
			
			rc = blade_obj_del_label(stdout, stderr, ho, label, switchidx,
					flashSwitch, datacenterxmlfile);			
		}

		return rc;
	}

	
	/**
	 * Loads the topology and resolves the blade for the host, then reads that blade's current ACM
	 * policy. It removes the label from a parsed copy and passes the edited builder to
	 * delLabelFromBlade. Each stage runs only when the earlier ones left rc at 0.
	 */
	private static int blade_obj_del_label(Writer stdout, Writer stderr, HostObject ho, String label, int switchidx, boolean flashSwitch, String datacenterxmlfile)
	{
		
		int rc = 0;
		
		/**
		 * Step I: Create datacenter topology
		 */
		
		DataCenterTopology dct = null;
		if (rc == 0) {
			try {
				
				File datacenterxml = new File(datacenterxmlfile);
				dct = new DataCenterTopology(datacenterxml);
				
			} catch (IOException ioe) {
				
				println(stdout, "Could not create datacenter topology from file " + datacenterxmlfile + " : " + ioe.getMessage());
				rc = 255;
				
			} catch (ParserConfigurationException pce) {
				
				println(stdout, "Could not create datacenter topology from file " + datacenterxmlfile + " : " + pce.getMessage());
				rc = 255;
			  
			} catch (SAXException saxe) {
				
				println(stdout, "Could not create datacenter topology from file " + datacenterxmlfile + " : " + saxe.getMessage());
				rc = 255;
			}			
		}
		
		String bladeName = null;
		if (rc == 0) {
			
			bladeName = dct.getBladeNameByHostName(ho.getHostname());
			if (bladeName == null) {
				
				println(stdout, "Could not determine the blade name using the hostname " + ho.getHostname() + ".");
				rc = 255;
			}
		}
		
		/**
		 * Step II: remove label from policy
		 */
		String policy_xml = null;
		BladeSecurityControl bsc = null;
		if (rc == 0) {
			
			// The control object is bound to the blade that belongs to the host name given on the
			// command line.
			bsc = new BladeSecurityControl(dct.getBladeNameByHostName(ho.getHostname()), dct);
			
			try {
				// This first read only reports a retrieval failure with its own message; the text
				// used for the edit is read again below.
				policy_xml = bsc.getACMPolicy();
			} catch (VSControlException vse) {
				
				println(stdout, "Could not get the current ACM policy on " + ho.getHostname() + " : " + vse.getMessage()); 
				rc = 255;
			}
		}
		
		if (rc == 0) {
			
			try {

				policy_xml = bsc.getACMPolicy();
				ACMPolicyBuilder acmpb = new ACMPolicyBuilder(policy_xml);
				
				acmpb.removeLabel(label);
				// Keeps the policy's current name in the header, whereas the add path renames it
				// to "mypolicy".
				acmpb.updatePolicyHeader(acmpb.getPolicyName(), -1, -1);
				
				bsc.delLabelFromBlade(acmpb, label, switchidx, flashSwitch);
				
				println(stdout, "Successfully removed label "+label+" from policy on host "+ho.getHostname()+".");
				
			} catch (VSControlException vse) {
				
				println(stdout, "Could not add label to host " + ho.getHostname() + " : " + vse.getMessage());
				rc = 255;
				
			} catch (Exception e) {

				println(stdout, "Could not add label to host " + ho.getHostname() + " : " + e.getMessage());
				rc = 255;
			}
		}
		
		return rc;
	}
	

	/**
	 * Mirrors blade_obj_del_label: load topology, resolve the blade, read the policy, then add a
	 * VM label and a resource label with the same name. It also adds the type to the
	 * system-management label and passes the builder and VLAN to addLabelToBlade. Any exception in
	 * the edit stage, not only VSControlException, is reported and gives 255.
	 */
	private static int blade_obj_add_label_vlan(Writer stdout, Writer stderr, HostObject ho, String label, short vlan, int switchidx, boolean flashSwitch, String datacenterxmlfile)
	{

		int rc = 0;
		
		/**
		 * Step I: Create datacenter topology
		 */
		
		DataCenterTopology dct = null;
		if (rc == 0) {
			try {
				
				File datacenterxml = new File(datacenterxmlfile);
				dct = new DataCenterTopology(datacenterxml);
				
			} catch (IOException ioe) {
				
				println(stdout, "Could not create datacenter topology from file " + datacenterxmlfile + " : " + ioe.getMessage());
				rc = 255;
				
			} catch (ParserConfigurationException pce) {
				
				println(stdout, "Could not create datacenter topology from file " + datacenterxmlfile + " : " + pce.getMessage());
				rc = 255;
			  
			} catch (SAXException saxe) {
				
				println(stdout, "Could not create datacenter topology from file " + datacenterxmlfile + " : " + saxe.getMessage());
				rc = 255;
			}			
		}
		
		String bladeName = null;
		if (rc == 0) {
			
			bladeName = dct.getBladeNameByHostName(ho.getHostname());
			if (bladeName == null) {
				// Unlike the other messages in this method, this one goes to stderr.
				println(stderr, "Could not determine the blade name using the hostname " + ho.getHostname() + ".");
				rc = 255;
			}
		}
		
		/**
		 * Step II: update policy with new label
		 */
		String policy_xml = null;
		BladeSecurityControl bsc = null;
		if (rc == 0) {
			
			bsc = new BladeSecurityControl(dct.getBladeNameByHostName(ho.getHostname()), dct);
			
			try {
				policy_xml = bsc.getACMPolicy();
			} catch (VSControlException vse) {
				println(stdout, "Could not get the current ACM policy on " + ho.getHostname() + " : " + vse.getMessage()); 
				rc = 255;
			}
		}
		
		if (rc == 0) {
			
			try {

				policy_xml = bsc.getACMPolicy();
				ACMPolicyBuilder acmpb = new ACMPolicyBuilder(policy_xml);
				
				String resource_label = label;
				
				// The resource label name is the same string as the VM label; the resource label
				// is built with null as its second array.
				acmpb.addVMLabel(new ACMPolicyLabel(label, null, new String[] { label }, new String[] { resource_label }));
				acmpb.addResourceLabel(new ACMPolicyLabel(resource_label, null, new String[] { label }, null));

				ACMPolicyLabel acmpl = acmpb.getVMLabel(ACMPolicyBuilder.ACMPOLICY_SYSTEMMANAGEMENT);
				acmpl.addSTEType(label);
								
				acmpb.updatePolicyHeader("mypolicy", -1, -1);

				// Prints the policy before and after the edit so the change can be compared on the
				// console.
				println(stdout, policy_xml);
				println(stdout, acmpb.toString());
				
				// The host side is changed only after the policy edit above completed without an
				// exception.
				bsc.addLabelToBlade(acmpb, label, vlan, switchidx, flashSwitch);
				
				println(stdout, "Successfully updated policy with new label and enabled vlan "+vlan+" for host "+ho.getHostname()+".");
				
			} catch (VSControlException vse) {
				println(stdout, "Could not add label to host " + ho.getHostname() + " : " + vse.getMessage());
				rc = 255;

			} catch (Exception e) {
				println(stdout, "Could not add label to host " + ho.getHostname() + " : " + e.getMessage());
				rc = 255;

			}
		}
		
		
		return rc;
	}
	
	
	/*************************************************************************
	 * Utility methods
	 *************************************************************************/
	private static void println(Writer writer, String output)
	{

		// Appends a bare "\n" whatever the platform's line separator is.
		print(writer, output + "\n");
	}

	private static void print(Writer writer, String output)
	{

		// Write failures are ignored, so output errors never change a command's return status.
		try {

			writer.write(output);

		} catch (IOException e) {

		}
	}

	
}
