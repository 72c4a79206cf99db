/*
 * Checks button-press analytics end to end over HTTP. Before any test runs, a fixture UI with
 * buttons tagged POWER and SOURCE is saved, loaded once and clicked three times. The tests then
 * read the per-type report, the CSV export and the effect of the daily cleanup job. The report and
 * CSV checks rely on those three clicks being recorded.
 */
package com.valleto.controlui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.common.db.CommonDatabaseManager;
import com.valleto.controlui.domains.ControlUiAnalyticEvent;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

class AnalyticsTest {

	private static final String H = UiFixture.HOME;

	@BeforeAll
	static void presses() {
		new UiFixture("stats1").element(H, "BUTTON", "power", Map.of("functionalType", "TOGGLE", "analyticsButtonType", "POWER"))
				.element(H, "BUTTON", "source", Map.of("analyticsButtonType", "SOURCE")).save();
		TestApp.get("/api/v2/public/controlUI/stats1");
		TestApp.post("/api/v2/public/controlUI/stats1/elementClick/" + UiFixture.id(H, 0), "");
		TestApp.post("/api/v2/public/controlUI/stats1/elementClick/" + UiFixture.id(H, 0), "");
		TestApp.post("/api/v2/public/controlUI/stats1/elementClick/" + UiFixture.id(H, 1), "");
	}

	@Test
	void reportCountsPressesByTypeInRange() {
		String report = TestApp.get("/api/v2/controlUI/analytics/stats1").body();
		assertTrue(report.contains("\"POWER\":2") && report.contains("\"SOURCE\":1"), report);
		// A window from 0 to 1000 ms after the epoch holds none of the presses just made, so the
		// report is an empty object.
		assertEquals("{}", TestApp.get("/api/v2/controlUI/analytics/stats1?start=0&end=1000").body());
	}

	@Test
	void csvListsEachPress() {
		String csv = TestApp.get("/api/v2/controlUI/analyticsCsv/stats1").body();
		assertTrue(csv.startsWith("\"UI Name\",\"Date\",\"Category\",\"IP Address\"\n"), csv);
		// Splitting on the quoted UI name gives one more piece than there are occurrences, so 3
		// means three rows, one per click.
		assertEquals(3, csv.split("\"stats1\"").length - 1, csv);
		assertTrue(csv.contains("\"SOURCE\""), csv);
	}

	@Test
	void dailyCleanupDeletesEventsPastRetention() throws Exception {
		ControlUiAnalyticEvent old = new ControlUiAnalyticEvent();
		old.setUiName("retention1");
		old.setButtonType("POWER");
		old.setIpAddress("10.0.0.1");
		// Events from 400 and 300 days back are inserted, and the cleanup is expected to remove
		// the first and keep the second, leaving one POWER event.
		old.setDatetime(System.currentTimeMillis() - 400L * 24 * 3600 * 1000);
		CommonDatabaseManager.getInstance().insertEvent(old);
		old.setDatetime(System.currentTimeMillis() - 300L * 24 * 3600 * 1000);
		CommonDatabaseManager.getInstance().insertEvent(old);
		StdSchedulerFactory.getDefaultScheduler().triggerJob(new JobKey("dbCleanJob", "dbEvent"));
		String report = "";
		// The triggered job runs on its own thread, so the report is polled every 100 ms up to 50
		// times, about five seconds, until only the kept event is counted.
		for (int i = 0; i < 50 && !report.equals("{\"POWER\":1}"); i++) {
			Thread.sleep(100);
			report = TestApp.get("/api/v2/controlUI/analytics/retention1").body();
		}
		assertEquals("{\"POWER\":1}", report);
	}
}
