/*
 * Walks the network interfaces and returns true at the first one that is up and is not loopback.
 * No traffic is sent, so the result says nothing about reaching any server.
 */
package com.lanvodex;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection: a network interface that is up and is not
 * the loopback.
 */
public class ConnectionCheck {

    public static boolean isConnected(){
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interface is found, which gives false.
            while(interfaces != null && interfaces.hasMoreElements()){
                NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback()){
                    return true;
                }
            }
        }
        catch (SocketException e){
        }
        // No matching interface, or a SocketException from any query, gives false.
        return false;
    }
}
