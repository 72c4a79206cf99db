/*
 * Starts the application lazily on the first call to home(), which every request helper and
 * write() make first, so whichever one a test uses first triggers startup in a temporary copy of
 * the home folder. The shared CLIENT stores cookies, so the session set by login() is sent with
 * later requests. The overloads taking a client let a test use a different one.
 */
package com.valleto.controlui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import spark.Spark;

/**
 * Starts the real application once per test run, on port 80, with DIRECTOR_HOME set to a copy of
 * the repository's home folder, and talks to it over HTTP with a client logged in as admin.
 */
public final class TestApp {

	public static final String BASE = "http://localhost";

	/**
	 * Null until the first home() call, and only read or set under the class lock held by home().
	 */
	private static Path home;
	static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	private TestApp() {
	}

	public static synchronized Path home() {
		if (home == null) {
			try {
				home = Files.createTempDirectory("controlui-home");
				// Entries whose name is exactly one of these are skipped, so the copy starts
				// without the repository's data, logs and custom content.
				FileUtils.copyDirectory(Paths.get("home").toFile(), home.toFile(), f -> !f.getName().matches("data|logs|custom|systemicons|config.bak"));
				// Recreates the skipped data folder with an empty presets folder inside.
				Files.createDirectories(home.resolve("data").resolve("presets"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// Set before main runs so the started application works on the temporary copy.
			System.setProperty("DIRECTOR_HOME", home.toString());
			ControlUIApplication.main(new String[0]);
			// Blocks until the server listens, so the login request below does not race startup.
			Spark.awaitInitialization();
			// login() calls send(), which calls home() again; home is already set and the lock is
			// reentrant, so that inner call returns at once.
			login();
		}
		return home;
	}

	public static HttpResponse<String> send(String method, String path, String body) {
		return send(CLIENT, method, path, body);
	}

	public static HttpResponse<String> send(HttpClient client, String method, String path, String body) {
		home();
		HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
		try {
			return client.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] getBytes(String path) {
		home();
		try {
			return CLIENT.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static HttpResponse<String> get(String path) {
		return send("GET", path, null);
	}

	public static HttpResponse<String> post(String path, String body) {
		return send("POST", path, body);
	}

	/**
	 * Logs the shared client in as the default admin, so it carries that session.
	 */
	public static HttpResponse<String> login() {
		return login(CLIENT);
	}

	public static HttpResponse<String> login(HttpClient client) {
		// The password field carries the Base64 form of the text admin, not the plain text.
		return send(client, "POST", "/api/v2/login", "{\"username\":\"admin\",\"password\":\"" + Base64.getEncoder().encodeToString("admin".getBytes()) + "\"}");
	}

	public static void write(String relativePath, String text) {
		try {
			Path file = home().resolve(relativePath);
			Files.createDirectories(file.getParent());
			Files.writeString(file, text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
