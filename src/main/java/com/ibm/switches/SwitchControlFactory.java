/*
 * Maps a switch type name to a SwitchControl: "nortel", in any letter case, gives a NortelSwitch,
 * and any other type gives null.
 */
package com.ibm.switches;

public class SwitchControlFactory {

	public static SwitchControl getSwitchControl(String type, String hostname,
			short port, String username, String password, String logfile,
			long timeout) {
			if(type.equalsIgnoreCase("nortel")) {
				return new NortelSwitch(hostname, port, username, password,
				  logfile, timeout);
			}
			return null;	
	}
}
