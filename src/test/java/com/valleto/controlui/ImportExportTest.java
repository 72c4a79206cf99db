/*
 * Runs one export and import cycle through the editor API and checks each way a pending import can
 * be resolved. exp0 refers to a missing preset so export validation names it. exp1 is exported as
 * a zip holding its JSON, its uploaded image and its preset file. The zip is then imported into a
 * free name, into a clashing name that is renamed, by overwrite, and finally dropped. Every step
 * shares one preset file and the UI name exp1, so the steps must stay in this order.
 */
package com.valleto.controlui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.common.services.CommonServiceManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class ImportExportTest {

	private static final String OBJECTS = "/api/v2/controlUI/objects";

	@Test
	void exportThenImportAsNewRenameOverwriteAndClear() throws Exception {
		TestApp.write("data/presets/exppre", "set var exported ran");
		new UiFixture("exp1").element(UiFixture.HOME, "BUTTON", "b", Map.of("functionalType", "TOGGLE", "state1", Map.of("preset", "exppre", "image", "pic.png"))).save();
		EditorTest.upload(OBJECTS + "/exp1/images", "pic.png", "PIC".getBytes());
		new UiFixture("exp0").element(UiFixture.HOME, "BUTTON", "b", Map.of("state1", Map.of("preset", "nosuch"))).save();

		assertTrue(TestApp.get(OBJECTS + "/exportValidation/exp0").body().contains("nosuch"));
		assertEquals("\"\"", TestApp.get(OBJECTS + "/exportValidation/exp1").body());
		byte[] exp = TestApp.getBytes(OBJECTS + "/exp1/exportUI");
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(exp))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.add(entry.getName());
			}
		}
		// Entries are matched by name only, and containsAll allows the zip to hold other entries
		// too.
		assertTrue(entries.containsAll(List.of("exp1.json", "pic.png", "exppre")), entries.toString());

		// Deleting exp1 and its preset first makes this import a clean one that must restore both
		// from the zip.
		TestApp.send("DELETE", OBJECTS + "/exp1", null);
		Path preset = TestApp.home().resolve("data/presets/exppre");
		Files.delete(preset);
		String fresh = EditorTest.upload(OBJECTS + "/import/importUI", "exp1.exp", exp);
		// With no clash, the reply names exp1 as current and lists no missing presets.
		assertTrue(fresh.contains("\"current\":\"exp1\"") && fresh.contains("\"missingPresets\":[]"), fresh);
		assertEquals("set var exported ran", Files.readString(preset));
		assertEquals("PIC", TestApp.get(OBJECTS + "/exp1/images/pic.png").body());
		// Enabling the imported UI through the console command must succeed, so the import must
		// have registered it.
		assertEquals("set ui success", CommonServiceManager.getInstance().getControlUIExecutionService().loadPreset(1, "set ui exp1 enabled"));
		assertTrue(TestApp.get("/api/v2/public/controlUI/exp1").body().contains("\"preset\":\"exppre\""));

		String clash = EditorTest.upload(OBJECTS + "/import/importUI", "exp1.exp", exp);
		// While exp1 exists, missingPresets comes back null. The same reply is posted back with
		// renameTo filled in to finish the import as exp1r.
		assertTrue(clash.contains("\"current\":\"exp1\"") && clash.contains("\"missingPresets\":null"), clash);
		assertEquals("{\"missingPresets\":[]}", TestApp.post(OBJECTS + "/import/renameUI/false", clash.replace("\"renameTo\":null", "\"renameTo\":\"exp1r\"")).body());
		assertEquals("PIC", TestApp.get(OBJECTS + "/exp1r/images/pic.png").body());

		// The preset is changed on disk so the overwrite import can be seen restoring the exported
		// text.
		Files.writeString(preset, "set var changed here");
		String again = EditorTest.upload(OBJECTS + "/import/importUI", "exp1.exp", exp);
		assertEquals("{\"missingPresets\":[]}", TestApp.post(OBJECTS + "/import/overwriteUI/true", again).body());
		assertEquals("set var exported ran", Files.readString(preset));

		String dropped = EditorTest.upload(OBJECTS + "/import/importUI", "exp1.exp", exp);
		// A pending import waits as temp_<name>.zip in the controlui data folder until
		// clearPageImport removes it.
		assertTrue(Files.exists(TestApp.home().resolve("data/controlui/temp_exp1.zip")));
		assertEquals("success", TestApp.post(OBJECTS + "/import/clearPageImport", dropped).body());
		assertFalse(Files.exists(TestApp.home().resolve("data/controlui/temp_exp1.zip")));
	}
}
