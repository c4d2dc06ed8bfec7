package com.ibm.tvdc.datacenterpolicy;

/**
 * Exception type for problems with {@link DatacenterPolicy}.
 */
public class DatacenterPolicyException extends Exception {

	/**
	 * Constructor.
	 * @param msg the exception message.
	 */
	public DatacenterPolicyException(String msg) {
		super(msg);
	}

	/**
	 * Generated serial id.
	 */
	private static final long serialVersionUID = 1716654581007320022L;

}
