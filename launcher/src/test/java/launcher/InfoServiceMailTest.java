/*
 * Starts a GreenMail SMTP server, then the gateway with a dishwasher and a fridge from the
 * Appliances helper. The tests then check, through the info service, which state changes and
 * direct calls produce mails. Each test counts the mails received before it and inspects only
 * those after that count, since the server keeps every mail across the tests of the class. The
 * info service is reached only by reflection through Running.invoke.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * 021: with a dishwasher (0x5601) and a fridge (0x6601) stand-in and an SMTP server on
 * 127.0.0.1:3025 (where the mail preset points), failure states and pings arrive as mails.
 */
class InfoServiceMailTest {

	static Running running;
	static Appliances apps;
	static Object info, dishwasher, fridge;
	/**
	 * Started in start before Running, so the server is listening when the gateway needs it.
	 */
	static GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@BeforeAll
	static void start() throws Exception {
		smtp.start();
		running = new Running();
		apps = new Appliances(running);
		info = running.gateway.service("com.branemex.xgw2000.services.gateway.infoservice.InfoService");
		dishwasher = apps.connect("127.0.0.2", 0x5601, "0001002C04");
		fridge = apps.connect("127.0.0.3", 0x6601, "0001002A04");
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
		smtp.stop();
	}

	/** The unit's instanceId, switched on for the info service. */
	static String activate(String type) throws Exception {
		// The unit's instanceId state variable, as a string, is what activate is given and what
		// the fault lookup uses.
		String instanceId = String.valueOf(apps.state(type, apps.unit(type), "instanceId"));
		Running.invoke(info, "activate", instanceId);
		return instanceId;
	}

	@Test
	void aFailureStateMailsTheApplianceAndKeepsTheFault() throws Exception {
		String id = apps.unit("DW_G1000"), instanceId = activate("DW_G1000");
		// With the service deactivated, the change to state 8 must not mail; the one-second sleep
		// gives a stray mail time to arrive before the count is compared.
		Running.invoke(info, "deactivate");
		int before = smtp.getReceivedMessages().length;
		Appliances.send(dishwasher, 0x0E81, 0x00, "08 00 07");
		apps.awaitState("DW_G1000", id, "deviceState", 8);
		Thread.sleep(1000);
		assertEquals(before, smtp.getReceivedMessages().length, "service off");

		Running.invoke(info, "activate");
		// Going to state 5 first makes the next 8 a change again, so it can trigger the mail.
		Appliances.send(dishwasher, 0x0E81, 0x00, "05 00 07");
		apps.awaitState("DW_G1000", id, "deviceState", 5);
		Appliances.send(dishwasher, 0x0E81, 0x00, "08 00 07");
		assertTrue(smtp.waitForIncomingEmail(5000, before + 1));
		String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[before]);
		assertTrue(body.contains("trigger=failure") && body.contains("type=DW_G1000") && body.contains("id=" + id), body);
		assertEquals("infoservice@127.0.0.1", smtp.getReceivedMessages()[before].getAllRecipients()[0].toString());
		java.util.Dictionary faults = null;
		// The transmitted faults are polled up to 20 times, with the 100 ms sleep run in the loop
		// update after each read.
		for (int i = 0; i < 20 && (faults == null || faults.isEmpty()); i++, Thread.sleep(100)) {
			faults = (java.util.Dictionary) Running.invoke(info, "getTransmittedFaults", instanceId);
		}
		assertEquals(1, faults.size());
	}

	@Test
	void anOpenFridgeDoorIsRecheckedLaterNotMailedAtOnce() throws Exception {
		activate("KFN_8767");
		Running.invoke(info, "activate");
		int before = smtp.getReceivedMessages().length;
		Appliances.send(fridge, 0x0E81, 0x40, "05 00 03 04 00 00 02");
		apps.awaitState("KFN_8767", apps.unit("KFN_8767"), "fridgeDoorStatus", (byte) 2);
		// The recheck is a one-shot of the Timer service, due in 15 minutes.
		Object timer = running.gateway.service("com.zalnoren.util.timer.Timer");
		// The Timer's private tasks map is read by reflection. The task kept is the last one whose
		// listener field holds a CoolingTimerListener.
		Field tasks = timer.getClass().getDeclaredField("tasks");
		tasks.setAccessible(true);
		Object recheck = null;
		for (Object task : ((Map) tasks.get(timer)).keySet()) {
			Field listener = task.getClass().getDeclaredField("listener");
			listener.setAccessible(true);
			recheck = listener.get(task).getClass().getSimpleName().equals("CoolingTimerListener") ? task : recheck;
		}
		assertNotNull(recheck, "no recheck scheduled");
		Field future = recheck.getClass().getDeclaredField("future");
		future.setAccessible(true);
		// The remaining delay is read in whole seconds and must lie above 840 and at most 900,
		// which allows for the time the test has taken since scheduling.
		long due = ((java.util.concurrent.Delayed) future.get(recheck)).getDelay(java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(due > 14 * 60 && due <= 15 * 60, "due in " + due + " s");
		Thread.sleep(1000);
		// One second later, still no mail has arrived.
		assertEquals(before, smtp.getReceivedMessages().length);
	}

	@Test
	void aPingIsSentAtOnce() throws Exception {
		activate("KFN_8767");
		Running.invoke(info, "activate");
		int before = smtp.getReceivedMessages().length;
		Object cu = Running.invoke(apps.admin, "getControlUnit", "KFN_8767", apps.unit("KFN_8767"));
		// sendEmail is called directly with the control unit and the trigger "ping", bypassing any
		// state change.
		Running.invoke(info, "sendEmail", cu, "ping");
		assertTrue(smtp.waitForIncomingEmail(5000, before + 1));
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[before]).contains("trigger=ping"));
	}
}
