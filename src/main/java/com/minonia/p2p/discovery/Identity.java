/*
 * Holds a peer's key, identifier, display name, IP address and port, exposed through IPeer and
 * kept Serializable. The three-argument constructor delegates with an empty address and port 0, so
 * getAddress returns "" and getPort returns 0 for such identities. toString returns the display
 * name.
 */
package com.minonia.p2p.discovery;

import com.minonia.p2p.common.IPeer;

import java.io.Serializable;

public class Identity implements IPeer, Serializable
{
    // Unique key
    String key;
    // Unique identifier
    String identifier;
    // Pretty display name
    String displayName;
    // IP address of the peer
    String ipAddress;
    /**
     * Port of the peer; 0 when built through the three-argument constructor.
     */
    int    port;

    public Identity(String aKey,
                    String aIdentifier,
                    String aDisplayName
    )
    {
        this(aKey, aIdentifier, aDisplayName, "", 0);
    }

    public Identity(String aKey,
                    String aIdentifier,
                    String aDisplayName,
                    String aIpAddress,
                    int    aPort
    )
    {
        key = aKey;
        identifier = aIdentifier;
        displayName = aDisplayName;
        ipAddress = aIpAddress;
        port = aPort;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String getAddress()
    {
        return ipAddress;
    }

    @Override
    public int getPort()
    {
        return port;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String toString()
    {
        return displayName;
    }
}
