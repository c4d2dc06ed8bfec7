package com.ibm.switches;

import java.util.HashMap;
import java.util.Set;

/**
 * This class stands for a BladeCenter node. It holds the 2 switch modules in it's bays.
 * @ see SwitchNode
 */
public class BladeCenterNode {
	private String bladeCenterName;
	private String FIRST_SWITCH_ID = "1";
	private String SECOND_SWITCH_ID = "2";
	HashMap bladeMap = new HashMap();
	
	SwitchNode firstSwitch = null;
	SwitchNode secondSwitch = null;
	HashMap bayMap = new HashMap();
	
	BladeCenterNode(final String name) {
		bladeCenterName = name;
	}

	public void resetBay(String baySlot) {
		bayMap.remove(baySlot);
	}
	//if both not-nulls then add
	public void setBaySerialNumber(String baySlot, String bladeSerialNumber) {
		if (baySlot == null || bladeSerialNumber == null) {
			return;
		}
		bayMap.put(baySlot, bladeSerialNumber);
	}
	/**
	 * 
	 * @param id the first or second switch module
	 * @param switchModule the switch module
	 * @return true if it is added, false otherwise
	 */
	public boolean addSwitch(String id,  SwitchNode switchModule) {
		boolean success = true; 
		if (FIRST_SWITCH_ID.equals(id)) {
			firstSwitch = switchModule;
		}
		else if (SECOND_SWITCH_ID.equals(id)) {
			secondSwitch = switchModule;
		}
		else {
			success = false;
		}
		return success;
	}
	/**
	 * get all the Vlan id this at this blade center.
	 * @param slotId the slot id
	 */
	public void getBladeVlanIDs(final String slotId) {
		
	}
	
	//blade center
	public String getName() {
		return bladeCenterName;
	}
	public String getBaySerialNumber(String baySlot) {
		if (bayMap.containsKey(baySlot)) {
			return (String) bayMap.get(baySlot);
		}
		else {
			return null;
		}
	}
	public Set getBayBlades() {
		return bayMap.entrySet();
	}
	
	public SwitchNode getSwitch(final String id) {
		if (FIRST_SWITCH_ID.equals(id)) {
			return firstSwitch;
		}
		else if (SECOND_SWITCH_ID.equals(id)) {
			return secondSwitch;
		}		
		return null;
	}

	

}
