/*
 * Checks the live UI served under the public controlUI path: opening a page, pressing elements and
 * reading back currentState. Presets are written once for the class, and their effects are read as
 * user variables from ControlUIService. press posts an elementClick and returns the reply, and
 * state parses currentState into a map. Element ids come from UiFixture.id by page and position,
 * so the order in which elements are added decides each id.
 */
package com.valleto.controlui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.services.CommonServiceManager;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LiveUiTest {

	private static final String LIVE = "/api/v2/public/controlUI/";
	private static final String H = UiFixture.HOME;

	@BeforeAll
	static void presets() {
		// setA mixes a trailing comment, a whole comment line and a preset delay. Seeing a2 set by
		// the time the press returns shows the comments were skipped and the run went past the
		// delay.
		TestApp.write("data/presets/setA", "set var a on // a comment\n// whole line comment\npreset delay 10\nset var a2 done");
		TestApp.write("data/presets/setB", "set var b on");
		TestApp.write("data/presets/init", "set var init ran");
		TestApp.write("data/presets/label", "set ui_label live1 l1 text Hello");
		// The unknown middle line sits between two good ones. Tests expect bad1 to be set and bad2
		// not to be.
		TestApp.write("data/presets/bad", "set var bad1 yes\nbogus line\nset var bad2 yes");
	}

	private static String var(String name) {
		return CommonServiceManager.getInstance().getControlUIService().getUserVarMap().get(name);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> state(String ui) throws Exception {
		return new ObjectMapper().readValue(TestApp.get(LIVE + ui + "/currentState").body(), Map.class);
	}

	private static String press(String ui, String id) {
		return TestApp.post(LIVE + ui + "/elementClick/" + id, "").body();
	}

	@Test
	void presetNamesListThePresetFiles() {
		String body = TestApp.get("/api/v2/controlUI/presets").body();
		assertTrue(body.contains("\"setA\"") && body.contains("\"setB\""), body);
	}

	@Test
	void openingRunsInitialPresetAndGivesPage() {
		new UiFixture("open1").config("initialPreset", "init").element(H, "BUTTON", "b", Map.of()).save();
		// Saving a UI with an initialPreset runs that preset at once, before any page request.
		assertEquals("ran", var("init"));
		assertTrue(TestApp.get(LIVE + "open1").body().contains("\"name\":\"open1\""));
	}

	@Test
	void buttonsRunPresetsAndChangeState() throws Exception {
		// By order on the home page: toggle is 0, nav 1, r1 2, r2 3, l1 4, labelButton 5, failing
		// 6, sender 7 and receiver 8. back is on page2.
		new UiFixture("live1")
				.element(H, "BUTTON", "toggle", Map.of("functionalType", "TOGGLE", "state1", Map.of("preset", "setA", "text", "On"), "state2", Map.of("preset", "setB", "text", "Off")))
				.element(H, "BUTTON", "nav", Map.of("functionalType", "MOMENTARY", "state1", Map.of("goToPageState", "page2")))
				.element(H, "BUTTON", "r1", Map.of("functionalType", "RADIO_TOGGLE", "group", "radio"))
				.element(H, "BUTTON", "r2", Map.of("functionalType", "RADIO_TOGGLE", "group", "radio"))
				.element(H, "LABEL", "l1", Map.of("visibility", true, "state1", Map.of("text", "x")))
				.element(H, "BUTTON", "labelButton", Map.of("functionalType", "TOGGLE", "state1", Map.of("preset", "label")))
				.element(H, "BUTTON", "failing", Map.of("functionalType", "TOGGLE", "state1", Map.of("preset", "bad"), "state2", Map.of("preset", "missing")))
				.element(H, "BUTTON", "sender", Map.of("functionalType", "SPLIT", "functionName", "sender", "group", "split"))
				.element(H, "BUTTON", "receiver", Map.of("functionalType", "SPLIT", "functionName", "receiver", "group", "split", "state1", Map.of("preset", "setB")))
				.element("page2", "BUTTON", "back", Map.of()).save();
		TestApp.get(LIVE + "live1");

		// The toggle in state1 runs setA and replies with an empty object. It then shows state2
		// and state2's text Off, and a second press runs setB.
		assertEquals("{}", press("live1", UiFixture.id(H, 0)));
		assertEquals("done", var("a2"));
		assertEquals("state2", ((Map<?, ?>) state("live1").get("statesMap")).get(UiFixture.id(H, 0)));
		assertEquals("Off", ((Map<?, ?>) state("live1").get("textMap")).get(UiFixture.id(H, 0)));
		press("live1", UiFixture.id(H, 0));
		assertEquals("on", var("b"));

		press("live1", UiFixture.id(H, 1));
		// nav's goToPageState moves currentPage to page2.
		assertEquals("page2", state("live1").get("currentPage"));

		press("live1", UiFixture.id(H, 2));
		press("live1", UiFixture.id(H, 3));
		// After r1 and then r2 in the same radio group are pressed, only r2 is in state2.
		Map<?, ?> states = (Map<?, ?>) state("live1").get("statesMap");
		assertEquals("state1", states.get(UiFixture.id(H, 2)));
		assertEquals("state2", states.get(UiFixture.id(H, 3)));

		press("live1", UiFixture.id(H, 5));
		// labelButton's preset runs "set ui_label", which must appear in textMap under l1's id.
		assertEquals("Hello", ((Map<?, ?>) state("live1").get("textMap")).get(UiFixture.id(H, 4)));

		// A failing preset replies with error true and stops at the bad line.
		assertEquals("{\"error\":true}", press("live1", UiFixture.id(H, 6)));
		assertEquals("yes", var("bad1"));
		assertEquals(null, var("bad2"));
		// The second press must fail too, whichever of bad or the missing state2 preset it runs.
		assertEquals("{\"error\":true}", press("live1", UiFixture.id(H, 6)));

		// Variables are cleared so that b being on can only come from pressing sender and then
		// receiver, whose state1 runs setB.
		TestApp.write("data/userVar.json", "{}");
		press("live1", UiFixture.id(H, 7));
		press("live1", UiFixture.id(H, 8));
		assertEquals("on", var("b"));

		// executePreset runs an element's preset without a click and gives the same reply shapes
		// as a press.
		assertEquals("{}", TestApp.get(LIVE + "live1/executePreset/" + UiFixture.id(H, 0)).body());
		assertEquals("{\"error\":true}", TestApp.get(LIVE + "live1/executePreset/" + UiFixture.id(H, 6)).body());
	}

	@Test
	void onLoadPresetAnswersItsReply() {
		new UiFixture("onload1").config("onLoadPreset", "setB").element(H, "BUTTON", "b", Map.of()).save();
		// executeLoadPreset returns the preset dispatch reply as a JSON string.
		assertEquals("\"preset load setB success\"", TestApp.get(LIVE + "onload1/executeLoadPreset").body());
	}

	@Test
	void pinOpensUiForClientUntilLogoutOrTimeout() throws Exception {
		// A FIXED pin puts the UI behind controlui.pinPage. A wrong pin is refused, and presses
		// report userAlreadyLogout until the right pin is given.
		new UiFixture("pin1").config("pinType", "FIXED").config("pin", "4321").config("validDurationTime", 1)
				.element(H, "BUTTON", "b", Map.of("functionalType", "TOGGLE")).save();
		assertEquals("controlui.pinPage", state("pin1").get("currentPage"));
		assertEquals("false", TestApp.post(LIVE + "pin1/validatePin", "1111").body());
		assertTrue(press("pin1", UiFixture.id(H, 0)).contains("userAlreadyLogout"));
		assertEquals("true", TestApp.post(LIVE + "pin1/validatePin", "4321").body());
		assertEquals(H, state("pin1").get("currentPage"));
		// After a preview of pin1 is created from an empty object, a press answers empty true.
		TestApp.post("/api/v2/controlUI/preview/pin1/create", "{}");
		assertEquals("{\"empty\":true}", press("pin1", UiFixture.id(H, 0)));
		assertEquals("true", TestApp.get(LIVE + "pin1/logout").body());
		assertTrue(press("pin1", UiFixture.id(H, 0)).contains("userAlreadyLogout"));

		TestApp.post(LIVE + "pin1/validatePin", "4321");
		ControlUIService service = CommonServiceManager.getInstance().getControlUIService();
		@SuppressWarnings("unchecked")
		Map<String, Date> ipList = (Map<String, Date>) service.serviceList.get("pin1").getAllowedDevicesDetails().get("ipList");
		ipList.replaceAll((ip, date) -> new Date(System.currentTimeMillis() - 120000));
		Method check = ControlUIService.class.getDeclaredMethod("checkAndTimeoutControlui");
		check.setAccessible(true);
		check.invoke(service);
		assertTrue(press("pin1", UiFixture.id(H, 0)).contains("userAlreadyLogout"));
	}

	@Test
	void qrButtonRunsPresetWithTheKeyOnly() throws Exception {
		new UiFixture("qr1").config("buttonMode", "QR_CODE_RESULT")
				.element(H, "BUTTON", "q", Map.of("functionalType", "QR_CODE", "state1", Map.of("preset", "setA"))).save();
		String page = TestApp.get(LIVE + "qr1").body();
		// The regex takes qrcodeImageUrl out of the page, and only the part from /api/ on is kept
		// so the request goes to the test server.
		String url = page.replaceAll("(?s).*\"qrcodeImageUrl\":\"([^\"]*)\".*", "$1");
		String path = url.substring(url.indexOf("/api/"));
		// Replacing the key value must give 403.
		assertEquals(403, TestApp.get(path.replaceAll("key=[^&]*", "key=wrong")).statusCode());
		TestApp.write("data/userVar.json", "{}");
		assertEquals("buttonExecutionSuccess", TestApp.get(path).body());
		assertEquals("done", var("a2"));

		// The preview's QR code uses the preview's own elements. Here state1 runs setB, which
		// shows up as b being on.
		String id = TestApp.post("/api/v2/controlUI/preview/qr1/create", new UiFixture("qr1").config("buttonMode", "QR_CODE_RESULT")
				.element(H, "BUTTON", "q", Map.of("functionalType", "QR_CODE", "state1", Map.of("preset", "setB"))).json()).body().replace("\"", "");
		String previewUrl = TestApp.get("/api/v2/controlUI/preview/" + id).body().replaceAll("(?s).*\"qrcodeImageUrl\":\"([^\"]*)\".*", "$1");
		TestApp.write("data/userVar.json", "{}");
		assertEquals("buttonExecutionSuccess", TestApp.get(previewUrl.substring(previewUrl.indexOf("/api/"))).body());
		assertEquals("on", var("b"));
	}

	@Test
	void dispatchRepliesToUnknownMissingAndFailingLines() {
		ControlUIExecutionService execution = CommonServiceManager.getInstance().getControlUIExecutionService();
		// loadPreset with a number and a line dispatches that one command. A preset that cannot be
		// found reports not found, and loading bad reports the unknown command inside it.
		assertEquals("error [Unknown command]", execution.loadPreset(1, "frobnicate now"));
		assertEquals("preset load nothere error [preset nothere not found]", execution.loadPreset("nothere"));
		assertEquals("preset load bad error [Unknown command]", execution.loadPreset(1, "preset load bad"));
		assertEquals("preset load setB success", execution.loadPreset(1, "preset load setB"));
	}
}
