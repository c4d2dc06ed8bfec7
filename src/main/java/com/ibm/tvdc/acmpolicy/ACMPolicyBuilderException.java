package com.ibm.tvdc.acmpolicy;

/*
 * The ACMPolicyBuilderException is thrown when ACMPolicyBuilder has an exceptional
 * event.
 */
public class ACMPolicyBuilderException extends Exception 
{
	private static final long serialVersionUID = -2271122904436988873L;

	public ACMPolicyBuilderException(String message)
    {
        super(message);
    }
}
