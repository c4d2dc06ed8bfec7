package com.ibm.tvdc.control;

import com.ibm.tvdc.datacenter.HostData;
import com.ibm.tvdc.datacenter.topology.DataCenterTopology;

/**
 * A factory that will give back the appropriate VSControlInterface for
 * a client.
 *
 */
public class VSControlFactory 
{
	/**
	 * @param dct		The data center topology for the system in which
	 * 					we wish to manipulate a host.
	 * @param bladeName	The blade in the data center topology which specifies
	 * 					the host to control.
	 * @return			a VSControlInterface for a host.
	 */
	public static VSControlInterface get_control_interface( DataCenterTopology dct, String bladeName )
	{
		HostData hd = dct.getHostDataByBladeName( bladeName );
		
		if( hd != null )
		{
			String type = hd.getType();
			
			if( type.equalsIgnoreCase("xen") )
				return new XenVSControlInterface( "http", 
						                          hd.getHostname(), 
						                          hd.getXenapiPort(),
						                          hd.getXendPassword(),
						                          hd.getXendUsername() );
		}

		return null;
	}

}
