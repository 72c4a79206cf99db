/*
 * Records control-UI button events in the control_ui_events table, and reads them back either as a
 * count for each button type or as a CSV file of every event in a time range; it also deletes old
 * events. For the CSV path, getCsvReport fetches the events, and initCSVWriter opens a writer on a
 * fixed file under the home data folder. The rows are written, then the writer is closed, the file
 * is read into bytes and the file is deleted. fileName, fileDir and csvWriter are instance state
 * shared by these two methods. Because getCsvReport is synchronized, two reports never interleave
 * on the same writer and file.
 */
package com.valleto.controlui;

import com.valleto.common.db.CommonDatabaseManager;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.services.CommonAbstractService;
import com.valleto.common.util.Utils;
import com.valleto.controlui.domains.ControlUiAnalyticEvent;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlUIAnalyticsService extends CommonAbstractService{
	String fileName;
	String fileDir;
	/**
	 * Set by initCSVWriter, then written through and closed by getCsvReport.
	 */
	CSVWriter csvWriter;

	public void initCSVWriter(String fileName) {
		this.fileName = fileName;
		// fileDir ends with a separator, so fileName is appended directly to it.
		this.fileDir = commonServiceManager.getCommonConfigService().getHomeDir() + File.separator + "data" + File.separator;
		try {
			// FileWriter truncates any file of that name. The quote and escape characters are both
			// '"', so a quote inside a value is written doubled, and each row ends with a bare
			// "\n".
			this.csvWriter = new CSVWriter(new FileWriter(fileDir + this.fileName), ',', '"', '"', "\n");
		} catch (IOException e) {
			// On failure the error is logged and the report fails, rather than writing to an old writer.
			commonServiceManager.getLogService().logError("Error initializing csvWriter", e);
			throw new DataException("Error creating csv file");
		}
	}

	public Map<String, Object> getReport(String uiName, Long startDate, Long endDate) {
		Map<String, Object> map = new HashMap<>();
		// Both ends of the range are inclusive, and both are compared against the
		// epoch-millisecond datetime column.
		String sqlQuery = "select button_type, count(*) from  control_ui_events where ui_name = ? and datetime >= ? and datetime <= ? group by button_type";
		List values = CommonDatabaseManager.getInstance().fetchMultipleObjects(sqlQuery, uiName, startDate, endDate);
		for (Object row : values) {
			Object[] columns = (Object[]) row;
			// Each row becomes one entry, keyed by button type, with the count as the driver
			// returned it. For example, rows (SOURCE, 3) and (POWER, 1) give {SOURCE=3, POWER=1},
			// and a range with no events gives an empty map.
			map.put((String) columns[0], columns[1]);
		}
		return map;
	}

	public void insertEvent(String uiName, String buttonType, String ipAddress) {
		commonServiceManager.getLogService()
				.logInfo("Creating analytics Event UI :" + uiName + " Button Type : " + buttonType + " IP Address: " + ipAddress);
		ControlUiAnalyticEvent event = new ControlUiAnalyticEvent();
		event.setButtonType(buttonType);
		event.setIpAddress(ipAddress);
		event.setUiName(uiName);
		// The time is stored in epoch milliseconds, the same unit that getReport, getCsvReport and
		// clearData compare against.
		event.setDatetime(System.currentTimeMillis());
		CommonDatabaseManager.getInstance().insertEvent(event);
	}

	public synchronized Object getCsvReport(String uiName, Long startDate, Long endDate) {
		byte[] csvBytes = null;
		List<ControlUiAnalyticEvent> events = CommonDatabaseManager.getInstance().fetchControlUiEvents(uiName, startDate, endDate);
		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(commonServiceManager.getCommonConfigService().getDateTimeFormat(false, false));
		initCSVWriter("ControlUiAnalyticsReport.csv");
		csvWriter.writeNext(new String[] { "UI Name", "Date", "Category", "IP Address" });
		for (ControlUiAnalyticEvent event : events) {
			// The stored milliseconds are shown as local time in the JVM's default zone, using the
			// pattern from the configuration.
			LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(event.getDatetime()), ZoneId.systemDefault());
			// A null button type becomes an empty Category cell rather than failing on toString.
			csvWriter.writeNext(new String[] { event.getUiName(), date.format(dateFormatter), event.getButtonType() != null ? event.getButtonType().toString() : "", event.getIpAddress() });
		}
		File csvFile = new File(fileDir + fileName);
		try {
			// Closing flushes the buffered rows, so the file read on the next line is complete.
			this.csvWriter.close();
			csvBytes = Utils.readFile(csvFile);
		} catch (IOException e) {
			commonServiceManager.getLogService().logError("Error reading csv file", e);
			throw new DataException("Error creating csv file");
		} finally {
			// The file is deleted whether or not reading succeeded, so only the returned bytes
			// remain.
			csvFile.delete();
		}
		return csvBytes;
	}

	public void clearData(long time) {
		String query = "DELETE  from control_ui_events where DATETIME < ?";
		// Only rows strictly older than time, in epoch milliseconds, are removed; count is the
		// number deleted.
		int count = CommonDatabaseManager.getInstance().update(query, Long.toString(time));
		commonServiceManager.getLogService().logInfo("Executing clearDb with query :" + query + " and time:" + time + " returned " + count);
	}

}
