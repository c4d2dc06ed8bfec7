package com.ibm.switches;

import com.ibm.shype.XmlShypePolicy;
import com.ibm.tvdc.datacenterdescription.BayType;
import com.ibm.tvdc.datacenterdescription.BaysType;
import com.ibm.tvdc.datacenterdescription.BladeType;
import com.ibm.tvdc.datacenterdescription.BladecenterType;
import com.ibm.tvdc.datacenterdescription.DatacenterType;
import com.ibm.tvdc.datacenterdescription.DocumentRoot;
import com.ibm.tvdc.datacenterdescription.IomodulesType;
import com.ibm.tvdc.datacenterdescription.PortType;
import com.ibm.tvdc.datacenterdescription.ResourcelabelType;
import com.ibm.tvdc.datacenterdescription.ResourcelabelsType;
import com.ibm.tvdc.datacenterdescription.SwitchmoduleType;
import com.ibm.tvdc.datacenterdescription.VmType;
import com.ibm.tvdc.datacenterdescription.VmsType;
import com.ibm.tvdc.datacenterdescription.util.DatacenterdescriptionResourceUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

//this class handles manages switch configuration for security policy objects on blade 
// and from config file
public class SwitchManager {

    // map vlanID to label object
    private HashMap<String, LabelAssignment> VLANMap;

    // map serial numbers to label object
    private HashMap<String, LabelAssignment> bladeSerialNumLabelMap;

    // map of blade center objects
    private HashMap<String, BladeCenterNode> bladeCenterMap;

    // used in main routine to preserve xml file data
    DocumentRoot configRootXmlDoc;

    /**
     * Resource labels are treated as vlans only when their type equals this string exactly.
     */
    private static String VLAN_ATTRIBUTE_STR = "vlan";

    // hard-coded strings to make testing easier
    public static final String RAY_TEST_POLICY = "/configs/cso/scaleout-security_policy.xml";

    public static final String RAY_TEST_DATACENTER = "/configs/cso/tvdc-datacenter-config.xml";

    public static final String RAMON_TEST_POLICY = "/configs/bravo/colors-security_policy.xml";

    public static final String RAMON_TEST_DATACENTER = "/configs/bravo/colors-datacenter-config.xml";

    public static final String REINER_TEST_POLICY = "/configs/charlie/colors-security_policy.xml";

    public static final String REINER_TEST_DATACENTER = "/configs/charlie/colors-datacenter-config.xml";

    public static final String SCALEOUT_TEST_POLICY = "/configs/cso/scaleout-security_policy.xml";

    public static final String SCALEOUT3_TEST_DATACENTER = "/configs/cso/scaleout-cso13-datacenter-config.xml";

    public static final String CSO11_DATACENTER = "/configs/cso/cso11-datacenter-config.xml";

    public static final String CSO12_DATACENTER = "/configs/cso/cso12-datacenter-config.xml";

    public static final String CSO13_DATACENTER = "/configs/cso/cso13-datacenter-config.xml";

    public static void main(String[] args) {
        // xml file names
        String datacenterConfigFileName = null;
        String shypePolicyFileName = null;
        // set nortel VLAN config
        boolean setSwitchFlag = false;
        // print the global vlan id to label mapping
        boolean getGlobalVlanMapFlag = false;
        // print state of switches
        boolean printStateFlag = false;
        // print state of configuration
        boolean printConfigFlag = false;

        // An empty command line prints usage and exits with status 1.
        if (args.length < 1) {
            printUsage();
            System.exit(1);
        }

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--policy")) {
                // Consumes the next argument as the value so the loop does not parse it as an
                // option.
                i++;
                if (i < args.length) {
                    shypePolicyFileName = args[i];
                } else {
                    System.err.println("--policy argument needs parameter");
                    System.exit(1);
                }
            } else if (args[i].equals("--config")) {
                i++;
                if (i < args.length) {
                    datacenterConfigFileName = args[i];
                } else {
                    System.err.println("--config argument needs parameter");
                    System.exit(1);
                }
            } else if (args[i].equals("--printstate")) {
                printStateFlag = true;
            } else if (args[i].equals("--printconfig")) {
                printConfigFlag = true;
            } else if (args[i].equals("--setswitch")) {
                setSwitchFlag = true;
            } else if (args[i].equals("--getvlanmap")) {
                getGlobalVlanMapFlag = true;
            } else if (args[i].equals("--alpha")) {
                // The preset options set both file names. Later arguments override earlier ones,
                // so "--alpha --config x.xml" uses x.xml with the alpha policy.
                datacenterConfigFileName = RAY_TEST_DATACENTER;
                shypePolicyFileName = RAY_TEST_POLICY;
            } else if (args[i].equals("--bravo")) {
                datacenterConfigFileName = RAMON_TEST_DATACENTER;
                shypePolicyFileName = RAMON_TEST_POLICY;
            } else if (args[i].equals("--charlie")) {
                datacenterConfigFileName = REINER_TEST_DATACENTER;
                shypePolicyFileName = REINER_TEST_POLICY;
            } else if (args[i].equals("--scaleout3")) {
                datacenterConfigFileName = SCALEOUT3_TEST_DATACENTER;
                shypePolicyFileName = SCALEOUT_TEST_POLICY;
            } else if (args[i].equals("--cso11")) {
                datacenterConfigFileName = CSO11_DATACENTER;
                shypePolicyFileName = SCALEOUT_TEST_POLICY;
            } else if (args[i].equals("--cso12")) {
                datacenterConfigFileName = CSO12_DATACENTER;
                shypePolicyFileName = SCALEOUT_TEST_POLICY;
            } else if (args[i].equals("--cso13")) {
                datacenterConfigFileName = CSO13_DATACENTER;
                shypePolicyFileName = SCALEOUT_TEST_POLICY;
            } else {
                System.err.println("bad command line argument: " + args[i]);
                printUsage();
                System.exit(1);
            }
        }

        // Both a policy and a config file are required, either given explicitly or through a
        // preset.
        if (datacenterConfigFileName == null || shypePolicyFileName == null) {
            printUsage();
            System.exit(1);
        }

        SwitchManager swMgr = new SwitchManager();
        try {
            boolean success = true;
            String xmlpolicy = XmlShypePolicy.loadFile(shypePolicyFileName);
            XmlShypePolicy policyObject = new XmlShypePolicy(xmlpolicy);
            // The policy must be initialized before findVLANMembership queries labels and types
            // from it.
            policyObject.initialize();

            // create configuration from xmlstring
            String xmlconfig = XmlShypePolicy.loadFile(datacenterConfigFileName);

            // check xml configuration file for correctness
            // conversion of xml to data types 
            success = swMgr.setInitialConfigState(xmlconfig);

            // find valid vlan membership and set nortel switches with vlan info on ports
            success = success && swMgr.findVLANMembership(policyObject, false);

            // can only set switch if the vlan membership is correct
            if (!success) {
                System.err.println("Main: error in finding vlan membership unable to set switch");
            } else {
                // set ports using current configuration state
                swMgr.setNortelSwitch(setSwitchFlag, false);
            }

            // option to print configuration doc
            if (printConfigFlag) {
                swMgr.printConfigDoc();
            }

            if (printStateFlag) {
                // option to print current configuration state
                swMgr.dumpConfigState();
            }

            if (getGlobalVlanMapFlag) {
                // test getting valid valn list
                Set vlanSet = swMgr.getGlobalVlanMap();
                Iterator itVlan = vlanSet.iterator();
                while (itVlan.hasNext()) {
                    Map.Entry vlanEntry = (Map.Entry) itVlan.next();
                    String vlanID = (String) vlanEntry.getKey();
                    LabelAssignment vlanLabel = (LabelAssignment) vlanEntry.getValue();
                    System.out.println(" global vlan id: " + vlanID + " label: " + vlanLabel.getLabelDescriptorName());
                }
            }

            System.out.println("Main: success status: " + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }// end of main

    public static void printUsage() {
        System.err.println("Usage: SwitchManager ");
        System.err.println("\t--policy\tpolicy_file.xml\t\t  | read policy from jar directory");
        System.err.println("\t--config\tdatacenterConfig_file.xml | read config from jar directory");
        System.err.println("\t--printconfig\t\t\t| print xml configuration file");
        System.err.println("\t--printstate\t\t\t| print configuration state");
        System.err.println("\t--alpha\t\t\t| set policy and config to hardcoded values");
        System.err.println("\t--bravo\t\t\t| set policy and config to hardcoded values");
        System.err.println("\t--cso11\t\t\t| set policy and config to hardcoded values cso11");
        System.err.println("\t--cso12\t\t\t| set policy and config cso13 to hardcoded values cso12");
        System.err.println("\t--cso13\t\t\t| set policy and config cso13 to hardcoded values cso13");
        System.err.println("\t--scaleout3\t\t\t| set policy and config cso13 to hardcoded values");
        System.err.println("\t--getvlanMap\t\t\t| print vlan id to label mapping");
        System.err.print("\t--setswitch\t\t\t| set port on switch");
    }

    /**
     * These maps are created once per instance, and nothing in this class empties them.
     */
    public SwitchManager() {

        VLANMap = new HashMap<String, LabelAssignment>();

        bladeCenterMap = new HashMap<String, BladeCenterNode>();

        bladeSerialNumLabelMap = new HashMap<String, LabelAssignment>();
    }

    // parses xml string and calls setInitialConfigState
    public boolean setInitialConfigState(String xmlString) {
        boolean success = true;

        // getBytes() uses the platform default charset, so non-ASCII content depends on the JVM's
        // encoding.
        ByteArrayInputStream istream = new ByteArrayInputStream(xmlString.getBytes());
        try {
            // input xml docroot config all information is located beneath this element
            DocumentRoot docroot = DatacenterdescriptionResourceUtil.getInstance().load(istream);

            success = setInitialConfigState(docroot);
        } catch (IOException e) {
            // A load failure returns before any internal map is touched.
            return false;
        }

        return success;
    }

    // reads in all xml information to internal data structures
    public boolean setInitialConfigState(DocumentRoot configRootXmlDoc) {
        boolean success = true;

        if (configRootXmlDoc != null) {
            this.configRootXmlDoc = configRootXmlDoc;
        }

        // datacenter element contains all the other elements resource labels, bladecenters
        // nortel switches, etc
        DatacenterType datacenter = configRootXmlDoc.getDatacenter();

        if (datacenter == null) {
            // Returning false here still leaves the new document stored in configRootXmlDoc.
            return false;
        }

        ResourcelabelsType resourcelabels = datacenter.getResourcelabels();

        // The datacenter must have a resourcelabels element, as it is dereferenced without a
        // check.
        List<ResourcelabelType> reslabels = resourcelabels.getResourcelabel();

        if (reslabels == null) {
            return false;
        }

        Iterator<ResourcelabelType> itera = reslabels.iterator();

        while (itera.hasNext()) {
            ResourcelabelType resEntry = itera.next();
            if (resEntry.getType_().equals(VLAN_ATTRIBUTE_STR)) {
                LabelAssignment vlanLabel = new LabelAssignment(resEntry.getName(), resEntry.getPolicyType(), resEntry.getPolicyName(), resEntry
                        .getResLabel());
                // Keyed by resource name, so a repeated vlan name keeps only the last entry. Every
                // resource label needs a type, since getType_() is dereferenced.
                VLANMap.put(resEntry.getName(), vlanLabel);
            }

        }
        // read bladecenter nodes
        List<BladecenterType> bladecenter = datacenter.getBladecenter();
        Iterator<BladecenterType> bc = bladecenter.iterator();
        while (bc.hasNext()) {
            BladecenterType bcEntry = bc.next();
            BaysType bays = bcEntry.getBays();
            String bladeCenterName = bcEntry.getName();

            List bayList = bays.getBay();
            BladeCenterNode bcNode = new BladeCenterNode(bladeCenterName);
            // populate blade map
            Iterator<BayType> bay = bayList.iterator();
            while (bay.hasNext()) {
                BayType bayEntry = bay.next();

                String baySlot = bayEntry.getSlot();
                BladeType bladeEntry = bayEntry.getBlade();

                if (bladeEntry != null) {
                    String serialNumber = bladeEntry.getSerialNumber();
                    String policyName = bladeEntry.getPolicyName();
                    String policyType = bladeEntry.getPolicyType();
                    String labelName = bladeEntry.getLabelName();

                    // Blades lacking a serial number or label name are neither mapped nor recorded
                    // in their bay. They get no port vlan list and do not appear in
                    // dumpConfigState.
                    if ((serialNumber != null) && (labelName != null)) {
                        LabelAssignment bladeLabel = new LabelAssignment(serialNumber, policyType, policyName, labelName);
                        // put serial number and label into map
                        bladeSerialNumLabelMap.put(serialNumber, bladeLabel);
                        // The bay slot recorded here is the key later passed to setPortVlanIDs, so
                        // port vlan lists are indexed by slot.
                        bcNode.setBaySerialNumber(baySlot, serialNumber);
                    }
                }

            } // end of blade entry

            // read IO modules
            IomodulesType iomodules = bcEntry.getIomodules();
            if (iomodules != null) {
                List<SwitchmoduleType> iomodulesList = iomodules.getSwitchmodule();
                if (iomodulesList != null) {
                    Iterator<SwitchmoduleType> iomod = iomodulesList.iterator();
                    while (iomod.hasNext()) {
                        SwitchmoduleType moduleEntry = iomod.next();
                        String moduleType = moduleEntry.getType_();
                        String moduleName = moduleEntry.getName();
                        String moduleIp = moduleEntry.getIp();
                        String moduleUsername = moduleEntry.getUsername();
                        String modulePassword = moduleEntry.getPassword();

                        SwitchNode switchNode = new SwitchNode(moduleType, moduleName, moduleIp, moduleUsername, modulePassword);

                        // populate external port values
                        List<PortType> portList = moduleEntry.getPort();
                        Iterator<PortType> portIt = portList.iterator();
                        while (portIt.hasNext()) {
                            PortType portEntry = portIt.next();

                            switchNode.addExternalPort(portEntry.getId());
                        }

                        // Keyed by module name. Only the names "1" and "2" are used by
                        // findVLANMembership, and only "1" is used by setNortelSwitch.
                        bcNode.addSwitch(moduleName, switchNode);
                    }// end of switch loop
                }
            } // end of switch modules

            // The maps are only filled here and are never cleared. A second call merges into the
            // existing state, and a repeated bladecenter name replaces the earlier node.
            bladeCenterMap.put(bladeCenterName, bcNode);
        }

        return success;
    }// end of setInitialConfigState method

     // CHECK VLANS
    // check if vlan labels are defined in security policy object
    // if it defines a vlan label it should be in the shype policy
    private boolean checkVlanForValidLabels(XmlShypePolicy shypePolicyObj) {
        boolean success = true;

        if (shypePolicyObj == null) {
            System.err.println(" SM::cVFVL: Error policy object is null.");
            return false;
        }

        // check if the vlan label is contained in the policy object's resource label map
        Set<Map.Entry<String, LabelAssignment>> vlanSet = VLANMap.entrySet();
        Iterator<Map.Entry<String, LabelAssignment>> item = vlanSet.iterator();
        while (item.hasNext()) {
            Map.Entry<String, LabelAssignment> vEntry = item.next();

            LabelAssignment vlanLabel = vEntry.getValue();
            String labelName = vlanLabel.getLabelName();

            String type = shypePolicyObj.getObjectSimpleTypeEnforcementType(labelName);
            if (type == null) {
                // ok for vlan label to not exist - in this case issue a warning
                success = false;
                System.err.println(" SM::cVFVL: WARNING vlan id " + vlanLabel.getID() + "'s resource label does not exits: " + labelName);
            }
        }
        return success;
    }

    // check if every resource label in the shype policy has a valid vlan id
    private boolean checkVlanForAllResourceLabels(XmlShypePolicy shypePolicyObj) {
        boolean success = true;
        boolean found = false;

        if (shypePolicyObj == null) {
            System.err.println(" SM::cVFARL: Error policy object is null.");
            return false;
        }

        // Entries are Map.Entry objects keyed by resource label name, as the casts below expect.
        Set resLabelSet = shypePolicyObj.getResourceLabelMap();
        if (resLabelSet == null) {
            System.err.println(" SM:cVFARL: Error policy object's resource label is null.");
            return false;
        }

        // loop through each policy resource label and let the user know if the label doesn't have a vlan id
        // set
        Set vlanSet = VLANMap.entrySet();

        // policy resource label entries
        Iterator entry = resLabelSet.iterator();
        while (entry.hasNext()) {
            Map.Entry resEntry = (Map.Entry) entry.next();
            String resourceLabel = (String) resEntry.getKey();

            // most labels are __UNLABELED__ - an error will be displayed below unless they
            // have a vlan
            if (resourceLabel.equalsIgnoreCase("__UNLABELED__")) {
                continue;
            }
            //check label entries
            Iterator item = vlanSet.iterator();
            while (item.hasNext()) {
                Map.Entry vEntry = (Map.Entry) item.next();
                LabelAssignment label = (LabelAssignment) vEntry.getValue();
                String labelName = label.getLabelName();

                if (resourceLabel.equals(labelName)) {
                    found = true;
                }
            } // end of checking for resource name in vlan set

            if (found == false) {
                success = false;
                System.err.println(" SM::cVFARL: Error resource label: " + resourceLabel + " does NOT have a defined Vlan ID in config ");
            }
            // Reset for each policy label so a match for one label does not count for the next.
            found = false;
        } // end of checking policy resource labels in vlan set

        return success;
    }// end of checking vlan for all resource labels

     // collects all vlans on a bladecenter and the ports on on a blade
    // find vlan membership for every port on every blade using security policy
    // map serial number to vlan list
    // serial number map contains:(vlan n1, vlan n2 , ... , vlan n) 
    // setToGlobalVlanList:true if the port configuration is to be set to the global VlanList
    public boolean findVLANMembership(XmlShypePolicy shypePolicyObj, boolean setToGlobalVlanList) {
        boolean success = false;
        Set vlanSet = null;

        if (shypePolicyObj == null) {
            System.err.println(" SM::fVM: shypePolicy Object is null");
            return success;
        }

        if (this.VLANMap == null) {
            System.err.println(" SM::fVM: internal VLANMap is null");
            return success;
        }

        // check all vlan names to determine if these names exist in the 
        // security policy object's resource label list. A warning is
        // displayed in the case that this doesn't hold true
        success = checkVlanForValidLabels(shypePolicyObj);

        // check all resource labels in the security policy object's resource lable set if there
        // exists a VLAN in XML config file. if none, fail.
        success = checkVlanForAllResourceLabels(shypePolicyObj);

        // Only the result of checkVlanForAllResourceLabels decides this return. The earlier
        // checkVlanForValidLabels call only prints warnings for vlan labels whose resource label
        // the policy lacks.
        if (success == false) {
            return success;
        }

        // vlan list can be on either blades or ports. for now assume it is on blades
        // if the security policy object has a bladecenter list then first
        // set the port vlan list with the bladecenter vlan list defined by the global-vlan-list
        // and then override the port vlan lists with the labels defined for the blades
        // if we are setting to global defined vlan list

        // create a vector of global vlan ids
        Vector<String> globalVlanList = new Vector<String>();

        // Vlan ids are the VLANMap keys, the resource label names from the config. Their order
        // follows HashMap iteration, not the order in the file.
        vlanSet = VLANMap.entrySet();
        Iterator item = vlanSet.iterator();
        while (item.hasNext()) {
            Map.Entry vEntry = (Map.Entry) item.next();
            String vlanIDName = (String) vEntry.getKey();
            globalVlanList.add(vlanIDName);
        }

        if (bladeCenterMap != null) {

            Set bladeCenterSet = bladeCenterMap.entrySet();
            // loop through all blade centers
            Iterator itBC = bladeCenterSet.iterator();

            while (itBC.hasNext()) {
                Map.Entry bentry = (Map.Entry) itBC.next();
                BladeCenterNode bcNode = (BladeCenterNode) bentry.getValue();
                Set bladeSet = bcNode.getBayBlades();

                // Only switch modules named "1" and "2" receive vlan lists. Modules with any other
                // name are stored by setInitialConfigState but are never configured here.
                SwitchNode firstSW = bcNode.getSwitch("1");
                SwitchNode secondSW = bcNode.getSwitch("2");

                //set switches global vlan list
                if (firstSW != null) {
                    firstSW.setGlobalVlanIDs(globalVlanList);
                }
                if (secondSW != null) {
                    secondSW.setGlobalVlanIDs(globalVlanList);
                }

                //loop through all blades in bladecenter for serial-number check
                Iterator itBlades = bladeSet.iterator();
                while (itBlades.hasNext()) {
                    Map.Entry bladeEntry = (Map.Entry) itBlades.next();

                    // key is blade slot value is serial number
                    String bladeSlot = (String) bladeEntry.getKey();
                    String serialNumber = (String) bladeEntry.getValue();

                    // With the global flag, every recorded bay gets every vlan id in VLANMap
                    // whatever its label. Otherwise each blade gets only the vlans its label is
                    // compatible with.
                    if (setToGlobalVlanList == true) {
                        // override port vlan list with global vlan list
                        if (firstSW != null) {
                            firstSW.setPortVlanIDs(bladeSlot, globalVlanList);
                        }
                        if (secondSW != null) {
                            secondSW.setPortVlanIDs(bladeSlot, globalVlanList);
                        }
                    } else {

                        // get label assignment for blade given the serial number
                        if (bladeSerialNumLabelMap.containsKey(serialNumber)) {
                            LabelAssignment bladeLabel = bladeSerialNumLabelMap.get(serialNumber);

                            Vector<String> vlanIDList = new Vector<String>();

                            //loop through all vlanID label assignments and check if they are compatible 
                            //with the blade label assignment
                            Iterator it = vlanSet.iterator();
                            while (it.hasNext()) {
                                Map.Entry entry = (Map.Entry) it.next();
                                LabelAssignment vlanLabel = (LabelAssignment) entry.getValue();

                                // check policy name and simple type
                                if ((shypePolicyObj.checkPolicyName(vlanLabel.getPolicyName()) == true) &&
                                        (shypePolicyObj.checkPolicyName(bladeLabel.getPolicyName()) == true) &&
                                        (shypePolicyObj.shareSimpleTypeTypes(bladeLabel.getLabelName(), vlanLabel.getLabelName()) == true)) {

                                    vlanIDList.add(vlanLabel.getID());
                                }
                            }

                            // set vlan id list on ports on this blade
                            if (firstSW != null) {
                                // The same vector object is handed to both switches for this slot,
                                // and globalVlanList above is one vector shared by every bay in
                                // every bladecenter.
                                firstSW.setPortVlanIDs(bladeSlot, vlanIDList);
                            }
                            if (secondSW != null) {
                                secondSW.setPortVlanIDs(bladeSlot, vlanIDList);
                            }
                        }
                    }
                } // end of itBlade loop
            } // end of bladecenter loop
        } // end of bladecenterMap check

        // Reaching here means every non-__UNLABELED__ policy resource label has a vlan id, so
        // success is always true at this point.
        return success;
    }// end of findVLANMembership

    // after findVLANMembership is executed this routine sets the nortel switches ports
    // to the specified vlans
    public boolean setNortelSwitch(boolean setSwitchFlag, boolean writeToFlashFlag) {
        NortelSwitch ns = null;
        boolean success = true;

        if (bladeCenterMap != null) {

            Set bladeCenterSet = bladeCenterMap.entrySet();
            System.out.println(" SM:setNortelSwitch ");
            // loop through all blade centers
            Iterator itBC = bladeCenterSet.iterator();

            while (itBC.hasNext()) {
                Map.Entry bentry = (Map.Entry) itBC.next();
                BladeCenterNode bcNode = (BladeCenterNode) bentry.getValue();

                // get the switches
                SwitchNode swEntry = bcNode.getSwitch("1");

                if (swEntry != null) {
                    String typeStr = swEntry.getType();
                    String idStr = swEntry.getID();
                    String ipStr = swEntry.getIP();
                    String adminStr = swEntry.getUserName();
                    String passwordStr = swEntry.getPassword();

                    System.out.println("\tswitch type: " + typeStr + " id: " + idStr + " ip address: " + ipStr);

                    // The type must be exactly "nortel" and is compared case-sensitively. Any
                    // other type skips this bladecenter.
                    if (typeStr.equals("nortel") == false) {
                        System.err.println(" setNortelSwitch: invalid switch: " + ipStr + " type: " + typeStr);
                        continue;
                    }

                    // get the port linked to a vlanList
                    Set portSet = swEntry.getPortVlanIDs();
                    // The full port-to-vlan-list set printed above is what gets sent to the
                    // switch.
                    Iterator itPort = portSet.iterator();
                    while (itPort.hasNext()) {
                        Map.Entry portEntry = (Map.Entry) itPort.next();
                        String portID = (String) portEntry.getKey();
                        Vector vlanList = (Vector) portEntry.getValue();

                        System.out.print("\t\tport: " + portID);
                        Enumeration vEntry = vlanList.elements();
                        while (vEntry.hasMoreElements()) {
                            String vlanID = (String) vEntry.nextElement();
                            System.out.print(" " + vlanID);
                        }
                        System.out.println();
                    }

                    // set a Nortel switch
                    if (setSwitchFlag == true) {
                        // connect on port 23 with a timeout value of 10
                        ns = new NortelSwitch(ipStr, 23, adminStr, passwordStr, null, 10L);

                        // A new connection is opened for each bladecenter. The returned value
                        // is false when any switch was not set.
                        success = ns.resetAddPortsToVlans(portSet, writeToFlashFlag) && success;
                    }

                }// end of nortel switch not null

            }// end of bladecenter loop
        } // end of bladecenterMap check

        System.out.println(" SM:setNortelSwitch End");
        // Returns true when there are no bladecenters or setSwitchFlag is false.
        return success;
    }// end of set switch

    /**
     * Returns the entry set view of VLANMap, keyed by vlan id, so changes through it affect the
     * map itself.
     */
    public Set getGlobalVlanMap() {

        return VLANMap.entrySet();
    }

    // routine to dump internal state of switches
    public void dumpConfigState() {

        if (VLANMap != null) {

            System.out.println("Dumping Config State ");
            System.out.println(" Global VLAN List ");
            Set vlanSet = VLANMap.entrySet();
            Iterator it = vlanSet.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String vlanID = (String) entry.getKey();
                LabelAssignment label = (LabelAssignment) entry.getValue();
                System.out.print("\tVLAN ID " + vlanID);
                System.out.print(" id: " + label.getID());
                System.out.print(" policyType: " + label.getModuleName());
                System.out.print(" policyName: " + label.getPolicyName());
                System.out.println(" label: " + label.getLabelName());
            }
            System.out.println(" End Global VLAN");
        }

        if (bladeSerialNumLabelMap != null) {
            System.out.println(" Blade SN and Label List ");

            Set bladeSet = bladeSerialNumLabelMap.entrySet();
            // loop through all serial numbers and labels for blade confirmation
            Iterator itblade = bladeSet.iterator();
            while (itblade.hasNext()) {
                Map.Entry entry = (Map.Entry) itblade.next();
                String serialNum = (String) entry.getKey();
                LabelAssignment blabel = (LabelAssignment) entry.getValue();
                System.out.print("\tBlade serial number: " + serialNum);
                System.out.print(" id: " + blabel.getID());
                System.out.print(" complete label: " + blabel.getModuleName());
                System.out.print(":" + blabel.getPolicyName());
                System.out.println(":" + blabel.getLabelName());
            }
            System.out.println(" End Global Blade");
        }

        if (bladeCenterMap != null) {

            Set bladeCenterSet = bladeCenterMap.entrySet();
            System.out.println(" BladeCenter List ");
            // loop through all blade centers
            Iterator itBC = bladeCenterSet.iterator();

            while (itBC.hasNext()) {
                Map.Entry bentry = (Map.Entry) itBC.next();
                String bladeCenterName = (String) bentry.getKey();
                BladeCenterNode bcNode = (BladeCenterNode) bentry.getValue();

                System.out.println("\tBladeCenter Name " + bladeCenterName);
                Set bladeSet = bcNode.getBayBlades();

                //loop through all blades in bladecenter for serial-number check
                Iterator itBlades = bladeSet.iterator();
                while (itBlades.hasNext()) {
                    Map.Entry bladeEntry = (Map.Entry) itBlades.next();

                    String bladeSlot = (String) bladeEntry.getKey();
                    String serialNumber = (String) bladeEntry.getValue();

                    System.out.println("\t blade slot: " + bladeSlot + " serial number: " + serialNumber);
                }

                // get the switches
                SwitchNode swEntry = bcNode.getSwitch("1");

                if (swEntry != null) {
                    String typeStr = swEntry.getType();
                    String idStr = swEntry.getID();
                    String adminStr = swEntry.getUserName();
                    String passwordStr = swEntry.getPassword();

                    System.out.println("\t switch: " + typeStr + " id: " + idStr + " ip: " + swEntry.getIP() + " login: " + adminStr + " password: "
                            + passwordStr);
                    swEntry.getGlobalVlanList();

                    Set portVlanIDSet = swEntry.getPortVlanIDs();
                    // Switches that never went through findVLANMembership may have no port vlan
                    // lists, hence the check.
                    if (portVlanIDSet != null) {
                        Iterator itPortVlan = portVlanIDSet.iterator();

                        while (itPortVlan.hasNext()) {
                            Map.Entry portVlanEntry = (Map.Entry) itPortVlan.next();
                            String portID = (String) portVlanEntry.getKey();
                            Vector vlanIDs = (Vector) portVlanEntry.getValue();

                            System.out.print("\t\tPort: " + portID);
                            Enumeration entry = vlanIDs.elements();
                            while (entry.hasMoreElements()) {
                                String vlanID = (String) entry.nextElement();
                                System.out.print(" " + vlanID);
                            }

                            System.out.println();
                        }
                    }
                }

                System.out.println(" End BladeCenter List ");
            }
        } // end of print statements
    }// end of dumpConfigState()

    // routine to dump internal xml document file
    public void printConfigDoc() {
        System.out.println(" << dump of config info begin >> ");

        // Requires setInitialConfigState to have been called with a document first.
        if (configRootXmlDoc == null) {
            System.err.println(" pCD: Error configRootXmlDoc is not set ");
            return;
        }

        // datacenter element contains all the other elements resource labels, bladecenters
        // nortel switches, etc
        DatacenterType datacenter = configRootXmlDoc.getDatacenter();
        // Assumes the stored document has a datacenter with resourcelabels, as
        // setInitialConfigState did.
        ResourcelabelsType resourcelabels = datacenter.getResourcelabels();

        List reslabels = resourcelabels.getResourcelabel();
        Iterator itera = reslabels.iterator();
        while (itera.hasNext()) {
            ResourcelabelType resEntry = (ResourcelabelType) itera.next();
            if (resEntry.getType_().equals(VLAN_ATTRIBUTE_STR)) {
                System.out.print(" resource type: " + resEntry.getType_());
                System.out.print(" vid: " + resEntry.getName());
                System.out.print(" policyName: " + resEntry.getPolicyName());
                System.out.print(" policyType: " + resEntry.getPolicyType());
                System.out.println(" label: " + resEntry.getResLabel());
            }
        }
        System.out.println();

        // read bladecenter nodes
        List bladecenter = datacenter.getBladecenter();
        Iterator bc = bladecenter.iterator();
        while (bc.hasNext()) {
            BladecenterType bcEntry = (BladecenterType) bc.next();
            BaysType bays = bcEntry.getBays();
            String bladecenterName = bcEntry.getName();

            System.out.println(" bladecenter: " + bladecenterName);

            List bayList = bays.getBay();
            // populate blade map
            Iterator bay = bayList.iterator();
            while (bay.hasNext()) {
                BayType bayEntry = (BayType) bay.next();

                BladeType bladeEntry = bayEntry.getBlade();

                // empty bays have no blade to print
                if (bladeEntry == null) {
                    continue;
                }

                String bladeName = bladeEntry.getName();
                String bladeSerial = bladeEntry.getSerialNumber();
                String policy = bladeEntry.getPolicyName();
                String policyType = bladeEntry.getPolicyType();
                String labelName = bladeEntry.getLabelName();

                System.out.println("\tslot: " + bayEntry.getSlot() + " blade name" + bladeName + " blade serial: " + bladeSerial + " label: "
                        + policyType + ":" + policy + ":" + labelName);

            } // end of blade entry

            // read IO modules
            IomodulesType iomodules = bcEntry.getIomodules();
            if (iomodules != null) {
                List iomodulesList = iomodules.getSwitchmodule();
                if (iomodulesList != null) {
                    Iterator iomod = iomodulesList.iterator();
                    while (iomod.hasNext()) {
                        SwitchmoduleType moduleEntry = (SwitchmoduleType) iomod.next();
                        String moduleType = moduleEntry.getType_();
                        String moduleName = moduleEntry.getName();
                        String moduleIp = moduleEntry.getIp();
                        String moduleUserName = moduleEntry.getUsername();
                        String modulePassword = moduleEntry.getPassword();

                        System.out.println("\tswitch type: " + moduleType + " name: " + moduleName + " ip: " + moduleIp + " user: " + moduleUserName
                                + " pasword: " + modulePassword);

                        // populate external port values
                        List portList = moduleEntry.getPort();
                        Iterator portIt = portList.iterator();
                        while (portIt.hasNext()) {
                            PortType portEntry = (PortType) portIt.next();
                            System.out.print("\t\tport id: " + portEntry.getId());
                        }

                    }// end of switch loop
                }
            } // end of switch modules
            System.out.println();
        } // end of bladecenter while loop

        VmsType vmstypes = datacenter.getVms();
        System.out.println(" vms with InitOnBlade");
        if (vmstypes != null) {
            List vms = vmstypes.getVm();
            Iterator vmsitera = vms.iterator();
            while (vmsitera.hasNext()) {
                VmType vmEntry = (VmType) vmsitera.next();
                // Only VMs with an InitOnBlade value are printed. Others are skipped silently.
                if (vmEntry.getInitOnBlade() != null) {
                    System.out.println(" vm InitOnBlade:\t" + vmEntry.getInitOnBlade());
                    System.out.println(" vm name:\t\t" + vmEntry.getName());
                    System.out.println(" vm policyName:\t\t" + vmEntry.getPolicyName());
                    System.out.println(" vm policyType:\t\t" + vmEntry.getPolicyType());
                    System.out.println(" vm label:\t\t" + vmEntry.getVmLabel());
                }
            }
        }

        System.out.println(" << dump of config info end >> ");
    }// end of print xml doc

}
