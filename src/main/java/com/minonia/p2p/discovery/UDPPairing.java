/*
 * Runs one background thread that either broadcasts a given Identity as JSON over UDP port 2934 or
 * listens for such packets on a multicast group. Both start methods share the thread field and the
 * volatile stopped flag, so only one of them runs per instance, and a start call made while the
 * thread exists is ignored. stop sets the flag, waits for the loop to notice it, and then clears
 * thread so that a new start can follow. parsePacket decodes each received datagram back into an
 * Identity and calls the DiscoveryCallback when its key equals the local identity's key.
 */
package com.minonia.p2p.discovery;

import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.helpers.JSONHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPPairing {
    Thread thread;
    /**
     * Written by stop on the caller's thread and read by the loop on the worker thread, hence
     * volatile so the loop sees the change.
     */
    volatile boolean stopped = false;

    final ILogging logger = null;

    private UDPPairing(ILogging loggerService)
    {
    }

    public UDPPairing() { this(null); }

    /**
     * Prefixes the message with the class's simple name; with logger null it prints to standard
     * output.
     */
    final void log(String message)
    {
        if (logger != null)
            logger.logMessage(UDPPairing.class.getSimpleName() + " " + message);
        else
        {
            System.out.println(UDPPairing.class.getSimpleName() + " " + message);
        }
    }

    final void logError(String message, Exception e)
    {
        if (logger != null)
            logger.logError(UDPPairing.class.getSimpleName() + " " + message, e);
        else
        {
            System.out.println(UDPPairing.class.getSimpleName() + " " + message);
            e.printStackTrace();
        }
    }

    /**
     * If join is interrupted, thread stays non-null, and later start calls are ignored until stop
     * is called again and the join completes.
     */
    public final void stop()
    {
        stopped = true;
        if (thread != null)
        {
            try
            {
                thread.join();
                thread = null;
            } catch (InterruptedException ignored)
            {
            }
        }
    }

    public final void startBroadcast(final InetSocketAddress interfaceAddress, final Identity identity, final int timeout)
    {
        log("broadcast");
        if (thread == null)
        {
            stopped = false;
            thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONHelper helper = new JSONHelper();
                        String resultFirst = helper.identityToJson(identity).toString();
                        log("packet is " + resultFirst);
                        // getBytes uses the platform default charset, the same one parsePacket
                        // relies on when decoding.
                        byte[] data = resultFirst.getBytes();
                        DatagramPacket packet = new DatagramPacket(data, data.length);
                        MulticastSocket socket = new MulticastSocket();
                        packet.setAddress(toBroadcastAddress(interfaceAddress));
                        packet.setPort(2934);

                        socket.setBroadcast(true);
                        socket.setSoTimeout(timeout);
                        while (!stopped)
                        {
                            log("Sending packet");
                            socket.send(packet);
                            // Resends the same packet every 250 ms; stopped is checked once per
                            // send, so stop can wait up to about that long.
                            Thread.sleep(250);
                        }
                        closeSocket(socket);
                    }
                    catch (Exception e)
                    {
                        logError("broadcast failed", e);
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
        else
        {
            log("thread is not null, ignore");
        }
    }

    public final void startDiscovery(final Identity identity, final int timeout, final DiscoveryCallback callBack)
    {
        log("discover");
        if (thread == null)
        {
            stopped = false;
            thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        MulticastSocket socket = new MulticastSocket(2934);
                        InetAddress broadcastAddress = UDPPairing.toBroadcastAddress(new InetSocketAddress("239.255.255.250", 2934));
                        InetAddress multicastAddress = new InetSocketAddress(broadcastAddress, 2934).getAddress();
                        socket.joinGroup(multicastAddress);
                        // receive throws SocketTimeoutException, an IOException, after timeout
                        // milliseconds without data; catching it below lets the loop recheck
                        // stopped, while a timeout of 0 blocks until a packet arrives.
                        socket.setSoTimeout(timeout);
                        // A 5120-byte buffer is allocated once and reused for every received
                        // packet.
                        byte[] buf = new byte[5 * 1024];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        while (!stopped)
                        {
                            try
                            {
                                socket.receive(packet);

                                parsePacket(packet, identity, callBack);
                            }
                            catch (IOException e)
                            {
                                logError("discovery failed", e);
                            }
                        }
                        try
                        {
                            // Failures on leaving the group are logged so that the socket is still
                            // closed afterwards.
                            socket.leaveGroup(multicastAddress);
                        }
                        catch (Exception e)
                        {
                            logError("discovery failed", e);
                        }
                        closeSocket(socket);
                    }
                    catch (IOException e)
                    {
                        logError("discovery failed", e);
                    }
                }
            });
            thread.start();
        }
    }

    final void parsePacket(DatagramPacket packet, Identity identity, DiscoveryCallback callback)
    {
        // Decodes only the packet.getLength() bytes received into the buffer.
        String json = new String(packet.getData(), packet.getOffset(), packet.getLength());
        try
        {
            JSONHelper helper = new JSONHelper();
            Identity peer = helper.identityFromJson(new JSONObject(json));
            // Only a peer whose key equals the local identity's key is reported; other valid
            // packets are dropped after parsing.
            if (peer.getKey().compareTo(identity.getKey())== 0)
            {
                callback.onIdentityFound(peer);
            }
        }
        catch(P2PJsonException e)
        {
            logError("parsePacket failed", e);
        }
        catch (JSONException e)
        {
            logError("parsePacket failed", e);
        }
    }

    // Replaces the last byte of an IPv4 address with 255; null for other address types
    static InetAddress toBroadcastAddress(InetSocketAddress address) throws UnknownHostException
    {
        byte[] ipAddress = address.getAddress().getAddress();
        if (ipAddress != null && ipAddress.length == 4)
        {
            ipAddress[3] = (byte) 255;
        }
        else
            ipAddress = null;
        InetAddress result = null;
        if (ipAddress != null)
            result = InetAddress.getByAddress(ipAddress);

        return result;
    }

    final void closeSocket(MulticastSocket socket)
    {
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (Exception e)
            {
                // Close errors are logged and swallowed so that the worker thread ends normally.
                logError("safeClose failed", e);
            }
        }
    }


    /**
     * Implemented by callers of startDiscovery; onIdentityFound runs on the discovery thread, not
     * on the caller's.
     */
    public interface DiscoveryCallback
    {
        void onIdentityFound(Identity identity);
    }
}
