/*
 * Checked exception holding only a message; the blade and Xen control code throws it when a host
 * or switch step fails.
 */
package com.ibm.tvdc.control;

/**
 * The Class VSControlException.
 */
public class VSControlException extends Exception 
{
	private static final long serialVersionUID = -2808601454927429028L;

	public VSControlException(String message)
    {
        super(message);
    }
}
