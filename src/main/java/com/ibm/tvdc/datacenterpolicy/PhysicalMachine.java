package com.ibm.tvdc.datacenterpolicy;

import com.ibm.tvdc.acmpolicy.ACMPolicyBuilder;
import com.ibm.tvdc.acmpolicy.ACMPolicyBuilderException;
import com.ibm.tvdc.acmpolicy.ACMPolicyLabel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Models a physical machine's capabilities in the data center. Currently, this only includes the possible authorizations of
 * VMs as well as the currently running VMs.
 */
public class PhysicalMachine {

	
	/**
	 * Both sets start empty and are never null afterwards. The two-argument constructor stores the
	 * caller's sets by reference, so later changes on either side are shared.
	 */
	private Set<String> possible_authorizations= null; // set of possible authorizations using names of VM labels.
	private Set<String> running_vms_labels= null; // set of the security labels of VMs running on this machine.
	/**
	 * Outcome of the latest canHostVM call; null until canHostVM has run once.
	 */
	private CannotHostVMReason reason; 

	/**
	 * Initialization method for the PhysicalMachine class.
	 */
	private void initialize() {
		possible_authorizations= new HashSet<String>();
		running_vms_labels= new HashSet<String>();
	}
	/**
	 * Constructor.
	 */
	public PhysicalMachine() {
		this.initialize();
	}
	/**
	 * Constructor.
	 * @param possible_authorizations the set of possible authorizations (VMLabels). 
	 * 	Note: this may be null, in which case an empty set is used.
	 * @param running_vms_labels the set of running VMs' labels
	 */
	public PhysicalMachine(Set<String> possible_authorizations,
			Set<String> running_vms_labels) {
		// Start from empty sets so that a null argument leaves an empty set rather than null.
		this.initialize();
		if (possible_authorizations!=null)
			this.possible_authorizations= possible_authorizations;
		if (running_vms_labels!=null)
			this.running_vms_labels= running_vms_labels;
	}

	/**
	 * Checks whether this physical machine can host a VM.
	 * @param ddp the data center policy
	 * @param vm the virtual machine
	 * @return true if the physical machine can host the VM, false else.
	 * @throws DatacenterPolicyException
	 */
	public boolean canHostVM(DatacenterPolicy ddp, VirtualMachine vm) throws DatacenterPolicyException {
		boolean can_run= false;
		// Preset to INTERNAL_ERROR, so a policy call that throws leaves this reason. When step 1
		// finds no match, no other reason is set either.
		reason= this.new CannotHostVMReason(CannotHostVMReason.INTERNAL_ERROR);
		String vm_sec_label= vm.getSecurityLabel();
		/*
		 * step 1: check directly authorizations
		 */
		Set<String> authorizations= this.getPossibleAuthorizations();
		// Step 1 passes on the first authorization that is "ANY" in any letter case, or that
		// shares a type with the VM's label. An empty authorization set never passes.
		Iterator<String> iter= authorizations.iterator();
		String label;
		while (iter.hasNext()) {
			label= iter.next();
			if (label.equalsIgnoreCase(DatacenterPolicy.AUTHORIZATION_ANY)) {
				can_run= true;
				break;
			}
			else if (ddp.haveCommonTypeVMLabels(vm_sec_label, label)) {
				can_run= true;
				break;
			}
				
		}
		/*
		 * step 2: check rules physical machine constraints
		 */
		if (can_run) {
			// Every authorization must meet the physical constraint, not just the one matched in
			// step 1. The first failure stops the loop.
			iter= authorizations.iterator();
			boolean rc;
			while (iter.hasNext()) {
				label= iter.next();
				rc= ddp.doMeetPhysicalConstraint(vm_sec_label, label);
				if (!rc) { //one of the physical constraints is not met
					reason= this.new CannotHostVMReason(CannotHostVMReason.PHYSICAL_CONSTRAINTS_NOT_MET);
					can_run= false; 
					break;
				}
			}
		}
		/*
		 * step 3: check rules for virtual machine rules
		 */
		if (can_run) {
			// The loop keeps going after a failure, but every failure sets the same reason and
			// can_run stays false.
			iter= authorizations.iterator();
			while (iter.hasNext()) {
				label= iter.next();
				boolean rc= ddp.doMeetVirtualConstraint(vm_sec_label, label);
				if (!rc) { //one of the virtual constraints is not met
					reason= this.new CannotHostVMReason(CannotHostVMReason.VIRTUAL_CONSTRAINTS_NOT_MET);
					can_run= false;
				}
			}
		}
		/*
		 * step 4: check for conflict of roles.
		 */
		if (can_run) {
			boolean rc;
			// Only labels of VMs already running on this machine are compared. The first virtual
			// conflict ends the check.
			iter= running_vms_labels.iterator();
			while (iter.hasNext()) {
				label= iter.next();
				
				rc= ddp.haveVirtualConflict(vm_sec_label, label);
				if (rc) {  //found at least one conflict with a virtual conflict-set
					can_run= false;
					reason= this.new CannotHostVMReason(CannotHostVMReason.IN_VIRTUAL_CONFLICTSET);
					// physical conflict sets are not checked here; only virtual
					// conflicts between VMs on the same physical machine matter.
					break;
				}		
			}
		}
		
		// can_run is still true only if all four steps passed.
		if (can_run) { //success path
			reason= this.new CannotHostVMReason(CannotHostVMReason.SUCCESS);
		}
		
		return can_run;
		
	}
	
	/**
	 * Returns all possible authorizations for VMs on this physical machine
	 */
	public Set<String> getPossibleAuthorizations() {
		// Returns the internal set itself, so a caller's changes affect later canHostVM checks.
		return this.possible_authorizations;
	}
	
	/**
	 * Returns the security labels of VMs running on this physical machine. 
	 */
	public Set<String> getRunningVMsLabels() {
		return this.running_vms_labels;
	}
	
	/**
	 * Adds a running VM's label to the set of running VM's labels of this physical machine.
	 * @param vmlabel the VM label
	 */
	public void addRunningVMLabel(String vmlabel) {
		this.running_vms_labels.add(vmlabel);
	}
	
	/**
	 * Adds running VMs' labels to the set of running VM's labels of this physical machine.
	 * @param vmlabels the set of VM labels
	 */
	public void addRunningVMLables(Set<String> vmlabels) {
		this.running_vms_labels.addAll(vmlabels);
	}
	
	/**
	 * Removes a VM's label from the set of running VM labels of this physical machine.
	 * @param vmlabel the VM label
	 */
	public void delRunningVMLabel(String vmlabel) {
		this.running_vms_labels.remove(vmlabel);
	}
	
	/**
	 * Adds a possible authorization for a VM to the set of this machines possible
	 * authorizations.
	 * @param vmlabel the VM label to be added to the set of possible authorizations.
	 */
	public void addPossibleAuthorization(String vmlabel) {
		this.possible_authorizations.add(vmlabel);		
	}
	
	/**
	 * Removes a VM's label from the set of possible possible authorizations.
	 * @param vmlabel the VM label to be removed from the set of possible authorizations.
	 */
	public void delPossibleAuthorization(String vmlabel) {
		this.possible_authorizations.remove(vmlabel);		
	}
	
	/**
	 * Creates a new ACMPolicy for this physical machine and its running VMs with respect to a datacenter policy.
	 * @param dp the datacenter policy 
	 * @param cur_policy will be used to get some basic information like major/minor
	 * @param new_policyname the name of the new ACMPolicy
	 * @param remove_unauthorized_types tells the method whether it should try to remove STE types that
	 * 	map to VM labels this physical machine is not authroized to request.
	 * @return the newly created policy
	 * @throws ACMPolicyBuilderException
	 * @throws DatacenterPolicyException
	 */
	public ACMPolicyBuilder createACMPolicy(DatacenterPolicy dp, ACMPolicyBuilder cur_policy, String new_policyname, boolean remove_unauthorized_types)
	throws ACMPolicyBuilderException, DatacenterPolicyException {
		ACMPolicyBuilder acmpb= new ACMPolicyBuilder(cur_policy.getPolicyName(), cur_policy.getMajor(), cur_policy.getMinor());
		// ACMPolicyBuilderTest expects a 1.0 policy to read 1.1 after this call with -1, -1, and
		// to carry the new name.
		acmpb.updatePolicyHeader(new_policyname, -1, -1);
		return this._createACMPolicy(dp,acmpb,remove_unauthorized_types);
	}
	
	/**
	 * see {@link #createACMPolicy(DatacenterPolicy, ACMPolicyBuilder, String, boolean)}, but creates a new policy
	 * with major/minor set to 1.0.
	 */
	public ACMPolicyBuilder createACMPolicy(DatacenterPolicy dp,  String new_policyname, boolean remove_unauthorized_types)
			throws DatacenterPolicyException, ACMPolicyBuilderException {
		ACMPolicyBuilder acmpb= new ACMPolicyBuilder(new_policyname, 1, 0);
		return this._createACMPolicy(dp, acmpb, remove_unauthorized_types);
	}
	
	/**
	 * Internal helper method for creating policies.
	 * @throws DatacenterPolicyException
	 * @throws ACMPolicyBuilderException
	 */
	private ACMPolicyBuilder _createACMPolicy(DatacenterPolicy dp, ACMPolicyBuilder acmpb, boolean remove_unauthorized_types)
			throws DatacenterPolicyException, ACMPolicyBuilderException {
		Map<String,String> vm_label_renamings= dp.getVMLabelRenamingMap();
		ACMPolicyLabel acmpl;
		ACMPolicyLabel acmpl_vm, acmpl_res; // copies of the labels that are added to the new policy
		Set<String> possible_resource_labels;
		String needed_vm_label;
		/*
		 * add all VM and resource labels of the VMs running on this physical machine.
		 */
		Iterator<String> iter= this.running_vms_labels.iterator();
		while (iter.hasNext()) { // try to extract all VM labels from this partition and add them to the new policy
			needed_vm_label= iter.next();
			// The running SystemManagement label is never copied here. updateSystemManagementLabel
			// is called on the builder at the end instead.
			if (needed_vm_label.equals(ACMPolicyBuilder.ACMPOLICY_SYSTEMMANAGEMENT))
				continue;
			// Renaming happens before lookup, so the policy is searched under the new name. For
			// example, a map {"red" -> "crimson"} makes a running "red" VM pull in the "crimson"
			// label and its resource labels.
			needed_vm_label= this._getRenamedLabel(vm_label_renamings,needed_vm_label); // get the renamed label
			acmpl= dp.getVMLabel(needed_vm_label);
			// A label missing from the datacenter policy adds nothing, not even resource labels.
			if (acmpl==null)
				continue; // label not found in the datacenter policy
			acmpl_vm= acmpl.clone(); // clone a copy of this label to ensure that we are not modifying the existing policy 
			acmpb.addVMLabel(acmpl_vm);
			
			possible_resource_labels= dp.getResourceLabelsSharingWithVMLabel(needed_vm_label); 
			for (String res_label: possible_resource_labels) {
				// A resource label that cannot be fetched, cloned or added is skipped, and the
				// loop goes on.
				try {
					acmpl= dp.getResourceLabel(res_label); 
					acmpl_res= acmpl.clone();
					acmpb.addResourceLabel(acmpl_res);
				} catch (Exception e) {
				}
			}	
		}
		/*
		 * now add all conflict sets and try to map them back to the chinese wall types we have 
		 * added above. Set all conflict sets matching, into the new policy.
		 */
		Map<String,Set<String>> cfs= dp.getVirtualConflictSets(); // get all conflict-sets from the dp
		Set<Map.Entry<String,Set<String>>> set = cfs.entrySet();
		Iterator<Map.Entry<String,Set<String>>> iter_cfs= set.iterator();
		while (iter_cfs.hasNext()) {
			Map.Entry<String, Set<String>> entry= iter_cfs.next();
			// The casts require each conflict set to be a HashSet; any other Set type throws
			// ClassCastException here.
			HashSet<String> chwalltypes= (HashSet<String>) entry.getValue();
			// The clone keeps retainAll from altering the datacenter policy's own set.
			HashSet<String> tmp= (HashSet<String>) chwalltypes.clone();
			tmp.retainAll(acmpb.getChwallTypes()); // here we only keep chinese wall types we have in the new policy
			// For example, a set {A,B,C} where only A and C are in the new policy is added as
			// {A,C}. If only A remains, the set is dropped.
			if (tmp.size()>=2) { // we have at least one conflict set in this partition, which is interesting to us
				acmpb.addConflictSet(entry.getKey(), tmp); 
			}
		}
		/*
		 * In order to remove unauthorized STE types, we require that possible authorizations are set, and that
		 * we give permission to do so.
		 */
		
		if (remove_unauthorized_types && possible_authorizations.size()!=0) {
			if (!possible_authorizations.contains(DatacenterPolicy.AUTHORIZATION_ANY)) {
				Set<String> stetypes= acmpb.getSTETypes();
				for (Iterator<String> iterator = stetypes.iterator(); iterator.hasNext();) {
					String stetype= iterator.next();
					// Authorization names are compared with STE type names here.
					if (!possible_authorizations.contains(stetype)) {
						acmpb.removeForceSTEType(stetype);
						System.out.println("Removed STETypes '"+stetype+"' from policy since only authorized for "+possible_authorizations+".");
					} //if
				}
			} // if
		}
		
		// Called last, after all labels, conflict sets and removals are in place.
		acmpb.updateSystemManagementLabel();
		return acmpb;
		
	}
	
	/**
	 * Returns the new name of a renamed VM label, or the label itself if it has not been renamed.
	 */
	private String _getRenamedLabel(Map<String,String> vm_label_renamings, String needed_vm_label) {
		String new_label;
		// A null map means no renamings. A label absent from the map keeps its own name.
		if (vm_label_renamings!=null) {
			new_label= vm_label_renamings.get(needed_vm_label);
			if (new_label!=null) {
				return new_label;
			}
		}
		return needed_vm_label;
	}
	
	/**
	 * Method to retrieve why a physical machine cannot host a VM
	 */
	public CannotHostVMReason getCannotHostReason() {
		// Returns null before the first canHostVM call, and otherwise the result of the latest
		// call only.
		return reason;
	}
	
	/**
	 * Class to "enum" reasons why a physical machine cannot host a VM.
	 */
	public class CannotHostVMReason {
		public static final int SUCCESS= 0; // no reason
		public static final int PHYSICAL_CONSTRAINTS_NOT_MET= 1;
		public static final int VIRTUAL_CONSTRAINTS_NOT_MET= 2;
		public static final int IN_PHYSICAL_CONFLICTSET= 3; // currently not used, physical conflict sets are not checked by canHostVM.
		public static final int IN_VIRTUAL_CONFLICTSET= 4;
		public static final int INTERNAL_ERROR= 5; 
		private int reason;
		
		
		/**
		 * Constructor.
		 * @param reason set the reason to this reason.
		 */
		public CannotHostVMReason(int reason) {
			super();
			this.reason= reason;
		}
		
		/**
		 * Method to return the object as a string.
		 */
		public String toString() {
			String msg="";
			switch (reason) {
			case SUCCESS:
				msg= "success";
				break;
			case PHYSICAL_CONSTRAINTS_NOT_MET:
				msg = "(physical) constraints not met";
				break;
			case VIRTUAL_CONSTRAINTS_NOT_MET:
				msg ="(virtual) constraints not met";
				break;
			case IN_PHYSICAL_CONFLICTSET:
				msg = "(physical) conflict set";
				break;
			case IN_VIRTUAL_CONFLICTSET:
				msg =  "(virtual) conflict set";
				break;
			case INTERNAL_ERROR:
				msg =  "internal error";
				break;
			}
			return msg;
		}
		
	}
			
}
