/*
 * A command-line deployment tool. It reads a security policy as text and a data center
 * description, then sets up the network switches from both. Next it pushes the policy to every
 * host of type xen found in the blade center bays, clears old labels and labels Domain-0,
 * resources and VLANs. It then creates or relabels the described VMs and finally queries each host
 * for an inventory of its VMs. Every host call goes through a session that create_session requests
 * from the one session manager in sessmgr, so dispose must run once the work is done. Security
 * labels are policy type, policy name and label triples; a label is only applied when all three
 * parts are non-empty.
 */
package com.ibm.datacentermanager;

import com.ibm.datacentermanager.cache.DataCenterConfiguration;
import com.ibm.datacentermanager.cache.HostConfiguration;
import com.ibm.datacentermanager.cache.VMConfiguration;
import com.ibm.datacentermanager.utils.XendSessionManager;
import com.ibm.shype.XSPolicyUtils;
import com.ibm.shype.XmlShypePolicy;
import com.ibm.switches.LabelAssignment;
import com.ibm.switches.SwitchManager;
import com.ibm.tvdc.datacenterdescription.BayType;
import com.ibm.tvdc.datacenterdescription.BaysType;
import com.ibm.tvdc.datacenterdescription.BladeType;
import com.ibm.tvdc.datacenterdescription.BladecenterType;
import com.ibm.tvdc.datacenterdescription.CgiType;
import com.ibm.tvdc.datacenterdescription.DatacenterType;
import com.ibm.tvdc.datacenterdescription.DocumentRoot;
import com.ibm.tvdc.datacenterdescription.HostType;
import com.ibm.tvdc.datacenterdescription.ResourcelabelType;
import com.ibm.tvdc.datacenterdescription.ResourcelabelsType;
import com.ibm.tvdc.datacenterdescription.SrType;
import com.ibm.tvdc.datacenterdescription.VbdType;
import com.ibm.tvdc.datacenterdescription.VdiType;
import com.ibm.tvdc.datacenterdescription.VifType;
import com.ibm.tvdc.datacenterdescription.VmType;
import com.ibm.tvdc.datacenterdescription.VmsType;
import com.ibm.tvdc.datacenterdescription.VtpmType;
import com.ibm.tvdc.datacenterdescription.util.DatacenterdescriptionResourceUtil;
import com.ibm.util.IbmResourceUtil;
import com.ibm.xenapi.SR;
import com.ibm.xenapi.Session;
import com.ibm.xenapi.VBD;
import com.ibm.xenapi.VDI;
import com.ibm.xenapi.VIF;
import com.ibm.xenapi.VM;
import com.ibm.xenapi.VTPM;
import com.ibm.xenapi.XSPolicy;
import com.ibm.xenapi.XenAPIException;
import com.ibm.xenapi.structures.VBDRecord;
import com.ibm.xenapi.structures.VBDRecord.VbdMode;
import com.ibm.xenapi.structures.VDIRecord;
import com.ibm.xenapi.structures.VIFRecord;
import com.ibm.xenapi.structures.VMRecord;
import com.ibm.xenapi.structures.VMRecord.OnCrashBehaviour;
import com.ibm.xenapi.structures.VMRecord.OnNormalExit;
import com.ibm.xenapi.structures.VTPMRecord;
import com.ibm.xenapi.structures.XSPolicyLabel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlrpc.XmlRpcException;

public class DataCenterManager {

  /**
   * Every session used in this class comes from this manager through create_session, and
   * destroy_session and dispose hand sessions back to it; main calls dispose in its finally block,
   * after both deploy and discover.
   */
  private XendSessionManager sessmgr = new XendSessionManager();
  /**
   * Resource type prefix for VLANs. deploy_policy uses it to build resource names like "vlan:10"
   * from the switch manager's map, and the data center label pass skips entries of this type
   * (ignoring case), so VLANs are labeled only from that map.
   */
  private static String VLAN_ATTRIBUTE_STR  = "vlan";

  /**
   * Paths of preset policy and data center files. Each preset option in main assigns one policy
   * path and one data center path; having no URI scheme, they are read from the classpath (the
   * jar), not from the file system.
   */
  public static final String STEFAN_TEST_POLICY =
    "/configs/tester1/cso-security_policy.xml";
  public static final String STEFAN_TEST_DATACENTER =
    "/configs/tester1/test-cso-datacenter-config.xml";

  public static final String RAY_TEST_POLICY = "/configs/cso/scaleout-security_policy.xml";
  public static final String RAY_TEST_DATACENTER = "/configs/tester2/cso-datacenter-config.xml";

  public static final String RAMON_TEST_POLICY = "/configs/tester3/cso-security_policy.xml";
  public static final String RAMON_TEST_DATACENTER = "/configs/tester3/colors-datacenter-config.xml";

  public static final String REINER_TEST_POLICY = "/configs/tester4/cso-security_policy.xml";
  public static final String REINER_TEST_DATACENTER = "/configs/tester4/datacenter-config.xml";

  /**
   * SCALEOUT_TEST_POLICY holds the same path as the tester2 policy constant, and every cso,
   * scaleout and tvdc preset except --cso pairs its data center file with it.
   */
  public static final String CSO_TEST_POLICY = "/configs/cso/cso-security_policy.xml";
  public static final String CSO_TEST_DATACENTER = "/configs/cso/cso-datacenter-config.xml";
  public static final String CSO183_TEST_DATACENTER = "/configs/cso/cso183-datacenter-config.xml";
  public static final String SCALEOUT_TEST_POLICY = "/configs/cso/scaleout-security_policy.xml";
  public static final String SCALEOUT_TEST_DATACENTER = "/configs/cso/scaleout-datacenter-config.xml";
  public static final String SCALEOUT3_TEST_DATACENTER = "/configs/cso/scaleout-cso13-datacenter-config.xml";

  public static final String CSO13_TEST_DATACENTER = "/configs/cso/test-cso13-datacenter-config.xml";

  public static final String CSO11_DATACENTER = "/configs/cso/cso11-datacenter-config.xml";
  public static final String CSO12_DATACENTER = "/configs/cso/cso12-datacenter-config.xml";
  public static final String CSO13_DATACENTER = "/configs/cso/cso13-datacenter-config.xml";


  public static final String TVDC_TEST_DATACENTER = "/configs/cso/tvdc-datacenter-config.xml";

  /**
   * Bit flags ORed into opflags. main starts with all four set and each disabling option clears
   * one bit with &= ~flag, so -a alone gives 0xF & ~0x4 = 0xB. RESET_POLICY chooses a reset over
   * an update when the policy is set; SETVMLABELS gates the Domain-0 label and labels put into new
   * VM and VIF records; SETRESLABELS gates resource and VLAN labeling.
   */
  public static final int OPFLAG_SETVMLABELS       = 0x1;
  public static final int OPFLAG_SETRESLABELS      = 0x2;
  public static final int OPFLAG_RESET_POLICY      = 0x4;
  public static final int OPFLAG_DEPLOY_POLICY     = 0x8;

  /** The main function for the test. Expects a command line option
   *  "-p policyfile" to find the name of the policy file.
   */
  public static void main(String[] args) {
    int i = 0;

    String policy = null, config = null, datactrpolicy = null;
    boolean setswitchflag = false;

    // All operations start enabled; the command line can only switch them off, never add one.
    int opflags = (OPFLAG_SETVMLABELS     |
                   OPFLAG_SETRESLABELS    |
                   OPFLAG_RESET_POLICY    |
                   OPFLAG_DEPLOY_POLICY);

    // With no arguments at all, usage is printed and the program exits with status 0, as it does
    // for -?.
    if (args.length == 0) {
      usage();
      System.exit(0);
    }

    // Options are handled left to right and later ones overwrite earlier ones, so "--cso -p
    // file:/x.xml" keeps the cso data center file but replaces the policy with /x.xml.
    for (i = 0; i < args.length; i++) {

      if (args[i].equalsIgnoreCase("-p") || (
          args[i].equalsIgnoreCase("--policy"))) {
        // The value is the next argument; advancing i here makes the loop's own increment skip it.
        // A missing value prints an error but still exits with status 0.
        i++;
        if (i < args.length) {
          policy = args[i];
        } else {
          System.err.println("Missing command line parameter for policy file.");
          System.exit(0);
        }

      } else if (args[i].equalsIgnoreCase("-d") ||
                 args[i].equalsIgnoreCase("--dcconfig")) {
        i++;
        if (i < args.length) {
          config = args[i];
        } else {
          System.err.println("Missing command line parameter for data center config file.");
          System.exit(0);
        }
      } else if (
        args[i].equalsIgnoreCase("-a") ||
        args[i].equalsIgnoreCase("--allow_update")) {
        opflags &= ~OPFLAG_RESET_POLICY;
      } else if (args[i].equalsIgnoreCase("--novmlabeling")) {
        opflags &= ~OPFLAG_SETVMLABELS;
      } else if (args[i].equalsIgnoreCase("--noresourcelabeling")) {
        opflags &= ~OPFLAG_SETRESLABELS;
      } else if (args[i].equalsIgnoreCase("--nodeploypolicy")) {
        opflags &= ~OPFLAG_DEPLOY_POLICY;
      } else if (args[i].equalsIgnoreCase("--tester1")) {
        policy = STEFAN_TEST_POLICY;
        config = STEFAN_TEST_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--tester2")) {
        policy = RAY_TEST_POLICY;
        config = RAY_TEST_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--tester3")) {
        policy = RAMON_TEST_POLICY;
        config = RAMON_TEST_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--cso")) {
        policy = CSO_TEST_POLICY;
        config = CSO_TEST_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--cso183")) {
        policy = SCALEOUT_TEST_POLICY;
        config = CSO183_TEST_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--scaleout")) {
        policy = SCALEOUT_TEST_POLICY;
        config = SCALEOUT_TEST_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--scaleout3")) {
        policy = SCALEOUT_TEST_POLICY;
        config = SCALEOUT3_TEST_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--testcso13")) {
        policy = SCALEOUT_TEST_POLICY;
        config = CSO13_TEST_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--cso11")) {
        policy = SCALEOUT_TEST_POLICY;
        config = CSO11_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--cso12")) {
        policy = SCALEOUT_TEST_POLICY;
        config = CSO12_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--cso13")) {
        policy = SCALEOUT_TEST_POLICY;
        config = CSO13_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--tvdc")) {
        policy = SCALEOUT_TEST_POLICY;
        config = TVDC_TEST_DATACENTER;
      } else if (args[i].equalsIgnoreCase("--tester4")) {
        policy = REINER_TEST_POLICY;
        config = REINER_TEST_DATACENTER;
      } else if (args[i].equals("-?")) {

        usage();
        System.exit(0);

      } else if (args[i].equals("--setswitch")) {
        setswitchflag = true;
      } else {

        // Any unrecognised argument aborts before anything is read or deployed, with exit status
        // -1.
        System.out.println("Unknown command line option '" + args[i] + "'.");
        usage();
        System.exit(-1);
      }

    }

    // Both paths are required; every preset sets both, so a preset alone is enough.
    if (policy == null) {
      System.out.println("A policy file must be provided.");
      System.exit(-1);
    }
    if (config == null) {
      System.out.println("A datacenter configuration file must be provided.");
      System.exit(-1);
    }

    // The policy is read completely into a string, because deploy hands it as text to the switch
    // manager, to the host policy call and to label clearing. The data center description instead
    // stays a stream for the model loader. Exit statuses: 1 means the policy was unreadable, 2 the
    // description, 3 a failed deployment or read error.
    Reader reader = get_reader_from_uri(policy);
    if (reader != null) {
      datactrpolicy = loadFile(reader);
    } else {
      System.err.println("Could not access policy file '" + policy + "'.");
      System.exit(1);
    }

    InputStream datactrdescription = get_inputstream_from_uri(config);
    if (datactrdescription == null) {
      System.err.println("Could not access data center description file '" +
                         config + "'");
      System.exit(2);
    }

    DataCenterManager dcm = null;
    boolean success = false;
        try {

      DocumentRoot docroot = DatacenterdescriptionResourceUtil.getInstance().
        load(datactrdescription);

      dcm = new DataCenterManager();

      // A false result still lets discover run below, and the process then ends with status 3.
      success = dcm.deploy(docroot, datactrpolicy, setswitchflag, opflags);

      if (success) {
          System.out.println("Deployment was successful.");
      } else {
          System.err.println("An error occurred during deployment.");
      }

      // discover runs whatever deploy returned; its inventory is not used here, so this call only
      // contacts each xen host again.
      dcm.discover(docroot.getDatacenter());
    } catch (IOException e) {
      System.err.println("An error occurred reading the data center description: " +
                         e.getMessage());
      success = false;
    } finally {
      // Runs on normal completion and on IOException alike, so the session manager is released
      // before System.exit is reached.
      if (dcm != null) {
          dcm.dispose();
      }
    }
    if (success == true) {
        System.exit(0);
    } else {
      System.exit(3);
    }
  }

  /**
   * Returns null on any failure, which main turns into exit status 2. A string without a scheme,
   * such as "/configs/cso/x.xml", is looked up on the classpath relative to this class, so a
   * leading slash makes it absolute; "file:/c:/abc.xml" opens that file; any other scheme, such as
   * http, is reported and refused.
   */
  private static InputStream get_inputstream_from_uri(String uri_string) {
    InputStream is = null;
    try {
      URI uri           = new URI(uri_string);
      String    scheme  = uri.getScheme();
      if (scheme == null) {
        /* assume, it's a file in the jar file the uri_option can
           then be /path/to/scheme/without/filename/like/this/file.xml
         */
        System.out.println("Reading file '" + uri_string + "' from jar.");
        is = DataCenterManager.class.getResourceAsStream(uri_string);
      } else if (scheme.equals("file")) {
        File asfile;

        asfile = new File(uri);
        try {
          is = new FileInputStream(asfile);
        } catch (java.io.FileNotFoundException e) {
          System.err.println("Could not find file " + uri);
        }
      } else {
        System.err.println("Unhandled scheme '" + scheme + "'.");
      }
    } catch (java.net.URISyntaxException e) {
      System.err.println("Bad URI in " + e);
    }
    return is;
  }

  /**
   * Same scheme rules as get_inputstream_from_uri, but yields a character Reader; both the
   * classpath stream and the file are decoded with the platform default charset. Returns null on
   * any failure, including a missing classpath resource.
   */
  private static Reader get_reader_from_uri(String uri_string) {
    Reader reader = null;
    URI uri = null;

    try {
      uri           = new URI(uri_string);
      String    scheme  = uri.getScheme();
      if (scheme == null) {
        /* assume, it's a file in the jar file the uri_option can
           then be /path/to/scheme/without/filename/like/this/file.xml
         */
        System.out.println("Reading file '" + uri_string + "' from jar.");
        InputStream is = DataCenterManager.class.getResourceAsStream(uri_string);
        if (is != null) {
            reader = new InputStreamReader(is);
        }
      } else if (scheme.equals("file")) {
        try {
          // new File(URI) rejects URIs that are not absolute hierarchical file URIs, for example
          // one carrying a query, with IllegalArgumentException, which is reported below as not a
          // proper file.
          File file = new File(uri);
          reader = new FileReader(file);
        } catch (java.io.FileNotFoundException e) {
          System.err.println("Could not find file " + uri);
        } catch (java.lang.IllegalArgumentException e) {
          System.err.println("Not a proper file '" + uri_string + "'");
        }
      } else {
        System.err.println("Unhandled scheme '" + scheme + "'.");
      }
    } catch (java.net.URISyntaxException e) {
      System.err.println("Bad URI in " + e);
    }
    return reader;
  }

  public void dispose() {
    sessmgr.dispose();
  }


  /**
   * Printed for no arguments, for -? and before exiting on an unknown option. The preset list
   * shown here covers only some of the presets main accepts.
   */
  private static void usage() {
    System.out.println("Supported command line parameters are:\n" +
                       "-p|--policy  <filename>  : policy to load\n" +
                       "-d|--dcconfig <filename> : data center configuration file\n"+
                       "--setswitch              : actually program the switch; not done by default\n" +
                       "-a|--allow_update        : allow the tool to calculate an update policy header\n" +
                       "                           for the given policy for setting it; by default a\n" +
                       "                           reset is performed\n" +
                       "--novmlabeling           : don't label any newly created VMs\n" +
                       "--noresourcelabeling     : don't label any resources\n" +
                       "--nodeploypolicy         : don't deploy the policy\n\n" +
                       "--tester1                : run tester1's configuration\n" +
                       "--tester2                : run tester2's configuration\n" +
                       "--tester3                : run tester3's configuration\n" +
                       "--tester4                : run tester4's configuration\n" +
                       "--scaleout               : run cso/scaleout's configuration\n" +
                       "--scaleout3              : run cso13 configuration\n\n" +
                       "<filename> can be given as a URI, i.e. file:/c:/abc.xml to read the file\n" +
                       "from the filesystem or /path/to/file/abc.xml to read it from withing the jar.\n");

  }

  /**
   * Joins the lines, each followed by "\n", so CRLF endings become LF and a missing final newline
   * is added: "a\r\nb" becomes "a\nb\n". Returns null when reading fails.
   */
  private static String loadFile(Reader reader) {

    StringBuffer buffer = new StringBuffer();

    try {

      BufferedReader in = new BufferedReader(reader);
      String line;

      while ((line = in.readLine()) != null) {
        buffer.append(line + "\n");
      }
      in.close();

    } catch (IOException e) {
      System.err.println("Got an error while loading file: " + e.toString());
      return null;
    }

    return buffer.toString();

  }

  /**
   * Order matters. The switch manager is built first because deploy_policy labels VLANs from its
   * map, and policy deployment comes before VM deployment. VM deployment runs even when the policy
   * step failed or was disabled; each failed step only clears overall_success.
   */
  public boolean deploy(DocumentRoot docroot,
                        String       datactrpolicy,
                        boolean      switchflag,
                        int          opflags) {

    boolean overall_success = true;
    boolean success;

    DatacenterType datacenter = docroot.getDatacenter();

    // May return null; deploy_policy then skips VLAN labeling but still does everything else.
    SwitchManager sm = do_switchmanager(docroot, datactrpolicy, switchflag);

    if ((opflags & OPFLAG_DEPLOY_POLICY) != 0) {
      success = deploy_policy(datacenter, datacenter.getBladecenter(),
                              datactrpolicy, sm, opflags);
      if (success == true) {
          System.out.println("Successfully deployed the policy in the data center.");
      } else {
          System.out.println("An error occurred setting the policy on one of the hosts.");
          overall_success = false;
      }


    }

    success = deploy_vms(datacenter, datacenter.getVms(), opflags);
    if (success) {
      System.out.println("Creating some initial VMs was successful.");
    } else {
      System.out.println("An error occurred creating some initial VMs.");
      overall_success = false;
    }

    return overall_success;
  }

    /**
     * Returns null when the initial switch state cannot be set from the description or the policy
     * text fails to load as XML. Otherwise the manager is returned even if VLAN membership could
     * not be found, and deploy_policy labels whatever its global VLAN map holds. The switch
     * programming call receives switchflag, which only --setswitch sets.
     */
    private SwitchManager do_switchmanager(DocumentRoot datacenterdoc, String datactrpolicy, boolean switchflag)
    {
        SwitchManager sm = new SwitchManager();
        boolean success = sm.setInitialConfigState(datacenterdoc);
        if (success){
            System.out.println("Setup of the switches was ok.");
            try{

            // The loader takes a stream, so the policy text is turned back into bytes with the
            // platform default charset, the same charset the text was read with.
            InputStream istream = new ByteArrayInputStream(datactrpolicy.getBytes());
            com.ibm.DocumentRoot policydoc = IbmResourceUtil.getInstance().load(istream);
            XmlShypePolicy policyObject = new XmlShypePolicy(policydoc);
            policyObject.initialize();
            success = sm.findVLANMembership(policyObject, false);
            if (success)
                sm.setNortelSwitch(switchflag, false);
            else
            {
                System.err.println("Error unable to set physical switch");
            }
            }catch (IOException e) {
                sm = null;
            }
        }
        else {
            System.out.println("An error occurred setting up the switches.");
            sm = null;
        }
        return sm;
    }


  /**
   * For each xen host in each blade center, the steps are: set the policy, clear old labels, label
   * Domain-0, label the host's and the data center's resources, then label the VLANs. A failure
   * skips that host's later steps. A failure is checked only after a whole blade center is done, so
   * later hosts in the same blade center still run, but it is kept in all_success. A failed check
   * stops any further blade centers.
   */
  private boolean deploy_policy(DatacenterType datacenter, List bladecenter,
                                String policy, SwitchManager sm, int opflags) {

    Session   session;
    // success holds one host's results and is shared by its steps in order; all_success
    // accumulates over all hosts.
    boolean   success = true;
    boolean   all_success = true;

    List bcs = datacenter.getBladecenter();
    Iterator iter = bcs.iterator();

    nextbcs:while (iter.hasNext()) {
      BladecenterType bc = (BladecenterType)iter.next();
      BaysType bays = bc.getBays();
      if (bays != null) {
        List<BayType> bay_list = bays.getBay();
        Iterator iter2 = bay_list.iterator();
        while (iter2.hasNext()) {
          BayType bay = (BayType)iter2.next();
          if (bay != null) {
            BladeType blade = bay.getBlade();
            if (blade != null) {
              HostType host = blade.getHost();
              // Blades without a host, and hosts that are not of type xen (compared ignoring case),
              // get neither the policy nor any labels.
              if ((host == null) || !host.getType_().equalsIgnoreCase("xen")) {
                  continue;
              }

              // create_session gives null when the manager yields no session; the policy step
              // below then records failure, which skips every later step for this host.
              session = create_session(host);

              try {

                // deploy calls this method only with OPFLAG_DEPLOY_POLICY set, so this branch
                // always runs there and resets success for each host.
                if ((opflags & OPFLAG_DEPLOY_POLICY) != 0) {
                  // The do { } while (false) block exists so that break can leave the policy step
                  // early after logging the failure.
                  do {
                    System.out.println(" Host to set policy on: " + host.getName());
                    if (session != null) {
                        // The last argument is true unless -a was given, asking for a reset rather
                        // than an update of the host's policy.
                        success = XSPolicyUtils.set_policy_on_host(
                          session, policy, host.getName() , (opflags & OPFLAG_RESET_POLICY) != 0);
                    } else {
                        success = false;
                    }
                    if (!success) {
                      System.err.println(" Error while setting policy on " + host.getName());
                      break;
                    }
                  } while (false);
                }

                // Clearing old labels runs only after the policy was set. Its failure is
                // overridden to true, so leftover labels never stop Domain-0 and resource
                // labeling.
                if (success) {
                  do {
                    success = remove_existing_labels(session, policy);
                    if (!success) {
                      success = true;
                    }
                  } while (false);
                }

                // Without SETVMLABELS, success stays true and resource labeling below still runs.
                if (((opflags & OPFLAG_SETVMLABELS) != 0) && (success == true)){
                  success = set_domain0_label(session, blade);
                  if (!success) {
                    System.err.println(" Error while setting Domain-0 label on " +
                                       host.getName());
                  }
                }

                // The host's own resource list is labeled first, then the data center's shared
                // list; the second runs only if the first fully succeeded.
                if ((opflags & OPFLAG_SETRESLABELS) != 0) {
                  if (success) {
                    success = label_resources_on_host(session, host);
                  }
                  if (success) {
                    success = label_resources_on_host(session, host, datacenter);
                  }
                  // Each entry of the switch manager's global VLAN map is labeled as resource
                  // "vlan:<id>", e.g. id 10 gives "vlan:10". The result of these calls is not
                  // checked. Without a switch manager there is no VLAN map to label.
                  if (success && (sm != null)) {
                      /* Label the VLANs */
                      Set vlanSet = sm.getGlobalVlanMap();

                      Iterator itVlan = vlanSet.iterator();
                      while(itVlan.hasNext()){
                          Map.Entry vlanEntry = (Map.Entry)itVlan.next();
                          String vlanID = (String)vlanEntry.getKey();
                          LabelAssignment vlanLabel = (LabelAssignment)vlanEntry.getValue();
                          label_resource(session, VLAN_ATTRIBUTE_STR + ":" +  vlanID, vlanLabel.getLabelDescriptorName());

                      }

                  }
                }

              } catch (XmlRpcException e) {
                // An XML-RPC failure in any step ends this host's work: the session is handed back
                // to the manager and the failure is recorded in all_success.
                System.err.println("XML RPC Exception on " + host.getName() + ": " + e.getMessage());
                destroy_session(session);
                success = false;
              }
              all_success = all_success && success;
            }
          }
        }
      }

      if (all_success == false) {
        break nextbcs;
      }
    }

    return all_success;
  }

  /**
   * Labels the data center's shared resource list through the given host's session. Entries
   * without a complete type:name:label are skipped. The resource name is "type:name", or just the
   * name when type is null or empty: type "t" and name "n" give "t:n". The first failed
   * label_resource stops the loop and returns false; the read-back afterwards only logs.
   */
  private boolean label_resources_on_host(Session session, HostType host,
                                          DatacenterType datacenter) throws
      XmlRpcException {
    boolean success = true;

    ResourcelabelsType rlt = datacenter.getResourcelabels();
    if (rlt != null) {
      List<ResourcelabelType> rlts  = rlt.getResourcelabel();

      Iterator iter = rlts.iterator();
      while (iter.hasNext()) {
        ResourcelabelType rt = (ResourcelabelType)iter.next();

        XSPolicyLabel seclab =
            form_seclabel(rt.getPolicyType(), rt.getPolicyName(),
                          rt.getResLabel());

        String resource;
        if (seclab != null) {
          if ((rt.getType_() == null) ||
              (rt.getType_().equals(""))) {
              resource = rt.getName();
          } else {
             resource = (rt.getType_() + ":" + rt.getName());
          }

          /* VLANs are not labeled here */
          if (VLAN_ATTRIBUTE_STR.equalsIgnoreCase(rt.getType_()))
          {
            // Only this list skips VLAN entries; the per-host list has no such check.
            continue;
          }else{
            success = label_resource(session, resource, seclab);
            if (!success) {
              break;
            }

            /* Get the label and check out the return value and error. */
            try {
              XSPolicyLabel new_label = XSPolicy.get_resource_label(session,
                  resource);
              System.out.println("New label is now: " + new_label);
            } catch (Exception e) {
              System.err.println("Could not get the resource label for resource '" + resource + "'.");
              System.err.println("A XenAPI Error occurred : " + e.getMessage());

            }
          }
        }
      }
    }

    return success;
  }

  /**
   * Opens its own session for the host. Returns false when no session is available or an XML-RPC
   * error occurs, and in that case the session is handed back to the manager.
   */
  public boolean label_resources_on_host(HostType host) {

    Session session = create_session(host);
    boolean success;
    if (session != null) {
      try {
        success = label_resources_on_host(session, host);
      } catch (XmlRpcException e) {
        destroy_session(session);
        success = false;
      }
    } else {
      success = false;
    }
    return success;
  }

  /**
   * Same naming and stop-on-first-failure rules as the data center variant, but reads the host's
   * own resource list and has no VLAN skip, so a host entry of type vlan is labeled like any
   * other. Its read-back catches only XenAPIException.
   */
  private boolean label_resources_on_host(Session session, HostType host) throws
      XmlRpcException {
    boolean success = true;

    ResourcelabelsType rlt = host.getResourcelabels();
    if (rlt != null) {
      List<ResourcelabelType> rlts  = rlt.getResourcelabel();

      Iterator iter = rlts.iterator();
      while (iter.hasNext()) {
        ResourcelabelType rt = (ResourcelabelType)iter.next();

        XSPolicyLabel seclab =
            form_seclabel(rt.getPolicyType(), rt.getPolicyName(),
                          rt.getResLabel());

        String resource;
        if (seclab != null) {
          if ((rt.getType_() == null) ||
              (rt.getType_().equals(""))) {
              resource = rt.getName();
          } else {
             resource = (rt.getType_() + ":" + rt.getName());
          }

          success = label_resource(session, resource, seclab);
          if (!success) {
            break;
          }

          /* Get the label and check out the return value and error. */
          try {
            XSPolicyLabel new_label = XSPolicy.get_resource_label(session,
                resource);
            System.out.println("New label is now: " + new_label);
          } catch (XenAPIException e) {
            System.err.println("Could not get the resource label for resource '" + resource + "'.");
            System.err.println("A XenAPI Error occurred : " + e.getMessage());
          }

        }
      }
    }

    return success;
  }

  /**
   * Session-opening wrapper around the session-based label_resource. Returns false when no session
   * is available or on an XML-RPC error, which also hands the session back.
   */
  public boolean label_resource(HostType host, String resource,
                                XSPolicyLabel seclab) {

    Session   session = create_session(host);
    boolean   success;

    if (session != null) {
      try {
        success = label_resource(session, resource, seclab);
      } catch (XmlRpcException e) {
        destroy_session(session);
        success = false;
      }
    } else {
      success = false;
    }
    return success;
  }

  /**
   * Reads the current label first, both to skip the write when it already equals the wanted one
   * and because set_resource_label takes the old label as its last argument. Returns false when
   * the read or the write raises XenAPIException; XML-RPC errors propagate to the caller.
   */
  public boolean label_resource(Session session, String resource, XSPolicyLabel seclab) throws
      XmlRpcException{

    boolean success = true;

    try {

      XSPolicyLabel old_label =
            XSPolicy.get_resource_label(session, resource);

      System.out.println(" Labeling '" + resource +
                         "' with '" + seclab +
                         "'; old label was: '" + old_label + "'");
      if (!seclab.equals(old_label)) {
        try {

          XSPolicy.set_resource_label(session, resource, seclab,
                                      old_label);

        } catch (XenAPIException e) {
          System.err.println("An error occurred trying to label resource '" +
                             resource + "' with label '" + seclab +
                             "'. The old label was '" + old_label + "'");
          System.err.println("The XenAPI error is : " + e.getMessage());
          success = false;
        }
      }
    } catch (XenAPIException e) {
      System.err.println("Could not get the resource label for resource '" + resource + "'.");
      System.err.println("A XenAPI Error occurred : " + e.getMessage());
      success = false;
    }

    return success;
  }

  /**
   * Labels the control domain, looked up by the name label "Domain-0", with the blade's policy
   * type, name and label, passing the domain's current label as the old one. When the blade's
   * label is incomplete, nothing is called and true is returned. The returned ssidref is only
   * printed.
   */
  public boolean set_domain0_label(Session session, BladeType blade) throws
      XmlRpcException {
    boolean   success;
    success = true;

    XSPolicyLabel label = form_seclabel(blade.getPolicyType(),
                                        blade.getPolicyName(),
                                        blade.getLabelName());

    /* don't set if the label has not been defined (yet) */
    if (label != null) {
      try {

        // Only the first VM with that name label is used.
        VM[]  dom0_uuid     = VM.get_by_name_label(session, "Domain-0");
        XSPolicyLabel   oldlabel   = dom0_uuid[0].get_security_label();

        try {
          int ssidref = dom0_uuid[0].set_security_label(label, oldlabel);
          System.out.println("ssidref of Domain-0 is " + ssidref);
        } catch (XenAPIException e) {
          System.err.println("An error occurred setting the Domain-0 label to " +
                             label + " from " + oldlabel + ".");
          System.err.println("The XenAPI Error is : " + e.getMessage());
          success = false;
        }

      } catch (XenAPIException e) {
        System.err.println("Could not get VM 'Domain-0' by its name label.");
        System.err.println("A XenAPI Error occurred : " + e.getMessage());
        success = false;
      }

    }

    return success;
  }

  /**
   * Diagnostic with fixed inputs. It prints the hosts holding a VM named "Hertz" and those holding
   * "Domain-0", then the host in slot 3 of blade center "gsal", and always returns true. main does
   * not call it.
   */
  public boolean test(DataCenterConfiguration dcc) {

    String vmname = "Hertz";

    List<VMConfiguration>  vmclist = dcc.findVMbyName(vmname);

    System.out.println("Found VM with name " + vmname + " on:");
    Iterator<VMConfiguration> iter = vmclist.iterator();

    while (iter.hasNext()) {
      VMConfiguration vmc = iter.next();
        System.out.println("   " +
                         vmc.getHostConfiguration().getName() +
                         " in bay slot " +
                         vmc.getHostConfiguration().getSlot());
    }

    vmname  = "Domain-0";
    vmclist = dcc.findVMbyName(vmname);

    System.out.println("Found VM with name " + vmname + " on:");
    Iterator<VMConfiguration> iter1 = vmclist.iterator();

    while (iter1.hasNext()) {
      VMConfiguration vmc = iter1.next();
        System.out.println("   " +
                         vmc.getHostConfiguration().getName() +
                         " in bay slot " +
                         vmc.getHostConfiguration().getSlot());
    }

    String bcname = "gsal";
    int slot = 3;

    HostConfiguration host = dcc.getHostInSlot(bcname, slot);
    if (host != null) {
      System.out.println("The name of the host in slot " + slot +
                         " in the blade center " + bcname + " is  >> " +
                         host.getName() + " <<");
    } else {
      System.out.println("The host in slot " + slot +
                         " in the balde center " + bcname +
                         " could not be found.");
    }

    return true;
  }

  /**
   * Builds an inventory by opening a session to each xen host, registering the host under its
   * blade center name, host name and bay slot, then adding each VM under its name label. A VM
   * whose name cannot be read is skipped. If listing VMs fails, the host stays registered with no
   * VMs; a host without a session is not registered at all.
   */
  public DataCenterConfiguration discover(DatacenterType datacenter) {
    List bclist = datacenter.getBladecenter();

    DataCenterConfiguration dcc = new DataCenterConfiguration();

    Iterator iter = bclist.iterator();
    while (iter.hasNext()) {
      BladecenterType bc = (BladecenterType)iter.next();
      BaysType bays = bc.getBays();
      if (bays != null) {
        List baylist = bays.getBay();
        Iterator iter2 = baylist.iterator();
        while (iter2.hasNext()) {
          BayType bay = (BayType)iter2.next();
          BladeType blade = bay.getBlade();
          HostType host = (blade == null) ? null : blade.getHost();
          if (host != null) {
            // Non-xen hosts are left out of the inventory, as in deploy_policy.
            if (!host.getType_().equalsIgnoreCase("xen")) {
                continue;
            }
            String hostname = host.getName();

            Session session = create_session(host);

            if (session != null) {
              try {

                HostConfiguration hostconfig = dcc.
                    createHostConfiguration(bc.getName(), hostname,
                                            Integer.valueOf(bay.getSlot()));

                VM[] vms = VM.get_all(session);
                for (int i = 0; i < vms.length; i++) {
                  try {
                    hostconfig.addVM(vms[i].get_name_label(), vms[i]);
                  } catch (XenAPIException e) {
                    System.err.println("Could not get the name label of the VM.");
                    System.err.println("A XenAPI error occurred : " + e.getMessage());
                    continue;
                  }
                }
              } catch (XmlRpcException e) {
                // An XML-RPC failure hands the session back and moves on to the next bay.
                destroy_session(session);
              } catch (XenAPIException e) {
                System.err.println("Could not get description of all VMs.");
                System.err.println("A XenAPI error occurred : " + e.getMessage());
              }
            }
          }
        }
      }
    }

    return dcc;
  }

  /**
   * For each described VM: if any xen host already has a VM of that name, relabel it and its disks
   * and VIFs there. Otherwise pick the blade named by initOnBlade, or a random host, then create
   * the VM, attach an optional vTPM, its VBDs and VIFs, and notify the host's CGI. success turns
   * false on a missing host or session, a failed VM create or an XML-RPC error, and never becomes
   * true again. Results of relabeling and device steps are not checked.
   */
  private boolean deploy_vms(DatacenterType datacenter, VmsType vms, int opflags) {
    Session   session;
    boolean   success = true;

    List vm = vms.getVm();
    Iterator iter = vm.iterator();
    while (iter.hasNext()) {
      VmType v = (VmType)iter.next();

      VM        my_vm;
      VM[]      new_vm;

      // Asks every xen host in document order and returns the first host that already has a VM
      // with this name.
      HostType host  = find_vm_in_datacenter(datacenter, v);
      if (host != null) {
        System.out.println("VM " + v.getName() + " already exists on host " + host.getName());
        label_vm(host, v);
        label_vm_resources(host, v);

      } else {
        /* if an initial blade was given, create the VM on that one,
         * otherwise use any blade.
         */
        if (v.getInitOnBlade() != null) {
          System.out.println("Supposed to create VM " + v.getName() +
                             " on blade " + v.getInitOnBlade() + ".");
          // Matched against the blade's name, not the host's name.
          host = get_host_by_name(datacenter, v.getInitOnBlade());
        } else {
          System.out.println("Supposed to create VM " + v.getName() +
                             " anywhere in the data center.");
          // Random choice among blade centers and bays; null when no host turned up within its
          // tries.
          host = get_any_host(datacenter);
        }

        if (host == null) {
          System.err.println("ERROR: Could not find a blade to create the VM '" +
                             v.getName() + "' on.");
          success = false;
          continue;
        }

        session = create_session(host);
        if (session == null) {
          System.err.println(
            "ERROR: Could not create a session with the blade " +
            host.getName());
          success = false;
          continue;
        }

        try {

          System.out.println(" memory = " + v.getMemory());
          System.out.println(" PV_kernel = " + v.getPVKernel());
          System.out.println(" PV_ramdisk = " + v.getPVRamdisk());
          System.out.println(" PV_args = " + v.getPVArgs());
          System.out.println(" policy type:name:label = " + v.getPolicyType() +
                             ":" + v.getPolicyName() + ":" + v.getVmLabel());

          /* check whether the VM already exists */
          new_vm = null;
          try {
            // A second check on the chosen host itself; a XenAPIException here is treated as "no
            // such VM".
            new_vm = VM.get_by_name_label(session, v.getName());
          } catch (XenAPIException e) {

          }
          // Null or empty means the name is free on this host. This check also covers a chosen
          // host that find_vm_in_datacenter never asked, such as one whose type is not xen.
          if (new_vm == null ||
              new_vm.length == 0) {
            VMRecord vmrec = build_vmrec(session, v, opflags);

            my_vm = null;
            if (vmrec != null) {
              try {
                // On failure my_vm stays null, and the vTPM, VBD and VIF steps below are all
                // skipped.
                my_vm = VM.create(vmrec);
              } catch (XenAPIException e) {
                System.err.println("Could not create the VM.");
                System.err.println("A XenAPI Error occurred : " + e.getMessage());
                success = false;
              }
            }

            // The mere presence of a vtpm element adds one vTPM; none of its settings are read.
            VtpmType vtpm = v.getVtpm();
            if ((vtpm != null) &&
                (my_vm != null)) {
              add_vtpm_to_vm(session, my_vm);
            }

            List<VbdType> vbds = v.getVbd();

            if (my_vm != null) {
              Iterator<VbdType> iter2 = vbds.iterator();
              while (iter2.hasNext()) {
                VbdType vbd = iter2.next();
                System.out.println("VM gets a VBD.");
                add_vbd_to_vm(session, my_vm, vbd);
              }
            }

            List<VifType> vifs = v.getVif();

            if (my_vm != null) {
              Iterator<VifType> iter3 = vifs.iterator();
              while (iter3.hasNext()) {
                VifType vif = iter3.next();
                System.out.println("VM gets a VIF.");
                add_vif_to_vm(session, my_vm, vif, opflags);
              }
            }

            // success is shared across the whole loop, so this also depends on whether earlier VMs
            // failed; the notification's own result is ignored.
            if (success) {
              advertise_vm_to_cim(host, my_vm);
            }

          } else {
            System.err.println("A VM with the name " + v.getName() +
                               " already exists on the target.");
            System.err.println("size =" + new_vm.length);
            // Nothing is created or relabeled in this case, and success is left unchanged.
            continue;
          }
        } catch (XmlRpcException e) {
          success = false;
        }

      }
    }

    return success;
  }

  /**
   * Relabels the first VM with the described name on the host, passing its current label as the
   * old one. Returns true when no session is available, when no such VM exists or when the
   * description's label is incomplete. Returns false when the set call returns a negative value or
   * raises an error.
   */
  private boolean label_vm(HostType host, VmType vm) {
    boolean   success = true;

    Session session = create_session(host);
    if (session != null) {
      try {

        VM[] vms = VM.get_by_name_label(session, vm.getName());
        if (vms.length > 0) {
          try {
            XSPolicyLabel oldseclab = vms[0].get_security_label();
            XSPolicyLabel seclab = form_seclabel(vm.getPolicyType(),
                                                 vm.getPolicyName(),
                                                 vm.getVmLabel());
            if (seclab != null) {
              int rc = vms[0].set_security_label(seclab, oldseclab);
              if (rc < 0) {
                success = false;
              }
            }
          } catch (XenAPIException e) {
            System.err.println("Could not set the security label of the VM.");
            System.err.println("A XenAPI Error occurred : " + e.getMessage());
            success = false;
          }

        }
      } catch (XmlRpcException e) {
        success = false;
      } catch (XenAPIException e) {
        System.err.println("Could not get the reference to the VM.");
        System.err.println("A XenAPI Error occurred : " + e.getMessage());
        success = false;
      }
    }
    return success;
  }

  private boolean advertise_vm_to_cim(HostType host, VM vm) {
    boolean success = true;

    CgiType  cgi = host.getCgi();
    /* if host has a CGI to send a message to, send such a msg */
    if (cgi != null) {
      String port_string    = cgi.getPort();
      String cim_cgi_path   = cgi.getCimCgiPath();

      if ((port_string != null) &&
          (cim_cgi_path != null)) {
        System.out.println(host.getName() + " port=" + port_string +
                           " cim_cgi_path=" + cim_cgi_path);

        try {
          StringBuffer sbuffer      = new StringBuffer();
          URL          url   = new URL(
            "http://" + host.getName() + ":" + port_string + "/" +
            cim_cgi_path + "?vm_name=" +
            URLEncoder.encode(vm.get_name_label(), "UTF-8") + "&op=runscript" +
            "&script=" +
            URLEncoder.encode("/var/lib/xensec_gen/cgi-bin/vm2cim.sh",
                              "UTF-8"));
          HttpURLConnection conn  = (HttpURLConnection)url.openConnection();

          conn.connect();
          InputStream is = conn.getInputStream();
          int         c;

          // read() returns -1 at the end of the stream; this loop also stops at a zero byte. Each
          // byte becomes one char, so multi-byte UTF-8 text appears as separate characters.
          while ((c = is.read()) > 0) {
            sbuffer.append((char)c);
          }

          conn.disconnect();

          System.err.println(
            "Got the following message from the CIM CGI script: " +
            sbuffer.toString());

        } catch (XmlRpcException e) {
          System.err.println("XML RPC Exception: " + e.getMessage());
          success = false;
        } catch (java.net.MalformedURLException e) {
          System.err.println("The URL is bad: " + e.getMessage());
          success = false;
        } catch (java.io.IOException e) {
          System.err.println("IOException: " + e.getMessage());
          success = false;
        } catch (XenAPIException e) {
          System.err.println("A XenAPI error occurred : " +
                             e.getMessage());
          success = false;
        }
      } else {
        System.err.println("Missing attribute (port,cim_cgi_path)in the CGI node.");
        success = false;
      }

    }

    return success;
  }

  /**
   * Relabels existing resources of a VM that is already present. First, the VDI of each VBD is
   * labeled under "type:location", or the bare location when type is null. Then come the VIFs. All
   * errors are only logged, and nothing is returned.
   */
  private void label_vm_resources(HostType host, VmType v) {
    List<VbdType> vbs = v.getVbd();

    Session session = create_session(host);
    if (session != null) {
      Iterator<VbdType> iter = vbs.iterator();
      while (iter.hasNext()) {
        VbdType vbd = iter.next();

        VdiType vdi = vbd.getVdi();
        if (vdi != null) {
          XSPolicyLabel   seclabel  = form_seclabel(vdi.getPolicyType(),
                  vdi.getPolicyName(),
                  vdi.getResLabel());
          if (seclabel != null) {
            String vditype = vdi.getType_();

            String resource;

            if  ( vditype != null) {
              resource  = (vditype + ":" + vdi.getLocation());
            } else {
              resource  = vdi.getLocation();
            }

             try {
                 // The current label is read first because set_resource_label takes it as the
                 // expected old label.
                 XSPolicyLabel old_label = XSPolicy.get_resource_label(session, resource);
                 XSPolicy.set_resource_label(session, resource, seclabel, old_label);

             } catch (XmlRpcException e) {

                destroy_session(session);
              } catch (Exception e) {

                    System.err.println("Could not set the resource's " +
                                  "security label.");
                    System.err.println("A XenAPI error occurred : " + e.getMessage());
            }
          }
        }
      }

      List<VifType> vifs = v.getVif();
      try {
        VM[] vms = VM.get_by_name_label(session, v.getName());
        // VIFs are relabeled only when exactly one VM has the name, so the VIF list comes from an
        // unambiguous VM.
        if (vms.length == 1) {
          VIF[] vif_objs = vms[0].get_VIFs();
          // VIFs are matched by position: the n-th VIF description that carries a complete label
          // goes to the n-th VIF returned by get_VIFs. Descriptions without a label do not use up
          // a VIF, and extra descriptions beyond the VM's VIF count are ignored.
          int c = 0;

          Iterator<VifType> iter1 = vifs.iterator();
          while (iter1.hasNext()) {
            VifType vif = iter1.next();
            XSPolicyLabel   seclab  = form_seclabel(vif.getPolicyType(),
                    vif.getPolicyName(),
                    vif.
                    getResLabel());
            if ((seclab != null) &&
                (vif_objs.length > c)) {
              XSPolicyLabel oldlabel = vif_objs[c].get_security_label();
              vif_objs[c].set_security_label(seclab, oldlabel);
              ++c;

              System.out.println(
                "Relabeled VIF of domain " +
                v.getName() + " from its old label '" + oldlabel +
                "' to '" +
                seclab + "'.");
            }
          }
        } else {
          System.err.println("Error: found " + vms.length +
                             " VMs with the name " + v.getName() +
                             " on host " + host.getName() +
                             ": Not labeling the VIF.");
        }
      } catch (XmlRpcException e) {
        System.err.println("An XMLRPC error occurred: " + e.getMessage());
      } catch (XenAPIException e) {
        System.err.println("A XenAPI error occurred: " + e.getMessage());
      }
    }
  }

  /** If a given policy type:name:label combination contains valid
   * values, the function returns a XSPolicyLabel with the given values;
   * returns @code{null} otherwise.
   */
  private XSPolicyLabel form_seclabel(String policyType, String policyName,
                                      String resLabel) {
    XSPolicyLabel seclabel = null;

    // All three parts must be non-null and non-empty.
    if ((policyType != null) &&
        (policyName != null) &&
        (resLabel != null) &&
        (!policyType.equals("")) &&
        (!policyName.equals("")) &&
        (!resLabel.equals(""))) {
      seclabel = new XSPolicyLabel(policyType, policyName, resLabel);
    }

    return seclabel;
  }

  /**
   * Creates a VIF on my_vm with the described MAC if one is given. The label is placed in the
   * record so the VIF is created already labeled, but only with SETVMLABELS set and a complete
   * label. Returns null after logging when the XenAPI call fails; deploy_vms ignores the return
   * value.
   */
  private VIF add_vif_to_vm(Session session, VM my_vm, VifType vif, int opflags) throws
      XmlRpcException {
    VIFRecord vifrec = new VIFRecord(session);
    VIF    my_vif = null;

    try {

      vifrec.setVM(my_vm);
      if (vif.getMac() != null) {
          vifrec.setMAC(vif.getMac());
      }

      if ((opflags & OPFLAG_SETVMLABELS) != 0) {
          XSPolicyLabel seclab = form_seclabel(vif.getPolicyType(),
                                             vif.getPolicyName(),
                                             vif.getResLabel());

          if (seclab != null) {
              vifrec.setSecurityLabel(seclab);
          }
      }

      my_vif = VIF.create(vifrec);

    } catch (XenAPIException e) {
      System.err.println("Could not add the VIF to the VM.");
      System.err.println("A XenAPI error occurred : " + e.getMessage());
    }

    return my_vif;
  }

  /**
   * Random pick with up to 2 x (number of blade centers) tries. Each try chooses a random blade
   * center, then a random bay, and returns the first host found. With 3 blade centers that is 6
   * tries; if all land on blade centers without bays or on bays without blades, null is returned.
   * An empty blade center list returns null at once. The host type is not checked.
   */
  private HostType get_any_host(DatacenterType datacenter) {
    /* get the number of blade centers and randomly choose a
     * blade center and from that one a bay and from that a
     * host.
     */

    Random      gen  = new Random();
    List        bcs  = datacenter.getBladecenter();

    for (int count = 0;
         (bcs.size() > 0) &&
         count < 2 * bcs.size(); count++) {
      int len = bcs.size();
      int idx = gen.nextInt(len);

      BladecenterType bc = (BladecenterType)bcs.get(idx);

      BaysType bays = bc.getBays();
      if (bays != null) {
        List<BayType> bay_list = bays.getBay();
        len = bay_list.size();
        if (len > 0) {
          idx = gen.nextInt(len);

          BayType   bay = bay_list.get(idx);

          BladeType blade = bay.getBlade();
          if (blade != null) {
            HostType  host  = blade.getHost();
            if (host != null) {

              return host;
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Compares the blade's name case-sensitively and returns the host of the first matching blade in
   * document order, or null. A matching blade without a host is passed over.
   */
  private HostType get_host_by_name(DatacenterType datacenter, String bladename) {
    List bcs = datacenter.getBladecenter();

    Iterator iter = bcs.iterator();
    while (iter.hasNext()) {
      BladecenterType bc = (BladecenterType)iter.next();
      BaysType bays = bc.getBays();
      if (bays != null) {
        List<BayType> bay_list = bays.getBay();
        Iterator iter2 = bay_list.iterator();
        while (iter2.hasNext()) {
          BayType   bay = (BayType)iter2.next();
          if (bay != null) {
            BladeType blade = bay.getBlade();
            if (blade != null) {
              HostType  host  = blade.getHost();
              if ((host != null) &&
                  blade.getName().equals(bladename)) {
                return host;
              }
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Errors from one host are logged, or hand the session back, and the search goes on with the
   * next host.
   */
  private HostType find_vm_in_datacenter(DatacenterType datacenter, VmType v) {
    List bcs = datacenter.getBladecenter();
    Iterator iter = bcs.iterator();
    while (iter.hasNext()) {
      BladecenterType bc = (BladecenterType)iter.next();
      BaysType bays = bc.getBays();
      if (bays != null) {
        List baylist = bays.getBay();
        Iterator iter2 = baylist.iterator();
        while (iter2.hasNext()) {
          BayType bay = (BayType)iter2.next();
          if (bay != null) {
            BladeType blade = bay.getBlade();
            if (blade != null) {
              HostType host = blade.getHost();
              if (host != null) {
                if (!host.getType_().equalsIgnoreCase("xen")) {
                    continue;
                }
                Session   session;

                session = create_session(host);

                if (session != null) {
                  try {
                    VM[] byNameLabel = VM.get_by_name_label(session, v.getName());
                    if ((byNameLabel != null) &&
                        (byNameLabel.length > 0)) {
                      return blade.getHost();
                    }
                  } catch (XmlRpcException e) {
                    destroy_session(session);
                  } catch (XenAPIException e) {
                    System.err.println("Could not get the VM reference by its name label.");
                    System.err.println("A XenAPI error occurred : " + e.getMessage());
                  }
                }
              }
            }
          }
        }
      }
    }

    return null;
  }


  /**
   * The VDI is created first because the VBD record must reference it; without a VDI, no VBD is
   * made and null is returned. The mode defaults to read-write and becomes read-only only when
   * readOnly parses as true; Boolean.valueOf ignores case, so "TRUE" counts but "yes" does not.
   */
  private VBD add_vbd_to_vm(Session session, VM my_vm, VbdType vbd) throws
      XmlRpcException {
    VBD       my_vbd = null;
    VBDRecord rec;

    VDI       vdi = create_vdi(session, vbd.getVdi());
    if (vdi == null) {
      System.err.println(
        "ERROR: Could not create VDI: " + vbd.getVdi());
      return null;
    }

    rec = new VBDRecord(session);
    rec.setBootable(Boolean.valueOf(vbd.getBooteable()));
    rec.setDevice(vbd.getDevice());

    try {


        rec.setVDI(vdi);
        rec.setVM(my_vm);

        rec.setMode(VbdMode.RW);

        String ro = vbd.getReadOnly();
        if ((ro != null) &&
            (Boolean.valueOf(ro)) == true) {
          rec.setMode(VbdMode.RO);
        }

        try {
          my_vbd = VBD.create(rec);
        } catch (XenAPIException e) {
          System.err.println("Could not create the VBD.");
          System.err.println("A XenAPI Error occurred : " + e.getMessage());
        }

    } catch (XenAPIException e) {
        System.err.println("Could not create the VBD.");
        System.err.println("A XenAPI error occurred : " + e.getMessage());
    }
    System.out.println("my_vbd = " + my_vbd);

    return my_vbd;
  }



  /**
   * Creates a VDI on the SR found by name label and stores the resource name under other_config
   * "location". That name is "type:location" for a non-empty type, so type "t" and location "/x"
   * give "t:/x". A complete label is then applied, and a final read-back only warns on a mismatch.
   * Returns the VDI even if labeling failed, or null if the VDI could not be created.
   */
  private VDI create_vdi(Session session, VdiType vdi) throws XmlRpcException {
    if (vdi == null) {
        return null;
    }

    VDI    my_vdi = null;

    VDIRecord rec = new VDIRecord(session);
    System.out.println("Creating VDI with name " + vdi.getNameLabel());
    rec.setNameLabel(vdi.getNameLabel());
    rec.setReadOnly(Boolean.valueOf(vdi.getReadOnly()));
    rec.setSharable(Boolean.valueOf(vdi.getShareable()));

    try {
        // get_SR yields null when no SR has that name label or the lookup fails.
        rec.setSR(get_SR(session, vdi.getSr()));
        rec.setVirtualSize(Long.valueOf(vdi.getVirtualSize()));

        HashMap<String, String> other = new HashMap<String,String>();

        String resource;

        String vdi_type = vdi.getType_();
        if (vdi_type != null && (!vdi_type.equals(""))){
          resource  = (vdi_type + ":" + vdi.getLocation());
        } else {
          resource  = vdi.getLocation();
        }


        other.put("location", resource);

        rec.setOtherConfig(other);


        my_vdi = VDI.create(rec);

        XSPolicyLabel   seclab  = form_seclabel(vdi.getPolicyType(),
                                              vdi.getPolicyName(),
                                              vdi.getResLabel());
        if ((my_vdi != null) &&
            (seclab != null)) {

            try {
                XSPolicyLabel oldlabel  = my_vdi.get_security_label();

                System.out.println(
                                  " ---> Setting security label on VDI " + vdi.getNameLabel() + " for resource '" +
                resource + "'. Old label was '" + oldlabel + "'.");
                // The VDI label call below expects an empty old label, so any label already
                // present on this resource name is reset to empty first.
                if (!oldlabel.equals(new XSPolicyLabel())) {
                  XSPolicy.set_resource_label(session, resource, new XSPolicyLabel(), oldlabel);
                }
                my_vdi.set_security_label(seclab, new XSPolicyLabel());
            } catch (XenAPIException e) {

                 System.err.println(
                                  "Could not set the label for the VDI.");
                 System.err.println("A XenAPI Error occurred : " + e.getMessage());

            }
          XSPolicyLabel l = my_vdi.get_security_label();
          if (!seclab.equals(l)) {
            System.err.println("Could not set label! New label is '" +
                               l + "'");
          }
        }

    } catch (XenAPIException e) {
        System.err.println("Could not create the VDI.");
        System.err.println("A XenAPI error occurred : " + e.getMessage());
    }

    return my_vdi;
  }



  /**
   * The lookup returns an array, and only its first element is used. Null is returned when nothing
   * matches or the lookup raises XenAPIException.
   */
  private SR get_SR(Session session, SrType sr) throws XmlRpcException {
    String namelabel = sr.getNameLabel();
    try {
      SR[] srs = SR.get_by_name_label(session, namelabel);

      if (srs.length > 0) {
        return srs[0];
      } else {
        return null;
      }
    } catch (XenAPIException e) {
      return null;
    }
  }

  /**
   * Creates a vTPM bound to my_vm with otherwise default record values. A XenAPI failure returns
   * null without logging.
   */
  private VTPM add_vtpm_to_vm(Session session, VM my_vm) throws XmlRpcException {
     VTPMRecord rec = new VTPMRecord(session);
     VTPM       my_vtpm = null;
     try {
         rec.setVM(my_vm);
         my_vtpm = VTPM.create(rec);
     } catch (XenAPIException e) {

     }
     return my_vtpm;
  }

  /**
   * Builds a fixed-shape paravirtual VM record. The memory value is multiplied by 1024 * 1024, so
   * "256" gives 268435456 for all four memory bounds, fixing the size. It gets one vCPU, no auto
   * power on, and every lifecycle action destroys the domain.
   */
  private VMRecord build_vmrec(Session session, VmType v,int opflags) {
    VMRecord rec = new VMRecord(session);

    rec.setNameLabel(v.getName());
    rec.setNameDescription("My" + v.getName());
    rec.setUserVersion(1);

    rec.setIsaTemplate(false);
    rec.setAutoPowerOn(false);
    rec.setIsControlDomain(false);

    rec.setMemoryDynamicMax(Long.valueOf(v.getMemory())  * 1024 * 1024);
    rec.setMemoryDynamicMin(Long.valueOf(v.getMemory())  * 1024 * 1024);
    rec.setMemoryStaticMin(Long.valueOf(v.getMemory())   * 1024 * 1024);
    rec.setMemoryStaticMax(Long.valueOf(v.getMemory()) * 1024 * 1024);

    rec.setVCPUsAtStartup(1);
    rec.setVCPUsMax(1);

    rec.setActionsAfterShutdown(OnNormalExit.DESTROY);
    rec.setActionsAfterCrash(OnCrashBehaviour.DESTROY);
    rec.setActionsAfterReboot(OnNormalExit.DESTROY);
    rec.setActionsAfterSuspend("destroy");

    rec.setPVBootloader("");
    rec.setPVKernel(v.getPVKernel());
    rec.setPVRamdisk(v.getPVRamdisk());
    rec.setPVArgs(v.getPVArgs());

    /* If all policy type, label name and label are valid, set them */
    if ((opflags & OPFLAG_SETVMLABELS) != 0) {
      if ((v.getPolicyType() != null) &&
          (v.getPolicyName() != null) &&
          (v.getVmLabel() != null) &&
          (!v.getPolicyType().equals("")) &&
          (!v.getPolicyName().equals("")) &&
          (!v.getVmLabel().equals(""))) {
        String seclab = v.getPolicyType() + ":" + v.getPolicyName() +
            ":" + v.getVmLabel();
        rec.setSecurityLabel(seclab);
      }
    }

    return rec;
  }

  /**
   * Parses the policy text only to learn its name. Then it clears every label of the form
   * ACM:<that name>:anything, plus every INV_ACM label, on all resources. Both clears always run,
   * and the result is false if either one failed or the policy could not be parsed.
   */
  public boolean remove_existing_labels(Session session, String policy_xml) throws
      XmlRpcException {

    boolean success = true;
    XmlShypePolicy shypepolicy;

    shypepolicy  = new XmlShypePolicy(policy_xml);

    if (!shypepolicy.initialize()) {
      System.err.println("Error initializing Shype Policy class.");
      success = false;
    } else {
        success = clear_labels(session,
                               ".*",
                               "ACM",
                               shypepolicy.get_name());
      success = clear_labels(session,
                             ".*",
                             "INV_ACM",
                             ".*") && success;
    }

    return success;
  }

  /**
   * Every session uses plain http on port 9363, with the host's name and the xend credentials from
   * the description.
   */
  private Session create_session(HostType h) {
    return
        sessmgr.get_session("http",
                            h.getName(),
                            9363,
                            h.getXendUsername(),
                            h.getXendPassword());
  }

  private void destroy_session(Session session) {
    sessmgr.destroy_session(session);
  }

  /**
   * Resets to an empty label every labeled resource whose name fully matches devicepattern and
   * whose label text fully matches policytype:policyname:.*. Both are regular expressions matched
   * with matches(), so ".*" selects everything. For example, type "ACM" and name "P" clear
   * "ACM:P:red" but not "ACM:Q:red". A failure on one resource is logged, and the rest are still
   * processed.
   */
  public boolean clear_labels(Session session, String devicepattern,
                              String policytype, String policyname) throws
      XmlRpcException {

    boolean success = true;
    Pattern devpattern;
    Pattern labelpat;

    devpattern = Pattern.compile(devicepattern);
    labelpat   = Pattern.compile(policytype + ":" + policyname + ":.*");
    try {
        HashMap<String,XSPolicyLabel> labeled_resources = XSPolicy.get_labeled_resources(session);

        String resource;

        Set<Map.Entry<String,XSPolicyLabel>> entries = labeled_resources.entrySet();
        Iterator<Map.Entry<String,XSPolicyLabel>> iter = entries.iterator();
        while(iter.hasNext()) {
            Map.Entry<String,XSPolicyLabel> entry = iter.next();

            resource = entry.getKey();

            /* force a matching of the device name pattern and the type:name:label pattern */
            Matcher m    = devpattern.matcher(resource);
            if (m.matches()) {

                XSPolicyLabel label = entry.getValue();

                m = labelpat.matcher(label.toString());
                if (m.matches()) {
                    try {
                        // The current label is passed as the expected old one, the same convention
                        // as every other set_resource_label call in this class.
                        XSPolicy.set_resource_label(session, resource, new XSPolicyLabel(), label);
                    } catch (XenAPIException e) {
                        System.err.println("Warning: Could not clear label on '" + resource + "'.");
                        System.err.println(
                            "A XenAPI Error occurred : " + e.getMessage());
                        success = false;
                    }
                }
            }

        }
      } catch (XenAPIException e) {
         System.err.println("Could not get the labeled resources.");
         System.err.println("A XenAPI Error occurred : " + e.getMessage());
         success = false;
      }

      return success;
  }
}
