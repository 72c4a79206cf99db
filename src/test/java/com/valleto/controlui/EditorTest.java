/*
 * Exercises the control UI editor API end to end. Each test builds a UI with UiFixture or a raw
 * request, changes it through the editor endpoints under OBJECTS, then reads the public live-UI
 * paths to check the change reached the running UI. Saving, renaming, copying, deleting and
 * preview are all checked on both sides. The upload helper is also used by ImportExportTest to
 * post files as multipart bodies.
 */
package com.valleto.controlui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EditorTest {

	/**
	 * Root of the editor endpoints; the live UI is read from the separate /api/v2/public/controlUI
	 * paths.
	 */
	private static final String OBJECTS = "/api/v2/controlUI/objects";
	private static final String H = UiFixture.HOME;

	/**
	 * Builds a single-part multipart/form-data body by hand and returns the reply body as text,
	 * such as "true" or "false" for image uploads or a JSON summary for imports. The header, raw
	 * bytes and closing boundary are copied into one byte array so binary data is never passed
	 * through a String. TestApp.home() is called first, as before other requests that bypass
	 * TestApp's own send helpers.
	 */
	static String upload(String path, String fileName, byte[] data) throws Exception {
		// A fixed boundary works only while no uploaded payload contains this text.
		String boundary = "testboundary";
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes();
		// The leading CRLF ends the data part, and the trailing "--" after the boundary marks the
		// end of the whole body.
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes();
		// For "PIC" the body is head.length + 3 + tail.length bytes, with the data placed right
		// after the header.
		byte[] body = new byte[head.length + data.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(data, 0, body, head.length, data.length);
		System.arraycopy(tail, 0, body, head.length + data.length, tail.length);
		TestApp.home();
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestApp.BASE + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		return TestApp.CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void listFiltersByButtonMode() {
		new UiFixture("listStd").element(H, "BUTTON", "b", Map.of()).save();
		new UiFixture("listQr").config("buttonMode", "QR_CODE_RESULT").element(H, "BUTTON", "b", Map.of()).save();
		// listQr is first checked in the unfiltered list, so the filter checks below cannot pass
		// merely because it was never saved.
		assertTrue(TestApp.get(OBJECTS).body().contains("\"listQr\""));
		String qr = TestApp.get(OBJECTS + "?onlyQRCodeUI=true").body();
		String standard = TestApp.get(OBJECTS + "?onlyQRCodeUI=false").body();
		assertTrue(qr.contains("listQr") && !qr.contains("listStd"), qr);
		assertTrue(standard.contains("listStd") && !standard.contains("listQr"), standard);
	}

	/**
	 * A second create with the same name must return the nameAlreadyExists error instead of true.
	 * The new page's dimension then matches the layout label, width 400 and height 800.
	 */
	@Test
	void createRefusesUsedNameAndOpensBlankPage() {
		assertEquals("true", TestApp.post(OBJECTS + "/create", "{\"name\":\"new1\",\"layout\":\"Phone (400x800)\"}").body());
		assertEquals("{\"errorMessage\":\"nameAlreadyExists\"}", TestApp.post(OBJECTS + "/create", "{\"name\":\"new1\",\"layout\":\"Phone (400x800)\"}").body());
		String page = TestApp.get(OBJECTS + "/new1").body();
		assertTrue(page.contains("\"dimension\":{\"display\":\"Phone (400x800)\",\"height\":800,\"width\":400}"), page);
	}

	@Test
	void openListsElementNamesByType() {
		new UiFixture("elements1").element(H, "BUTTON", "b1", Map.of()).element(H, "LABEL", "l1", Map.of()).save();
		assertTrue(TestApp.get(OBJECTS + "/elements1").body().contains("\"name\":\"b1\""));
		// The type in the path is lower case, and only the LABEL l1 is listed, not the BUTTON b1.
		assertEquals("[\"l1\"]", TestApp.get(OBJECTS + "/elements1/getElements/label").body());
	}

	@Test
	void saveUnderNewNameRenamesTheLiveUi() {
		new UiFixture("rename1").element(H, "BUTTON", "b", Map.of()).save();
		// Posting a fixture named rename2 to the rename1 path saves it under the new name, so the
		// old public path must then answer serviceUnavailable.
		assertEquals("true", TestApp.post(OBJECTS + "/rename1", new UiFixture("rename2").element(H, "BUTTON", "b", Map.of()).json()).body());
		assertTrue(TestApp.get(OBJECTS).body().contains("\"rename2\""));
		assertTrue(TestApp.get("/api/v2/public/controlUI/rename2").body().contains("\"name\":\"rename2\""));
		assertTrue(TestApp.get("/api/v2/public/controlUI/rename1").body().contains("serviceUnavailable"));
	}

	@Test
	void imagesAreStoredAndServedInsideTheUiFolderOnly() throws Exception {
		new UiFixture("img1").element(H, "BUTTON", "b", Map.of()).save();
		assertEquals("true", upload(OBJECTS + "/img1/images", "pic.png", "PIC".getBytes()));
		assertEquals("PIC", TestApp.get(OBJECTS + "/img1/images/pic.png").body());
		assertEquals("PIC", TestApp.get("/api/v2/public/controlUI/img1/images/pic.png").body());
		// A file name containing ../ must be refused with false, and no file may appear one level
		// up in the controlui folder.
		assertEquals("false", upload(OBJECTS + "/img1/images", "../escape.png", "X".getBytes()));
		assertFalse(Files.exists(TestApp.home().resolve("data/controlui/escape.png")));
		TestApp.write("data/controlui/outside.txt", "OUT");
		// %2F keeps the slash encoded, so the ../ reaches the server inside one path segment. The
		// body must be empty even though outside.txt exists there.
		assertEquals("", TestApp.get(OBJECTS + "/img1/images/..%2Foutside.txt").body());
	}

	@Test
	void deleteStopsServingTheUi() {
		new UiFixture("del1").element(H, "BUTTON", "b", Map.of()).save();
		assertTrue(TestApp.get("/api/v2/public/controlUI/del1").body().contains("\"name\":\"del1\""));
		// The DELETE reply must no longer list del1, and after that the UI folder and the public
		// route must both be gone.
		assertFalse(TestApp.send("DELETE", OBJECTS + "/del1", null).body().contains("del1"));
		assertFalse(Files.exists(TestApp.home().resolve("data/controlui/del1")));
		assertTrue(TestApp.get("/api/v2/public/controlUI/del1").body().contains("serviceUnavailable"));
	}

	@Test
	void copyOpensAndSavesUnderNewName() {
		new UiFixture("copy1").element(H, "BUTTON", "b", Map.of()).save();
		// Copy takes the new name as a plain text body, not JSON. The copy only appears on the
		// public path after it is saved under copy2.
		assertEquals("true", TestApp.post(OBJECTS + "/copy1/copy", "copy2").body());
		assertTrue(TestApp.get(OBJECTS + "/copy2").body().contains("\"name\":\"b\""));
		assertEquals("true", TestApp.post(OBJECTS + "/copy2", new UiFixture("copy2").element(H, "BUTTON", "b", Map.of()).json()).body());
		assertTrue(TestApp.get("/api/v2/public/controlUI/copy2").body().contains("\"name\":\"copy2\""));
	}

	@Test
	void buttonIconsAreGivenByState() {
		// Power.png in the off folder and power.png in the on folder must both appear under the
		// key power.png. The off icon is expected under state1 and the on icon under state2.
		TestApp.write("systemicons/controlui/controluibuttons/off/Power.png", "OFF");
		TestApp.write("systemicons/controlui/controluibuttons/on/power.png", "ON");
		String body = TestApp.get("/api/v2/controlUI/buttonIcons").body();
		assertTrue(body.contains("\"state1\":{\"power.png\":\"T0ZG\"}") && body.contains("\"state2\":{\"power.png\":\"T04=\"}"), body);
	}

	@Test
	void previewRunsUntilStopped() {
		new UiFixture("prev1").element(H, "BUTTON", "b", Map.of()).save();
		// The preview is built from unsaved JSON that differs from the saved prev1, with a TOGGLE
		// named t, so the preview page must show t.
		String json = new UiFixture("prev1").element(H, "BUTTON", "t", Map.of("functionalType", "TOGGLE")).json();
		// The id comes back as a JSON string, so its quotes are stripped before it is used in
		// paths.
		String id = TestApp.post("/api/v2/controlUI/preview/prev1/create", json).body().replace("\"", "");
		assertTrue(TestApp.get("/api/v2/controlUI/preview/" + id).body().contains("\"name\":\"t\""));
		TestApp.post("/api/v2/controlUI/preview/" + id + "/elementClick/" + UiFixture.id(H, 0), "");
		assertTrue(TestApp.get("/api/v2/controlUI/preview/" + id + "/currentState").body().contains("\"state2\""));
		assertEquals("true", TestApp.post("/api/v2/controlUI/preview/" + id + "/stop", "").body());
		// After stop, the same preview id must answer serviceUnavailable.
		assertTrue(TestApp.get("/api/v2/controlUI/preview/" + id + "/currentState").body().contains("serviceUnavailable"));
	}
}
