/*
 * Tests the EHS-over-UDP frame codec EHSUDPFrameManager in both directions, including a long
 * payload and a truncated frame. It also tests two house-address rules of
 * EHSUDPConnectionManagerImpl. First, a received check of the candidate address makes the creator
 * start over. Second, stopping the manager during the creator's last wait leaves no address and
 * modem state 4.
 */
package com.branemex.xgw2000.impl.gateway.ehsudp;

import static org.junit.jupiter.api.Assertions.*;

import com.zalnoren.util.ref.Log;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.mbs.services.ehs.EHSMessage;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The EHS frame codec and the house-address creation rules of 008.
 */
class EHSUDPFrameTest {

	@Test
	void frameCarriesHouseAddressSessionTopicServiceAndPayload() {
		// The expected layout is a leading byte 1, the house address in two bytes, the session in
		// three, the topic in two, the service, the payload length, then the payload. The
		// message's 0x20 byte does not appear in the frame.
		byte[] frame = EHSUDPFrameManager.parseMessage(0xDE90, 0x0102,
				new EHSMessage((short) 0x02C0, (byte) 0x40, (byte) 0x20, new byte[] {0x00, 0x22, 0x05}));
		assertArrayEquals(new byte[] {1, (byte) 0xDE, (byte) 0x90, 0, 1, 2, 0x02, (byte) 0xC0, 0x40, 3, 0x00, 0x22, 0x05}, frame);

		EHSMessage message = EHSUDPFrameManager.createMessage(frame);
		assertEquals((short) 0x02C0, message.getMessageTopic());
		assertEquals(0x40, message.getService());
		assertArrayEquals(new byte[] {0x00, 0x22, 0x05}, message.getData());
		// The decoded message gets message type 4.
		assertEquals(4, message.getMessageType());
	}

	@Test
	void payloadOfMoreThan127BytesGoesOutWhole() {
		// A payload of 200 bytes is more than 127, and markers at both ends show it comes back
		// whole and in order.
		byte[] payload = new byte[200];
		payload[0] = 0x01;
		payload[199] = 0x02;
		byte[] frame = EHSUDPFrameManager.parseMessage(0xDE90, 1, new EHSMessage((short) 0x02C0, (byte) 0x40, (byte) 0x20, payload));
		assertArrayEquals(payload, EHSUDPFrameManager.createMessage(frame).getData());
	}

	@Test
	void frameShorterThanItsLengthByteGivesNoMessage() {
		// The length byte says 3 but only two payload bytes follow, so createMessage gives null
		// instead of throwing.
		assertNull(EHSUDPFrameManager.createMessage(new byte[] {1, 0, 0, 0, 0, 0, 0x02, (byte) 0xC0, 0x40, 3, 0x00, 0x22}));
	}

	@Test
	void checkOfTheCandidateHouseAddressMakesTheCreatorStartOver() {
		EHSUDPConnectionManagerImpl conMan = new EHSUDPConnectionManagerImpl(null);
		// The creator is handed the manager's broadcast, which this test never starts.
		EHSUDPHACreation creator = new EHSUDPHACreation(conMan, conMan.broadcast);
		creator.currentHA = 0x1234;
		conMan.haCreator = creator;

		// This is a check frame for 0x4321; its last two bytes carry the address being checked, so
		// a different address leaves restart false.
		conMan.frameManager.frameReceived("192.0.2.9", new byte[] {2, 0, 0, 0, (byte) 0xFF, 2, 0x43, 0x21});
		assertFalse(creator.restart);
		conMan.frameManager.frameReceived("192.0.2.9", new byte[] {2, 0, 0, 0, (byte) 0xFF, 2, 0x12, 0x34});
		assertTrue(creator.restart);
	}

	/** A restart of the connection manager (a configuration change) stops a creator that is in its last wait. */
	@Test
	void aCreatorStoppedInItsLastWaitHandsOnNoAddress() throws Exception {
		// Every Bundle method answers "008". The BundleContext answers this bundle for getBundle
		// and null otherwise, and that is all the Log is given.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Bundle.class}, (p, m, a) -> "008");
		EHSUDPActivator.log = new Log((BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {BundleContext.class},
				(p, m, a) -> m.getName().equals("getBundle") ? bundle : null));
		System.setProperty("branemex.ha.dir", Files.createTempDirectory("ha").toString());
		System.setProperty("branemex.ehsudp.bind", "127.0.0.1");
		System.setProperty("branemex.ehsudp.broadcast", "127.0.0.3");
		// Binding port 0 gets a free port from the system; the socket is then closed so that the
		// manager can bind the same number.
		try (DatagramSocket free = new DatagramSocket(0)) {
			EHSUDPConfiguration.port = free.getLocalPort();
		}
		// A single check with a time-out of 300 keeps the run short; the 600 ms sleep below is
		// meant to outlast it.
		EHSUDPConfiguration.haCheckCount = 1;
		EHSUDPConfiguration.haCheckTimeOut = 300;
		EHSUDPConnectionManagerImpl conMan = new EHSUDPConnectionManagerImpl(null);
		conMan.broadcast.start();
		conMan.createHouseAddress();
		// The stop comes right after createHouseAddress, before the check's time-out ends.
		conMan.stop();
		Thread.sleep(600);
		assertEquals(0, conMan.getHouseAddress());
		assertEquals(4, conMan.getModemState());
	}
}
