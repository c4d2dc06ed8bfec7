/*
 * Runs one shell command on a remote host by spawning plink over SSH through ExpectJ. runCmd calls
 * login, which writes the password to a temporary file, builds the plink command line and a masked
 * copy for printing, spawns it and waits for "=" in its output. Only if login succeeds does logout
 * stop the spawned process kept in the shared sp field, so logout depends on login having set it.
 */
package com.ibm.switches;

import expectj.ExpectJ;
import expectj.ExpectJException;
import expectj.SpawnedProcess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ExecuteRemoteCmd {
        private String hostname;
        private String username;
        private String password;
        private String logfile;
        /**
         * Passed with logfile to the ExpectJ constructor each time login runs.
         */
        private long timeout = 1L;
        /**
         * Set by login's spawn and read by logout.
         */
        private SpawnedProcess sp;

        public ExecuteRemoteCmd(String hostname, String username, String password) {
                this.hostname = hostname;
                this.password = password;
                this.username = username;
        }

        public static void main(String[] args) {
                System.out.println("main: start");
                ExecuteRemoteCmd obj = new ExecuteRemoteCmd("host-1.example", "root", "PASSWORD");
                obj.runCmd("touch /root/tsts");
                System.out.println("main: exit executing");

        }

        /**
         * Runs the command on the remote host through plink.
         * @param command the command to run remotely
         * @return always 0
         */
        public int runCmd(String command) {
                boolean success = false;
                // Any ExpectJException or IOException inside login makes this false.
                success = login(command);
                if (success) {
                        logout();
                }
               return 0;
        }

        private boolean login(String command) {
                boolean success = true;
                final String cmdPrefix = "plink -ssh";
                Path pwfile = null;
                try {
                        ExpectJ expect = new ExpectJ(logfile, timeout);
                        // the password goes to plink in a file only this user can read, not as an argument
                        pwfile = Files.createTempFile("plink", ".pw");
                        Files.writeString(pwfile, password);
                        // With hostname h, user u and command c this yields "plink -ssh h  -pwfile
                        // <temp path> -l u c", with two spaces before -pwfile.
                        String remoteCmd = new StringBuilder(cmdPrefix).append(" ").append(hostname)
                                        .append(" ").append(" -pwfile ").append(pwfile).append(" -l")
                                        .append(" ").append(username).append(" ").append(command).toString();
                        // the password file is masked in the printed command
                        String loggedCmd = new StringBuilder(cmdPrefix).append(" ").append(hostname)
                                        .append(" ").append(" -pwfile ").append("****").append(" -l")
                                        .append(" ").append(username).append(" ").append(command).toString();
                        System.out.println(loggedCmd);

                        sp = expect.spawn(remoteCmd);
                        // Blocks until "=" appears in the process output; an ExpectJException here
                        // also makes login return false.
                        sp.expect("=");
                } catch (ExpectJException | IOException e) {
                        e.printStackTrace();
                        success = false;
                } finally {
                        // Runs on success and failure alike; the null check covers createTempFile
                        // throwing before pwfile is assigned.
                        try {
                                if (pwfile != null) {
                                        Files.delete(pwfile);
                                }
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
                return success;
        }

        private boolean logout() {
                boolean success = true;
                // success stays true whatever stop does.
                sp.stop();
                return success;
        }

}
