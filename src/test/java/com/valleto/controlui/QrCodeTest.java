/*
 * Decodes the QR images the server produces with ZXing and checks the text they hold. image reads
 * the bytes into a BufferedImage, and decode binarizes it and returns the QR text. A page named
 * qrpage and a preset named qrpreset are created once for the class. The tests cover the public
 * URL generator, page QR codes returned as Base64 in JSON or as a download, and preset QR codes
 * stored as image files whose URL runs the preset.
 */
package com.valleto.controlui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valleto.common.services.CommonServiceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QrCodeTest {

	private static final String OBJECTS = "/api/v2/controlUI/objects";

	@BeforeAll
	static void page() {
		new UiFixture("qrpage").element(UiFixture.HOME, "BUTTON", "b", Map.of()).save();
		TestApp.write("data/presets/qrpreset", "set var qr yes");
	}

	static BufferedImage image(byte[] data) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	static String decode(BufferedImage image) throws Exception {
		// QRCodeReader throws when it finds no code, so a non-QR image fails the test with an
		// exception rather than a wrong string.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
	}

	@Test
	void urlQrCodeIsJpegOfTheUrl() throws Exception {
		// The query value is decoded once, so %2B becomes a plus and %2525 becomes %25. The QR
		// text must match that decoded string exactly.
		byte[] data = TestApp.getBytes("/api/v2/public/common/qrcode?url=https%3A%2F%2Fshop.test%2Ffind%3Fq%3Dred%2Bshoes%26off%3D50%2525&size=200");
		// FF D8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, data[0]);
		assertEquals((byte) 0xD8, data[1]);
		assertEquals(200, image(data).getWidth());
		assertEquals("https://shop.test/find?q=red+shoes&off=50%25", decode(image(data)));
		// When size is left out, the image is 150 pixels wide.
		assertEquals(150, image(TestApp.getBytes("/api/v2/public/common/qrcode?url=x")).getWidth());
	}

	@Test
	@SuppressWarnings("unchecked")
	void pageQrCodeHoldsPageUrl() throws Exception {
		// With ipAddress set to local, the server picks the host itself. The reported url must
		// match what the image decodes to and end with the hash route to the page.
		Map<String, Object> local = new ObjectMapper().readValue(TestApp.post(OBJECTS + "/qrpage/qrCode", "{\"ipAddress\":\"local\",\"pixelSize\":200}").body(), Map.class);
		assertEquals(local.get("url"), decode(image(Base64.getDecoder().decode((String) local.get("image")))));
		assertTrue(((String) local.get("url")).endsWith("/controlui/#/qrpage"));
		// An explicit host:port is used as given, with http.
		Map<String, Object> explicit = new ObjectMapper().readValue(TestApp.post(OBJECTS + "/qrpage/qrCode", "{\"ipAddress\":\"10.1.2.3:8080\",\"pixelSize\":200}").body(), Map.class);
		assertEquals("http://10.1.2.3:8080/controlui/#/qrpage", decode(image(Base64.getDecoder().decode((String) explicit.get("image")))));
	}

	@Test
	void pageQrDownloadIsJpegOfPageUrl() throws Exception {
		// The download path carries the host and the pixel size, 180 here.
		byte[] data = TestApp.getBytes(OBJECTS + "/qrpage/10.1.2.3/180/download");
		assertEquals("http://10.1.2.3/controlui/#/qrpage", decode(image(data)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void presetQrCodesHoldPresetUrl() throws Exception {
		// createPresetQrCode saves an image into the page's images folder and returns its file
		// name. The decoded URL must start with the test server base and the preset's qr path.
		Map<String, Object> created = new ObjectMapper().readValue(
				TestApp.post(OBJECTS + "/qrpage/createPresetQrCode", "{\"presetName\":\"qrpreset\",\"remoteUrl\":\"localhost\"}").body(), Map.class);
		String fromFile = decode(image(TestApp.getBytes(OBJECTS + "/qrpage/images/" + created.get("fileName"))));
		assertTrue(fromFile.startsWith(TestApp.BASE + "/api/v2/public/preset/qr/qrpreset/"), fromFile);
		String presetPath = fromFile.substring(TestApp.BASE.length());
		// With these result files in place, the correct URL answers with an HTML img tag that
		// links to the success image.
		TestApp.write("data/qrresults/qrpreset/confirmation", "static");
		TestApp.write("data/qrresults/qrpreset/success", "success image");
		TestApp.write("data/userVar.json", "{}");
		// Appending x to the URL must give 403 and leave the preset unrun.
		assertEquals(403, TestApp.get(presetPath + "x").statusCode());
		assertEquals(null, CommonServiceManager.getInstance().getControlUIService().getUserVarMap().get("qr"));
		assertEquals("<html><img src='/api/v2/public/preset/confirmationImage/qrpreset/success'></html>", TestApp.get(presetPath).body());
		assertEquals("yes", CommonServiceManager.getInstance().getControlUIService().getUserVarMap().get("qr"));
		assertEquals("success image", TestApp.get("/api/v2/public/preset/confirmationImage/qrpreset/success").body());
		Map<String, Object> got = new ObjectMapper().readValue(TestApp.get(OBJECTS + "/qrpage/presetQRCode/qrpreset").body(), Map.class);
		assertEquals(got.get("url"), decode(image(Base64.getDecoder().decode((String) got.get("image")))));
		assertTrue(((String) got.get("url")).contains("/api/v2/public/preset/qr/qrpreset/"));
	}
}
