package com.ibm.shype;

import com.ibm.xenapi.Session;
import com.ibm.xenapi.XSPolicy;
import com.ibm.xenapi.XenAPIException;
import com.ibm.xenapi.structures.XSPolicyState;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Utility functions for setting the policy on the hosts.
 */
public class XSPolicyUtils {
	/**
	 * This function sets the policy on the host.
	 *
	 * @param session A valid session to the host, on which the policy should
	 * 		be set.
	 * @param policy_xml The policy to set in XML format
	 * @param hostname The name of the host
	 * @param reset Indicates wether the hosts existing policy should be
	 * 		discarded. If it set to false, the policy is updated instead.
	 *
	 * @return true on success, false on error
	 */
	public static boolean set_policy_on_host(Session session,
			String policy_xml, String hostname, boolean reset)
			throws XmlRpcException {
		// Stays true unless a check below fails. XmlRpcException is not caught here and reaches
		// the caller.
		boolean success = true;
		try {

			// Check the policy type (bit 0: ACM policy type)
			int xstype = XSPolicy.get_xstype(session);
			// Bit 0 clear means the host lacks ACM support, so nothing is sent.
			if((xstype & 1) == 0) {
				// The xend does not support the policy
				System.err.println(" ACM policy type not supported on host " +
						hostname + ". Might need to recompile Xen there.");
				success = false;
			} else {
				// Get the current policy state
				try {
					XSPolicyState polstate = XSPolicy.get_xspolicy(session);
					String new_policy = "";
					// Check the policy flags
					boolean overwrite = false;
					// Bit 1 set means xend already has a policy loaded.
					int flags = polstate.get_flags();
					// Bit 1 indicates wether a policy is loaded on the xend
					if((flags & 2) != 0) {
						System.out.println("A policy is already loaded.");
						//
						// There seems to be a policy loaded already
						//
						// get the current policy as a XmlShypePolicy object
						String current = polstate.get_repr();
						XmlShypePolicy shypepolicy = new XmlShypePolicy(
								current);
						// initialize the policy
						shypepolicy.initialize();
						// An update is derived from the loaded policy rather than replacing it.
						if(!reset) {
							System.out.println(" Doing an update of the policy.");
							// update the policy using the new XMl policy
							new_policy = shypepolicy.calcUpdatePolicy(
									policy_xml, 0, 1, null, null);
							// Prepare the argument for policy setting
							flags = 3;
							overwrite = false;
						} else {
							System.out.println(
									" Resetting the policy on the system.");
							// We want to reset the policy, so theres no point
							// in calculating an update now.
							try {
								// Unload the policy from the host
								polstate = XSPolicy.reset_xspolicy(
										session,
										1);
							} catch (XenAPIException e) {
								System.err.println("Resetting the policy on '" +
										hostname + "' failed.");
								System.err.println(
										"A XenAPI Error occurred : "
										+ e.getMessage());
								// Returns at once, so no new policy is sent after a failed reset.
								return false;
							} catch (Exception e) {
								// Other failures of the reset fail the call the same way.
								System.out.println(
										"Caught exception : "
										+ e.getMessage());
								return false;
							}
							new_policy = policy_xml;
							// Prepare the argument for policy setting
							flags = 3;
							overwrite = false;
						}
					} else {
						System.out.println("No policy is loaded.");
						// There is no policy loaded on this system.
						// Just send the new policy to the system.
						new_policy = policy_xml;

						// Every branch sends flags 3.
						flags = 3;

						// Overwrite is requested only when xend reports no loaded policy yet still
						// returns a representation.
						if(polstate.get_repr() != null) {
							// There seems to be a policy loaded on the
							// system, but ACM does not know about it.
							// It is save to overwrite it, since ACM knows
							// nothing about this policy.
							overwrite = true;
						} else {
							overwrite = false;
						}
					}

					// Set the new policy on the xend
					try {
						polstate = XSPolicy.set_xspolicy(session,
								1,
								new_policy,
								flags,
								overwrite);
					} catch (XenAPIException e) {
						System.err.println(
								"An error occurred setting the policy on " +
								hostname + ".");
						System.err.println("A XenAPI Error occurred : "
								+ e.getMessage());
						// polstate then still holds the earlier state, which is why the checks
						// below require success.
						success = false;
					}
					// Error checking:
					// 1.) if the downloading of the policy updated failed
					// (not required if there was a set instead)
					if(success &&
							(polstate.get_flags() & 2) == 0) {
						// Bit 1 of the returned flags must be set for the policy to count as
						// loaded. The error code is negated before it is turned into text.
						System.err.println("ERROR: The policy was not properly loaded on host '" +
								hostname + "'.\n" +
								"       Reported error code: " +
								polstate.get_xserr() + " : " +
								XSPolicy.xserr2string(-polstate.get_xserr()));
						success = false;
					}
					// 2.) if we could not setup the host to boot with the policy
					if(success &&
							(polstate.get_flags() & 1) == 0) {
						// A failed boot setup is only warned about and does not change the result.
						System.err.println("WARNING: The system " + hostname +
								" could not be setup to boot with the policy.");
					}
					// 3.) if an error occurred installing the policy.
					if(success && polstate.get_xserr() != 0) {
						// A nonzero xend error fails the call even when the policy reports as
						// loaded.
						System.err.println(
								"XEND-ERROR: An error occurred installing the policy: " +
								polstate.get_xserr() + " : " +
								XSPolicy.xserr2string(-polstate.get_xserr()));
						success = false;
					}


				} catch (XenAPIException e) {
					System.err.println("Could not get the XSPolicy.");
					System.err.println("A XenAPI Error occurred : " +
							e.getMessage());
					success = false;
				}
			}
		} catch (XenAPIException e) {
			// Failing to read the supported policy types makes the method return false.
			System.err.println("Could not get the supported policy types.");
			System.err.println("A XenAPI Error occurred : " + e.getMessage());
			success = false;
		}

		return success;
	}
}
