/*
 * Tests listeners through console commands against a separate sensor device process, started once
 * for the class on port 7011, and detects presets that fire by polling user variables. sensor
 * sends one line to that process and reads its one reply line. awaitVar polls up to 50 times at
 * 100 ms intervals, about five seconds. Tests clear userVar.json before a trigger and pause
 * between sensor events. Each test that enables a listener disables it at the end so later tests
 * start without it.
 */
package com.valleto.controlui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.common.domains.ListenerManager;
import com.valleto.common.services.CommonServiceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives "set listener" against the sensor device stand-in in stubs/, run as its own process.
 */
class ListenerTest {

	/**
	 * Shared by every test in the class; set up in startDevice and ended in stopDevice.
	 */
	private static Process device;
	private static PrintWriter deviceIn;
	private static BufferedReader deviceOut;

	@BeforeAll
	static void startDevice() throws Exception {
		TestApp.write("data/presets/sensorPreset", "set var sensor fired");
		// Runs the device source file with the current JVM's java launcher, listening on 7011.
		// Error output is merged into the stream that readLine reads.
		device = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/SensorDevice.java", "7011")
				.redirectErrorStream(true).start();
		deviceIn = new PrintWriter(device.getOutputStream(), true);
		deviceOut = new BufferedReader(new InputStreamReader(device.getInputStream()));
		// Blocks until the process prints ready, so no test sends before the device is listening.
		assertEquals("ready", deviceOut.readLine());
	}

	@AfterAll
	static void stopDevice() {
		device.destroy();
	}

	/**
	 * Lock-step exchange of one line out and one line in. A device that sends no reply blocks the
	 * calling test.
	 */
	private static String sensor(String line) throws Exception {
		deviceIn.println(line);
		return deviceOut.readLine();
	}

	/**
	 * Returns the last value read: the expected value on success, or whatever is there after about
	 * five seconds, so the caller's assertEquals shows the real value.
	 */
	private static String awaitVar(String name, String expected) throws Exception {
		String value = null;
		for (int i = 0; i < 50 && !expected.equals(value); i++) {
			Thread.sleep(100);
			value = CommonServiceManager.getInstance().getControlUIService().getUserVarMap().get(name);
		}
		return value;
	}

	@Test
	void tcpListenerRunsPresetOnMatchingStateChangeUntilDisabled() throws Exception {
		// The console command runs inside awaitBroadcast, so the listnerUpdated message cannot be
		// missed while the command runs. The checked exception is wrapped because a Runnable
		// cannot throw it.
		assertEquals("{\"listnerUpdated\":\"true\"}", StartTest.awaitBroadcast("listnerUpdated", () -> {
			try {
				assertEquals(List.of("set listener success"), ConsoleTest.console("set listener 127.0.0.1 7011 tcp on enabled 1 sensorPreset"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).get(5, TimeUnit.SECONDS));
		assertTrue(TestApp.get("/api/v2/fetchListeners").body().contains("\"port\":7011"));
		TestApp.write("data/userVar.json", "{}");
		// Neither this event nor the 4:2 event may fire the preset. Only the later "4:1 0" line
		// must set sensor to fired.
		sensor("tcp 4:1 1");
		// The fixed pauses give a wrongly fired preset time to show before the null check. A
		// shorter wait could let a late preset pass unnoticed.
		Thread.sleep(600);
		sensor("tcp 4:2 0");
		Thread.sleep(600);
		assertEquals(null, CommonServiceManager.getInstance().getControlUIService().getUserVarMap().get("sensor"));
		sensor("tcp 4:1 0");
		assertEquals("fired", awaitVar("sensor", "fired"));

		// The second disable finds nothing to remove and must report that, and fetchListeners then
		// returns an empty list.
		assertEquals(List.of("set listener success", "set listener error [no active listener found]"),
				ConsoleTest.console("set listener 127.0.0.1 7011 tcp on disabled 1", "set listener 127.0.0.1 7011 tcp on disabled 1"));
		assertEquals("[]", TestApp.get("/api/v2/fetchListeners").body());
		TestApp.write("data/userVar.json", "{}");
		Thread.sleep(600);
		// After disabling, the same event that fired before must leave the variable unset.
		sensor("tcp 4:1 0");
		Thread.sleep(600);
		assertEquals(null, CommonServiceManager.getInstance().getControlUIService().getUserVarMap().get("sensor"));
	}

	@Test
	void savedListenerIsReactivated() throws Exception {
		// A saved listener with listening set to false is written straight into setListener.json,
		// and init must reconnect it.
		TestApp.write("data/setListener.json", "{\"activeListners\":[{\"ipAddress\":\"127.0.0.1\",\"protocol\":\"tcp\",\"condition\":\"any\",\"preset\":\"sensorPreset\","
				+ "\"state\":\"enabled\",\"port\":7011,\"devicePort\":3,\"delay\":0,\"listening\":false}]}");
		// init runs on its own daemon thread so the test can keep talking to the device and the
		// thread cannot keep the JVM alive.
		Thread reactivation = new Thread(() -> ListenerManager.getInstance().init());
		reactivation.setDaemon(true);
		reactivation.start();
		String reached = "sent 0";
		// Resends for up to about five seconds while the device answers "sent 0". A different
		// reply is taken here as the listener having connected.
		for (int i = 0; i < 50 && reached.equals("sent 0"); i++) {
			Thread.sleep(100);
			reached = sensor("tcp 2:3 1");
		}
		// Variables are cleared after the probe loop because the probe events may already have
		// fired the preset.
		TestApp.write("data/userVar.json", "{}");
		Thread.sleep(600);
		sensor("tcp 2:3 1");
		assertEquals("fired", awaitVar("sensor", "fired"));
		ConsoleTest.console("set listener 127.0.0.1 7011 tcp any disabled 3");
	}

	@Test
	void listenersOnOneInputEachRunTheirState() throws Exception {
		TestApp.write("data/presets/doorOpen", "set var door open");
		TestApp.write("data/presets/doorShut", "set var door shut");
		// Two listeners watch the same input with opposite conditions. State 0 must run doorOpen
		// and state 1 doorShut, and the test alternates the states twice.
		assertEquals(List.of("set listener success", "set listener success"),
				ConsoleTest.console("set listener 127.0.0.1 7011 tcp on enabled 2 doorOpen 0", "set listener 127.0.0.1 7011 tcp off enabled 2 doorShut 0"));
		for (String state : List.of("0", "1", "0", "1")) {
			TestApp.write("data/userVar.json", "{}");
			Thread.sleep(600);
			sensor("tcp 4:2 " + state);
			assertEquals(state.equals("0") ? "open" : "shut", awaitVar("door", state.equals("0") ? "open" : "shut"));
		}
		ConsoleTest.console("set listener 127.0.0.1 7011 tcp on disabled 2", "set listener 127.0.0.1 7011 tcp off disabled 2");
	}

	@Test
	void tcpDelayHoldsPresetBack() throws Exception {
		TestApp.write("data/presets/gateBell", "set var bell rang");
		TestApp.write("data/presets/gateLight", "set var light on");
		// gateBell ends with 1 and gateLight with 0. After the gateLight preset has run, the bell
		// variable must still be unset a second later.
		ConsoleTest.console("set listener 127.0.0.1 7011 tcp on enabled 4 gateBell 1", "set listener 127.0.0.1 7011 tcp any enabled 4 gateLight 0");
		TestApp.write("data/userVar.json", "{}");
		sensor("tcp 5:1 0");
		assertEquals("on", awaitVar("light", "on"));
		Thread.sleep(1000);
		assertEquals(null, CommonServiceManager.getInstance().getControlUIService().getUserVarMap().get("bell"));
		ConsoleTest.console("set listener 127.0.0.1 7011 tcp on disabled 4", "set listener 127.0.0.1 7011 tcp any disabled 4");
	}

	@Test
	void listenerSavedWhileDeviceWasDownIsRetried() throws Exception {
		TestApp.write("data/setListener.json", "{\"activeListners\":[{\"ipAddress\":\"127.0.0.1\",\"protocol\":\"tcp\",\"condition\":\"any\",\"preset\":\"sensorPreset\","
				+ "\"state\":\"enabled\",\"port\":7013,\"devicePort\":5,\"delay\":0,\"listening\":false}]}");
		StartTest.awaitBroadcast("listnerUpdated", () -> new Thread(() -> ListenerManager.getInstance().init()).start()).get(5, TimeUnit.SECONDS);
		assertTrue(TestApp.get("/api/v2/fetchListeners").body().contains("\"listening\":false"));
		Process secondDevice = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/SensorDevice.java", "7013").start();
		// try-with-resources closes the streams, and finally destroys the process even when an
		// assertion fails.
		try (BufferedReader out = new BufferedReader(new InputStreamReader(secondDevice.getInputStream()));
				PrintWriter in = new PrintWriter(secondDevice.getOutputStream(), true)) {
			assertEquals("ready", out.readLine());
			StartTest.awaitBroadcast("listnerUpdated", () -> new Thread(() -> ListenerManager.getInstance().init()).start()).get(5, TimeUnit.SECONDS);
			TestApp.write("data/userVar.json", "{}");
			in.println("tcp 5:2 1");
			assertEquals("sent 1", out.readLine());
			assertEquals("fired", awaitVar("sensor", "fired"));
			ConsoleTest.console("set listener 127.0.0.1 7013 tcp any disabled 5");
		} finally {
			secondDevice.destroy();
		}
	}

	@Test
	void setListenerRefusesBadCommands() throws Exception {
		// One line for each refusal. Port 6970 is reserved. "sideways" in the on/off position
		// gives incorrect state. A line that stops after the state is incomplete. Port 7012 has no
		// device to connect to.
		assertEquals(List.of("set listener error [reserved notify port]", "set listener error [incorrect state]", "set listener error [incomplete]",
				"set listener error [unable to connect]"),
				ConsoleTest.console("set listener 127.0.0.1 6970 tcp on enabled 1 sensorPreset 0", "set listener 127.0.0.1 7011 tcp sideways enabled 1 sensorPreset 0",
						"set listener 127.0.0.1 7011 tcp on enabled", "set listener 127.0.0.1 7012 tcp on enabled 1 sensorPreset 0"));
	}
}
