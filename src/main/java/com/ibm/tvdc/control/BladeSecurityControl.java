package com.ibm.tvdc.control;

import com.ibm.switches.NortelSwitch;
import com.ibm.switches.SwitchControl;
import com.ibm.switches.SwitchControlFactory;
import com.ibm.tvdc.acmpolicy.ACMPolicyBuilder;
import com.ibm.tvdc.datacenter.SwitchData;
import com.ibm.tvdc.datacenter.topology.DataCenterTopology;
import com.ibm.xenapi.structures.ACMPolicyLabel;
import com.ibm.xenapi.structures.XSPolicyLabel;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

/**
 * 
 * This class encapsulates the control loop for blade security settings
 * such as the ACM policy and VLAN-label mappings.
 *
 */
public class BladeSecurityControl 
{
	private String bladename;
	private DataCenterTopology dct;
	
	public BladeSecurityControl( String bladename, DataCenterTopology dct )
	{
		this.bladename = bladename;
		this.dct = dct;
	}
	
	public BladeSecurityControl( DataCenterTopology dct, String hostname )
	{
		this.dct = dct;
		this.bladename = dct.getBladeNameByHostName(hostname);		
	}
	
	public String getBladename()
	{
		return this.bladename;
	}
	
	public DataCenterTopology getDct()
	{
		return this.dct;
	}
	
	public String getACMPolicy() throws VSControlException
	{
		String policy = null;
		VSControlInterface vsci = VSControlFactory.get_control_interface( this.dct, this.bladename );
		if( vsci != null )
		    policy = vsci.get_acm_policy();
		else
			throw new VSControlException( "Could not get control interface for virtual system on blade " + 
			        this.bladename + "." );
		
		return policy;
	}

	/**
	 * 
	 * The function addLabelToBlade sets the appropriate ACM policy on the system
	 * and labels the vlan and the blade's port on the external switch to which the blade
	 * is connected. The vlan created will become part of the network for the policy
	 * being pushed onto the system.
	 * 
	 * @param acmpb				Builder holding the policy to push.
	 * @param label				Security label
	 * @param vlan				VLAN number (1-4095) to push
	 * @param switchidx			switchidx within the topology
	 * @param flashSwitch		whether the switch configuration is saved
	 * 
	 * @throws VSControlException
	 */
	public void addLabelToBlade( ACMPolicyBuilder acmpb, 
			                     String label, 
			                     short vlan, 
			                     int switchidx,
			                     boolean flashSwitch ) throws VSControlException
	{	
	    String old_policy_xml = pushPolicyToSystem( acmpb.toString() ); 
	    
	    try
	    {	
	        // Add policy labels to a structure than can be converted into
	        // a xen-api type.
	        ACMPolicyLabel acm_label = new ACMPolicyLabel( acmpb.getPolicyName(), label );            
	        
	        if( vlan > 0 && vlan < 4096 )
	            addVlanResource( acm_label, vlan, switchidx, flashSwitch );
	    }
	    catch( VSControlException e )
	    {
	    	try
	    	{
	    	    // Re-push the original policy on the system.
	    		acmpb = new ACMPolicyBuilder( old_policy_xml );
	    		acmpb.updatePolicyHeader( acmpb.getPolicyName(), -1, -1 );
	    		pushPolicyToSystem( acmpb.toString() );
	    	}
	    	catch( Exception ee )
	    	{
	    		ee.printStackTrace();
	    	}
	    	
	        throw e;
	    }
	}	

	
    /**
     * The function delLabelFromBlade sets the appropriate ACM policy on the system
     * and removes the vlan from the blade's port on the external switch to which the blade
     * is connected. The vlan to delete is determined based on the previous mapping of
     * the security label to the vlan. This function should be used to delete vlans instead
     * of the other signature (which expects the vlan #).
     * 
     * @param acmpb             Builder holding the policy to push.
     * @param label             Security label
     * @param switchidx         switchidx within the topology
     * @param flashSwitch       whether the switch configuration is saved
     * 
     * @throws VSControlException
     */
        
    public void delLabelFromBlade( ACMPolicyBuilder acmpb, 
                                   String label, 
                                   int switchidx,
                                   boolean flashSwitch ) throws VSControlException
    {   
        XSPolicyLabel xen_api_label = new ACMPolicyLabel( acmpb.getPolicyName(), label );            
        
        // get the vlan id for the security label so we can remove this vlan
        short vlan = getVlanIDForResourceLabel( xen_api_label.toString() );
        
        delLabelFromBlade(acmpb, label, vlan, switchidx, flashSwitch);
    }

        
	/**
	 * 
	 * The function delLabelFromBlade sets the appropriate ACM policy on the system
	 * and removes the given vlan from the blade's port on the external switch to which
	 * the blade is connected.
	 * 
	 * @param acmpb				Builder holding the policy to push.
	 * @param label				Security label
	 * @param vlan				VLAN number (1-4095) to remove
	 * @param switchidx			switchidx within the topology
	 * @param flashSwitch		whether the switch configuration is saved
	 * 
	 * @throws VSControlException
	 */
		
	public void delLabelFromBlade( ACMPolicyBuilder acmpb, 
			                       String label, 
			                       short vlan, 
			                       int switchidx,
			                       boolean flashSwitch ) throws VSControlException
	{	
	    String old_policy_xml = pushPolicyToSystem( acmpb.toString() );
	    
		try
		{	
		    if( vlan > 0 && vlan < 4096 )
			    removeVlanResource( vlan, switchidx, flashSwitch );
		}
		catch( VSControlException e )
		{
		    try
		    {
		        acmpb = new ACMPolicyBuilder( old_policy_xml );
		        acmpb.updatePolicyHeader(acmpb.getPolicyName(), -1, -1);
		        pushPolicyToSystem(acmpb.toString());
		    }
		    catch( Exception ee )
		    {
		        ee.printStackTrace();
		    }
			throw e;
		}
	}
	
	/**This function will retrieve the vlan id for the given resource-label combination
	 * 
	 * 
	 * @param xen_api_label String representing the resource-security label combination
	 * 
	 * @return vlan id, -1 on error
	 */
	private short getVlanIDForResourceLabel(String xen_api_label)
	{
		short vlan = -1;
		VSControlInterface vsci = VSControlFactory.get_control_interface( this.dct, this.bladename );
		if( vsci != null )
		{
			try
			{
				Map<String,XSPolicyLabel> resmap = vsci.get_labeled_resources();
				Set<Entry<String, XSPolicyLabel>> set = resmap.entrySet();
				Iterator<Entry<String,XSPolicyLabel>> iter = set.iterator();
				while(iter.hasNext()){
					Entry<String,XSPolicyLabel> entry = iter.next();
					if(entry.getValue().equals( xen_api_label )){
						String resource = entry.getKey();
						if(resource.startsWith("vlan:"))
						{
							try
							{
								vlan = Short.parseShort( resource.substring( 5 ) );
								return vlan;
							}
							catch( NumberFormatException nfe )
							{
								return vlan;
							}
						}
					}
				}
			}
			catch( VSControlException vce )
			{
				vce.printStackTrace();
			}
		}
		
		return vlan;
	}
	
	
	/**
	 * push an acm policy to the system
	 * @param policy_xml String giving an xml for the policy
	 * @return String giving the policy that was replaced
	 * @throws VSControlException
	 */
    private String pushPolicyToSystem(String policy_xml) throws VSControlException
    {
        String old_policy_xml = null;
        VSControlInterface vsci = VSControlFactory.get_control_interface( this.dct, this.bladename );
        if( vsci != null )
            old_policy_xml = vsci.set_acm_policy( policy_xml );
        else
            throw new VSControlException( "Could not get control interface for virtual system on blade " + 
                this.bladename + "." );
        
        return old_policy_xml;
    }
	
	
	/**
	 * Add a Vlan 
	 * @param security_label		XSPolicyLabel
	 * @param vlan					Vlan number
	 * @param switchidx				switchidx within the topology
	 * @throws VSControlException	Exception if there was an error with the process.
	 */
	public void addVlanResource( XSPolicyLabel security_label, 
			                     short vlan, 
			                     int switchidx, 
			                     boolean flashSwitch  )
	    throws VSControlException
	{
		VSControlInterface vsci = VSControlFactory.get_control_interface( this.dct, this.bladename );
		if( vsci != null )
		{	
			System.out.println( vsci.get_resource_label("vlan:" + vlan ) );
			XSPolicyLabel current_label = vsci.get_resource_label("vlan:" + vlan );
			if(!security_label.equals( current_label ) )
			{
			    if( !current_label.equals("") )
			    {
			        vsci.set_resource_label( "vlan:" + vlan, new XSPolicyLabel() );
			    }
	            
				vsci.set_resource_label( "vlan:" + vlan, security_label );
	            try
	            {
	                add_vlan_to_switch( vlan, switchidx, flashSwitch );
	            }
	            catch( VSControlException vce )
	            {
	                vsci.remove_resource_label("vlan:" + vlan);
	                // the label the VLAN carried before is given back
	                if( !current_label.equals("") )
	                {
	                    vsci.set_resource_label( "vlan:" + vlan, current_label );
	                }
	                throw vce;
	            }
			}
		}
		else
			throw new VSControlException( "Could not get control interface for virtual system on blade " + 
					                      this.bladename + "." );
	}
	
	public void removeVlanResource( short vlan, 
			                        int switchidx, 
			                        boolean flashSwitch ) 
	    throws VSControlException
	{
		VSControlInterface vsci = VSControlFactory.get_control_interface( this.dct, this.bladename );
		XSPolicyLabel old_label = vsci.remove_resource_label("vlan:" + vlan );
		try
		{
			remove_vlan_from_switch( vlan, switchidx, flashSwitch );
		}
		catch( VSControlException vce )
		{
			vsci.set_resource_label( "vlan:" + vlan, old_label );
		    throw vce;
		}
	}
	
	/**
	 * 
	 * add_vlan_to_switch
	 * 
	 * This function will add the vlan to the specified port on the switch.
	 *
	 */
	private void add_vlan_to_switch( short vlan, 
			                         int switchidx, 
			                         boolean flashSwitch ) 
        throws VSControlException
	{
		boolean found = false;
		Vector < SwitchData > switches = this.dct.getBladeSwitches( this.bladename );
		int slot = this.dct.getSlotOfBlade( this.bladename );
		for(int i=0; i < switches.size(); i++)
		{	
			SwitchData sd = switches.elementAt(i);
			
			if( sd.getName().equals( "" + switchidx ) )
			{
			    if( !sd.getType().equalsIgnoreCase("nortel") )
			    {
			        throw new VSControlException( "Unsupported switch type '" + sd.getType() + "' for blade " + this.bladename + "." );
			    }
			    
				NortelSwitch ns = new NortelSwitch( sd.getIP(), 23, sd.getUsername(),
						                            sd.getPassword(), null, 10L );
		        Vector< String > vlans = new Vector< String >();
		        vlans.add( "" + vlan );
		        if( !ns.add( "" + slot, vlans, flashSwitch ) )
		        {
		        	throw new VSControlException( "Could not program the switch to add a VLAN to a port : " + sd.getIP() );	
		        }
		        found = true;
			}
		}
		
		if( !found )
		{
		    throw new VSControlException("Could not determine switch " + switchidx + 
		            " for blade " + this.bladename + ".");
		}
	}
	
	private void remove_vlan_from_switch( short vlan, int switchidx, boolean flashSwitch ) throws VSControlException
	{
		boolean found = false;
		Vector < SwitchData > switches = this.dct.getBladeSwitches( this.bladename );
		int slot = this.dct.getSlotOfBlade( this.bladename );
		for(int i=0; i < switches.size(); i++)
		{	
			SwitchData sd = switches.elementAt(i);
			
			if( sd.getName().equals( "" + switchidx ) )
			{
				SwitchControl sc = SwitchControlFactory.getSwitchControl(sd.getType(), 
				                                                         sd.getIP(), 
                                                                         (short)23, 
                                                                         sd.getUsername(),
                                                                         sd.getPassword(), 
                                                                         null, 
                                                                         10L );
				
		        if( sc == null )
		        {
		            throw new VSControlException( "Unsupported switch type '" + sd.getType() + 
		                    "' for blade " + this.bladename + "." );
		        }		        
		        
		        if( !sc.removeVlanFromPort( "" + slot, vlan, flashSwitch) )
		        {
					throw new VSControlException( "Could not program the switch to remove a VLAN from a port : " + sd.getIP() );	
		        }
				found = true;
			}
		}
		
		if( !found )
		{
            throw new VSControlException("Could not determine switch " + switchidx + 
                    " for blade " + this.bladename + ".");
		}
	}
}
