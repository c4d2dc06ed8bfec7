/*
 * A command-line tool that turns its arguments into credentials, a target host, one operation and
 * up to three positional values. It then opens a XenAPI session over HTTP on port 9363 and runs
 * that operation. Start, shutdown, getlabel and migrate act on the first VM whose name label
 * matches; list prints every VM's name label. Parsing only fills local variables, and the switch
 * after it reads them. The session manager is created before parsing and disposed at the end, or
 * before the exit taken when no VM matches. When several operation keywords appear, the last one
 * wins, since each overwrites operation and parms.
 */
package com.ibm.xen;

import com.ibm.datacentermanager.utils.XendSessionManager;
import com.ibm.xenapi.Session;
import com.ibm.xenapi.VM;
import com.ibm.xenapi.XenAPIException;
import com.ibm.xenapi.structures.XSPolicyLabel;

import java.util.HashMap;

import org.apache.xmlrpc.XmlRpcException;

public class xm {

    /**
     * NONE is the value left when no operation keyword is given. No case of the later switch
     * matches it, so the session is opened and disposed with nothing else done.
     */
    public enum ops {
        NONE,START,SHUTDOWN,MIGRATE,LIST,GETLABEL
    }

    static public void main(String[] args)
    {
        // Credentials default to empty strings and are passed on unchanged when their options are
        // absent. A null host means no host option was seen, which is checked after the loop.
        String xend_username = "";
        String xend_password = "";
        String host = null;
        ops operation = ops.NONE;

        // Index 0 holds the VM name and index 1 the migration destination. Index 2 holds "--live"
        // or an empty string. No other slot is written.
        String[] parms = new String[10];

        XendSessionManager xsm = new XendSessionManager();

        // Options match in long or short form, ignoring case, and unknown tokens are skipped
        // silently. A branch that takes a value advances c itself, so the loop's own increment
        // then steps past that value.
        for (int c=0;c<args.length;c++)
        {
            if (args[c].equalsIgnoreCase("--username") || args[c].equalsIgnoreCase("-u"))
            {
                c++;
                // c equal to args.length means the option was the last token and has no value
                // after it.
                if (c==args.length)
                {
                    System.err.println("Missing parameter for option 'username'.");
                    System.exit(-1);
                }
                xend_username = args[c];
            }
            else if (args[c].equalsIgnoreCase("--password") || args[c].equalsIgnoreCase("-p"))
            {
                c++;
                if (c==args.length)
                {
                    System.err.println("Missing parameter for option 'password'.");
                    System.exit(-1);
                }
                xend_password = args[c];
            }
            else if (args[c].equalsIgnoreCase("--host") || args[c].equalsIgnoreCase("-h"))
            {
                c++;
                if (c==args.length)
                {
                    System.err.println("Missing parameter for option 'host'.");
                    System.exit(-1);
                }
                host = args[c];
            }
            else if (args[c].equalsIgnoreCase("migrate"))
            {
                operation = ops.MIGRATE;

                // Check for values
                c++;
                // After the increment, c points at the VM name, so c+1 must also be a valid index
                // for the destination. For example, with args "migrate vm1" (length 2), c becomes
                // 1 and 1+1 >= 2, so the tool exits.
                if ((c+1)>=args.length)
                {
                    System.err.println("Missing virtual machine name or destination host.");
                    System.exit(-1);
                }
                parms[0] = args[c];
                c++;
                parms[1] = args[c];

                // An optional third token is consumed only when it is "--live", in any case, which
                // turns on live migration further down; any other token is read as an option.
                if (((c+1)<args.length) && args[c+1].equalsIgnoreCase("--live"))
                {
                    c++;
                    parms[2] = args[c];
                }
                else
                {
                    // An empty string rather than null lets the later equalsIgnoreCase("--live")
                    // call on parms[2] run without throwing.
                    parms[2] = "";
                }

            }
            else if (args[c].equalsIgnoreCase("start"))
            {
                operation = ops.START;

                // Check for values
                c++;
                if (c==args.length)
                {
                    System.err.println("Missing virtual machine name.");
                    System.exit(-1);
                }
                parms[0] = args[c];
            }
            else if (args[c].equalsIgnoreCase("getlabel"))
            {
                operation = ops.GETLABEL;

                // Check for values
                c++;
                if (c==args.length)
                {
                    System.err.println("Missing virtual machine name.");
                    System.exit(-1);
                }
                parms[0] = args[c];
            }
            else if (args[c].equalsIgnoreCase("shutdown"))
            {
                operation = ops.SHUTDOWN;
                // Check for values
                c++;
                if (c==args.length)
                {
                    System.err.println("Missing virtual machine name.");
                    System.exit(-1);
                }
                parms[0] = args[c];
            }
            else if (args[c].equalsIgnoreCase("list"))
            {
                // list takes no value, so parms is left as it is.
                operation = ops.LIST;
            }
        }

        // The check runs after the whole loop, so the host option may appear before or after the
        // operation.
        if (host==null)
        {
            System.err.println("Mandatory parameter 'host' not given.");
            System.exit(-1);
        }

        // Get a session
        Session session = xsm.get_session("http", host, 9363, xend_username, xend_password);

        // A null session from the manager is reported and skips every operation, but dispose still
        // runs below.
        if (session!=null)
        {
            switch (operation)
            {
                case START:
                    try {
                        // Get the object reference for the VM
                        VM[] vms = VM.get_by_name_label(session, parms[0]);
                        // With no match, the manager is disposed here because System.exit never
                        // reaches the dispose call at the end. With several matches, only the
                        // first element is used.
                        if (vms.length == 0) {
                            System.err.println("No VM with that name.");
                            xsm.dispose();
                            System.exit(-1);
                        }
                        VM my_vm = vms[0];

                        // Start the VM
                        my_vm.start(false);
                        
                        System.out.println("VM start was successful.");

                    } catch (XenAPIException e) {
                        System.err.println("Could not start the domain.");
                        System.err.println("A XenAPI Error occurred : " + e.getMessage());
                    } catch (XmlRpcException e) {
                        // Transport failures get a fixed message on standard output; the exception
                        // text is not printed.
                        System.out.println("Connection broke.");
                    }
                    break;
                case MIGRATE:
                    try {
                        // Get the object reference for the VM
                        VM[] vms2 = VM.get_by_name_label(session, parms[0]);
                        if (vms2.length == 0) {
                            System.err.println("No VM with that name.");
                            xsm.dispose();
                            System.exit(-1);
                        }
                        VM my_vm2 = vms2[0];

                        // Migrate the VM
                        my_vm2.migrate(parms[1], parms[2].equalsIgnoreCase("--live"), new HashMap<String, String>());
                        
                        System.out.println("Successfully migrated VM.");

                    } catch (XenAPIException e) {
                        System.err.println("Could not migrate the VM.");
                        System.err.println("A XenAPI Error occurred : " + e.getMessage());
                    } catch (XmlRpcException e) {
                        System.out.println("Connection broke.");
                    }
                    break;
                case SHUTDOWN:
                    try {
                        // Get the object reference for the VM
                        VM[] vms = VM.get_by_name_label(session, parms[0]);
                        if (vms.length == 0) {
                            System.err.println("No VM with that name.");
                            xsm.dispose();
                            System.exit(-1);
                        }
                        VM my_vm = vms[0];

                        // Shut down the VM
                        my_vm.hard_shutdown();
                        
                        System.out.println("Shutdown was successful.");

                    } catch (XenAPIException e) {
                        System.err.println("Could not shut down the VM.");
                        System.err.println("A XenAPI Error occurred : " + e.getMessage());
                    } catch (XmlRpcException e) {
                        System.out.println("Connection broke.");
                    }
                    break;
                case GETLABEL:
                    try {
                        // Get the object reference for the VM
                        VM[] vms = VM.get_by_name_label(session, parms[0]);
                        // As in the other cases, the manager is disposed before exiting because
                        // the final dispose would be skipped.
                        if (vms.length == 0) {
                            System.err.println("No VM with that name.");
                            xsm.dispose();
                            System.exit(-1);
                        }
                        VM my_vm = vms[0];

                        // Get the label
                        XSPolicyLabel label = my_vm.get_security_label();
                        // The label is shown through its toString form, appended after the colon
                        // with no space.
                        System.out.println("The label of the VM is :" + label.toString());
                        

                    } catch (XenAPIException e) {
                        System.err.println("Could not get the label of the VM.");
                        System.err.println("A XenAPI Error occurred : " + e.getMessage());
                    } catch (XmlRpcException e) {
                        System.out.println("Connection broke.");
                    }
                    break;
                case LIST:
                    try {
                        // Print the name label of each VM on the host
                        VM[] vms = VM.get_all(session);
                        // Each name label is fetched with its own call and printed on its own
                        // line. If get_all returns no VMs, nothing is printed. An exception
                        // part-way through stops the listing after the names already printed.
                        for (int i = 0; i < vms.length; i++) {
                            System.out.println(vms[i].get_name_label());
                        }
                    } catch (XenAPIException e) {
                        System.err.println("Could not list the VMs.");
                        System.err.println("A XenAPI Error occurred : " + e.getMessage());
                    } catch (XmlRpcException e) {
                        System.out.println("Connection broke.");
                    }
                    break;
            }
        }
        else
        {
            System.err.println("Could not establish session to host.");
        }

        // Shut down session handling
        xsm.dispose();
    }

}
