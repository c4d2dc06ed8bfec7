package com.ibm.tvdc.control;

import com.ibm.xenapi.structures.XSPolicyLabel;

import java.util.Map;

/**
 * An interface to manipulate a Xen host.
 */
public interface VSControlInterface 
{
	/**
	 * @return A string containing the ACM policy xml.
	 * @throws VSControlException
	 */
	public abstract String get_acm_policy() throws VSControlException;
	
	/**
	 * The function set_acm_policy sets the current ACM policy on the host and
	 * verifies that it loaded correctly.
	 * 
	 * @param policy_xml    A string containing an xml representation of the ACM policy.
	 * @return				If successful, an xml string is returned containing the
	 *                      old policy. 
	 * @throws VSControlException
	 */
	public abstract String set_acm_policy(String policy_xml)
			throws VSControlException;

	/**
	 * The function set_resource_label labels the resource passed in with the given
	 * label.
	 * 
	 * @param resource 			The resource to label.
	 * @param security_label	The security label to apply
	 * @return 					Return the old security label (in case you need
	 *			       			to revert your label for some reason). Return value
	 *			       			maybe be "" if previously unlabeled.
	 * @throws VSControlException
	 */
	public abstract XSPolicyLabel set_resource_label(String resource,
			XSPolicyLabel security_label) throws VSControlException;
	
	/**
	 * This function retrieves the XSPolicyLabel for the given resource
	 * 
	 * @param resource The string name of the resource
	 * @return The XSPolicyLabel for the resource specified
	 * @throws VSControlException
	 */
	public abstract XSPolicyLabel get_resource_label(String resource) throws VSControlException;

	/**
	 * remove the resource label (just calls set_resource_label
	 * with a "NULL" label)
	 * @param resource  string name of the resource to un-label
	 * @return old label for the resource
	 * @throws VSControlException
	 */
	public abstract XSPolicyLabel remove_resource_label(String resource)
			throws VSControlException;

	/**
	 *@return the list of resources that are currently labeled
	 *@throws VSControlException
	 */
	public abstract Map<String, XSPolicyLabel> get_labeled_resources() throws VSControlException;

}
