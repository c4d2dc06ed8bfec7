package com.ibm.switches;

import java.util.Set;
import java.util.Vector;

/**
 * Ports and VLAN ids are given as decimal strings. In NortelSwitch each call opens and closes its
 * own switch session.
 */
public interface SwitchControl {

	/**
	 * @param portID
	 * @param vId
	 * @param flashSwitch
	 * @return boolean
	 */
	public boolean removeVlanFromPort (String portID, int vId, boolean flashSwitch);
	/**
	 * Reset removes each port from the vlan except for vlan   1
	 * 
	 * @param portID
	 * @param flashSwitch
	 * @return boolean
	 */
	public boolean reset(String portID, boolean flashSwitch);
	
	/**
	 * Add given ports to the given vlan 
	 * 
	 * @param portID
	 * @param vlanIDs   ordered list of vlan ids
	 * @param flashSwitch
	 * @return boolean 
	 */
	public boolean add (String portID, Vector vlanIDs, boolean flashSwitch);
	
	/**
	 * Reset each port and add ports to given vlan
	 * 
	 * @param portVlanIDSet
	 * @param flashSwitch
	 * @return boolean
	 */
	public boolean resetAddPortsToVlans (Set portVlanIDSet, boolean flashSwitch);	
	
	/**
	 * resets the port and adds port to the given vlan ids 
	 * 
	 * @param portID
	 * @param vlanIDs   ordered list of vlan ids
	 * @param flashSwitch
	 * @return boolean 
	 */
	public boolean resetAddPortToVlan(String portID, Vector vlanIDs, boolean flashSwitch);
	
	
    /**
     * returns the list of active vlans as vlanids on a given port
     * 
     * @param port
     * @return list of vlanids
     */
    public Vector<String> getActiveVlansOfPort(String port);
}
