// Stand-in for Create's AllConfigs: the client and server config instances.
package com.simibubi.create.infrastructure.config;

public class AllConfigs {

    private static final CClient CLIENT = new CClient();
    private static final CServer SERVER = new CServer();

    public static CClient client() {
        return CLIENT;
    }

    public static CServer server() {
        return SERVER;
    }
}
