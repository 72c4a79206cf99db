/*
 * Exercises the shared HTTP routes of the running test app: license and layout details, device
 * group names behind login, devices and the preview path, user variable names, custom images and
 * favicon, analytic button types and language strings. Several tests write files under the app
 * home or change in-memory director data before calling a route. Some of them undo the change in a
 * finally block so later tests see the earlier state.
 */
package com.valleto.controlui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.common.domains.Group;
import com.valleto.common.enums.DeviceSelectionType;
import com.valleto.common.services.CommonServiceManager;

import java.net.http.HttpClient;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommonRoutesTest {

	@Test
	void licenseDetailsAreTheFixedOnes() {
		String body = TestApp.get("/api/v2/public/common/license").body();
		assertTrue(body.contains("\"valid\":true") && body.contains("\"allowedTabs\":{\"controlUI\":true}"), body);
	}

	@Test
	void deviceGroupNamesNeedSessionAndListGroups() {
		// This is the live list held by the director data service, so adding to it changes what
		// the route returns without any save. The finally block removes both groups again.
		List<Group> groups = CommonServiceManager.getInstance().getCommonDirectorDataService().getDirectorData().getGroups();
		Group lobby = new Group();
		lobby.setId("g1");
		lobby.setName("Lobby");
		Group hall = new Group();
		hall.setId("g2");
		hall.setName("Hall");
		hall.setDeviceSelectionType(DeviceSelectionType.ALL);
		groups.add(lobby);
		groups.add(hall);
		try {
			// A fresh client carries no session, so this request must not get a 200.
			assertNotEquals(200, TestApp.send(HttpClient.newHttpClient(), "GET", "/api/v2/controlUI/deviceGroupNames", null).statusCode());
			TestApp.login();
			// After login the names come back sorted, Hall before Lobby, even though Lobby was
			// added first.
			assertEquals("[\"Hall\",\"Lobby\"]", TestApp.get("/api/v2/controlUI/deviceGroupNames").body());
		} finally {
			groups.remove(lobby);
			groups.remove(hall);
		}
	}

	@Test
	void devicesAndPreviewUrlAreTheStandIns() {
		assertTrue(TestApp.get("/api/v2/controlUI/devices/any").body().contains("\"name\":\"Dummy-Decoder-4\""));
		assertEquals("\"../../../../assets/images/preview_blank.jpg\"", TestApp.get("/api/v2/public/common/devices/d1/previewUrl").body());
	}

	@Test
	void userVariablesAreSortedNames() {
		TestApp.write("data/userVar.json", "{\"zone\":\"1\",\"alpha\":\"2\"}");
		// The names are sorted, not kept in file order: zone is written first, yet alpha is listed
		// first.
		assertEquals("[\"alpha\",\"zone\"]", TestApp.get("/api/v2/common/userVariables").body());
	}

	@Test
	void layoutMergesDefaultAndLayoutFile() {
		String body = TestApp.get("/api/v2/public/common/layout/config").body();
		assertTrue(body.contains("\"favicon\":\"favicon.png\"") && body.contains("\"previewImageButtonEnabled\":false"), body);
	}

	@Test
	void customImagesAreListedAndServedInsideTheFolderOnly() {
		TestApp.write("custom/logo.png", "LOGO");
		TestApp.write("secret.txt", "SECRET");
		assertTrue(TestApp.get("/api/v2/public/common/custom/images").body().contains("\"logo.png\""));
		assertEquals("LOGO", TestApp.get("/api/v2/public/common/images/custom/logo.png").body());
		// %2F is an encoded slash, so the name decodes to ../secret.txt. The route must answer 404
		// for that file outside the custom folder even though it exists.
		assertEquals(404, TestApp.get("/api/v2/public/common/images/custom/..%2Fsecret.txt").statusCode());
	}

	@Test
	void faviconIsCustomElseBundled() throws Exception {
		byte[] bundled = TestApp.getBytes("/api/v2/public/common/favicon");
		// With no custom icon present, the route must return the exact bytes of the icon bundled
		// on the classpath.
		assertArrayEquals(getClass().getClassLoader().getResourceAsStream("icons/favicon.png").readAllBytes(), bundled);
		// Once custom/favicon.ico exists it is served instead of the bundled icon. The finally
		// block deletes it so other tests get the bundled one again.
		TestApp.write("custom/favicon.ico", "ICON");
		try {
			assertEquals("ICON", TestApp.get("/api/v2/public/common/favicon").body());
		} finally {
			TestApp.home().resolve("custom/favicon.ico").toFile().delete();
		}
	}

	@Test
	void analyticsButtonTypesAreAddedOnce() {
		assertTrue(TestApp.get("/api/v2/controlUI/analyticsButtonTypes").body().startsWith("[\"POWER\",\"SOURCE\",\"CONTROL\""));
		TestApp.post("/api/v2/controlUI/analyticsButtonTypes/LIGHT", "");
		// Adding the same type in lower case must not create a second entry, and the stored
		// spelling stays upper case.
		TestApp.post("/api/v2/controlUI/analyticsButtonTypes/light", "");
		String body = TestApp.get("/api/v2/controlUI/analyticsButtonTypes").body();
		// indexOf equal to lastIndexOf means LIGHT appears exactly once.
		assertEquals(body.indexOf("LIGHT"), body.lastIndexOf("LIGHT"), body);
		assertTrue(body.contains("LIGHT") && !body.contains("light"), body);
	}

	@Test
	void languageStringsComeFromHomeLang() {
		assertTrue(TestApp.get("/api/v2/public/common/getLanguage").body().contains("\"savedSuccessfully\":\"Saved successfully\""));
		assertEquals("en", CommonServiceManager.getInstance().getCommonLanguageService().getSelectedLanguage());
	}
}
