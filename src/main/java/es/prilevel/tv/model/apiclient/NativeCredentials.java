package es.prilevel.tv.model.apiclient;

import java.util.ArrayList;

/**
 * The credentials JSON the page saves: the servers it has signed in to.
 */
public class NativeCredentials {
    private ArrayList<ServerInfo> Servers;

    public ArrayList<ServerInfo> getServers() {
        return Servers;
    }
}
