package com.ibm.tvdc.control;

import com.ibm.xenapi.Session;
import com.ibm.xenapi.XSPolicy;
import com.ibm.xenapi.XenAPIException;
import com.ibm.xenapi.structures.XSPolicyLabel;
import com.ibm.xenapi.structures.XSPolicyState;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * 
 * This is a class that encapsulates Xen-specific operations.
 * The class is instantiated with the host name and port where
 * the Xend client is running.
 *
 */
public class XenVSControlInterface implements VSControlInterface 
{
	private String hostname;
	private short xend_port;	
	private String xendPassword;
	private String xendUsername;
	private String protocol;
	
    /**
     * XenVSControlInterface creates an object for controlling the xen 
     * host specified.
     * 
     * @param protocol		The protocol used to reach the xen-api.
     * @param hostname		The host name of the xen host.
     * @param xend_port		The port the xend client is running on.
     * @param xendPassword	The password for the xen-api session.
     * @param xendUsername	The user name for the xen-api session.
     */
    public XenVSControlInterface( String protocol, String hostname, short xend_port, 
    		                      String xendPassword, String xendUsername )
    {
    	this.protocol = protocol;
    	this.hostname = hostname;
    	this.xend_port = xend_port;
    	this.xendPassword = xendPassword;
    	this.xendUsername = xendUsername;
    }
	
    
	/* (non-Javadoc)
	 * @see com.ibm.tvdc.control.VSControlInterface#get_acm_policy()
	 */
	public String get_acm_policy() throws VSControlException
	{
		Session session = create_xenapi_session();
		String policy = null;
		
		try
		{
			int xs_type = XSPolicy.get_xstype(session);
			
			if(xs_type != 1)
				throw new VSControlException( "ACM Security not supported on target platform." );
			
			XSPolicyState xsps = XSPolicy.get_xspolicy(session);
			
			policy = xsps.get_repr();		
		}
		catch( XmlRpcException xrpce )
		{
			throw new VSControlException( "Could not set policy on " + this.hostname + " : " + xrpce.getMessage() );	
		}
		catch( XenAPIException xapie )
		{
			throw new VSControlException( "Could not set policy on " + this.hostname + " : " + xapie.getMessage() );
		}
		finally
		{
			try
			{
				session.close();
			}
			catch(org.apache.xmlrpc.XmlRpcException xrpce){}
			catch(com.ibm.xenapi.XenAPIException xapie){}
		}
		
		return policy;
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.tvdc.control.VSControlInterface#set_acm_policy(java.lang.String)
	 */
	public String set_acm_policy(String policy_xml) 
	throws VSControlException
	{
		String old_policy_xml = null;
		// Create an XenAPI session to the given host and port where
		// a VLE is currently running.
		Session session = create_xenapi_session();
		
		try
		{
			// We need to determine the security type to do some sanity check before
			// we attempt to load our new policy.
			int xs_type = XSPolicy.get_xstype(session);
			
			if( xs_type != 1 )
				throw new VSControlException( "ACM Security not supported on target platform." );
			
			// We need to store the current policy so that it can be reverted if there
			// was an error from the XSPolicy.set_xspolicy call.
			XSPolicyState xsps = XSPolicy.get_xspolicy(session);
			old_policy_xml = xsps.get_repr();
				
			// Force push a new policy on the system.
			System.out.println("--> Setting new policy on system.");
			
			xsps = XSPolicy.set_xspolicy(session, xs_type, policy_xml, 2, true);
			
			System.out.println("--> Done setting policy on system.");
			
			if( xsps.get_xserr().intValue() != 0 )
			{
				System.out.println("--> An error occurred setting the policy.");
				throw new VSControlException( "Setting of policy on " + this.hostname + 
						" failed with XS error code " + Math.abs(xsps.get_xserr().intValue()) );
				
			}
		}
		catch( XmlRpcException xrpce )
		{
			throw new VSControlException( "Could not set policy on " + this.hostname + " : " + xrpce.getMessage() );	
		}
		catch( XenAPIException xapie )
		{
			throw new VSControlException( "Could not set policy on " + this.hostname + " : " + xapie.getMessage() );
		}
		finally
		{
			// regardless of whether the policy was set or not, we'll logout of the XML RPC session.
			try
			{
				session.close();
			}
			catch(org.apache.xmlrpc.XmlRpcException xrpce){}
			catch(com.ibm.xenapi.XenAPIException xapie){}
		}		
		// The old policy as an XML.
		return old_policy_xml;
	}
	
    /**
     * 
     * create_xenapi_session
     * 
     * @return the new XenAPI session
     * @throws VSControlException if the session could not be created
     * 
     * The following function creates a XenAPI session to the given
     * hosts, port, and protocol.
     */
    private Session create_xenapi_session() 
        throws VSControlException
    {
        // Get a session from the URL given
        String url_string = protocol + "://" + hostname + ":" + xend_port;
        Session session = null;
        
        try 
        {
        	URL url = new URL(url_string);
            session = new Session(url, xendUsername, xendPassword);
            return session;
        }
        catch( Exception e )
        {
        	throw new VSControlException("Could not create a xen-api session with " +
                	url_string + ".");
        }
	}

    /**
     * 
     * set_resource_label
     * 
     * This function gives a label to the given resource.
     * 
     * returns old label (or maybe "" if previous label didn't exist).
     * Throws a VSControlException if there was an error. When this
     * occurs, you should make the appropriate files for cleaning up
     * resources on the VLE. Most likely, you'll want to revert back
     * to the old label...
     */
	public XSPolicyLabel set_resource_label(String resource,
			XSPolicyLabel security_label) 
	throws VSControlException
    {
		Session session = create_xenapi_session();
		XSPolicyLabel old_label = null;
		
		try
        {
    		old_label = XSPolicy.get_resource_label(session, resource);
        	XSPolicy.set_resource_label(session, resource,
        			security_label, old_label );
        }
        catch(XmlRpcException xrpce)
        {
			throw new VSControlException( "Labeling the resource " + resource + " on host " + 
	                this.hostname + " failed : " + xrpce.getMessage() );	
        }
        catch(XenAPIException xapie)
        {
			throw new VSControlException( "Labeling the resource " + resource + " on host " + 
	                this.hostname + " failed : " + xapie.getMessage() );
        }
        finally
        {
        	try
			{
				session.close();
			}
			catch(org.apache.xmlrpc.XmlRpcException xrpce){}
			catch(com.ibm.xenapi.XenAPIException xapie){}
        }
        
        return old_label;
    }

	/***
	 * Remove the label. Don't force that the label is "old" nor "new"
	 * 
	 * @param resource		The resource identifier
	 * @return				The old security label if it exists, if not, returns "".
	 * @throws VSControlException
	 */
    public XSPolicyLabel remove_resource_label( String resource )
    	throws VSControlException
    {
    	return set_resource_label( resource, new XSPolicyLabel() );
    }
    
    /**
     * 
     * This function retrieves the XSPolicyLabel for the given resource
     * 
     * @param resource The string name of the resource
     * @return The XSPolicyLabel for the resource specified
     * @throws VSControlException
     */
    public XSPolicyLabel get_resource_label( String resource )
    	throws VSControlException
    {
		Session session = create_xenapi_session();
		XSPolicyLabel old_label = null;
		
		try
        {
    		old_label = XSPolicy.get_resource_label(session, resource);
        }
        catch(XmlRpcException xrpce)
        {
			throw new VSControlException( "Labeling the resource " + resource + " on host " + 
	                this.hostname + " failed : " + xrpce.getMessage() );	
        }
        catch(XenAPIException xapie)
        {
			throw new VSControlException( "Labeling the resource " + resource + " on host " + 
	                this.hostname + " failed : " + xapie.getMessage() );
        }
        finally
        {
        	try
			{
				session.close();
			}
			catch(org.apache.xmlrpc.XmlRpcException xrpce){}
			catch(com.ibm.xenapi.XenAPIException xapie){}
        }
        
        return old_label;
    }
    
    
    /**
     * Return a map of the labels currently used for the resources.
     * @return a map which has resources names as key, and the labels as values.
     * @throws VSControlException 
     */
    public Map<String,XSPolicyLabel> get_labeled_resources() 
    	throws VSControlException
    {
		Session session = create_xenapi_session();
		Map<String,XSPolicyLabel> result = new HashMap<String,XSPolicyLabel>(); 
		try
        {
    		result = XSPolicy.get_labeled_resources( session );
        }
        catch(XmlRpcException xrpce)
        {
			throw new VSControlException( "Getting the labeled resources from host " + 
					this.hostname + " failed : " + xrpce.getMessage() );	
        }
        catch(XenAPIException xapie)
        {
			throw new VSControlException( "Getting the labeled resources from host " + 
					this.hostname + " failed : " + xapie.getMessage() );
        }
        finally
        {
        	try
			{
				session.close();
			}
			catch(org.apache.xmlrpc.XmlRpcException xrpce){}
			catch(com.ibm.xenapi.XenAPIException xapie){}
        }        
        
        // result is a map which has resources names as key, and the labels as values.
        
        return result;
    }
}
