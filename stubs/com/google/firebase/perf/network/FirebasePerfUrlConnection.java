// Stand-in for Firebase Performance Monitoring's URL-connection instrumentation (not served as a jar): only the member this project calls.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    /** Without the monitoring service the connection is used as it is. */
    public static Object instrument(Object connection) {
        return connection;
    }
}
