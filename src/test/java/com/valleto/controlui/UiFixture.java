/*
 * Collects the config and per-page element lists in maps, turns them into the editor's JSON with
 * Jackson, and save() posts that JSON after creating the object. Elements are laid out in a row,
 * so id() can predict each element's id from its page and position.
 */
package com.valleto.controlui;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds control UI page JSON for tests and saves it through the editor routes.
 */
final class UiFixture {

	static final String HOME = "controlui.homePage";

	private final String name;
	private final Map<String, Object> config = new HashMap<>();
	private final Map<String, List<Map<String, Object>>> pages = new HashMap<>();

	UiFixture(String name) {
		this.name = name;
		// Defaults every fixture starts with; config() can overwrite them.
		config.put("serviceEnabled", true);
		config.put("buttonMode", "STANDARD");
		config.put("dimension", Map.of("display", "Tablet (1024x768)", "width", 1024, "height", 768));
	}

	UiFixture config(String key, Object value) {
		config.put(key, value);
		return this;
	}

	/**
	 * Adds an element to a page; its id is "page-index-left-10". extra holds state1, state2 and
	 * other element fields.
	 */
	UiFixture element(String page, String type, String elementName, Map<String, Object> extra) {
		List<Map<String, Object>> list = pages.computeIfAbsent(page, p -> new ArrayList<>());
		// Copies extra, then sets type, name and position, so those keys in extra are overwritten.
		Map<String, Object> element = new HashMap<>(extra);
		element.put("type", type);
		element.put("name", elementName);
		// Each element sits 100 to the right of the one before it: the third on page main gets
		// left 200, matching id("main", 2) = "main-2-200-10".
		element.put("left", list.size() * 100);
		element.put("top", 10);
		element.put("width", 90);
		element.put("height", 50);
		list.add(element);
		return this;
	}

	static String id(String page, int index) {
		return page + "-" + index + "-" + (index * 100) + "-10";
	}

	String json() {
		Map<String, Object> object = new HashMap<>();
		object.put("name", name);
		object.put("config", config);
		Map<String, Object> pageMap = new HashMap<>();
		// Each page's element list is wrapped in a map under the key list.
		pages.forEach((page, list) -> pageMap.put(page, Map.of("list", list)));
		object.put("pages", pageMap);
		try {
			return new ObjectMapper().writeValueAsString(object);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	UiFixture save() {
		// The object is created before its JSON is posted, and both responses are ignored.
		TestApp.post("/api/v2/controlUI/objects/create", "{\"name\":\"" + name + "\",\"layout\":\"Tablet (1024x768)\"}");
		TestApp.post("/api/v2/controlUI/objects/" + name, json());
		return this;
	}
}
