/*
 * Exercises the info service as its activator sets it up on the Platform bundle context. Before
 * each test the service map is filled, the activator is started, the registered InfoServiceImpl is
 * taken, configured and activated. Mails go to a GreenMail SMTP server on a free local port. The
 * thread pool runs each task on the calling thread, so when a call returns its mail has already
 * arrived or failed and the listener has been told. Timer calls and send statuses are collected in
 * lists that the tests inspect afterwards.
 */
package com.branemex.xgw2000.impl.gateway.infoservice;

import static org.junit.jupiter.api.Assertions.*;

import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.infoservice.InfoService;
import com.branemex.xgw2000.services.gateway.infoservice.MailSenderListener;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mbs.services.cu.ControlUnit;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.useradmin.Role;

/**
 * The info service started on a stand-in platform with an appliance that is a plain control unit,
 * mailing through the mail stand-in to an SMTP server on 127.0.0.1.
 */
class InfoServiceImplTest {

	/**
	 * Port 0 with dynamicPort lets the server pick a free port; configure reads the real port,
	 * which is known only after smtp.start, so the server must start first.
	 */
	GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
	Platform platform = new Platform();
	Map vars = new HashMap();
	/**
	 * Every method other than queryStateVariable and getType answers "1", so the unit's id is "1"
	 * and its type "ehs.dw", the pair the tests pass to stateVariableChanged; state variables are
	 * read from vars.
	 */
	ControlUnit cu = (ControlUnit) Platform.proxy(ControlUnit.class, (p, m, a) ->
			m.getName().equals("queryStateVariable") ? vars.get(a[0]) : m.getName().equals("getType") ? "ehs.dw" : "1");
	/**
	 * Each Timer call adds its whole argument array; the tests read the listener at index 0, the
	 * delay at 3 and the timer type at 4.
	 */
	List timers = new ArrayList();
	List statuses = new ArrayList();
	InfoServiceActivator activator = new InfoServiceActivator();
	InfoServiceImpl info;

	@BeforeEach
	void start() throws Exception {
		smtp.start();
		vars.put("instanceId", "DW-1");
		vars.put("branemexId", Integer.valueOf(7));
		Platform.MemoryDB db = new Platform.MemoryDB();
		// Every database name gets the same in-memory database.
		put(DBManager.class, (DBManager) (name, dir) -> db);
		// Running each task at once on the caller keeps mail sending synchronous, so assertions
		// right after a call see its outcome.
		put(ThreadPoolManager.class, (ThreadPoolManager) (task, name) -> task.run());
		put(com.zalnoren.util.timer.Timer.class, Platform.proxy(com.zalnoren.util.timer.Timer.class, (p, m, a) -> timers.add(a)));
		put(MailSenderListener.class, (MailSenderListener) (id, status) -> statuses.add(Integer.valueOf(status)));
		put(org.mbs.services.cu.ControlUnitAdmin.class, Platform.proxy(org.mbs.services.cu.ControlUnitAdmin.class, (p, m, a) -> cu));
		put(com.zalnoren.mbs.services.mailclient.MailClientFactory.class, new stubs.mail.MailClientFactoryImpl());
		// Every Group method answers an empty Role array, so user lookups find no one.
		put(org.osgi.service.useradmin.UserAdmin.class, Platform.proxy(org.osgi.service.useradmin.UserAdmin.class, (p, m, a) ->
				Platform.proxy(org.osgi.service.useradmin.Group.class, (p2, m2, a2) -> new Role[0])));
		// The services must be in place before start, since the activator looks them up through
		// the bundle context.
		activator.start(platform.bc);
		// The activator registers the service under the interface name, which is the key the
		// Platform keeps it under.
		info = (InfoServiceImpl) platform.registered.get(InfoService.class.getName());
		configure(new Hashtable());
		info.activate();
	}

	@AfterEach
	void stop() throws Exception {
		activator.stop(platform.bc);
		smtp.stop();
	}

	/**
	 * Keyed by class name, the same name the bundle context resolves references by.
	 */
	void put(Class type, Object service) {
		platform.services.put(type.getName(), service);
	}

	/**
	 * Adds the SMTP settings to whatever the caller put in props and hands them to the
	 * ManagedService the activator registered, so a later call reconfigures the running service.
	 */
	void configure(Dictionary props) throws Exception {
		props.put("smtp_host", "127.0.0.1");
		props.put("smtpPort", Integer.valueOf(smtp.getSmtp().getPort()));
		props.put("securityType", "none");
		props.put("e_mail", "gateway@127.0.0.1");
		props.put("recipient", "infoservice@127.0.0.1");
		((ManagedService) platform.registered.get(ManagedService.class.getName())).updated(props);
	}

	@Test
	void pingMailGoesOutAtOnceWithTheApplianceDetails() throws Exception {
		info.setTechnicalType("DW-1", "DW G1000");
		info.setFabrication("DW-1", "4711");
		assertEquals("DW G1000", info.getTechnicalType("DW-1"));
		info.sendEmail(cu, "ping");
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("infoservice@127.0.0.1", mails[0].getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(mails[0]);
		for (String line : new String[] {"trigger=ping", "fault=NULL", "instanceId=DW-1", "technicalType=DW G1000", "fabrication=4711",
				"gateway=" + InfoServiceActivator.MAC_ADDR}) {
			assertTrue(body.contains(line), body);
		}
		// A ping is not a fault, so nothing is kept as transmitted.
		assertEquals(0, info.getTransmittedFaults("DW-1").size());
		assertEquals(List.of(Integer.valueOf(MailSenderListener.MAIL_SENT_STATUS_OK)), statuses);
	}

	@Test
	void aFailureStateMailsAndKeepsTheFault() throws Exception {
		info.stateVariableChanged("ehs.dw", "1", "powerFail", Byte.valueOf((byte) 1));
		// A powerFail value of 1 puts fault 120 in the mail, and the kept faults hold it as
		// "F120".
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("fault=120"));
		assertEquals(List.of("F120"), new ArrayList(((Hashtable) info.getTransmittedFaults("DW-1")).values()));
	}

	@Test
	void withTheServiceOffNoMail() throws Exception {
		// Turning off one appliance, and later the whole service, each suppress the mail that
		// state 8 would otherwise cause; zero mails at the end shows both.
		info.deactivate("DW-1");
		info.stateVariableChanged("ehs.dw", "1", "deviceState", Integer.valueOf(8));
		info.activate("DW-1");
		info.deactivate();
		info.stateVariableChanged("ehs.dw", "1", "deviceState", Integer.valueOf(8));
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void anUnsentMailKeepsNoFaultAndReportsTheFailure() throws Exception {
		// With the server down the send fails, no fault is kept and the listener gets exactly one
		// FAIL status.
		smtp.stop();
		info.stateVariableChanged("ehs.dw", "1", "deviceState", Integer.valueOf(8));
		assertEquals(0, info.getTransmittedFaults("DW-1").size());
		assertEquals(List.of(Integer.valueOf(MailSenderListener.MAIL_SENT_STATUS_FAIL)), statuses);
	}

	@Test
	void thePingIsScheduledWhenTheConfigurationComesAfterTheTimer() throws Exception {
		Hashtable props = new Hashtable();
		props.put("ping.hour", Integer.valueOf(3));
		props.put("ping.minutes", Integer.valueOf(0));
		configure(props);
		// The newest timer call is the one made by the configuration update just above.
		Object[] call = (Object[]) timers.get(timers.size() - 1);
		assertTrue(call[0] instanceof PingTimer);
		assertEquals(Integer.valueOf(PingTimer.ONE_SHOT), call[4]);
	}

	@Test
	void aPingJustAfterItsRebootCompensatedTimeIsDueTheNextDay() throws Exception {
		// The time offset makes it 2:10 local time; with a reboot hour the ping at 2:20 moves to 1:50.
		long day = 24 * 60 * 60 * 1000L, offset = ((130 * 60 * 1000L - System.currentTimeMillis() % day) % day + day) % day;
		// The offset and the system property are global, so both are restored in the finally block
		// for later tests.
		long earlierOffset = CommonUtils.getOffset();
		// Example: at 10:00 UTC the raw offset is 2:10 minus 10:00, brought into one day as 16:10;
		// anything over half a day is taken as its negative, here -7:50, so local time is 2:10
		// either way.
		CommonUtils.setGMTOffset(offset > day / 2 ? offset - day : offset);
		System.getProperties().put("branemex.reboot.hour", Integer.valueOf(3));
		try {
			Hashtable props = new Hashtable();
			props.put("ping.hour", Integer.valueOf(2));
			props.put("ping.minutes", Integer.valueOf(20));
			configure(props);
		} finally {
			System.getProperties().remove("branemex.reboot.hour");
			CommonUtils.setGMTOffset(earlierOffset);
		}
		// Index 3 of the last timer call is the delay in ms. From 2:10 to 1:50 the next day is 23
		// h 40 min, one day less 20 minutes; the minute of slack covers the time between fixing
		// the offset and scheduling.
		long due = ((Long) ((Object[]) timers.get(timers.size() - 1))[3]).longValue();
		assertTrue(Math.abs(due - (day - 20 * 60 * 1000L)) < 60 * 1000L, "due in " + due + " ms");
	}
}
