package com.ibm.tvdc.datacenterpolicy;

import com.ibm.tvdc.acmpolicy.ACMPolicyBuilder;
import com.ibm.tvdc.acmpolicy.ACMPolicyBuilderException;
import com.ibm.tvdc.acmpolicy.ACMPolicyLabel;
import com.ibm.tvdc.persistence.datacenterpolicy.ChineseWallDocument.ChineseWall;
import com.ibm.tvdc.persistence.datacenterpolicy.ChineseWallTypesDocument.ChineseWallTypes;
import com.ibm.tvdc.persistence.datacenterpolicy.ConflictSetDocument.ConflictSet;
import com.ibm.tvdc.persistence.datacenterpolicy.ConstraintDocument.Constraint;
import com.ibm.tvdc.persistence.datacenterpolicy.DatacenterpolicyDocument;
import com.ibm.tvdc.persistence.datacenterpolicy.DatacenterpolicyDocument.Datacenterpolicy;
import com.ibm.tvdc.persistence.datacenterpolicy.ObjectLabelsDocument.ObjectLabels;
import com.ibm.tvdc.persistence.datacenterpolicy.PhysicalConflictSetsDocument.PhysicalConflictSets;
import com.ibm.tvdc.persistence.datacenterpolicy.PhysicalConstraintsDocument.PhysicalConstraints;
import com.ibm.tvdc.persistence.datacenterpolicy.ResourceLabelDocument.ResourceLabel;
import com.ibm.tvdc.persistence.datacenterpolicy.SecurityLabelTemplateDocument.SecurityLabelTemplate;
import com.ibm.tvdc.persistence.datacenterpolicy.SimpleTypeEnforcementDocument.SimpleTypeEnforcement;
import com.ibm.tvdc.persistence.datacenterpolicy.SimpleTypeEnforcementTypesDocument.SimpleTypeEnforcementTypes;
import com.ibm.tvdc.persistence.datacenterpolicy.SubjectLabelsDocument.SubjectLabels;
import com.ibm.tvdc.persistence.datacenterpolicy.VirtualConflictSetsDocument.VirtualConflictSets;
import com.ibm.tvdc.persistence.datacenterpolicy.VirtualConstraintsDocument.VirtualConstraints;
import com.ibm.tvdc.persistence.datacenterpolicy.VirtualMachineLabelDocument.VirtualMachineLabel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Representation of a datacenter ACM policy.
 */
public class DatacenterPolicy {

	public static final String AUTHORIZATION_ANY = "ANY";
	
	/**
	 * Selects how getVMLabelsForSharingWithResourceLabels matches a VM label's types against the
	 * resource types.
	 */
	public enum selection_mode {EXACT_FIT, ANY_FIT}

	// Simple type enforcement types for subjects (VMs) and objects (Resources)
	private Set<String> steTypes = null;
	
	// A single list of all chinese wall types appearing anywhere in the ACM
	private Set<String> chwallTypes = null;
	
	// Labels for objects and subjects.
	private Set<ACMPolicyLabel> vmLabels = null;
	private Set<ACMPolicyLabel> resourceLabels = null;
	
	// The conflict sets and constraints.
	private Map<String, Set<String>> virtualConflictsets = null;
	private Map<String, Set<String>> physicalConflictsets = null;
	private Map<String, Set<String>> virtualConstraints = null;
	private Map<String, Set<String>> physicalConstraints = null;
	

	/**
	 * Initialize empty element collections.
	 */
	private void initialize() {	
		this.steTypes = new HashSet<String>();
		this.chwallTypes = new HashSet<String>();
		this.vmLabels = new HashSet<ACMPolicyLabel>();
		this.resourceLabels = new HashSet<ACMPolicyLabel>();
		this.virtualConflictsets = new HashMap<String, Set<String>>();
		this.physicalConflictsets = new HashMap<String, Set<String>>();
		this.virtualConstraints = new HashMap<String, Set<String>>();
		this.physicalConstraints = new HashMap<String, Set<String>>();
	}
	
	/**
	 * Constructs an empty datacenter policy (no types, conflict sets or labels).
	 */
	public DatacenterPolicy() {	
		initialize();
	}
	
	/**
	 * Constructs a datacenter policy from the policy XML contents contained in the input stream, possibly validating against the Datacenter Policy XML schema.
	 * @param is
	 * @param validate_xml If true, validates the XML against the schema, rejecting the XML if it does not validate.
	 * @throws XmlException
	 * @throws IOException
	 * @throws DatacenterPolicyException
	 */
	public DatacenterPolicy(InputStream is, boolean validate_xml) throws XmlException, IOException, DatacenterPolicyException {
		DatacenterpolicyDocument dcpd = DatacenterpolicyDocument.Factory.parse(is);
		initialize(dcpd, validate_xml);
	}
	
	/**
	 * Constructs a datacenter policy from the policy XML contents in datacenterpolicy_xml, possibly validating against the Datacenter Policy XML schema.
	 * @param datacenterpolicy_xml The datacenter policy XML contents
	 * @param validate_xml If true, validates the XML against the schema, rejecting the XML if it does not validate.
	 */
	public DatacenterPolicy(String datacenterpolicy_xml, boolean validate_xml) throws XmlException, DatacenterPolicyException {
		DatacenterpolicyDocument dcpd = DatacenterpolicyDocument.Factory.parse(datacenterpolicy_xml);
		initialize(dcpd, validate_xml);
	}
	
	/**
	 * Initialize this policy from the Datacenter Policy POJO representation (see <code>DatacenterpolicyDocument</code>).
	 * @param dcpd
	 * @param validate_xml Set to true if the POJO document should be first validated, resulting in exception if the validation fails.
	 * @throws DatacenterPolicyException
	 */
	private void initialize(DatacenterpolicyDocument dcpd, boolean validate_xml) throws DatacenterPolicyException {
		
		// The collections are created first, so the policy is usable and empty even when the
		// document has no root element and the method returns early.
		initialize();
		
		// Validate document
		if (validate_xml) {
			XmlOptions options = new XmlOptions();
	        // The error listener collects every validation error, so the exception message lists
	        // all of them rather than only the first.
	        Collection errors = new HashSet();
	        options.setErrorListener(errors);
	        if (!dcpd.validate(options)) {
	        	throw new DatacenterPolicyException("Could not convert policy xml to object : " + errors.toString());
	        }
		}
		
		Datacenterpolicy dp = dcpd.getDatacenterpolicy();
		if (dp == null) {
			return;
		}
		
		SimpleTypeEnforcement ste = dp.getSimpleTypeEnforcement();
		if (ste != null) {
			SimpleTypeEnforcementTypes stes = ste.getSimpleTypeEnforcementTypes();
			if (stes != null) {
				String[] types = stes.getTypeArray();
				addSTETypes(types);
			}
		}

		ChineseWall cw = dp.getChineseWall();
		if (cw != null) {
			
			ChineseWallTypes cwt = cw.getChineseWallTypes();
			if (cwt != null) {
				String[] types = cwt.getTypeArray();
				addChwallTypes(types);
			}

			VirtualConflictSets vconfs = cw.getVirtualConflictSets();
			if (vconfs != null) {
				ConflictSet[] conflictsets = vconfs.getConflictSetArray();
				if (conflictsets != null) {
					for (int i=0; i<conflictsets.length; i++) {
						String[] types = conflictsets[i].getTypeArray();
						addVirtualConflictSet(conflictsets[i].getName(), types);
					}
				}
			}
			
			PhysicalConflictSets pconfs = cw.getPhysicalConflictSets();
			if (pconfs != null) {
				ConflictSet[] conflictsets = pconfs.getConflictSetArray();
				if (conflictsets != null) {
					for (int i=0; i<conflictsets.length; i++) {
						String[] types = conflictsets[i].getTypeArray();
						addPhysicalConflictSet(conflictsets[i].getName(), types);
					}
				}
			}

			VirtualConstraints vconst = cw.getVirtualConstraints();
			if (vconst != null) {
				Constraint[] constraints = vconst.getConstraintArray();
				if (constraints != null) {
					for (int i=0; i<constraints.length; i++) {
						String[] types = constraints[i].getTypeArray();
						addVirtualConstraint(constraints[i].getName(), types);
					}
				}
			}
			
			PhysicalConstraints pconst = cw.getPhysicalConstraints();
			if (pconst != null) {
				Constraint[] constraints = pconst.getConstraintArray();
				if (constraints != null) {
					for (int i=0; i<constraints.length; i++) {
						String[] types = constraints[i].getTypeArray();
						addPhysicalConstraint(constraints[i].getName(), types);
					}
				}
			}
		}
		
		SecurityLabelTemplate slt = dp.getSecurityLabelTemplate();
		if (slt != null) {
			SubjectLabels sls = slt.getSubjectLabels();
			if (sls != null) {
				VirtualMachineLabel[] vms = sls.getVirtualMachineLabelArray();
				if (vms != null) {
					for (int i=0;i<vms.length;i++) {
						// The label name is the text of the Name element's first child node.
						// getFrom supplies the name the label was renamed from.
						String name = vms[i].getName().getDomNode().getFirstChild().getNodeValue();
						ACMPolicyLabel acmpl = new ACMPolicyLabel(name, vms[i].getName().getFrom());
						SimpleTypeEnforcementTypes stes = vms[i].getSimpleTypeEnforcementTypes();
						if (stes != null) {
							String[] stetypes = stes.getTypeArray();
							acmpl.addSTETypes(stetypes);
						}
						ChineseWallTypes chws = vms[i].getChineseWallTypes();
						if (chws != null) {
							String[] chwtypes = chws.getTypeArray();
							acmpl.addCHWTypes(chwtypes);
						}
						addVMLabel(acmpl);
					}
				}
			}
			ObjectLabels ols = slt.getObjectLabels();
			if (ols != null) {
				ResourceLabel[] ress = ols.getResourceLabelArray();
				if (ress != null) {
					// Resource labels read only Simple Type Enforcement types. Any Chinese Wall
					// types in the XML are not read, so addResourceLabel's Chinese Wall check
					// cannot reject them.
					for (int i=0;i<ress.length;i++) {
						String name = ress[i].getName().getDomNode().getFirstChild().getNodeValue();
						ACMPolicyLabel acmpl = new ACMPolicyLabel(name, ress[i].getName().getFrom());
						SimpleTypeEnforcementTypes stes = ress[i].getSimpleTypeEnforcementTypes();
						if (stes != null) {
							String[] stetypes = stes.getTypeArray();
							acmpl.addSTETypes(stetypes);
						}
						addResourceLabel(acmpl);
					}
				}
			}
		}
	}
	
	/**
	 * Add a resource label to the policy.
	 * @param label
	 * @throws DatacenterPolicyException
	 */
	public void addResourceLabel(ACMPolicyLabel label) throws DatacenterPolicyException {
		// A resource label may have no Chinese Wall types and at most one Simple Type Enforcement
		// type. Its name must be unique among resource labels only, so a VM label of the same name
		// is allowed.
		Set<String> s = label.getCHWallTypes();
		if ((s != null) && (s.size() > 0)) {
			throw new DatacenterPolicyException("A resource label may not have Chinese Wall types.");
		}
		s = label.getSTETypes();
		if ((s != null) && (s.size() > 1)) {
			throw new DatacenterPolicyException("A resource label may not have more than one Simple Type Enforcement type.");
		}
		// Uniqueness is by name alone, so a label that differs only in its types is still
		// rejected.
		if (!hasLabelWithName(resourceLabels, label.getLabel())) {
			resourceLabels.add(label);
		}
		else {
			throw new DatacenterPolicyException("A resource label with this name already exists in the policy.");
		}
	}
	
	public void removeResourceLabel(String label) {
		Iterator<ACMPolicyLabel> iter = resourceLabels.iterator();
		while (iter.hasNext()) {
			ACMPolicyLabel acmpl = iter.next();
			if (acmpl.getLabel().equals(label)) {
				// Removing through the set is valid here only because the loop breaks at once, and
				// the iterator is not used again after the set changes.
				resourceLabels.remove(acmpl);
				// remove only one label (there should be no conflicts)
				break;
			}
		}
	}
	
	public void removeVMLabel(String label) {
		Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
		while (iter.hasNext()) {
			ACMPolicyLabel acmpl = iter.next();
			if (acmpl.getLabel().equals(label)) {
				vmLabels.remove(acmpl);
				// remove only one label (there should be no conflicts)
				break;
			}
		}
	}
	
	public void removeLabel(String label_name) {
		// Both kinds of label with this name are removed. Their types stay in the policy's type
		// lists.
		removeResourceLabel(label_name);
		removeVMLabel(label_name);
	}
	
	/**
	 * Add a virtual machine label to the policy
	 * @param label
	 * @throws DatacenterPolicyException
	 */
	public void addVMLabel(ACMPolicyLabel label) throws DatacenterPolicyException {
		if (!hasLabelWithName(vmLabels, label.getLabel())) {
			vmLabels.add(label);
			// The policy-wide type lists grow with every VM label added, so they always cover the
			// types of all VM labels. Resource labels do not add their types.
			addSTETypes(label.getSTETypes());
			addChwallTypes(label.getCHWallTypes());
		}
		else {
			throw new DatacenterPolicyException("A VM label with this name already exists in the policy.");
		}
	}
	
	/**
	 * Adds a new label to the policy. Method first adds a VM label then adds a resource label with the same name as the VM label.
	 * This method assumes that a VM label and resource label with the same name are always paired in the same single-label security objects,
	 * or, if there are no security objects with the VM label, that the resource label node is unused and does not match any resources.
	 * @param label_name
	 * @throws DatacenterPolicyException
	 */
	public void simpleAddLabel(String label_name) throws DatacenterPolicyException {
		// The VM label gets one Simple Type Enforcement type and one Chinese Wall type, both named
		// after the label. The resource label gets only the Simple Type Enforcement type, because
		// addResourceLabel rejects Chinese Wall types.
		ACMPolicyLabel vm_acmpl = new ACMPolicyLabel(label_name, null, new String[]{label_name}, new String[]{label_name});
		// A failure here propagates before the resource label is tried, so nothing is added.
		addVMLabel(vm_acmpl);
		try {
			ACMPolicyLabel res_acmpl = new ACMPolicyLabel(label_name, null, new String[]{label_name}, null);
			// Any failure here, such as a resource label of that name already existing, leaves the
			// VM label in place and is not reported.
			addResourceLabel(res_acmpl);
		}
		catch (Exception e) {
			// Failure to add the resource label is ignored
		}
	}
	
	/**
	 * Removes label from policy. Assumptions are the same as <code>simpleAddLabel(String)<code>.
	 * @param label_name
	 * @throws ACMPolicyBuilderException
	 */
	public void simpleRemoveLabel(String label_name) throws ACMPolicyBuilderException {
		// Labels are removed before their types because the type removals below refuse any type
		// still held by a label. In the other order the VM label created by simpleAddLabel would
		// still hold both types and the calls would throw.
		removeLabel(label_name);
		removeCHWallType(label_name);
		removeSTEType(label_name);
	}
	
	public void removeSTEType(String stetype) throws ACMPolicyBuilderException {
		// Only labels are checked. A type not held by any label is removed even if nothing else in
		// the policy knows of it.
		if (!isSTETypeUsedByLabel(stetype)) {
			steTypes.remove(stetype);
		}
		else {
			throw new ACMPolicyBuilderException("Simple Type Enforcement type is in use by a label");
		}
	}
	
	public void removeCHWallType(String chwalltype) throws ACMPolicyBuilderException {
		if (!isCHWallTypeUsedByLabel(chwalltype)) {
			// Conflict sets are cleaned before the type itself is removed, so no conflict set
			// keeps naming a type the policy no longer lists.
			removeCHWallTypeFromConflictSets(chwalltype);
			chwallTypes.remove(chwalltype);
		}
		else {
			throw new ACMPolicyBuilderException("Chinese Wall type is in use by a label or conflict set");
		}
	}
	
	private void removeCHWallTypeFromConflictSets(String chwalltype) {
		removeCHWallTypeFromConflictSet(physicalConflictsets,chwalltype);
		removeCHWallTypeFromConflictSet(virtualConflictsets,chwalltype);
	}
	
	private void removeCHWallTypeFromConflictSet(Map<String,Set<String>> Conflictsets, String chwalltype) {
		Set<Map.Entry<String,Set<String>>> entries = Conflictsets.entrySet();
		Iterator<Map.Entry<String,Set<String>>> iter = entries.iterator();
		while (iter.hasNext()) {
			Map.Entry<String,Set<String>> entry = iter.next();
			Set<String> chwalltypes = entry.getValue();
			if (chwalltypes.contains(chwalltype)) {
				// A conflict set holding the type and two or fewer members is dropped whole, so no
				// set is left with one type or none. For example, removing A drops {A,B} but turns
				// {A,B,C} into {B,C}.
				if (chwalltypes.size()<=2) {
					// Removing through the iterator keeps the entry-set loop valid. Calling remove
					// on the map here would end the loop with a ConcurrentModificationException.
					iter.remove();
				}
				else {
					chwalltypes.remove(chwalltype);
				}
			}
		}
	}
	
	public boolean isSTETypeUsedByLabel(String stetype) {
		boolean rc = false;
		if ((isSTETypeUsedByLabels(vmLabels, stetype)) || (isSTETypeUsedByLabels(resourceLabels, stetype))) {
			rc = true;
		}
		return rc;
	}
	
	public boolean isCHWallTypeUsedByLabel(String chwtype) {
		boolean rc = false;
		if ((isCHWallTypeUsedByLabels(vmLabels, chwtype)) || (isCHWallTypeUsedByLabels(resourceLabels, chwtype))) {
			rc = true;
		}
		return rc;
	}
	
	public boolean isCHWallTypeUsedByLabels(Set<ACMPolicyLabel> labels, String chwtype) {
		boolean rc = false;
		Iterator<ACMPolicyLabel> iter = labels.iterator();
		while (iter.hasNext()) {
			ACMPolicyLabel acmpl = iter.next();
			Set<String> chws = acmpl.getCHWallTypes();
			if ((chws != null) && (chws.contains(chwtype))) {
				rc = true;
				break;
			}
		}
		return rc;
	}
	
	public boolean isCHWallTypeUsedByConflictset(String chwtype) {
		boolean rc = false;
		Set<Map.Entry<String, Set<String>>> s = virtualConflictsets.entrySet();
		Iterator<Map.Entry<String, Set<String>>> iter = s.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Set<String>> e = iter.next();
			Set<String> set = e.getValue();
			if (set.contains(chwtype)) {
				rc = true;
				break;
			}
		}
		return rc;
	}
	
	public boolean isSTETypeUsedByLabels(Set<ACMPolicyLabel> labels, String stetype) {
		boolean rc = false;
		Iterator<ACMPolicyLabel> iter = labels.iterator();
		while (iter.hasNext()) {
			ACMPolicyLabel acmpl = iter.next();
			Set<String> stes = acmpl.getSTETypes();
			if ((stes != null) && (stes.contains(stetype))) {
				rc = true;
				break;
			}
		}
		return rc;
	}
	
	public void addSTETypeToVMLabel(String vmlabel, String stetype) throws DatacenterPolicyException {
		boolean found = false;
		Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
		while (iter.hasNext()) {
			ACMPolicyLabel acmpl = iter.next();
			if (acmpl.getLabel().equals(vmlabel)) {
				// The policy-wide steTypes list grows with it, as in addVMLabel.
				acmpl.addSTEType(stetype);
				steTypes.add(stetype);
				found = true;
			}
		}
		if (!found) {
			throw new DatacenterPolicyException("VMLabel '" + vmlabel + "' not found in policy.");
		}
	}
	
	/**
	 * Checks to see if a label name has a member of the given set of labels with the same name. (i.e. has the same key)
	 * @param labels
	 * @param label_name
	 * @return
	 */
	private boolean hasLabelWithName(Set<ACMPolicyLabel> labels, String label_name) {
		boolean found = false;
		Iterator<ACMPolicyLabel> iter = labels.iterator();
		while (iter.hasNext()) {
			ACMPolicyLabel acmpl = iter.next();
			if (label_name.equals(acmpl.getLabel())) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Adds a physical constraint to the policy
	 * @param name
	 * @param types
	 */
	public void addPhysicalConstraint(String name, String[] types) {
		addConstraint(physicalConstraints, name, types);
	}
	
	/**
	 * Adds a virtual constraint to the policy
	 * @param name
	 * @param types
	 */
	public void addVirtualConstraint(String name, String[] types) {
		addConstraint(virtualConstraints, name, types);
	}
	
	private void addConstraint(Map<String,Set<String>> map, String name, String[] types) {
		List<String> list = Arrays.asList(types);
		Set<String> set = new HashSet<String>();
		set.addAll(list);
		// put replaces any existing constraint of the same name. Repeated types collapse into one.
		map.put(name, set);
	}
	
	/**
	 * Adds a virtual conflict set to the policy
	 * @param name
	 * @param types
	 */
	public void addVirtualConflictSet(String name, String[] types) {
		addConflictSet(virtualConflictsets, name, types);
	}
	
	/**
	 * Adds a physical conflict set to the policy
	 * @param name
	 * @param types
	 */
	public void addPhysicalConflictSet(String name, String[] types) {
		addConflictSet(physicalConflictsets, name, types);
	}
	
	/**
	 * Generic method to add any conflict set type
	 * @param map
	 * @param name
	 * @param types
	 */
	private void addConflictSet(Map<String, Set<String>> map, String name, String[] types) {
		List<String> list = Arrays.asList(types);
		Set<String> set = new HashSet<String>();
		set.addAll(list);
		// put replaces any existing conflict set of the same name. Repeated types collapse into
		// one.
		map.put(name, set);
	}
	
	/**
	 * Adds an array of simple type enforcement types to the list of all known Simple Type Enforcement types
	 * @param types
	 */
	public void addSTETypes(String[] types) {
		List<String> list = Arrays.asList(types);
		steTypes.addAll(list);
	}
	
	/**
	 * Adds a set of simple type enforcement types to the list of all known Simple Type Enforcement types
	 * @param types
	 */
	public void addSTETypes(Set<String> types) {
		steTypes.addAll(types);
	}
	
	/**
	 * Adds an array of chinese wall types to the list of all known Chinese Wall types
	 * @param types
	 */
	public void addChwallTypes(String[] types) {
		List<String> list = Arrays.asList(types);
		chwallTypes.addAll(list);
	}
	
	/**
	 * Adds a set of chinese wall types to the list of all known Chinese Wall types
	 * @param types
	 */
	public void addChwallTypes(Set<String> types) {
		chwallTypes.addAll(types);
	}
	
	/**
	 * Checks if two virtual machine sensitivity labels have a common type.
	 * @param label_a
	 * @param label_b
	 * @return <code>true</code> if the two labels have at least one common simple type enforcement type, <code>false</code> otherwise.
	 * @throws DatacenterPolicyException
	 */
	public boolean haveCommonTypeVMLabels(String label_a, String label_b) throws DatacenterPolicyException {
		boolean rc = false;
		// Unknown labels are an error.
		for (String label : new String[] { label_a, label_b }) {
			if (getVMLabel(label) == null) {
				throw new DatacenterPolicyException("VM label '" + label + "' does not exist.");
			}
		}
		Set<String> types_a = getSTETypesOfVMlabel(label_a);
		Set<String> types_b = getSTETypesOfVMlabel(label_b);
		Iterator<String> iter = types_b.iterator();
		while (iter.hasNext()) {
			String type = iter.next();
			if (types_a.contains(type)) {
				rc = true;
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Test to see if the STE labels of the dominant label contain (are the superset of) the other label
	 * @param label_dominant
	 * @param label_other
	 * @return
	 */
	public boolean isDominantVMLabel(String label_dominant, String label_other) {
		Set<String> types_a = getSTETypesOfVMlabel(label_dominant);
		Set<String> types_b = getSTETypesOfVMlabel(label_other);
		// An unknown label_other yields an empty set, so every label dominates it. For example,
		// {A,B} dominates {A} but not {A,C}.
		return types_a.containsAll(types_b);
	}
	
	/**
	 * Checks if a virtual machine sensitivity label and resource label share the same simple type enforcement types.
	 * @param vm_label The string identifing the virtual machine sensitivity label.
	 * @param res_label The string identifying the resource label.
	 * @return <code>true</code> if the virtual machine sensitivity label matches the resource label, <code>false</code> otherwise.
	 * @throws DatacenterPolicyException
	 */
	public boolean haveCommonTypeVMandResourceLabels(String vm_label, String res_label) throws DatacenterPolicyException {
		boolean rc = false;
		Set<String> stes_vm_label = getSTETypesOfVMlabel(vm_label);
		// An unknown resource label throws here. An unknown VM label just gives no types.
		String ste_res_label = getSTETypeOfResourceLabel(res_label);
		if ((ste_res_label != null) && stes_vm_label.contains(ste_res_label)) {
			rc = true;
		}
		return rc;
	}
	
	/**
	 * Checks if two virtual machine sensitivity labels meet the physical constraints of the policy.
	 * @param vm_label_a The <code>String</code> identifying one of the virtual machine sensitivity labels.
	 * @param vm_label_b The <code>String</code> identifying the other virtual machine sensitivity label.
	 * @return <code>true</code> if the constraints are met; currently always <code>true</code>.
	 * @throws DatacenterPolicyException
	 */
	public boolean doMeetPhysicalConstraint(String vm_label_a, String vm_label_b) throws DatacenterPolicyException {
		return this.doMeetConstraints(this.physicalConstraints, vm_label_a, vm_label_b);
	}
	
	/**
	 * Checks if two virtual machine sensitivity labels meet the virtual constraints of the policy.
	 * @param vm_label_a The <code>String</code> identifying one of the virtual machine sensitivity labels.
	 * @param vm_label_b The <code>String</code> identifying the other virtual machine sensitivity label.
	 * @return <code>true</code> if the constraints are met; currently always <code>true</code>.
	 * @throws DatacenterPolicyException
	 */
	public boolean doMeetVirtualConstraint(String vm_label_a, String vm_label_b) throws DatacenterPolicyException {
		return this.doMeetConstraints(this.virtualConstraints, vm_label_a, vm_label_b);
	}
	
	/**
	 * TODO: Implement
	 */
	private boolean doMeetConstraints(Map<String, Set<String>> constraints, String vm_label_a, String vm_label_b) throws DatacenterPolicyException {
		return true;
	}
	
	/**
	 * Checks if the Chinese Wall types contained in two virtual machine sensitivity labels are in virtual conflict
	 * @param label_a The <code>String</code> identifying one virtual machine sensitivity label.
	 * @param label_b The <code>String</code> identifying the other virtual machine sensitivity label.
	 * @return <code>true</code> if there is at least one pairing of the two labels' Chinese Wall types that are in virtual conflict, <code>false</code> otherwise.
	 * @throws DatacenterPolicyException
	 */
	public boolean haveVirtualConflict(String label_a, String label_b) throws DatacenterPolicyException {
		boolean rc = false;
		// The equality test comes before any lookup, so a label compared with itself returns false
		// even if no VM label has that name.
		if (label_a.equals(label_b)) {
			// Virtual machines with the same label are not considered to be in conflict.
			return false;
		}
		Set<String> types_a = getCHWallTypesOfVMlabel(label_a);
		Set<String> types_b = getCHWallTypesOfVMlabel(label_b);
		// Every type of label_b is paired with every type of label_a, and a type paired with
		// itself counts when any conflict set holds it. For example, labels {A} and {A,C} with
		// conflict set {A,B} are in conflict through the pair (A,A).
		Iterator<String> iter = types_b.iterator();
		while (iter.hasNext()) {
			String chwall_type_b = iter.next();
			Iterator<String> iter2 = types_a.iterator();
			while (iter2.hasNext()) {
				String chwall_type_a = iter2.next();
				if (areInVirtualConflict(chwall_type_a, chwall_type_b)) {
					rc = true;
				}
			}
		}
		return rc;
	}
	
	/**
	 * Checks if the Chinese Wall types contained in two virtual machine sensitivity labels are in physical conflict
	 * @param vm_label_a The <code>String</code> identifying one virtual machine sensitivity label.
	 * @param vm_label_b The <code>String</code> identifying the other virtual machine sensitivity label.
	 * @return <code>true</code> if there is at least one pairing of the two labels' Chinese Wall types that are in physical conflict, <code>false</code> otherwise.
	 * @throws DatacenterPolicyException
	 */
	public boolean havePhysicalConflict(String vm_label_a, String vm_label_b) throws DatacenterPolicyException {
		boolean rc = false;
		if (vm_label_a.equals(vm_label_b)) {
			// Virtual machines with the same label are not considered to be in conflict.
			return false;
		}
		Set<String> types_a = getCHWallTypesOfVMlabel(vm_label_a);
		Set<String> types_b = getCHWallTypesOfVMlabel(vm_label_b);
		Iterator<String> iter = types_b.iterator();
		while (iter.hasNext()) {
			String chwall_type_b = iter.next();
			Iterator<String> iter2 = types_a.iterator();
			while (iter2.hasNext()) {
				String chwall_type_a = iter2.next();
				if (areInPhysicalConflict(chwall_type_a, chwall_type_b)) {
					rc = true;
				}
			}
		}
		return rc;
	}
	
	/**
	 * Checks to see if two Chinese Wall types are in virtual conflict.
	 * @param chwall_type_a One Chinese Wall type
	 * @param chwall_type_b The other Chinese Wall type
	 * @return <code>true</code> if there is at least one conflict set that contains both of the given chwall types, <code>false</code> otherwise.
	 */
	private boolean areInVirtualConflict(String chwall_type_a, String chwall_type_b) {
		return areInConflict(virtualConflictsets, chwall_type_a, chwall_type_b);
	}
	
	/**
	 * Checks to see if two Chinese Wall types are in physical conflict.
	 * @param chwall_type_a One Chinese Wall type
	 * @param chwall_type_b The other Chinese Wall type
	 * @return <code>true</code> if there is at least one conflict set that contains both of the given chwall types, <code>false</code> otherwise.
	 */
	private boolean areInPhysicalConflict(String chwall_type_a, String chwall_type_b) {
		return areInConflict(physicalConflictsets, chwall_type_a, chwall_type_b);
	}
	
	/**
	 * Method to inspect the specified map to see if both chwall type globals are in the same conflict/constraint set (the map value is considered a set)
	 * @param conflictsets
	 * @param chwall_type_a
	 * @param chwall_type_b
	 * @return
	 */
	private boolean areInConflict(Map<String,Set<String>> conflictsets, String chwall_type_a, String chwall_type_b) {
		boolean in_conflict = false;
		Set<Map.Entry<String,Set<String>>> set = conflictsets.entrySet();
		Iterator<Map.Entry<String,Set<String>>> iter = set.iterator();
		while (iter.hasNext()) {
			Map.Entry<String,Set<String>> entry = iter.next();
			Set<String> chwall_types = entry.getValue();
			// A type paired with itself matches any set that contains it.
			if (chwall_types.contains(chwall_type_a) && chwall_types.contains(chwall_type_b)) {
				in_conflict = true;
				break;
			}
		}
		return in_conflict;
	}
	
	public ACMPolicyLabel getVMLabel(String vm_label) {
		Iterator<ACMPolicyLabel> iter = vmLabels.iterator();
		while (iter.hasNext()) {
			ACMPolicyLabel acmpl = iter.next();
			if (acmpl.getLabel().equals(vm_label)) {
				return acmpl;
			}
		}
		return null;
	}
	
	/**
	 * Returns a <code>Set</code> containing the labels of all virtual machine sensitivity labels in the policy.
	 * @return A <code>Set</code> containing the labels of all virtual machine sensitivity labels in the policy.
	 */
	public Set<String> getVMLabelNames() {
		return new HashSet<String>(getLabelNames(vmLabels));
	}
	
	/**
	 * Return a <code>Set</code> containing the labels of all resource labels in the policy.
	 * @return A <code>Set</code> containing the labels of all resource labels in the policy.
	 */
	public Set<String> getResourceLabelNames() {
		return new HashSet<String>(getLabelNames(resourceLabels));
	}
	
	/**
	 * Returns a <code>Set</code> of all virtual machine labels in the policy.
	 * @return A <code>Set</code> of <code>ACMPolicyLabel</code> objects.
	 */
	public Set<ACMPolicyLabel> getVMLabels() {
		return new HashSet<ACMPolicyLabel>(vmLabels);
	}
	
	/**
	 * Returns a <code>Set</code> of all resource labels in the policy
	 * @return A <code>Set</code> of <code>ACMPolicyLabel</code> objects
	 */
	public Set<ACMPolicyLabel> getResourceLabels() {
		return new HashSet<ACMPolicyLabel>(resourceLabels);
	}
	
	public Set<String> getResourceLabelsSharingWithVMLabel(String vm_label) throws DatacenterPolicyException {
		Set<String> result = new HashSet<String>();
		Set<String> vm_label_stes = getSTETypesOfVMlabel(vm_label);
		for (ACMPolicyLabel rl : resourceLabels) {
			Set<String> res_label_stes = rl.getSTETypes();
			// A resource label with no Simple Type Enforcement type passes containsAll for every
			// VM label. For an unknown VM label, whose type set is empty, only such typeless
			// resource labels are returned.
			if (vm_label_stes.containsAll(res_label_stes)) {
				result.add(rl.getLabel());
			}
		}
		return result;
	}
	
	private Set<String> getLabelNames(Set<ACMPolicyLabel> labels) {
		HashSet<String> result = new HashSet<String>();
		Iterator<ACMPolicyLabel> iter = labels.iterator();
		while (iter.hasNext()) {
			ACMPolicyLabel acmpl = iter.next();
			result.add(new StringBuilder().append(acmpl.getLabel()).toString());
		}
		return result;
	}
	
	/**
	 * Returns the Simple Type Enforcement types in the policy.
	 * @return
	 */
	public Set<String> getSTETypes() {
		return new HashSet<String>(steTypes);
	}
	
	/**
	 * Returns the Chinese Wall types in the policy.
	 * @return
	 */
	public Set<String> getCHWallTypes() {
		return new HashSet<String>(chwallTypes);
	}
	
	public ACMPolicyLabel getResourceLabel(String res_label) throws DatacenterPolicyException {
		Iterator<ACMPolicyLabel> iter = resourceLabels.iterator();
		while (iter.hasNext()) {
			ACMPolicyLabel acmpl = iter.next();
			if (acmpl.getLabel().equals(res_label)) {
				return acmpl;
			}
		}
		throw new DatacenterPolicyException("Resource label '" + res_label + "' does not exist in datacenter policy.");
	}
	
	/**
	 * Returns a copy of the Chinese Wall types of a virtual machine sensitivity label
	 * @param vm_label The virtual machine sensitivity label
	 * @return The copy of the Chinese Wall types, which may be an emtpy <code>Set</code>.
	 * @throws DatacenterPolicyException
	 */
	private Set<String> getCHWallTypesOfVMlabel(String vm_label) throws DatacenterPolicyException {
		ACMPolicyLabel acmpl = getVMLabel(vm_label);
		if (acmpl != null) {
			return new HashSet<String>(acmpl.getCHWallTypes());
		}
		// Unlike getSTETypesOfVMlabel, an unknown VM label is an error here. The conflict checks
		// therefore throw for unknown names.
		throw new DatacenterPolicyException("VM label '" + vm_label + "' does not exist.");
	}
	
	/**
	 * Returns a copy of the Simple Type Enforcement of a virtual machine sensitivity label
	 * @param vm_label The virtual machine sensitivity label
	 * @return A copy of the Simple Type Enforcement, which may be empty, but not <code>null</code>.
	 */
	public Set<String> getSTETypesOfVMlabel(String vm_label) {
		ACMPolicyLabel acmpl = getVMLabel(vm_label);
		if (acmpl != null) {
			return new HashSet<String>(acmpl.getSTETypes());
		}
		// A missing label gives an empty set rather than null or an exception, so callers can
		// iterate without checks.
		return new HashSet<String>();
	}
	
	/**
	 * Returns the Simple Type Enforcement of a resource label
	 * @param res_label The resource label
	 * @return The STE type of the resource label.
	 * @throws DatacenterPolicyException if no such resource label exists.
	 */
	public String getSTETypeOfResourceLabel(String res_label) throws DatacenterPolicyException {
		ACMPolicyLabel acmpl = getResourceLabel(res_label);
		if (acmpl != null) {
			Set<String> ste = acmpl.getSTETypes();
			// addResourceLabel allows at most one Simple Type Enforcement type, so the first
			// element is the only one. A label read from XML may have none.
			return ste.isEmpty() ? null : ste.iterator().next();
		}
		return null;
	}
	
	public Map<String,String> getVMLabelRenamingMap() {
		return getLabelRenamingMap(vmLabels);
	}
	
	public Map<String,String> getResourceLabelRenamingMap() {
		return getLabelRenamingMap(resourceLabels);
	}
	
	private Map<String,String> getLabelRenamingMap(Set<ACMPolicyLabel> labels) {
		HashMap<String,String> result = new HashMap<String,String>();
		for (ACMPolicyLabel label:labels) {
			String from = label.getFrom();
			if (from != null) {
				// Labels without a from value are left out. If two labels share a from value, the
				// one iterated last wins, and HashSet order is unspecified.
				result.put(from, label.getLabel());
			}
		}
		return result;
	}
	
	public ACMPolicyLabel getNewVMLabelByOldName(String old_vm_label) {
		return getNewLabelByOldName(vmLabels, old_vm_label);
	}
	
	public ACMPolicyLabel getNewResourceLabelByOldName(String old_resource_label) {
		return getNewLabelByOldName(resourceLabels, old_resource_label);
	}
	
	private ACMPolicyLabel getNewLabelByOldName(Set<ACMPolicyLabel> labels, String old_label) {
		ACMPolicyLabel res = null;
		for (ACMPolicyLabel label:labels) {
			String from = label.getFrom();
			// A label renamed from old_label wins at once over a label that merely still carries
			// old_label as its name. The same-named label is returned only when no renaming
			// matches.
			if ((from != null) && from.equals(old_label)) {
				return label.clone();
			}
			if (old_label.equals(label.getLabel())) {
				res = label;
			}
		}
		if (res != null) {
			return res.clone();
		}
		return null;
	}
	
	public Set<ACMPolicyLabel> getVMLabelsForSharingWithResourceLabels(Set<String> resource_labels, selection_mode sm) throws DatacenterPolicyException {
		Set<ACMPolicyLabel> result = new HashSet<ACMPolicyLabel>();
		// An empty input gives an empty result, even though containsAll of an empty set would
		// match every VM label.
		if (resource_labels.size() > 0) {
			Set<String> ste_types = new HashSet<String>();
			for (String res_label : resource_labels) {
				// An unknown resource label throws here, because getResourceLabel throws for a
				// missing name.
				String ste = getSTETypeOfResourceLabel(res_label);
				if (ste != null) {
					ste_types.add(ste);
				}
			}
			for (ACMPolicyLabel acmpl : vmLabels) {
				Set<String> vmlabel_stes = acmpl.getSTETypes();
				if (sm == selection_mode.EXACT_FIT) {
					// EXACT_FIT needs the VM label's types to equal the union of the resource
					// types. ANY_FIT only needs a superset. With r1 of type A and r2 of type B, a
					// VM label {A,B} matches both modes, and {A,B,C} matches only ANY_FIT.
					if ((vmlabel_stes.size() == ste_types.size()) && vmlabel_stes.containsAll(ste_types)) {
						result.add(acmpl);
					}
				}
				else if (sm == selection_mode.ANY_FIT) {
					if (vmlabel_stes.containsAll(ste_types)) {
						result.add(acmpl);
					}
				}
			}
		}
		return result;
	}
	public boolean validateLabels(){
		boolean result = true;
		if(!_validateLabels(resourceLabels)||!_validateLabels(vmLabels)){
			result =false;
		}
		return result;
	}
	
	private boolean _validateLabels(Set<ACMPolicyLabel> labels) {
		for(ACMPolicyLabel label: labels){
			// Every label, VM or resource, must have at least one Simple Type Enforcement type. An
			// empty policy is valid.
			if(label.getSTETypes().size()<1){
				return false;
			}
		}	
		return true;
	}
	
	/**
	 * Converts the policy to the XML format defined by the Datacenter Policy XML Schema.
	 */
	@Override
	public String toString() {
		// Elements are written in a fixed order: types, then Chinese Wall data, then labels.
		// Types, labels and sets come out in HashSet iteration order, so two equal policies can
		// produce different text.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		sb.append("<datacenterpolicy xmlns=\"http://www.ibm.com/tvdc/persistence/datacenterpolicy\">\n");
		sb.append("    <SimpleTypeEnforcement>\n");
		sb.append("        <SimpleTypeEnforcementTypes>\n");
		sb.append(typesToXML("            ", steTypes));
		sb.append("        </SimpleTypeEnforcementTypes>\n");
		sb.append("    </SimpleTypeEnforcement>\n");
		sb.append("    <ChineseWall>\n");
		sb.append("        <ChineseWallTypes>\n");
		sb.append(typesToXML("            ", chwallTypes));
		sb.append("        </ChineseWallTypes>\n");
		appendConflictSetString(sb, "            ","VirtualConflictSets",virtualConflictsets);
		appendConflictSetString(sb, "            ","PhysicalConflictSets",physicalConflictsets);
		appendConstraintString(sb, "            ", "VirtualConstraints", virtualConstraints);
		appendConstraintString(sb, "            ", "PhysicalConstraints", physicalConstraints);
		sb.append("    </ChineseWall>\n");
		sb.append("    <SecurityLabelTemplate>\n");
		sb.append("        <SubjectLabels>\n");
		appendLabels(sb,"            ",vmLabels,"VirtualMachineLabel");
		sb.append("        </SubjectLabels>\n");
		sb.append("        <ObjectLabels>\n");
		appendLabels(sb,"            ",resourceLabels,"ResourceLabel");
		sb.append("        </ObjectLabels>\n");
		sb.append("    </SecurityLabelTemplate>\n");
		sb.append("</datacenterpolicy>\n");
		return sb.toString();
	}
	
	private void appendLabels(StringBuffer sb, String indent, Set<ACMPolicyLabel> set, String nodename) {
		Iterator<ACMPolicyLabel> iter = set.iterator();
		while (iter.hasNext()) {
			ACMPolicyLabel acmpl = iter.next();
			sb.append(indent + "<" + nodename + ">\n");
			sb.append(indent + "    <Name>" + ACMPolicyBuilder.escapeXML(acmpl.getLabel()) + "</Name>\n");
			sb.append(indent + "    <SimpleTypeEnforcementTypes>\n");
			sb.append(typesToXML(indent + "        ", acmpl.getSTETypes()));
			sb.append(indent + "    </SimpleTypeEnforcementTypes>\n");
			Set<String> chws = acmpl.getCHWallTypes();
			// The ChineseWallTypes element is written only when the label has Chinese Wall types,
			// so resource labels never get one.
			if ((chws != null) && (chws.size() > 0)) {
				sb.append(indent + "    <ChineseWallTypes>\n");
				sb.append(typesToXML(indent + "        ", chws));
				sb.append(indent + "    </ChineseWallTypes>\n");			
			}
			sb.append(indent + "</" + nodename + ">\n");
		}
	}
	
	private void appendConstraintString(StringBuffer sb, String indent, String nodename, Map<String,Set<String>> map) {
		appendNamedSet(sb, indent, nodename, map, "Constraint");
	}
	
	private void appendConflictSetString(StringBuffer sb, String indent, String nodename, Map<String,Set<String>> map) {
		appendNamedSet(sb, indent, nodename, map, "ConflictSet");
	}
	
	private void appendNamedSet(StringBuffer sb, String indent, String nodename, Map<String,Set<String>> map, String nodename2) {
		Set<Map.Entry<String, Set<String>>> set = map.entrySet();
		// Empty maps write no wrapper element at all. The wrapper tags always use an eight-space
		// indent, whatever the indent argument is.
		if (set.size() > 0) {
			Iterator<Map.Entry<String, Set<String>>> iter = set.iterator();
			sb.append("        <" + nodename + ">\n");
			while (iter.hasNext()) {
				Map.Entry<String, Set<String>> entry = iter.next();
				sb.append(indent + "<" + nodename2 + " name=\"" + ACMPolicyBuilder.escapeXML(entry.getKey()) + "\">\n");
				sb.append(typesToXML(indent + "    ", entry.getValue()));
				sb.append(indent + "</" + nodename2 + ">\n");					
			}
			sb.append("        </" + nodename + ">\n");
		}
	}

	private StringBuffer typesToXML(String indent, Set<String> types) {
		StringBuffer sb = new StringBuffer();
		Iterator<String> iter = types.iterator();
		while (iter.hasNext()) {
			sb.append(indent + "<Type>" + ACMPolicyBuilder.escapeXML(iter.next()) + "</Type>\n");
 		}
		return sb;
	}
	
	public Map<String, Set<String>> getVirtualConflictSets() {
		// Unlike the other getters, this returns the live map, so changes made by the caller
		// change the policy.
		return virtualConflictsets;
	}
	
	@Override
	public boolean equals(Object o) {
	    if (o == this) {
	        return true;
	    }

	    if (!(o instanceof DatacenterPolicy)) {
	        return false;
	    }

	    DatacenterPolicy other = (DatacenterPolicy)o;
	    // Equality compares the collections as sets and maps, so it does not depend on iteration
	    // order or on the text toString would produce.
	    if (
	    	 steTypes.equals(other.steTypes)
	      && chwallTypes.equals(other.chwallTypes)
	      && vmLabels.equals(other.vmLabels)
	      && resourceLabels.equals(other.resourceLabels)
	      && virtualConflictsets.equals(other.virtualConflictsets)
	      && physicalConflictsets.equals(other.physicalConflictsets)
	      && virtualConstraints.equals(other.virtualConstraints)
	      && physicalConstraints.equals(other.physicalConstraints)
	    ) {
	    	return true;
	    }
	    return false;
	 }
	
	@Override
	public DatacenterPolicy clone() {
		DatacenterPolicy c = null;
		try {
			// The copy is rebuilt from the XML text without validation, so it carries only what
			// toString writes. Label from values are not written, so the copied labels have none.
			c = new DatacenterPolicy(this.toString(), false);
		} catch (XmlException e) {
		} catch (DatacenterPolicyException e) {
		}
		return c;
	}

}
