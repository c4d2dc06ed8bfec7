package com.ibm.tvdc.acmpolicy;

import com.ibm.ChineseWallType;
import com.ibm.ChineseWallTypesType;
import com.ibm.ConflictSetsType;
import com.ibm.ConflictType;
import com.ibm.DocumentRoot;
import com.ibm.FromPolicyType;
import com.ibm.ObjectLabelsType;
import com.ibm.ResourceLabelType;
import com.ibm.SecurityLabelTemplateType;
import com.ibm.SecurityPolicyDefinitionType;
import com.ibm.SimpleTypeEnforcementType;
import com.ibm.SimpleTypeEnforcementTypesType;
import com.ibm.SingleSimpleTypeEnforcementType;
import com.ibm.SubjectLabelsType;
import com.ibm.VirtualMachineLabelType;
import com.ibm.util.IbmResourceUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Build ACM policy from an input XML, settable parameters, or a mixture of both.
 * Example:
 * 		1.) create object from XML
 * 		2.) add resource label
 *      3.) rename this resource label (in the object)
 *      4.) output modified policy (now includes the added resource label)
 */
public class ACMPolicyBuilder {
	
	// STE Types, CHW types, VM labels, resource labels
	private Set<String> steTypes = null;
	private Set<String> chwallTypes = null;
	private Set<ACMPolicyLabel> vmLabels = null;
	private Set<ACMPolicyLabel> resourceLabels = null;
			
	// conflict sets only have CHW types
	private Map<String,Set<String>> virtualConflictsets = null;
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// VARIABLES THAT ARE FIXED IN THE POLICY HEADER
	
	private String policy_name = null;
	private int major;
	private int minor;
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// VARIABLES FOR AN OLD PREVIOUS POLICY
	// Optional, only used to generate the FromPolicy XML element
	private String old_policy_name = null;
	/**
	 * -1 means "no previous policy"; toString writes FromPolicy only when neither part is -1.
	 */
	private int old_major = -1;
	private int old_minor = -1;
	
	public static final String ACMPOLICY_SYSTEMMANAGEMENT = "SystemManagement";
	
	// helper functions
	private void initialize() {
		steTypes = new HashSet<String>();
		chwallTypes = new HashSet<String>();
		vmLabels = new HashSet<ACMPolicyLabel>();
		resourceLabels = new HashSet<ACMPolicyLabel>();
		virtualConflictsets = new HashMap<String,Set<String>>();
	}
	
	/**
	 * New empty policy
	 */
	public ACMPolicyBuilder( String policy_name, int major, int minor ) {
		
		// Init data structures
		initialize();
		
		this.policy_name = policy_name;
		// Negative version numbers are stored as their absolute value, so -2 becomes 2.
		this.major = Math.abs(major);
		this.minor = Math.abs(minor);
	}
	
	/**
	 * Initialize from an input XML.
	 */
	public ACMPolicyBuilder( String policy_xml ) throws Exception {
		
		// Init data structures
		initialize();
		
		// Encoded with the platform default charset before parsing.
		InputStream istream = new ByteArrayInputStream(policy_xml.getBytes());
		DocumentRoot docroot = IbmResourceUtil.getInstance().load(istream);
		SecurityPolicyDefinitionType spdt = docroot.getSecurityPolicyDefinition();
		
		// Get the header from the security policy definition
		this.policy_name = spdt.getPolicyHeader().getPolicyName();
		
		// Get the policy version major and minor numbers
		String version;
		String[] q;
		version = spdt.getPolicyHeader().getVersion();
		// Only a two-part version fills in minor. "3" and "1.2.3" both give minor 0, and a
		// non-numeric part throws NumberFormatException.
		q = version.split("\\.");
		this.major = Math.abs(Integer.parseInt(q[0]));
		if ( q.length == 2 ) {
			this.minor = Math.abs(Integer.parseInt(q[1]));
		}
		else {
			this.minor = 0;
		}
		
		// Get information in the FromPolicy
		FromPolicyType frompolicy = spdt.getPolicyHeader().getFromPolicy();
		if ( frompolicy != null ) {
			this.old_policy_name = frompolicy.getPolicyName();
			version = frompolicy.getVersion();
			q = version.split("\\.");
			// Unlike the current version, these values are not made non-negative. A -1 here would
			// suppress the FromPolicy block in toString.
			this.old_major = Integer.parseInt(q[0]);
			if ( q.length == 2 ) {
				this.old_minor = Integer.parseInt(q[1]);
			}
			else {
				this.old_minor = 0;
			}
		}
		
		// STE Types
		SimpleTypeEnforcementType stet = spdt.getSimpleTypeEnforcement();
		SimpleTypeEnforcementTypesType stett = stet.getSimpleTypeEnforcementTypes();
		List typeList = stett.getType_();
		Iterator iter = typeList.iterator();
		while ( iter.hasNext() ) {
			String t = (String) iter.next();
			addSTEType( t );
		}
		
		// CHW types
		ChineseWallType cwt = spdt.getChineseWall();
		ChineseWallTypesType cwtt = cwt.getChineseWallTypes();
		typeList = cwtt.getType_();
		iter = typeList.iterator();
		while ( iter.hasNext() ) {
			String t = (String) iter.next();
			addChwallType( t );
		}
		
		// virtual conflict sets (some may be null)
		ConflictSetsType cst = cwt.getConflictSets();
		if ( cst != null ) {
			List conflictList = cst.getConflict();
			iter = conflictList.iterator();
			while ( iter.hasNext() ) {
				ConflictType ct = (ConflictType) iter.next();
				typeList = ct.getType_();
				
				Set<String> chws_strings = new HashSet<String>();
				Iterator iter2 = typeList.iterator();
				while ( iter2.hasNext() ) {
					String t = (String) iter2.next();
					chws_strings.add(t);
				}
				
				this.addConflictSet(ct.getName(), chws_strings);
			}
		}
		
		// VM labels
		SecurityLabelTemplateType sltt = docroot.getSecurityPolicyDefinition().getSecurityLabelTemplate();
		SubjectLabelsType slt = sltt.getSubjectLabels();
		List vmlabels = slt.getVirtualMachineLabel();
		iter = vmlabels.iterator();
		while ( iter.hasNext() ) {
			VirtualMachineLabelType vmlt = (VirtualMachineLabelType) iter.next();
			ACMPolicyLabel acmpl = new ACMPolicyLabel(vmlt.getName().getValue(),vmlt.getName().getFrom());
			
			// STE types used by this label
			List stes = vmlt.getSimpleTypeEnforcementTypes();
			Set<String> stes_strings = new HashSet<String>();
			Iterator iter2 = stes.iterator();
			while ( iter2.hasNext() ) {
				stett = (SimpleTypeEnforcementTypesType) iter2.next();
				typeList = stett.getType_();
				Iterator iter3 = typeList.iterator();
				while ( iter3.hasNext() ) {
					String t = (String) iter3.next();
					stes_strings.add(t);
				}
			}
			
			// CHW types used by this label (but usually empty)
			List chws = vmlt.getChineseWallTypes();
			Set<String> chws_strings = new HashSet<String>();
			iter2 = chws.iterator();
			while ( iter2.hasNext() ) {
				ChineseWallTypesType chwtt = (ChineseWallTypesType) iter2.next();
				typeList = chwtt.getType_();
				Iterator iter3 = typeList.iterator();
				while ( iter3.hasNext() ) {
					String t = (String) iter3.next();
					chws_strings.add(t);
				}
			}
			
			// The types must be on the label before addVMLabel, because addVMLabel copies them
			// into the global type sets only at the moment the label is added.
			acmpl.addCHWTypes(chws_strings);
			acmpl.addSTETypes(stes_strings);
			
			// A duplicate VM label name in the input throws, and the whole construction fails.
			this.addVMLabel(acmpl);
		}
		
		// Resource labels
		ObjectLabelsType olt = sltt.getObjectLabels();
		List reslabels = olt.getResourceLabel();
		iter = reslabels.iterator();
		while ( iter.hasNext() ) {
			ResourceLabelType rlt = (ResourceLabelType) iter.next();
			ACMPolicyLabel acmpl = new ACMPolicyLabel(rlt.getName().getValue(),rlt.getName().getFrom());
			
			SingleSimpleTypeEnforcementType sstet = rlt.getSimpleTypeEnforcementTypes();
			acmpl.addSTEType(sstet.getType_());
			
			this.addResourceLabel(acmpl);
		}

	}
	
	public String getPolicyName() {
		return this.policy_name;
	}

	public int getMinor() {
		return this.minor;
	}

	public int getMajor() {
		return this.major;
	}
	
	public String getVersion() {
		return this.major + "." + this.minor;
	}
	
	// when generating XML, we can include the previous ACMPolicy data in a FromPolicy XML block
	public void setFromHeader( String policyname, int major, int minor ) {
		this.old_policy_name = policyname;
		this.old_major = major;
		this.old_minor = minor;
	}

	public String getOldPolicyName() {
		return this.old_policy_name;
	}

	public int getOldMinor() {
		return this.old_minor;
	}

	public int getOldMajor() {
		return this.old_major;
	}
	
	public String getOldVersion() {
		return this.old_major + "." + this.old_minor;
	}
	
	/**
	 * The current name and version become the FromPolicy values before anything changes, except
	 * that a policy named DEFAULT never becomes the previous name. Passing -1 for major or minor
	 * means "pick it automatically". Major only ever rises: a value at or below the current major
	 * is ignored. Minor is taken as given only if major changed or the value exceeds the old
	 * minor; otherwise it is the old minor plus one. Starting at 2.3: (null,-1,-1) gives 2.4,
	 * (null,2,1) gives 2.4, (null,3,0) gives 3.0, (null,1,7) gives 2.7. In each case FromPolicy
	 * becomes 2.3.
	 */
	public void updatePolicyHeader( String new_policyname, int major, int minor ) {
		// old policyname/version updated based on input/current
		if ( this.policy_name.equals("DEFAULT") ) {
			// a DEFAULT policy is not recorded as the previous policy
		}
		else {
			this.old_policy_name = this.policy_name;
		}
		this.old_major = this.major;
		this.old_minor = this.minor;
		
		// what can the new policy name be?
		if ( new_policyname != null ) {
			this.policy_name = new_policyname;
		}
		
		// major ordering
		if ( major != -1 ) {
			if ( major > this.major ) {
				this.major = major;
			}
		}
		
		// minor ordering
		if ( minor != -1 ) {
			// old_major was set to the pre-update major above, so this tests whether the major
			// actually changed.
			if ( this.major == this.old_major ) {
				if ( minor > this.old_minor ) {
					this.minor = minor;
				}
				else {
					this.minor += 1;
				}
			}
			else {
				this.minor = minor;
			}
		}
		else {
			this.minor += 1;
			// check if we over-ran the minor
			if ( this.minor == 0 ) {
				this.major += 1;
			}
		}

	}
	
	// USER SPACE TYPE MANAGEMENT
	// TODO This should change to an ACMPoliclyLabel approach
	
	public boolean hasSTEType( String type ) {
		return this.steTypes.contains(type);
	}
	
	public boolean hasChwallType( String type ) {
		return this.chwallTypes.contains(type);
	}
	
	// DONT CALL THIS DIRECTLY -- add labels 
	public void addSTEType( String type ) {
		this.steTypes.add( type );
	}
	
	public String[] getSTETypesAsArray() {
		String[] res = new String[steTypes.size()];
		(new HashSet<String>(steTypes)).toArray(res);
		return res;
	}
	
	public Set<String> getSTETypes() {
		return new HashSet<String>(steTypes);
	}
	
	// used to enumerate all the CHW types
	public void addChwallType( String type ) {
		this.chwallTypes.add( type );
	}
	
	public Set<String> getChwallTypes() {
		return new HashSet<String>(chwallTypes);
	}
	
	public String[] getChwallTypesAsArray() {
		String[] res = new String[chwallTypes.size()];
		chwallTypes.toArray(res);
		return res;
	}
	
	// populate STE and CHW with the given type
	public void addType( String type ) {
		addChwallType(type);
		addSTEType(type);
	}
	
	// virtual machine label management
	public void addVMLabel( ACMPolicyLabel label ) throws ACMPolicyBuilderException {
		if ( !hasLabelWithName(vmLabels,label.getLabel()) ) {
			vmLabels.add( label );
			addSTETypes(label.getSTETypes());
			addChwallTypes(label.getCHWallTypes());
		}
		else {
			throw new ACMPolicyBuilderException("A VM label with this name already exists in the policy.");
		}
		
	}
	
	// adds a VM label and a resource label with the given name, each using a type of the same name
	public void simpleAddLabel( String label ) throws ACMPolicyBuilderException {
		ACMPolicyLabel vm_acmpl = new ACMPolicyLabel( label, null, new String[]{label}, new String[]{label} );
		addVMLabel(vm_acmpl);
		
		try {
			ACMPolicyLabel res_acmpl = new ACMPolicyLabel( label, null, new String[]{label}, null );
			addResourceLabel(res_acmpl);
		}
		catch (ACMPolicyBuilderException e) {
		}
	}
	
	// removes the labels with the given name and the types of the same name
	public void simpleRemoveLabel( String label ) throws ACMPolicyBuilderException {
		removeLabel(label);
		removeCHWallType(label);
		removeSTEType(label);
	}
	
	// helper functions for label manipulation
	private boolean hasLabelWithName( Set<ACMPolicyLabel> labels, String label_name ) {
		boolean found = false;
		Iterator<ACMPolicyLabel> iter = labels.iterator();
		while ( iter.hasNext() ) {
			ACMPolicyLabel acmpl = iter.next();
			// Throws NullPointerException when label_name is null.
			if ( label_name.equals( acmpl.getLabel() ) ) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	// helper function : no exception checking, no consistency updates
	private void addChwallTypes( Set<String> types ) {
		Iterator<String> iter = types.iterator();
		while ( iter.hasNext() ) {
			chwallTypes.add(iter.next());
		}
	}
	
	// helper function : no exception checking, no consistency updates
	private void addSTETypes( Set<String> types ) {
		Iterator<String> iter = types.iterator();
		while ( iter.hasNext() ) {
			steTypes.add(iter.next());
		}
	}
	
	// label is uniquely identified by name
	public void renameVMLabel( String new_label, String cur_label ) {
		Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
		while ( iter.hasNext() ) {
			ACMPolicyLabel acmpl = iter.next();
			if ( acmpl.getLabel().equals(cur_label) ) {
				acmpl.rename(new_label);
				break;
			}
		}
	}

	public void addResourceLabel( ACMPolicyLabel label ) throws ACMPolicyBuilderException {
		// check - if we are adding a resource label, it cannot have CHW types
		Set<String> s = label.getCHWallTypes();
		// Both a null type set and an empty one pass this check.
		if ( s != null && s.size() > 0 ) {
			throw new ACMPolicyBuilderException("A resource label may not have Chinese Wall types.");
		}
		
		// check - a resource label may have at most one simple type enforcement type
		s = label.getSTETypes();
		if ( s != null && s.size() > 1 ) {
			throw new ACMPolicyBuilderException("A resource label may not have more than one Simple Type Enforcement type.");
		}
		
		if ( !hasLabelWithName(resourceLabels,label.getLabel()) ) {
			resourceLabels.add( label );
		}
		else {
			throw new ACMPolicyBuilderException("A resource label with this name already exists in the policy.");
		}
	}
	
	public void removeResourceLabel( String label ) {
		Iterator<ACMPolicyLabel> iter = resourceLabels.iterator();
		while ( iter.hasNext() ) {
			ACMPolicyLabel acmpl = iter.next();
			if ( acmpl.getLabel().equals(label) ) {
				// Break right after removing, because advancing an iterator over a set that was
				// changed outside it throws ConcurrentModificationException.
				resourceLabels.remove(acmpl);
				break;
			}
		}
	}

	// label is uniquely identified by name
	public void renameResourceLabel( String new_label, String cur_label ) {
		Iterator<ACMPolicyLabel> iter = resourceLabels.iterator();
		while ( iter.hasNext() ) {
			ACMPolicyLabel acmpl = iter.next();
			if ( acmpl.getLabel().equals(cur_label) ) {
				acmpl.rename(new_label);
				break;
			}
		}
	}
	
	// CONFLICT SET SPACE TYPE MANAGEMENT
	
	public void addConflictSet( String name, Set<String> chwtypes ) {
		// The given set is stored by reference and replaces any set of the same name. Later
		// changes through addTypesToConflictSet or type removal therefore show up in the caller's
		// set too.
		virtualConflictsets.put(name, chwtypes);
		
		// all CHW types are added to the chwall types
		Iterator<String> iter = chwtypes.iterator();
		while ( iter.hasNext() ) {
			addChwallType(iter.next());
		}
	}
	
	/**
	 * Returns the stored set itself, not a copy, or null if no set has this name.
	 */
	public Set<String> getConflictSetByName( String name ) {
		return virtualConflictsets.get(name);
	}
	
	// TODO note that failure could be silent
	public void addTypesToConflictSet( String name, String[] types ) {
		Set<String> s = virtualConflictsets.get(name);
		if ( s != null ) {
			for ( int i = 0; i < types.length; i++ ) {
				if ( !s.contains(types[i]) ) {
					s.add(types[i]);
				}
			}
		}
	}

	// QUERIES about TYPES and LABELS
	// - is STE type X used by any label
	// - is CHW type X used by any label
	// - is CHW type X used by any conflict set
	
	public boolean isSTETypeUsedByLabel( String stetype ) {
		
		boolean rc = false;
		
		if ( isSTETypeUsedByLabels(vmLabels,stetype) || isSTETypeUsedByLabels(resourceLabels,stetype) ) {
			rc = true;
		}
		
		return rc;
	}
	
	public boolean isSTETypeUsedByLabels( Set<ACMPolicyLabel> labels, String stetype ) {
		boolean rc = false;
		
		Iterator<ACMPolicyLabel> iter = labels.iterator();
		while ( iter.hasNext() ) { 
			ACMPolicyLabel acmpl = iter.next();
			Set<String> stes = acmpl.getSTETypes();
			// Labels may return null type sets, so null counts as "not used".
			if ( stes != null && stes.contains(stetype) ) {
				rc = true;
				break;
			}
		}
		
		return rc;
	}
	
	public boolean isCHWallTypeUsedByLabel( String chwtype ) {
		
		boolean rc = false;
		
		if ( isCHWallTypeUsedByLabels(vmLabels,chwtype) || isCHWallTypeUsedByLabels(resourceLabels,chwtype) ) {
			rc = true;
		}
		
		return rc;
	}
	
	public boolean isCHWallTypeUsedByLabels( Set<ACMPolicyLabel> labels, String chwtype ) {
		boolean rc = false;
		
		Iterator<ACMPolicyLabel> iter = labels.iterator();
		while ( iter.hasNext() ) {
			ACMPolicyLabel acmpl = iter.next();
			Set<String> chws = acmpl.getCHWallTypes();
			if ( chws != null && chws.contains(chwtype) ) {
				rc = true;
				break;
			}
		}
		
		return rc;
	}
	
	// REMOVAL of types, labels, conflict sets
	
	public void removeSTEType( String stetype ) throws ACMPolicyBuilderException {
		if ( !isSTETypeUsedByLabel(stetype) ) {
			steTypes.remove(stetype);
		}
		else {
			throw new ACMPolicyBuilderException("Simple Type Enforcement type is in use by a label");
		}
	}
	
	/**
	 * Any VM or resource label left with no STE types is dropped completely. Labels themselves are
	 * not checked first.
	 */
	public void removeForceSTEType( String stetype ) {
		
		// remove types from VM labels
		Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
		while ( iter.hasNext() ) { 
			ACMPolicyLabel acmpl = iter.next();
			acmpl.removeSTEType(stetype);
			
			// remove acmpl if it has no more types
			if ( acmpl.getSTETypes().size() == 0 ) 
				iter.remove();
		}
		
		// remove types from resource labels
		Iterator<ACMPolicyLabel> iter1 = resourceLabels.iterator();
		while ( iter1.hasNext() ) { 
			ACMPolicyLabel acmpl = iter1.next();
			acmpl.removeSTEType(stetype);
			
			// remove acmpl if it has no more types
			if ( acmpl.getSTETypes().size() == 0 ) 
				iter1.remove();
		}
		
		// finally remove the type itself
		steTypes.remove(stetype);	
	}
	
	// Use the iterator from the global STE type list to order the traversal
	private void removeSTEType( Iterator<String> iter ) throws ACMPolicyBuilderException {
		String stetype = iter.next();
		if ( !isSTETypeUsedByLabel(stetype) ) {
			iter.remove();
		}
		else {
			throw new ACMPolicyBuilderException("Simple Type Enforcement type is in use by a label");
		}
	}
	
	/**
	 * Labels are kept even if this leaves them with no Chinese Wall types. A conflict set left
	 * with one type or none is dropped.
	 */
	public void removeForceCHWallType( String chwall_type ) {
		
		// remove CHW types from VM labels
		Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
		while ( iter.hasNext() ) { 
			ACMPolicyLabel acmpl = iter.next();
			acmpl.removeCHWallType(chwall_type);
		}
		
		// remove CHW types from resource labels
		Iterator<ACMPolicyLabel> iter1 = resourceLabels.iterator();
		while ( iter1.hasNext() ) { 
			ACMPolicyLabel acmpl = iter1.next();
			acmpl.removeCHWallType(chwall_type);
		}
		
		// remove CHW types from conflict sets (and then remove the conflict set if needed)
		Set<Map.Entry<String, Set<String>>> set = virtualConflictsets.entrySet();
		Iterator<Map.Entry<String, Set<String>>> iter2 = set.iterator();
		while ( iter2.hasNext() ) {
			Map.Entry<String, Set<String>> entry = iter2.next();
			
			Set<String> chws = entry.getValue();
			chws.remove(chwall_type);
			if ( chws.size() <= 1 ) 
				iter2.remove();
		}
		
		// finally get rid of the conflict type itself
		chwallTypes.remove(chwall_type);	}
	
	public void removeCHWallType( String chwalltype ) throws ACMPolicyBuilderException {
		
		// Only labels are checked here. Conflict sets that use the type are shrunk or dropped
		// rather than blocking the removal.
		if ( !isCHWallTypeUsedByLabel(chwalltype) ) {
			
			// remove the conflictset if it only contains this type or the list is now of size 2 (cannot be of size 1)
			// remove the chwall type if present from the conflict sets
			removeCHWallTypeFromConflictSets(chwalltype);
			
			chwallTypes.remove(chwalltype);
		}
		else {
			throw new ACMPolicyBuilderException("Chinese Wall type is in use by a label or conflict set");
		}
		
	}
	
	// remove the conflictset if it only contains this type or the list is now of size 2 (cannot be of size 1)
	// remove the chwall type if present from the conflict sets
	private void removeCHWallTypeFromConflictSets( String chwalltype ) {
		
		Set<Map.Entry<String, Set<String>>> entries = virtualConflictsets.entrySet();
		Iterator<Map.Entry<String, Set<String>>> iter = entries.iterator();
		while ( iter.hasNext() ) {
			Map.Entry<String, Set<String>> entry = iter.next();
			Set<String> types = entry.getValue();
			if ( types.contains(chwalltype) ) {
				// The test is on the size before removal, so the set would keep at most one type.
				// {A,B} minus A drops the whole set; {A,B,C} minus A leaves {B,C}.
				if ( types.size() <= 2 ) { 
					iter.remove();
				}
				else {
					types.remove(chwalltype);
				}
			}
		}
	}
	
	// use shared iterator on this
	private void removeCHWallType( Iterator<String> iter ) throws ACMPolicyBuilderException {
		String chwalltype = iter.next();
		if ( !isCHWallTypeUsedByLabel(chwalltype) ) {
			
			removeCHWallTypeFromConflictSets(chwalltype);
			iter.remove();  // the global CHW list
		}
		else {
			throw new ACMPolicyBuilderException("Chinese Wall type is in use by a label or conflict set");
		}
	}
	
	public boolean isCHWallTypeUsedByConflictset( String chwtype ) {
		boolean rc = false;
		
		Set<Map.Entry<String, Set<String>>> s = virtualConflictsets.entrySet();
		Iterator<Map.Entry<String, Set<String>>> iter = s.iterator();
		while ( iter.hasNext() ) {
			Map.Entry<String, Set<String>> e = iter.next();
			Set<String> set = e.getValue();
			if ( set.contains(chwtype) ) {
				rc = true;
				break;
			}
		}
		
		return rc;
	}
	
	// Label removal (remove name from VM and resource label spaces)
	
	public void removeVMLabel( String label ) {
		Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
		while ( iter.hasNext() ) {
			ACMPolicyLabel acmpl = iter.next();
			if ( acmpl.getLabel().equals(label) ) {
				// Break right after removing, because advancing an iterator over a set that was
				// changed outside it throws ConcurrentModificationException.
				vmLabels.remove(acmpl);
				break;
			}
		}
	}
	
	public void removeLabel( String label ) {
		// remove a specific label from the resource label space
		removeResourceLabel(label);
		
		// remove a specific label from the label space
		removeVMLabel(label);		
	}
	
	// cleanup -- remove Simple Type Enforcement and Chinese Wall types that are no longer in use
	public void cleanupTypes(  ) {
		
		// STE types
		Iterator<String> iter = steTypes.iterator();
		while ( iter.hasNext() ) {
			// only remove if it is safe to remove
			try {
				removeSTEType(iter);  // must use iter here rather than calling removeSTEType
			}
			catch (ACMPolicyBuilderException e ) { }
		}
		
		// CHW types
		Iterator<String> iter1 = chwallTypes.iterator();
		while ( iter1.hasNext() ) {
			// only remove if it is safe to remove
			try {
				removeCHWallType(iter1); // must use iter here rather than calling removeCHWallType
			}
			catch (ACMPolicyBuilderException e ) { }
		}
	}
	
	public ACMPolicyLabel getVMLabel( String labelname ) {
		ACMPolicyLabel acmpl = null;
		
		Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
		while ( iter.hasNext() ) {
			// acmpl holds the last label examined, so it is reset on each miss. The method returns
			// null when no label matches.
			acmpl = iter.next();
			if ( acmpl.getLabel().equals(labelname) ) {
				break;
			}
			else {
				acmpl = null;
			}
		}

		return acmpl;
	}

	public ACMPolicyLabel getResourceLabel( String labelname ) {
		ACMPolicyLabel acmpl = null;
		
		Iterator<ACMPolicyLabel> iter = resourceLabels.iterator();
		while ( iter.hasNext() ) {
			acmpl = iter.next();
			if ( acmpl.getLabel().equals(labelname) ) {
				break;
			}
			else {
				acmpl = null;
			}
		}

		return acmpl;
	}
	
	private static final String ACMPOLICY_UNLABELED = "__UNLABELED__";
	
	/**
	 * Add '__UNLABELED__' to UNLABELED domains 
	 */
	public void enableUnlabeledDomains() {
		// Add <STE>__UNLABELED__</STE> to the STE list
		this.addSTEType( ACMPOLICY_UNLABELED );
		
		// Add <CHW>__UNLABELED__</CHW> to the CHW list
		this.addChwallType( ACMPOLICY_UNLABELED ); 
		
		// Add <Type>__UNLABELED__</Type> to the SystemManagement label
		ACMPolicyLabel acmpl = this.getVMLabel( ACMPOLICY_SYSTEMMANAGEMENT );
		if ( acmpl != null ) {
			acmpl.addSTEType( ACMPOLICY_UNLABELED );
		}
	}
	
	/**
	 * The 'SystemManagement' label definition is required by the ACMPolicy standard, but not created by the builder.
	 * This method should be called right before toString to handle the 'SystemManagement' label.
	 * So, whenever a policy is created or generated, that label is updated to be consistent.
	 */
	public void updateSystemManagementLabel() {
	
		// get the SystemManagement label if it exists
		ACMPolicyLabel acmpl = getVMLabel( ACMPOLICY_SYSTEMMANAGEMENT );
		if ( acmpl == null ) {
			acmpl = new ACMPolicyLabel( ACMPOLICY_SYSTEMMANAGEMENT, null );
			try {
				// Cannot hit a duplicate, because the label was just found to be absent.
				this.addVMLabel(acmpl);
			}
			catch ( ACMPolicyBuilderException e ) {	}
		}
		acmpl.addSTETypes(this.getSTETypes());	// add all STE types to the label
				
		// Add all the STE and CHW SystemManagement types to the label 
		acmpl.addSTEType( ACMPOLICY_SYSTEMMANAGEMENT );
		acmpl.addCHWType( ACMPOLICY_SYSTEMMANAGEMENT );
		
		// get the SystemManagement resource label if it exists
		acmpl = getResourceLabel( ACMPOLICY_SYSTEMMANAGEMENT );
		if ( acmpl == null ) {
			acmpl = new ACMPolicyLabel( ACMPOLICY_SYSTEMMANAGEMENT, null );
			try {
				this.addResourceLabel(acmpl);
			}
			catch ( ACMPolicyBuilderException e ) {	}
		}
		
		// create per-label resource label
		acmpl.addSTEType( ACMPOLICY_SYSTEMMANAGEMENT );  // ENFORCING per label, NOT per type
	}
	
	
	public Set<String> getVMLabelNames() {
		HashSet<String> result = new HashSet<String>();
		
		Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
		while ( iter.hasNext() ) {
			ACMPolicyLabel acmpl = iter.next();
			result.add(acmpl.getLabel());
		}

		return result;
	}
	
	// toString returns an XML, do a consistency update on the STE and CHW type lists with respect to the current labels and conflict sets
	public String toString() {
		
		// Must run first so that every type referenced by a label or conflict set appears in the
		// type lists. It only adds types and never removes them.
		doConsistencyUpdate();
		
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" ?>\n");
		sb.append("<SecurityPolicyDefinition xmlns=\"http://www.ibm.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ibm.com ../../security_policy.xsd\" >\n");
		sb.append("  <PolicyHeader>\n");
		sb.append("    <PolicyName>" + escapeXML(this.policy_name) + "</PolicyName>\n");
		// The current time is written, so two calls never produce identical output.
		sb.append("    <Date>" + (new Date()).toString() + "</Date>\n");
		sb.append("    <Version>" + this.major + "." + this.minor + "</Version>\n");
		
		// FromPolicy is written only when an old name is set and neither old version part is -1.
		if ( this.old_policy_name != null && old_major != -1 && old_minor != -1 ) {
			sb.append("    <FromPolicy>\n");
			sb.append("      <PolicyName>" + escapeXML(this.old_policy_name) + "</PolicyName>\n");
			sb.append("      <Version>" + this.old_major + "." + this.old_minor + "</Version>\n");
			sb.append("    </FromPolicy>\n");
		}
		
		sb.append("  </PolicyHeader>\n");
		sb.append("  <SimpleTypeEnforcement>\n");
		sb.append("    <SimpleTypeEnforcementTypes>\n");
		sb.append( typesToXML( "      ", steTypes ) );
		sb.append("    </SimpleTypeEnforcementTypes>\n");
		sb.append("  </SimpleTypeEnforcement>\n");
		
		// With no Chinese Wall types, the ChineseWall block is left out, and its conflict sets
		// with it. The SimpleTypeEnforcement block is always written, even when empty.
		if ( chwallTypes.size() > 0 ) {
			sb.append("  <ChineseWall>\n");
			sb.append("    <ChineseWallTypes>\n");
			sb.append( typesToXML( "      ", chwallTypes ) );
			sb.append("    </ChineseWallTypes>\n");
			
			if ( virtualConflictsets.size() > 0 ) {
				sb.append("    <ConflictSets>\n");
				
				Set<Map.Entry<String, Set<String>>> s = virtualConflictsets.entrySet();
				Iterator<Map.Entry<String, Set<String>>> iter = s.iterator();
				// Entries come out in HashMap iteration order, so conflict sets and types may
				// appear in any order.
				while ( iter.hasNext() ) {
					Map.Entry<String, Set<String>> entry = iter.next();
					sb.append("      <Conflict name=\"" + escapeXML(entry.getKey()) + "\">\n");
					sb.append( typesToXML( "        ", entry.getValue() ) );
					sb.append("      </Conflict>\n");
				}
				sb.append("    </ConflictSets>\n");
			}
			
			sb.append("  </ChineseWall>\n");
		}
		
		sb.append("  <SecurityLabelTemplate>\n");
		sb.append("    <SubjectLabels bootstrap=\"SystemManagement\">\n");
		if ( vmLabels.size() > 0 ) {
			Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
			while ( iter.hasNext() ) {
				sb.append("      <VirtualMachineLabel>\n");
				ACMPolicyLabel acmpl = iter.next();
				
				String from = acmpl.getFrom();
				if ( from != null ) {
					sb.append("        <Name from=\"" + escapeXML(from) + "\">" + escapeXML(acmpl.getLabel()) + "</Name>\n");
				}
				else {
					sb.append("        <Name>" + escapeXML(acmpl.getLabel()) + "</Name>\n");
				}
				
				sb.append("        <SimpleTypeEnforcementTypes>\n");
				sb.append( typesToXML( "          ", acmpl.getSTETypes() ) );
				sb.append("        </SimpleTypeEnforcementTypes>\n");
				
				// might just be empty here
				Set<String> chws = acmpl.getCHWallTypes();
				if ( chws.size() > 0 ) {
					sb.append("        <ChineseWallTypes>\n");
					sb.append( typesToXML( "          ", chws ) );
					sb.append("        </ChineseWallTypes>\n");
				}
				
				sb.append("      </VirtualMachineLabel>\n");
			}
		}
		sb.append("    </SubjectLabels>\n");
		
		if ( resourceLabels.size() > 0 ) {
			sb.append("    <ObjectLabels>\n");
			Iterator<ACMPolicyLabel> iter = resourceLabels.iterator();
			while ( iter.hasNext() ) {
				sb.append("      <ResourceLabel>\n");
				ACMPolicyLabel acmpl = iter.next();
				
				String from = acmpl.getFrom();
				if ( from != null ) {
					sb.append("        <Name from=\"" + escapeXML(from) + "\">" + escapeXML(acmpl.getLabel()) + "</Name>\n");
				}
				else {
					sb.append("        <Name>" + escapeXML(acmpl.getLabel()) + "</Name>\n");
				}
				
				sb.append("        <SimpleTypeEnforcementTypes>\n");
				sb.append( typesToXML( "          ", acmpl.getSTETypes() ) );
				sb.append("        </SimpleTypeEnforcementTypes>\n");
				
				sb.append("      </ResourceLabel>\n");
			}
			sb.append("    </ObjectLabels>\n");
		}
		
		sb.append("  </SecurityLabelTemplate>\n");
		sb.append("</SecurityPolicyDefinition>\n");
		
		return sb.toString();
	}
	
	// add all STE types used by any label
	// add all CHW types used by any label or conflictset
	private void doConsistencyUpdate() {
		
		// vm labels
		Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
		while ( iter.hasNext() ) {
			ACMPolicyLabel acmpl = iter.next();
			addSTETypes(acmpl.getSTETypes());
			addChwallTypes(acmpl.getCHWallTypes());
		}
		
		// res labels
		Iterator<ACMPolicyLabel> iter1 = resourceLabels.iterator();
		while ( iter1.hasNext() ) {
			ACMPolicyLabel acmpl = iter1.next();
			addSTETypes(acmpl.getSTETypes());
			addChwallTypes(acmpl.getCHWallTypes());
		}
		
		// conflict sets
		Set<Map.Entry<String, Set<String>>> set = virtualConflictsets.entrySet();
		Iterator<Map.Entry<String, Set<String>>> iter2 = set.iterator();
		while ( iter2.hasNext() ) {
			Map.Entry<String, Set<String>> entry = iter2.next();
			addChwallTypes(entry.getValue());
		}
				
	}
	
	// helper function to generate XML for types
	private StringBuffer typesToXML( String indent, Set<String> types ) {
	
		StringBuffer sb = new StringBuffer();
		
		Iterator<String> iter = types.iterator();
		while ( iter.hasNext() ) {
			sb.append( indent + "<Type>" + escapeXML( iter.next() ) + "</Type>\n" );
		}
		
		return sb;
	}
	
	// helper function to write a name as XML text or attribute value; null stays null
	public static String escapeXML( String text ) {
		if ( text == null ) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
