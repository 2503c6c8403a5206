package com.branemex.xgw2000.impl.gateway.ehsudp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.mbs.services.ehs.EHSMessage;

/**
 * The EHS frame codec and the house-address conflict rule of 008.
 */
class EHSUDPFrameTest {

	@Test
	void frameCarriesHouseAddressSessionTopicServiceAndPayload() {
		byte[] frame = EHSUDPFrameManager.parseMessage(0xDE90, 0x0102,
				new EHSMessage((short) 0x02C0, (byte) 0x40, (byte) 0x20, new byte[] {0x00, 0x22, 0x05}));
		assertArrayEquals(new byte[] {1, (byte) 0xDE, (byte) 0x90, 0, 1, 2, 0x02, (byte) 0xC0, 0x40, 3, 0x00, 0x22, 0x05}, frame);

		EHSMessage message = EHSUDPFrameManager.createMessage(frame);
		assertEquals((short) 0x02C0, message.getMessageTopic());
		assertEquals(0x40, message.getService());
		assertArrayEquals(new byte[] {0x00, 0x22, 0x05}, message.getData());
		assertEquals(4, message.getMessageType());
	}

	@Test
	void frameShorterThanItsLengthByteGivesNoMessage() {
		assertNull(EHSUDPFrameManager.createMessage(new byte[] {1, 0, 0, 0, 0, 0, 0x02, (byte) 0xC0, 0x40, 3, 0x00, 0x22}));
	}

	@Test
	void checkOfTheCandidateHouseAddressMakesTheCreatorStartOver() {
		EHSUDPConnectionManagerImpl conMan = new EHSUDPConnectionManagerImpl(null);
		EHSUDPHACreation creator = new EHSUDPHACreation(conMan, conMan.broadcast);
		creator.currentHA = 0x1234;
		conMan.haCreator = creator;

		conMan.frameManager.frameReceived("192.0.2.9", new byte[] {2, 0, 0, 0, (byte) 0xFF, 2, 0x43, 0x21});
		assertFalse(creator.restart);
		conMan.frameManager.frameReceived("192.0.2.9", new byte[] {2, 0, 0, 0, (byte) 0xFF, 2, 0x12, 0x34});
		assertTrue(creator.restart);
	}
}
