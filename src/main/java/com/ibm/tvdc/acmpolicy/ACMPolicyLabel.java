package com.ibm.tvdc.acmpolicy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The Class ACMPolicyLabel.
 */
public class ACMPolicyLabel 
{
	
	/** The label. */
	private String label;
	
	/** The from. */
	private String from;
	
	/** The STE types. */
	private HashSet <String>STETypes;
	
	/** The CH wall types. */
	private HashSet <String> CHWallTypes;
	
	/**
	 * Initializes a new ACM policy label.
	 * 
	 * @param label
	 *            the label
	 * @param oldlabel
	 *            the oldlabel. (upon a rename)
	 */
	private void init_object (String label, String oldlabel)
	{
		this.label = label;
		this.from = oldlabel;
		this.STETypes = new HashSet<String>();
		this.CHWallTypes = new HashSet<String>();		
	}
	
	public ACMPolicyLabel( String label, String oldlabel ) 
	{
		init_object( label, oldlabel );
	}
	
	public ACMPolicyLabel( String label, String oldlabel, String[] stes, String[] chws ) 
	{
	    init_object( label, oldlabel );
	    if( chws != null )
	        this.addCHWTypes(chws);
	    if( stes != null )
	        this.addSTETypes(stes);
	}
	
	public ACMPolicyLabel( String label, String oldlabel, Set<String> stes, Set<String> chws ) 
	{
        init_object( label, oldlabel );
        if( chws != null )
            this.addCHWTypes(chws);
        if( stes != null )
            this.addSTETypes(stes);
    }
	
	/**
	 * Gets the label.
	 * 
	 * @return the label
	 */
	public String getLabel() 
	{
		return label;
	}
	
	/**
	 * Gets the from.
	 * 
	 * @return the from
	 */
	public String getFrom()
	{
		return from;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object o )
	{
		if( this == o )
			return true;
		
		if( !(o instanceof ACMPolicyLabel) )
			return false;
		
		try 
		{	
			ACMPolicyLabel acmpl = (ACMPolicyLabel)o;
			boolean is_null1 = acmpl.from == null;
			boolean is_null2 = this.from == null;
			if( is_null1 != is_null2 )
				return false;
			
			is_null1 = acmpl.label == null;
			is_null2 = this.label == null;
			if( is_null1 != is_null2 )
				return false;			
			
			if( acmpl.from != null && !acmpl.from.equals( this.from ) )
				return false;
			
			if( acmpl.label != null && !acmpl.label.equals( this.label ) )
				return false;
		}
		catch( Exception e )
		{
			return false;
		}		
	
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		int code = 0;
		if( this.label != null )
			code = this.label.hashCode() << 1;
		if( this.from != null )
			code += this.from.hashCode() >> 1;
		
		return code;
	}
	
	/**
	 * Rename.
	 * 
	 * @param new_label
	 *            the new_label
	 */
	public void rename( String new_label ) 
	{
		this.from = this.label;
		this.label = new_label;
	}
	
	/**
	 * Adds the ste type.
	 * 
	 * @param ste_type
	 *            the ste_type
	 */
	public void addSTEType(String ste_type) 
	{
		STETypes.add(ste_type);
	}
	
	/**
	 * Adds the CH wall type.
	 * 
	 * @param chw_type
	 *            the chw_type
	 */
	public void addCHWType(String chw_type) 
	{
		CHWallTypes.add(chw_type);
	}
	
	
	/**
	 * Gets the CH wal types
	 * 
	 * @return the Set of string for the CHW types.
	 */
	public Set<String> getCHWallTypes()
	{
		return this.CHWallTypes;
	}
	
	/**
	 * Gets the STE types
	 * 
	 * @return the Set of string for the STE types.
	 */
	public Set<String> getSTETypes()
	{
		return this.STETypes;
	}
	
	public void addCHWTypes( Set<String> chws_strings )
	{
	    for( Iterator<String> iter = chws_strings.iterator(); iter.hasNext(); )
	        this.CHWallTypes.add( iter.next() );
	}

    public void addCHWTypes( String[] chws_strings )
    {
        for( int i = 0; i < chws_strings.length; i++ )
            this.CHWallTypes.add( chws_strings[i] );
    }
    
    public void addSTETypes( Set<String> stes_strings )
    {
        for( Iterator<String> iter = stes_strings.iterator(); iter.hasNext(); )
            this.STETypes.add( iter.next() );
    }

    public void addSTETypes( String[] stes_strings )
    {
        for( int i = 0; i < stes_strings.length; i++ )
            this.STETypes.add( stes_strings[i] );
    }
	
	
	
	/**
	 * Removes the ste type.
	 * 
	 * @param ste_type
	 *            the ste_type
	 */
	public void removeSTEType(String ste_type) 
	{
		this.STETypes.remove(ste_type);
	}
	
	
	/**
	 * Removes the CH wall type.
	 * 
	 * @param chw_type
	 *            the CH wall type
	 */
	public void removeCHWallType(String chw_type) 
	{
		this.CHWallTypes.remove(chw_type);
	}	
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public ACMPolicyLabel clone()
	{
		ACMPolicyLabel acmpl = new ACMPolicyLabel( this.label, this.from );
		acmpl.CHWallTypes = (HashSet<String>) this.CHWallTypes.clone();
		acmpl.STETypes    = (HashSet<String>) this.STETypes.clone();
		return acmpl;
	}
}
