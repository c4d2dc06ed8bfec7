package com.ibm.switches;

import expectj.ExpectJ;
import expectj.ExpectJException;
import expectj.SpawnedProcess;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * This class is used to remove/add vlan from Nortel Switches.
 * 
 * 
 */
public class NortelSwitch implements SwitchControl {

	private String 			username;
	private String 			password;
	private String 			hostname;
	private int		 		port;
	private String		    logfile;
	private long  	        timeout;
	private SpawnedProcess  sp;
	
	/**
	 * Every run of digits in the port info output is taken as a VLAN id candidate.
	 */
	private static final String REGEX_NUMERIC 	= "[\\d]+";
	private static final String DEFAULT_VLAN_ID = "1";
	/**
	 * Valid ports are 1 to 22. In the reset path, ports 1 to 14 are labelled INT<n>, 17 to 22
	 * become EXT1 to EXT6, and 15 and 16 have no label.
	 */
	private static final int    MAX_PORTNUMBER 	= 22;
	private static final int    MIN_PORTNUMBER 	= 1;
	private static final int 	MAX_INT_PORT 	= 14;
	private static final int 	MIN_EXT_PORT 	= 17;	
	private static final int    MIN_VLAN_ID 	= 1;    		//must not handles the default vlan 1 for ports
	/**
	 * Adds accept ids 2 to 4095, while the reset path only removes ids 2 to 4094.
	 */
	private static final int    MAX_VLAN_ID 	= 4095;
	
	public NortelSwitch(String hostname, int port, String username,
			String password, String logfile, long timeout) {
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = password;
		this.logfile = logfile;
		this.timeout = timeout;

	}
	
	/**
	 * Stand alone driver for testing.
	 */
	public static void main(String[] args) {
		final int  NOP 	 	 = 0;
		final int  TEST  	 = 1;
		final int  ADD   	 = 2;
		final int  RESET 	 = 3;
		final int  ADD_RESET = 4;		
		final String HOST_1 = "switch-eth0.example";
		final String  USER  = "admin";
		final String  PWD   = "<password>";

		int 			option = NOP;
		String 			switchHostNameStr = null;
		String 			portNumberStr = null;
		Vector<String>  vlanIdStrings = new Vector<String>();


		if (args.length < 1) {
			printUsage();
			System.exit(1);
		}

		// The last of -test, -add, -reset or -addReset wins. A -sw or -port with no value stays
		// null and is caught by the check below.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-test")) {
				option = TEST;
			}
			else if (args[i].equals("-add")) {
				option = ADD;
			}
			else if (args[i].equals("-reset")) {
				option = RESET;
			}
			else if (args[i].equals("-addReset")) {
				option = ADD_RESET;
			}
			else if (args[i].equals("-sw")) {
				if (++i < args.length) {
					switchHostNameStr = args[i];					
				}
				else {
					continue;
				}
			}
			else if (args[i].equals("-port")) {
				if (++i < args.length) {
					portNumberStr = args[i];					
				}
				else {
					continue;
				}
			}
			else if (args[i].equals("-vlan")) {
				// -vlan consumes every remaining argument, so it must come last. Arguments after
				// it that begin with '-' are skipped, not read as options.
				for (int j = ++i; j < args.length; j++) {
			
					if ( '-' != args[j].charAt(0)) {
						vlanIdStrings.add(args[j]);
					}
					i = j;					
				}
			}
			else {
				System.err.println("bad command line argument: " + args[i]);
				printUsage();
				System.exit(1);
			}
			
		}
		if (option == NOP) {
			printUsage();
			System.exit(1);			
		}
		// Every option except -test needs both -sw and -port.
		if ( (TEST < option) && ((null == switchHostNameStr) || (null == portNumberStr))) {
			printUsage();
			System.exit(1);						
		}
		// the test routine uses the hardcoded switch address, all other options the given one
		NortelSwitch ns = new NortelSwitch(TEST == option ? HOST_1 : switchHostNameStr, 23, USER, PWD, 
				null, 10);
		if (TEST == option) {
			boolean success = ns.test();
			System.out.println("successful = " + success);
		}
		else if (ADD == option) {
			boolean success = ns.add(portNumberStr, vlanIdStrings, false);
			System.out.println("add successful = " + success);
			ns.logout();
		}
		else if (RESET == option) {
			boolean success = ns.reset(portNumberStr, false);
			System.out.println("reset successful = " + success);
			ns.logout();
		}
		else if ( ADD_RESET == option) {
			boolean success = ns.resetAddPortToVlan(portNumberStr, vlanIdStrings, false);
			System.out.println("addReset successful = " + success);
			ns.logout();
		}
		else {
			System.out.println("nop");
		}
	}

	/**
	 * Print usage.
	 */
	public static void printUsage() {
		System.err.println("Usage: NortelSwitch [ -test | -add | -reset | -addreset ]");
		System.err.println(" -test \t    hardcoded switch address and test routine");
		System.err.println(" -add      -sw hostname -port portnumber -vlan vlan_id1 vlan_id2 ..");
		System.err.println(" -reset    -sw hostname -port portnumber");
		System.err.println(" -addReset -sw hostname -port portnumber -vlan vlan_id1 vlan_id2 ..");		
		System.err.println();
		System.err.println();
	}

	/**
	 * Retrieve available switch and port information for testing.
	 */
	public boolean test()
	{	
		//login to switch
		boolean success = login();
		if (success)
		{
			try {
				// The port label appears twice in the output. Matching it twice and then '='
				// leaves the VLAN list in the buffer.
				sp.send("/info/port 9 \r");
				sp.expect("int9");
				sp.expect("int9");
				sp.expect("=");
				System.out.println("unparsed data: " + sp.expect_out_buffer());
			} catch (ExpectJException e) {
				e.printStackTrace();
			}finally {
				// The session ends here, and each call below logs in again on its own.
				sp.stop();
			}
		}
		
		String port = "9";
		// test reading current vlanid associated with port
		Vector<String> res = getActiveVlansOfPort(port);
		System.out.println("Active VLANs on port " + port + ": " + res);
		if (res.size() < 3) {
			return false;
		}
		// Test removing a vlan
		String removed = res.remove(2);
		removeVlanFromPort(port, Integer.parseInt(removed), true);
		res = getActiveVlansOfPort(port);

		System.out.println("Active VLANs on port " + port
				+ " after removal of vlan " + removed + ": " + res);

		res.add(removed);
		add(port, res, true);
		res = getActiveVlansOfPort(port);
		System.out.println("Active VLANs on port " + port
				+ " after re-adding vlan " + removed + ": " + res);
		
		return success;
	}//end test()
	
	/**
	 * These are the beginning steps to create an expect-java session. 
	 * First the SpawnedProcess object is created, then the username is entered, and the password is entered. 
	 * Username can be set to null if no username is associated with the session and only an address is used. 
	 * 
	 * @return boolean value stating if the connection was successfully made. 
	 */
	private boolean login() {
		// Each call opens a new session and replaces sp. Every public operation calls this first.
		boolean success = true;
		try {
			ExpectJ expect = new ExpectJ(logfile, timeout);
			sp = expect.spawn(InetAddress.getByName(hostname), port);
			// A null username skips the username prompt and goes straight to the password.
			if (username != null) {
				System.out.println("Wating to enter username.");
				sp.expect("username:");
				sp.send(username + "\r");
			}
			System.out.println("Waiting to enter password.");
			// Matching "assword:" fits the prompt whether or not its first letter is capitalised.
			sp.expect("assword:");
			sp.send(password + "\r");
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} catch (ExpectJException e) {
			e.printStackTrace();
			success = false;
		} 
		if (success) {
			System.out.println("Successfully logged on.");
		}
		else {
			System.out.println("Could not log on to switch.");
		}
		return success;
	}
	
	/**
	 * Rather than send 'exit', the SppawnedProcess is terminated.
	 */
	private boolean logout() {
       // Always reports true. Without an earlier login there is no session to stop.
       boolean success = true;
       if (sp != null) {
           sp.stop();
       }
	   return success;
	}//end logout()
	
	
    /**
     * Add port to vlan with specified id
     */
    private void addVlanCommand(String portStringName,  Vector vlanIdList) throws ExpectJException {
    		
    	
		// Waits for the prompt left by login before the first command. Each later send is followed
		// by a "#" wait so commands are never typed ahead of the CLI.
		sp.expect("#");
		
		System.out.println(" msg: " + "/cfg/port " + portStringName + " /pvid " + DEFAULT_VLAN_ID + "\r");
		// Order: set the port's default VLAN to 1, enable tagging, make the port a member of VLAN
		// 1, then add each listed VLAN.
		sp.send("/cfg/port " + portStringName + "/pvid " + DEFAULT_VLAN_ID + "\r");
		
		sp.expect("#");
		
		System.out.println(" msg: " + "/cfg/port " + portStringName + "/tag enable" + "\r");
		sp.send("/cfg/port " + portStringName + "/tag enable" + "\r");		
				
				
		sp.expect("#");
				
		System.out.println(" msg: " + "/cfg/l2/vlan " + DEFAULT_VLAN_ID + "/add " + portStringName + "\r");
		sp.send("/cfg/l2/vlan " + DEFAULT_VLAN_ID + "/add " + portStringName + "\r");		
		
		sp.expect("#");
					
		// add the port to each vlan id of the list and enable the vlan
		Enumeration list = vlanIdList.elements();
		
		while(list.hasMoreElements()) 
		{
			// Elements must be Strings. Each VLAN is first joined by the port and then enabled.
			String vlanIdStr = (String)list.nextElement();
			System.out.println(" msg: " + "/cfg/l2/vlan " + vlanIdStr + "/add " + portStringName);
			sp.send("/cfg/l2/vlan " + vlanIdStr + "/add " + portStringName + "\r" );		
			sp.expect("#");
			
			sp.send("/cfg/l2/vlan " + vlanIdStr + "/ena" + "\r");
			sp.expect("#");
		}
		

		
	} //addVlanCommand
   	
    /**
     * Remove an existing port from vlan. 
     */
    private boolean resetVlanCommand(String portStringName) throws ExpectJException {
    // Returns true only if at least one removal was sent. An out-of-range, unlabelled or
    // unparsable port returns false before anything is sent.
    boolean updatedSwitchVlan = false;
    boolean success = false;  
    
		//portStringNumberPrefix should be EXT or INT depending of port number input range
    	String  portPrefixParseString = null;
		int 	portInt = 0;
		Vector<String>  vlanIdList = new Vector<String>();
    	
	   	// convert portNumStr to a port number, so we can know portPrefixParseString value
		try {
			portInt = Integer.parseInt(portStringName);
			if ((MAX_PORTNUMBER < portInt) || (MIN_PORTNUMBER > portInt)) {
					return success;		
			}
			if (MAX_INT_PORT >= portInt) {
				portPrefixParseString = new StringBuilder("INT").append(portStringName).toString();				
			}
			else if (portInt < MIN_EXT_PORT) {
				System.err.println(" reset: port " + portStringName + "is not handled");
				return success;				
			}
			else {
				// Example: port 19 gives 1 + (19 - 17) = 3, so the label is "EXT3".
				int calExtNum = (1 + (portInt - MIN_EXT_PORT));				
				portPrefixParseString = new StringBuilder("EXT").append(String.valueOf(calExtNum)).toString();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return success;
		}    	
		
	   	// Read vlan configuration and remove port
	    //   	
	           	
	    sp.expect("#");
		
	    System.out.println("Unparsed data: " + sp.expect_out_buffer());
		System.out.println("Parse prefix: " + portPrefixParseString);
		
		//Example String: sp.send("/info/port 9 \r");
		sp.send("/info/port " + portStringName + " \r");		
		// The label is matched twice as in test(), then up to '=', so the buffer holds the VLAN
		// list.
		sp.expect(portPrefixParseString);
		sp.expect(portPrefixParseString);
		sp.expect("=");
				
		//read both prefixs in port name, then parse the remaining data for vlan IDs
		System.out.println("unparsed data: " + sp.expect_out_buffer());
		final Pattern p = Pattern.compile(REGEX_NUMERIC);
		Matcher m = p.matcher(sp.expect_out_buffer());
		while(m.find()) {
			System.out.println("Match " + m.group());
			vlanIdList.add(m.group());
		}
			
		Enumeration list = vlanIdList.elements();
		while(list.hasMoreElements()) 
		{			
			String vlanIdStr = (String)list.nextElement();
			
			//convert vlanid to int
			int vlanIdInt = 0;
			try 
			{
				vlanIdInt = Integer.parseInt(vlanIdStr);
				
				// Ids outside 2 to 4094 are left in place, so the port keeps VLAN 1.
				if ((vlanIdInt > MAX_VLAN_ID - 1) || (vlanIdInt < MIN_VLAN_ID+1))
				{			
					continue;
				}
			} catch (NumberFormatException e) {
				continue;
			}
			
			System.out.println(" vlanIdStr " + vlanIdStr + " vlanIdInt "+ vlanIdInt);
			// Remove port from vlan
			updatedSwitchVlan = true;
			System.out.println(" msg: remove port " + portStringName + " from " + vlanIdStr);
			System.out.println(" msg: " + "/cfg/l2/vlan " + vlanIdStr + "/rem " + portStringName);
			sp.send("/cfg/l2/vlan " + vlanIdStr + "/rem " + portStringName + "\r" );		
			sp.expect("#");		
		} //while
		return updatedSwitchVlan;
	} // resetVlanCommand

	/**
	 * Sends a single removal and applies it. Returns false for a port outside 1 to 22, a failed
	 * login or an ExpectJ error.
	 */
	public boolean removeVlanFromPort(String portStringName, int vlanid,
			boolean flashSwitch) {
		boolean success = false;
		int portInt = 0;
		
		try {
			portInt = Integer.parseInt(portStringName);
			if ((MAX_PORTNUMBER < portInt) || (MIN_PORTNUMBER > portInt)) {
					return success;		
			}	
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return success;
		}
		if (login()) {
			// Remove port from vlan
			try {
				success = removeVlanCommand(portStringName,vlanid, flashSwitch);
			} catch (ExpectJException e) {
				System.err.println("Caught exception: " + e.getMessage() );
				
			}
			logout();
		}
		return success;		
		
	}
	private boolean removeVlanCommand(String portStringName, int vlanid, boolean flashSwitch)
			throws ExpectJException {
		// Remove port from vlan
		System.out.println(" msg: " + "/cfg/l2/vlan " + vlanid
				+ "/rem " + portStringName);
		sp
				.send("/cfg/l2/vlan " + vlanid + "/rem "
						+ portStringName + "\r");
		sp.expect("#");
		// The change is always applied; flashSwitch only decides whether it is also saved. This
		// also leaves the CLI.
		this.saveChangesCommand(true, flashSwitch);

		return true;
	}

    /**
     * Apply pending changes, optionally save them to flash, and exit the switch CLI.
     */
    private void saveChangesCommand(boolean applyCommand, 
    		boolean flashSwitch) throws ExpectJException {
		// Every branch ends with exit, so the session takes no further commands afterwards.
		if (applyCommand) {
			System.out.println(" msg: " + "apply");
			sp.send("apply\r");
			sp.expect("#");
			if (true == flashSwitch) {
				System.out.println(" msg: " + "save");
				// Save asks for confirmation, answered with y.
				sp.send("save\r");
				// Save ACTION: Do you want to continue [y/n]: 
				sp.expect("n]: ");
				System.out.println(" msg: " + "y");
				sp.send("y\r");
				sp.expect("#");
				System.out.println(" msg: " + "exit");
				sp.send("exit\r");
				sp.expect("-");
			} else {
				System.out.println(" msg: " + "exit");
				// Here exit is followed by a confirmation prompt, answered with y.
				sp.send("exit\r");
				sp.expect("]: ");
				System.out.println(" msg: " + "y");
				sp.send("y\r");
				sp.expect("-");
			}
		} else {
			System.out.println(" NO swtich update ");
			// No apply is sent; the method only waits for the prompt and exits, confirming with y.
			sp.expect("#");
			System.out.println(" msg: " + "exit");
			sp.send("exit\r");
			sp.expect("]: ");
			System.out.println(" msg: " + "y");
			sp.send("y\r");
			sp.expect("-");
		}

	}// saveChangesCommand

	/**
	 * Reset the entity's vlan data
	 * 
	 * @param portStringName
	 *            String
	 * @param flashSwitch
	 *            boolean
	 * @return boolean
	 */
	public boolean reset(String portStringName, boolean flashSwitch) {
		boolean success = false;
		int portInt = 0;
		
		try {
			portInt = Integer.parseInt(portStringName);
			if ((MAX_PORTNUMBER < portInt) || (MIN_PORTNUMBER > portInt)) {
					return success;		
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return success;
		}
		
		success = login();
		if (success) {
			try {
				// A port with no removable VLANs yields false, and the session is then closed
				// without apply.
				success = resetVlanCommand(portStringName);
				saveChangesCommand(success, flashSwitch);
				
			} catch (ExpectJException e) {
				e.printStackTrace();
				success = false;
			}
		}
		return success;
		
	}// reset


	/**
	 * Given a port and a vlan id, add the port to the vlan
	 * 
	 * @param portStringName
	 *            String
	 * @param vlanIDs
	 *            Vector
	 * @param flashSwitch
	 *            boolean
	 * @return boolean
	 */
	public boolean add(String portStringName, Vector vlanIDs,
			boolean flashSwitch) {
		boolean success = false;
		int portInt = 0;
		Vector<String> vlanIdList = new Vector<String>();
		
		try {
			portInt = Integer.parseInt(portStringName);
			if ((MAX_PORTNUMBER < portInt) || (MIN_PORTNUMBER > portInt)) {
					return success;		
			}			

		} catch (NumberFormatException e) {
			e.printStackTrace();
			return success;
		}
		
		//check vlan ids are valid
		Enumeration items = vlanIDs.elements();
		
		while(items.hasMoreElements()) {
			String vlanIdStr = (String)items.nextElement();
			//convert vlanid to int
			int vlanIdInt = 0;
			try 
			{
				vlanIdInt = Integer.parseInt(vlanIdStr);
				// Ids 2 to 4095 are kept in input order. Other and non-numeric entries are dropped
				// without notice.
				if ((vlanIdInt > MAX_VLAN_ID) || (vlanIdInt < MIN_VLAN_ID+1)) {			
					continue;
				}
				else { //add this valid vlan to the update list
					System.out.println(" adding this vlan " + vlanIdStr + " to port " + portStringName);
					vlanIdList.add(vlanIdStr);
				}
				
			} catch (NumberFormatException e)
			{
				continue;
			} 			
		}
		//
		if (vlanIdList.isEmpty())
		{
			// Reached when no valid VLAN remains; no connection is made.
			return success;
		}			
		
		success = login();
		if (success) {
			try {				
					// All VLANs go through one session and are applied once at the end.
					addVlanCommand(portStringName, vlanIdList);
					// Save switch changes
					saveChangesCommand(true, flashSwitch);
				
			} catch (ExpectJException e) {
				e.printStackTrace();
				success = false;
			}

		}
		return success;
		
	}// add

	/**
	 * For input ports matching entries in the switch port map, ports are reset
	 * and then added to the vlan.
	 */
	public boolean resetAddPortsToVlans(Set portVlanIDSet, boolean flashSwitch) {
		// Entries must be Map.Entry objects with a String port key and a Vector of String ids, the
		// shape SwitchNode.getPortVlanIDs() returns.
		boolean success = false;
		int portInt = 0;
		HashMap<String, Vector> validVlanMap = new HashMap<String, Vector>();
		
		Iterator itPort = portVlanIDSet.iterator();
		// for each port get a vlan list
		while (itPort.hasNext()) 
		{
			// Ports outside 1 to 22, and ports with no valid id, are left out of the work map.
			Vector<String> vlanIdList = new Vector<String>();
			Map.Entry portEntry = (Map.Entry) itPort.next();
			String portStrName = (String) portEntry.getKey();
			Vector vlanList = (Vector) portEntry.getValue();
			
			try {
				portInt = Integer.parseInt(portStrName);
				if ((MAX_PORTNUMBER < portInt) || (MIN_PORTNUMBER > portInt)) {
						continue;		
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				continue;
			}			
			
			
			//check vlan ids are valid
			Enumeration vEntry = vlanList.elements();
			
			while(vEntry.hasMoreElements()) {
				String vlanIDStr = (String)vEntry.nextElement();
				
				//convert vlanid to int
				int vlanIdInt = 0;
				try  
				{
					vlanIdInt = Integer.parseInt(vlanIDStr);
					if ((vlanIdInt > MAX_VLAN_ID) || (vlanIdInt < MIN_VLAN_ID+1)) {			
						continue;
					}
					else { 
						System.out.println("\t\t\tresetAddPortsToVlans: port: " + portStrName + " vlan: " + vlanIDStr );
						vlanIdList.add(vlanIDStr);
					}
					
				} catch (NumberFormatException e) 
				{
					continue;
				}
			}
			//
			if (vlanIdList.isEmpty())
			{
				continue;
			}
			validVlanMap.put(portStrName, vlanIdList);				
		}
		//
		if (validVlanMap.isEmpty() )
		{
			// Even with nothing to process, the method still logs in, applies and exits.
			System.err.println("NortelSwitch:  resetAddPortsToVlans: nothing to process");
		}
		// for each port in the port vlan map, remove the vlans from the port
		// then add each vlan to the port
		success = login();
		if (success) 
		{
			try {
				// For each port in map, Reset to vlan 1 and remove all other
				// assigned vlans
				
				Set portVlanSet = validVlanMap.entrySet();
				Iterator itemPort = portVlanSet.iterator();
				
				while(itemPort.hasNext()) 
				{				
					Map.Entry entry = (Map.Entry)itemPort.next();
					String  portName = (String)entry.getKey();
					Vector  vlanIDList = (Vector)entry.getValue();
					System.out.print("\t\tport: " + portName);
					
					//the reset result is not used
					resetVlanCommand(portName);
					// Each port is reset before its VLANs are added, so its earlier VLANs other
					// than 1 are replaced, not kept.
					addVlanCommand(portName, vlanIDList);					
					// An empty line gets the prompt that the next port's reset waits for.
					sp.send("\r");
				}
				// One apply covers all ports. An error on one port skips the remaining ports and
				// the apply, and the method returns false.
				saveChangesCommand(true, flashSwitch);
				
			} catch (ExpectJException e) 
			{
				e.printStackTrace();
				success = false;
			}

		}
		return success;
	}
	/**
	 * 
	 * @param portStringName
	 * @param vlanIDs
	 * @param flashSwitch
	 * @return
	 */
	public boolean resetAddPortToVlan(String portStringName, Vector vlanIDs,
			boolean flashSwitch) 
	{
		// Same checks as add(). An empty filtered list returns false without connecting.
		boolean success = false;
		int portInt = 0;
		Vector<String> vlanIdList = new Vector<String>();
		
		try {
			portInt = Integer.parseInt(portStringName);
			if ((MAX_PORTNUMBER < portInt) || (MIN_PORTNUMBER > portInt)) {
					return success;		
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return success;
		}
		
		//validate the input vlan ids
		Enumeration items = vlanIDs.elements();
		
		while(items.hasMoreElements()) {
			String vlanIdStr = (String)items.nextElement();
			//convert vlanid to int
			int vlanIdInt = 0;
			try 
			{
				vlanIdInt = Integer.parseInt(vlanIdStr);
				if ((vlanIdInt > MAX_VLAN_ID) || (vlanIdInt < MIN_VLAN_ID+1)) {			
					continue;
				}
				else { //add this valid vlan to the update list
					System.out.println("\t addAndRest: adding vlan: " + vlanIdStr + " to port: " + portStringName);
					vlanIdList.add(vlanIdStr);
				}
				
			} catch (NumberFormatException e)
			{
				continue;
			} 			
		}
		//
		if (vlanIdList.isEmpty())
		{
			return success;
		}			
		success = login();
		if (success) 
		{
			try {				
				
				//the reset result is not used
				resetVlanCommand(portStringName);
				addVlanCommand(portStringName, vlanIdList);
				// Save switch changes
				saveChangesCommand(true, flashSwitch);
			} catch (ExpectJException e) {
				e.printStackTrace();
				success = false;
			}

		}
		return success;	
	}

	@Override
	public Vector<String> getActiveVlansOfPort(String portStringName) {
		// Returns an empty list for an invalid port or a failed login, and also when an ExpectJ
		// error occurs mid-session.
		Vector<String> result = new Vector<String>();
		int portInt = 0;
		try {
			portInt = Integer.parseInt(portStringName);
			if ((MAX_PORTNUMBER < portInt) || (MIN_PORTNUMBER > portInt)) {
					return result;		
			}	
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return result;
		}		
		if (login()) 
		{
			// Read vlan configuration of port
			try {
				result = getActiveVlansCommand(portStringName);
			} catch (ExpectJException e) {
				System.err.println("Caught exception: " + e.getMessage() );
			}
			logout();
		}
		return result;		
	}

	private Vector<String> getActiveVlansCommand(String portStringName) throws ExpectJException {
		Vector<String> result = new Vector<String>(); 
		sp.expect("#");
		System.out.println("mgs :" + "/info/port " + portStringName + " \r");
		sp.send("/info/port " + portStringName + " \r");
		// The label is INT<port> for ports 1 to 14 and EXT<port - 16> for ports 17 to 22, as in
		// resetVlanCommand.
		int portInt = Integer.parseInt(portStringName);
		String portLabel = (MAX_INT_PORT >= portInt) ? "INT" + portStringName : "EXT" + (1 + (portInt - MIN_EXT_PORT));
		sp.expect(portLabel);
		sp.expect(portLabel);
		sp.expect("* =");
		String rest = sp.expect_out_buffer();
		// Every whitespace token that parses as an int is kept; the rest are dropped.
		StringTokenizer st = new StringTokenizer(rest);
		while (st.hasMoreTokens()) {
			String vlanid = st.nextToken();
			try {
				Integer.parseInt(vlanid);
				result.add(vlanid);
			} catch (NumberFormatException e) {
			}
			
		}
		// Leaves the CLI without apply, confirming with y, so reading changes nothing.
		sp.send("exit\r");
		sp.expect("]: ");
		sp.send("y\r");
		return result;
	}
}//NortelSwitch
