/*
 * Drives the plain-text console on local TCP port 6970 and checks its replies to UI, variable and
 * preset commands. It also checks the secured mode, which needs a key and mails a notice when a
 * command is refused. Before all tests, a fixture UI con1 is saved with a toggle button, a label,
 * a slider, an image and a second page, together with a preset file that sets a variable. Each
 * console call opens a new connection and waits for each reply before sending the next line, so
 * replies line up with commands.
 */
package com.valleto.controlui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valleto.common.domains.NotificationSetting;
import com.valleto.common.helpers.MailManager;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.controlui.domains.ControlUIElementType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsoleTest {

	private static final String H = UiFixture.HOME;

	@BeforeAll
	static void ui() {
		TestApp.write("data/presets/consolePreset", "set var fromConsole yes");
		new UiFixture("con1").element(H, "BUTTON", "b1", Map.of("functionalType", "TOGGLE"))
				.element(H, "LABEL", "l1", Map.of("visibility", true))
				.element(H, "SLIDER", "s1", Map.of("minValue", 0, "maxValue", 10, "value", 1))
				.element(H, "IMAGE", "i1", Map.of("visibility", true))
				.element("page2", "BUTTON", "b2", Map.of()).save();
	}

	/**
	 * Sends each line over one console connection and gives the replies, each ending in \r.
	 */
	static List<String> console(String... lines) throws Exception {
		TestApp.home();
		List<String> replies = new ArrayList<>();
		try (Socket socket = new Socket("127.0.0.1", 6970)) {
			// A reply that never arrives makes read fail after 10 seconds instead of hanging the
			// test.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			for (String line : lines) {
				out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				StringBuilder reply = new StringBuilder();
				int c;
				// Reads one byte at a time up to the carriage return that ends each reply, and the
				// \r itself is not kept. Bytes are cast straight to char, so only single-byte text
				// comes back intact.
				while ((c = in.read()) != '\r') {
					reply.append((char) c);
				}
				replies.add(reply.toString());
			}
		}
		return replies;
	}

	@Test
	void uiPageChangesPage() throws Exception {
		// A known page answers success, while an unknown one is named inside the error brackets.
		assertEquals(List.of("set ui_page success", "set ui_page error [invalid page 'nowhere']"), console("set ui_page con1 page2", "set ui_page con1 nowhere"));
		assertTrue(TestApp.get("/api/v2/public/controlUI/con1/currentState").body().contains("\"currentPage\":\"page2\""));
		// Returns con1 to the page named home so other tests start from there.
		console("set ui_page con1 home");
	}

	@Test
	void uiButtonPressesAndReports() throws Exception {
		// One press on the toggle reports position down, and a bare command with no UI or button
		// gives the incomplete error.
		assertEquals(List.of("set ui_button press success", "get ui_button position success down", "set ui_button error [incomplete]"),
				console("set ui_button con1 b1 press", "get ui_button con1 b1 position", "set ui_button"));
	}

	@Test
	void uiLabelTextShowsInState() throws Exception {
		assertEquals(List.of("set ui_label text success"), console("set ui_label con1 l1 text Hi"));
		assertTrue(TestApp.get("/api/v2/public/controlUI/con1/currentState").body().contains("\"Hi\""));
	}

	@Test
	void uiSliderValueIsSetInRange() throws Exception {
		// 7 lies within the slider's 0 to 10 range and is read back. 70 is outside it and is
		// refused with the range message.
		assertEquals(List.of("set ui_slider value success", "get ui_slider value success 7", "set ui_slider value error [Slider value should be in range of min to max value]"),
				console("set ui_slider con1 s1 value 7", "get ui_slider con1 s1 value", "set ui_slider con1 s1 value 70"));
	}

	@Test
	void uiImageVisibilityIsSet() throws Exception {
		assertEquals(List.of("set ui_image visibility success", "set ui_image visibility error [invalid value 'maybe']"),
				console("set ui_image con1 i1 visibility false", "set ui_image con1 i1 visibility maybe"));
	}

	@Test
	void uiStateIsSetAndReported() throws Exception {
		assertEquals(List.of("set ui success", "get ui disabled", "set ui success", "get ui enabled"),
				console("set ui con1 disabled", "get ui con1", "set ui con1 enabled", "get ui con1"));
		new UiFixture("con2").element(H, "BUTTON", "b", Map.of()).save();
		// Words after the state set a login PIN and a clients value, and the PIN then shows in the
		// UI's stored object.
		assertEquals(List.of("set ui success"), console("set ui con2 enabled login 4321 clients 5"));
		assertTrue(TestApp.get("/api/v2/controlUI/objects/con2").body().contains("\"pin\":\"4321\""));
	}

	@Test
	void setCommandsAnswerSuccessAloneAndDisabledUiRefuses() throws Exception {
		ControlUIService service = CommonServiceManager.getInstance().getControlUIService();
		// Called directly, the service answers a successful set with a map holding only success
		// true.
		assertEquals(Map.of("success", true), service.changeControlUIPage("con1", "home"));
		assertEquals(Map.of("success", true), service.changeImageProperties("con1", "i1", "visibility", "true"));
		assertFalse(service.changeControlUIState("con1", "set", ControlUIElementType.LABEL, "l1", "text", "Hey", null).containsKey("error"));
		// While con1 is disabled the image command is refused with service disabled. Enabling it
		// again at the end restores it for the other tests.
		assertEquals(List.of("set ui success", "set ui_image visibility error [service disabled]", "set ui success"),
				console("set ui con1 disabled", "set ui_image con1 i1 visibility true", "set ui con1 enabled"));
	}

	@Test
	void varIsSetAndRead() throws Exception {
		// Command words are matched ignoring case, as SET VAR shows. Reading a variable that was
		// never set names it in the error.
		assertEquals(List.of("set var success", "get var success red", "get var error [var 'nothing' not found]", "set var success", "get var success blue"),
				console("set var colour red", "get var colour", "get var nothing", "SET VAR shade blue", "get var shade"));
	}

	@Test
	void presetLoadRunsPreset() throws Exception {
		assertEquals(List.of("preset load consolePreset success", "preset load absent error [preset absent not found]"),
				console("preset load consolePreset", "preset load absent"));
		// The preset's single line ran, so the variable it sets is now in the service's map.
		assertEquals("yes", CommonServiceManager.getInstance().getControlUIService().getUserVarMap().get("fromConsole"));
	}

	@Test
	void unknownCommandGetsUnknownReply() throws Exception {
		assertEquals(List.of("error [Unknown command]"), console("make coffee"));
	}

	@Test
	void securedConsoleNeedsKeyAndMailsRefusals() throws Exception {
		CommonServiceManager services = CommonServiceManager.getInstance();
		// A local SMTP server on port 3025 that needs no login. It is created here but not started
		// yet.
		GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		try {
			Map<String, Object> mail = new HashMap<>(Map.of("emailTo", "ops@example.test", "emailCc", "", "mailServer", "127.0.0.1", "fromEmail", "controlui@example.test",
					"userName", "", "password", "", "port", 3025, "authentication", "NONE"));
			services.getCommonConfigService().setValue("email_settings", mail);
			NotificationSetting notifications = services.getCommonDirectorDataService().getNotificationsSettings();
			// Turns on only the notification whose label is INVALID_SECURITY_KEY and turns every
			// other one off.
			notifications.getNotifications().forEach(n -> n.put("value", "INVALID_SECURITY_KEY".equals(String.valueOf(n.get("label")))));
			services.getCommonDirectorDataService().saveNotificationsSettings(notifications);
			services.getCommonDirectorDataService().saveTcpSecurityKey("ConsoleKey123");
			services.getCommonConfigService().setValue("tcpSecured", true);
			// refused while no SMTP server runs: that mail fails and later ones still go out
			console("get var colour");
			// Gives the refused command's mail time to fail while no server listens, before the
			// server is started.
			Thread.sleep(4000);
			smtp.start();
			// Sent directly with an attachment, this is the first mail the server is expected to
			// receive.
			MailManager.getInstance().sendMail("ops@example.test", null, "Report", "See the file", "report.txt", "REPORT".getBytes(), "text/plain",
					services.getCommonNotificationMailService().getEmailSettings());

			// subList drops the reply to set var. The key is accepted after either key: or KEY:. A
			// missing key and a wrong key are each refused, and each refusal sends a notice mail.
			assertEquals(List.of("get var success red", "get var success red", "error [security key missing]", "error [security key invalid]"),
					console("set var colour red", "get var colour key:ConsoleKey123", "get var colour KEY:ConsoleKey123", "get var colour", "get var colour key:bad").subList(1, 5));
			// Three mails are awaited: the direct report and the two refusal notices. The report
			// arrives first and a notice to the configured recipient second.
			assertTrue(smtp.waitForIncomingEmail(20000, 3));
			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals("Report", received[0].getSubject());
			assertTrue(GreenMailUtil.getWholeMessage(received[0]).contains("filename=report.txt"));
			assertEquals("ops@example.test", received[1].getAllRecipients()[0].toString());
			assertEquals("Invalid Security Key Notification", received[1].getSubject());
		} finally {
			// Turns secured mode off and stops the server even when an assertion fails, so later
			// console tests need no key.
			services.getCommonConfigService().setValue("tcpSecured", false);
			smtp.stop();
		}
	}
}
