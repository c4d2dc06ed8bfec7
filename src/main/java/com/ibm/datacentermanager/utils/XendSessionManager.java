/*
 * Caches XenAPI sessions keyed by a URL string built from protocol, host and port, so repeated
 * get_session calls for one endpoint reuse one session. New sessions are stored through
 * add_session. destroy_session drops a session from the cache without closing it, while dispose
 * closes every cached session and empties the cache.
 */
package com.ibm.datacentermanager.utils;

import com.ibm.xenapi.Session;
import com.ibm.xenapi.XenAPIException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.xmlrpc.XmlRpcException;

public class XendSessionManager {

    private HashMap<String,Session> sessions;

    public XendSessionManager() {
        sessions=new HashMap<String,Session>();
    }

    public Session get_session(String protocol,String host,int port,String username,String password) {
        Session session=null;
        String remote=protocol+"://"+host+":"+port;
        try {
            URL url=new URL(remote);
            // The key ignores username and password, so a later call with other credentials gets
            // the session already cached for that URL.
            session=sessions.get(url.toString());
            if(session==null) {
                session=new Session(url,username,password);
                if(session!=null) {
                    add_session(url,session);
                }
            }
        } catch (MalformedURLException e) {
            // A malformed URL or a failed session creation prints the error and returns null,
            // leaving the cache unchanged.
            System.err.println("Error: "+e.getMessage());
        } catch (XmlRpcException e) {
            System.err.println("Error: "+e.getMessage());
        }
        return session;
    }

    private void add_session(URL url,Session session) {
        // put returns the session previously cached under this URL; a different one is closed so
        // it is not left open, and failures on close are ignored.
        Session old=sessions.put(url.toString(),session);
        if(old!=null) {
            if(old==session) {
            }
            else {
                try {
                    old.close();
                } catch (XmlRpcException e) {
                    //swallow this
                } catch (XenAPIException e) {
                    //swallow this
                }
            }
        }
    }

    public void dispose() {
        Set<String> urls=sessions.keySet();
        Iterator<String> iter=urls.iterator();
        while(iter.hasNext()) {
            String url=iter.next();
            Session session=sessions.get(url);
            if(session!=null) {
                System.out.println("Closing session with "+url);
                try {
                    session.close();
                } catch (XmlRpcException e) {
                } catch (XenAPIException e) {
                }
            }
        }
        // Clearing after the loop keeps the map from changing while its key set is being iterated.
        sessions.clear();
    }

    public void destroy_session(Session session) {
        Set<String> urls=sessions.keySet();
        Iterator<String> iter=urls.iterator();
        while(iter.hasNext()) {
            String url=iter.next();
            if(sessions.get(url)==session) {
                // Removing during key-set iteration works only because the loop breaks right after
                // it; the match is by identity, and the session is not closed.
                sessions.remove(url);
                break;
            }
        }
    }
}
