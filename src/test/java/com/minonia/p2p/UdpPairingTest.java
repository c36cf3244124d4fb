package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minonia.p2p.discovery.Identity;
import com.minonia.p2p.discovery.UDPPairing;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UdpPairingTest {

    @Test
    public void discoveryFindsTheBroadcastOfItsOwnService() throws Exception {
        final Identity[] found = new Identity[1];
        final CountDownLatch latch = new CountDownLatch(1);
        UDPPairing discovery = new UDPPairing();
        UDPPairing broadcast = new UDPPairing();
        discovery.startDiscovery(new Identity("mct", "target", "new phone"), 500, new UDPPairing.DiscoveryCallback() {
            public void onIdentityFound(Identity identity) {
                found[0] = identity;
                latch.countDown();
            }
        });
        broadcast.startBroadcast(new InetSocketAddress("127.0.0.1", 2934),
                new Identity("mct", "source", "old phone", "127.0.0.1", 4711), 500);
        try {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } finally {
            broadcast.stop();
            discovery.stop();
        }
        assertEquals("127.0.0.1", found[0].getAddress());
        assertEquals(4711, found[0].getPort());
        assertEquals("source", found[0].getIdentifier());
    }
}
