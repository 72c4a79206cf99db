/*
 * Checks start-up state and HTTP behaviour shared across the server: data files and database,
 * login, CORS preflight and the websocket broadcast. awaitBroadcast is also used by ListenerTest.
 * It opens the socket before running the action, so a message sent during the action is not
 * missed.
 */
package com.valleto.controlui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.common.db.CommonDatabaseManager;
import com.valleto.common.services.CommonServiceManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void startCreatesDataAndDatabase() {
		assertTrue(Files.exists(TestApp.home().resolve("data/director_data.json")));
		assertTrue(Files.isDirectory(TestApp.home().resolve("data/db")));
		// Event settings are cleared to null and then read back, and the getter must still return
		// a value.
		CommonServiceManager.getInstance().getCommonDirectorDataService().getDirectorData().setEventSettings(null);
		assertNotNull(CommonServiceManager.getInstance().getCommonDirectorDataService().getEventSettings());
		// Deleting rows for a name that has none returns zero, which shows the CONTROL_UI_EVENTS
		// table exists.
		assertEquals(0, CommonDatabaseManager.getInstance().update("DELETE FROM CONTROL_UI_EVENTS WHERE UI_NAME = ?", "none"));
	}

	@Test
	void loginGivesUserAndRefusesWrongPassword() throws Exception {
		HttpResponse<String> ok = TestApp.login(HttpClient.newHttpClient());
		// After login, the director data file must not contain the Base64 text of the password.
		assertFalse(Files.readString(TestApp.home().resolve("data/director_data.json")).contains(Base64.getEncoder().encodeToString("admin".getBytes())));
		assertEquals(200, ok.statusCode());
		assertTrue(ok.body().contains("\"username\":\"admin\""));
		assertTrue(ok.headers().firstValue("Set-Cookie").orElse("").contains("JSESSIONID"));
		HttpResponse<String> refused = TestApp.send(HttpClient.newHttpClient(), "POST", "/api/v2/login",
				"{\"username\":\"admin\",\"password\":\"" + Base64.getEncoder().encodeToString("wrong".getBytes()) + "\"}");
		assertNotEquals(200, refused.statusCode());
		// A new client has no session cookie, so the editor list must answer 401.
		assertEquals(401, TestApp.send(HttpClient.newHttpClient(), "GET", "/api/v2/controlUI/objects", null).statusCode());
	}

	@Test
	void corsPreflightEchoesRequest() throws Exception {
		TestApp.home();
		// The preflight response must echo back the requested header and method.
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestApp.BASE + "/api/v2/self"))
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody())
				.header("Access-Control-Request-Headers", "X-Test").header("Access-Control-Request-Method", "PUT").build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals("X-Test", response.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
		assertEquals("PUT", response.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
	}

	@Test
	void websocketReceivesControlUIChanged() throws Exception {
		// No action is run here; the controlUIChanged message must arrive on its own within 35
		// seconds.
		assertEquals("{\"controlUIChanged\":\"true\"}", awaitBroadcast("controlUIChanged", () -> { }).get(35, TimeUnit.SECONDS));
	}

	/**
	 * Opens a websocket on /broadcast, runs the action, and completes with the first message that
	 * contains the text.
	 */
	static CompletableFuture<String> awaitBroadcast(String text, Runnable action) throws Exception {
		TestApp.home();
		CompletableFuture<String> message = new CompletableFuture<>();
		// request(1) after each message keeps messages flowing, because a JDK WebSocket listener
		// only receives as many messages as it has requested.
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost/broadcast"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				if (data.toString().contains(text)) {
					message.complete(data.toString());
				}
				webSocket.request(1);
				// Returning null tells the JDK the message data can be reused as soon as onText
				// returns.
				return null;
			}
		}).get(5, TimeUnit.SECONDS);
		action.run();
		// The socket is aborted once the future completes. If the text never arrives, the socket
		// stays open and the caller's get times out.
		return message.whenComplete((m, e) -> socket.abort());
	}
}
