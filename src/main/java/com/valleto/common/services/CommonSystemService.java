/*
 * Reads and changes the host's clock, time zone and NTP state by running shell commands whose
 * command lines come from the config keys ntp, setNtp and setTime, and it reads the saved zone
 * from /etc/timezone. getCurrentTime aligns the JVM default time zone with the saved zone, then
 * reports the current time as yyyy-MM-dd HH:mm together with the NTP flag and the configured date
 * and time formats. updateCurrentTime toggles NTP and sets the clock in an order that depends on
 * the requested flag, stores any changed formats, reloads the log configuration and returns a
 * fresh getCurrentTime. The process-wide default TimeZone is shared state that several methods
 * overwrite.
 */
package com.valleto.common.services;

import com.valleto.common.domains.RestSystemClockInfo;
import com.valleto.common.helpers.Constants;
import com.valleto.common.util.SystemInfo;
import com.valleto.common.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class CommonSystemService extends CommonAbstractService {
	/**
	 * Used both to format the time returned to clients and to parse a manually supplied time in
	 * setSystemClock, so clients must send times in this shape, e.g. 2021-02-25 04:22.
	 */
	private final String RESPONSE_DATE_FORMAT = "yyyy-MM-dd HH:mm";

	public String getMacAddress() {
		return SystemInfo.getMAC();
	}

	public RestSystemClockInfo getCurrentTime() {
		RestSystemClockInfo result = new RestSystemClockInfo();

		String timezone = getTimeZone();
		result.setTimeZone(timezone);
		TimeZone oldTz = TimeZone.getDefault();
		// SimpleDateFormat below renders in the JVM default zone, so the default is switched to
		// the saved zone first; TimeZone.setDefault changes it for every thread in the process,
		// not only this call.
		if (!Utils.checkEqualsIgnoreNull(oldTz.getID(), timezone)) {
			TimeZone.setDefault(TimeZone.getTimeZone(timezone));
			CommonLogService.getInstance().logDebug("Differen timezone on server:" + TimeZone.getDefault());
		}
		Date date = new Date();
		CommonLogService.getInstance().logInfo("Return local java date:" + date.toString());
		SimpleDateFormat sdf = new SimpleDateFormat(RESPONSE_DATE_FORMAT);
		String formatted = sdf.format(date);
		// Each call runs the external ntp command again, so building this response waits for that
		// process to exit.
		result.setNtp(getNtpSettings());
		result.setTime(formatted);
		result.setTimeFormat(commonServiceManager.getCommonConfigService().getStringValue("timeFormat"));
		result.setDateFormat(commonServiceManager.getCommonConfigService().getStringValue("dateFormat"));
		return result;

	}

	public RestSystemClockInfo updateCurrentTime(RestSystemClockInfo clockInfo) throws IOException, ParseException {
		CommonLogService.getInstance().logInfo("1. CLock Info : " + clockInfo.getTime());
		boolean ntpFlag = getNtpSettings();
		boolean requestNTPValue = clockInfo.isNtp();
		String savedTimezone = getTimeZone();

		// With NTP requested, the clock command runs only when the zone changes, and it runs
		// before NTP is toggled; with NTP off, NTP is switched first and the manual time from
		// clockInfo is then always written.
		if (requestNTPValue) {
			if (!Utils.checkEqualsIgnoreNull(savedTimezone, clockInfo.getTimeZone())) {
				CommonLogService.getInstance().logInfo("Set System clock ");
				setSystemClock(clockInfo);
			}
			CommonLogService.getInstance().logInfo("NTP value : " + requestNTPValue);
			// The setNtp path sleeps for Constants.LONG_DELAY, so it is only taken when the
			// requested state differs from the one just read.
			if (ntpFlag != requestNTPValue) {
				setNtpSettings(clockInfo.isNtp());
			}
		} else {
			CommonLogService.getInstance().logInfo("NTP value : " + requestNTPValue);
			if (ntpFlag != requestNTPValue) {
				setNtpSettings(clockInfo.isNtp());
			}
			CommonLogService.getInstance().logInfo("Set System clock ");

			setSystemClock(clockInfo);
		}
		String dateFormat     = commonServiceManager.getCommonConfigService().getStringValue("dateFormat");
		String timeFormat     = commonServiceManager.getCommonConfigService().getStringValue("timeFormat");
		
		boolean changedFormat = false;
		if (!Utils.checkEquals(dateFormat, clockInfo.getDateFormat())) {
		    commonServiceManager.getCommonConfigService().setValue("dateFormat", clockInfo.getDateFormat());
            changedFormat = true;
        }
        if (!Utils.checkEquals(timeFormat, clockInfo.getTimeFormat())) {
            commonServiceManager.getCommonConfigService().setValue("timeFormat", clockInfo.getTimeFormat());
            changedFormat = true;
        }
        // The log configuration is reloaded at most once even when both formats changed; a reload
        // failure is only logged, so the clock update still returns a result.
        if (changedFormat) {
            try {
                CommonLogService.getInstance().reloadConfiguration();
            } catch (Exception e) {
                CommonLogService.getInstance().logError("Error on reloading CommonLogService.getInstance() config : ", e);
            }
        }
		
		// The returned info is built again from scratch, so it shows the zone and NTP state as
		// read back from the system, not the values in the request.
		return getCurrentTime();
	}

	/**
	 * Waits for the configured ntp command to exit, then joins its stdout lines with no separator.
	 * Returns true if the text contains either status phrase, or equals true or enabled ignoring
	 * case; empty output, any other text, an IOException or an interruption all give false.
	 */
	public boolean getNtpSettings() {
		CommonLogService.getInstance().logInfo("Running NTP command ");
		try {
			Process p = Runtime.getRuntime().exec(commonServiceManager.getCommonConfigService().getStringValue("ntp"));
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder output = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				CommonLogService.getInstance().logInfo(line);
				output.append(line);
			}
			CommonLogService.getInstance().logDebug("Exit Value : " + p.exitValue());

			if (Utils.checkNullEmpty(output)) {
				return false;
			}
			if (output.indexOf("Network time on: yes") > -1 || output.indexOf("NTP service: active") > -1) {
				return true;
			} else if (Utils.checkEqualsIgnoreNullAndCase(output, "true")
					|| Utils.checkEqualsIgnoreNullAndCase(output, "enabled")) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			CommonLogService.getInstance().logError(e.getMessage());
			return false;
		} catch (InterruptedException e) {
			CommonLogService.getInstance().logError(e.getMessage());
			return false;
		}
	}

	/**
	 * Returns an empty map for a null or empty flag, or on an IOException or interruption.
	 * Otherwise it appends true or false to the setNtp command, waits for it, sleeps, then reads
	 * the state back, so the map holds the real result, e.g. {ntp=false} if enabling did not take
	 * effect.
	 */
	public Map<String, String> setNtpSettings(Boolean ntpValue) throws IOException, ParseException {
		CommonLogService.getInstance().logInfo("Settings NTP value : " + ntpValue);

		Map<String, String> values = new HashMap<String, String>();
		if (Utils.checkNullEmpty(ntpValue)) {
			return values;
		}
		try {
			CommonLogService.getInstance().logInfo("Executing set-ntp.sh ");
			Runtime.getRuntime()
					.exec(commonServiceManager.getCommonConfigService().getStringValue("setNtp") + " " + ntpValue).waitFor();
			// Gives the service time to change state before getNtpSettings queries it.
			Thread.sleep(Constants.LONG_DELAY);
			CommonLogService.getInstance().logInfo("Executing complete");
			values.put("ntp", String.valueOf(getNtpSettings()));
			return values;
		} catch (IOException e) {
			CommonLogService.getInstance().logError(e.getMessage());
			return values;
		} catch (InterruptedException e) {
			CommonLogService.getInstance().logError("Error while setting NTP ", e);
			return values;
		}
	}

	/**
	 * Returns the trimmed contents of /etc/timezone, e.g. a file holding America/Chicago plus a
	 * newline yields America/Chicago; an empty or unreadable file yields UTC.
	 */
	public String getTimeZone() {
		CommonLogService.getInstance().logInfo("Get Time zone");

		File timezone = new File("/etc/timezone");
		try {
			byte[] data = Utils.readFile(timezone);
			String content = new String(data, "UTF-8");
			if (Utils.checkNullEmpty(content)) {
				return "UTC";
			}
			return content.trim();
		} catch (IOException e) {
			CommonLogService.getInstance().logError("Error reading timezone" + e.getMessage());
		}
		return "UTC";
	}

	/**
	 * Passes day, three-letter month, year, hour, minute and then the zone as separate arguments
	 * after the whitespace-split tokens of the setTime command. The command's output is parsed as
	 * an OS date and returned as {date=yyyy-MM-dd HH:mm}; empty output gives an empty map, while
	 * an IOException or interruption restores the previous default zone and returns null.
	 */
	public Map<String, String> setSystemClock(RestSystemClockInfo clockInfo) throws IOException, ParseException {
		String month = null;
		String day = null;
		String year = null;
		String hour = null;
		String min = null;
		String timezone;
		Date date = null;
		CommonLogService.getInstance().logInfo("clockInfo.getTime() : " + date);

		CommonLogService.getInstance().logInfo("Date from clock info : " + date);
		TimeZone oldTz = TimeZone.getDefault();

		if (clockInfo.isNtp()) {
			// In NTP mode the parts come from the current instant, rendered in the requested zone
			// because it has just become the default.
			TimeZone.setDefault(TimeZone.getTimeZone(clockInfo.getTimeZone()));
			date = new Date();
			CommonLogService.getInstance().logInfo("Is NTP");
			month = new SimpleDateFormat("MMM").format(date);
			day = new SimpleDateFormat("dd").format(date);
			year = new SimpleDateFormat("yyyy").format(date);
			hour = new SimpleDateFormat("HH").format(date);
			min = new SimpleDateFormat("mm").format(date);
			timezone = clockInfo.getTimeZone();
		} else {
			if (!Utils.checkEqualsIgnoreNull(getTimeZone(), clockInfo.getTimeZone())) {
				TimeZone.setDefault(TimeZone.getTimeZone(clockInfo.getTimeZone()));
			}
			// Parsed in the default zone, e.g. 2021-02-25 04:22 yields day 25, month Feb, year
			// 2021, hour 04 and minute 22; MMM uses the default locale, and substring(0, 3) keeps
			// its first three characters.
			date = new SimpleDateFormat(RESPONSE_DATE_FORMAT).parse(clockInfo.getTime());

			month = new SimpleDateFormat("MMM").format(date);
			day = new SimpleDateFormat("dd").format(date);
			year = new SimpleDateFormat("yyyy").format(date);
			hour = new SimpleDateFormat("HH").format(date);
			min = new SimpleDateFormat("mm").format(date);
			timezone = clockInfo.getTimeZone();
		}

		Map<String, String> resultMap = new HashMap<String, String>();
		Process p;

		String setTimeCmd = commonServiceManager.getCommonConfigService().getStringValue("setTime");
		// This string is only logged; the process is started from the cmdArgs array.
		String cmd = setTimeCmd + " " + day + " "
				+ month.substring(0, 3) + " " + year + " " + hour + " " + min + " " + timezone;
		List<String> cmdArgs = new ArrayList<String>();
		// Splitting the configured command on whitespace lets it carry its own arguments while
		// each date field remains one argument of its own.
		StringTokenizer tokenizer = new StringTokenizer(String.valueOf(setTimeCmd));
		while (tokenizer.hasMoreTokens()) {
			cmdArgs.add(tokenizer.nextToken());
		}
		cmdArgs.add(day);
		cmdArgs.add(month.substring(0, 3));
		cmdArgs.add(year);
		cmdArgs.add(hour);
		cmdArgs.add(min);
		String timezoneArg = String.valueOf(timezone);
		// Only an empty zone string is left off the argument list.
		if (!timezoneArg.isEmpty()) {
			cmdArgs.add(timezoneArg);
		}
		CommonLogService.getInstance().logInfo("Executing Command : " + cmd);

		try {
			CommonLogService.getInstance().logInfo("Running the time.sh file");
			p = Runtime.getRuntime().exec(cmdArgs.toArray(new String[0]));
			CommonLogService.getInstance().logInfo("Executed command: " + cmd);
			p.waitFor();
			CommonLogService.getInstance().logDebug("Exit Value : " + p.exitValue());

			// A nonzero exit is only logged; the output is still read and parsed.
			if (p.exitValue() != 0) {
				CommonLogService.getInstance().logError("The process was not executed successfully.");
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder output = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				CommonLogService.getInstance().logInfo(line);
				output.append(line + "\n");
			}
			CommonLogService.getInstance().logDebug("Output : " + output);
			if (Utils.checkNullEmpty(output)) {
				return resultMap;
			}
			SimpleDateFormat sdf = new SimpleDateFormat(RESPONSE_DATE_FORMAT, Locale.US);
			Date sysDate = parseOSDate(output.toString().trim());
			resultMap.put("date", sdf.format(sysDate.getTime()));
			CommonLogService.getInstance().logInfo("date return : " + resultMap.get("date"));
		} catch (IOException e) {
			CommonLogService.getInstance().logError(e.getMessage());
			TimeZone.setDefault(oldTz);
			return null;
		} catch (InterruptedException e) {
			CommonLogService.getInstance().logError(e.getMessage());
			TimeZone.setDefault(oldTz);
			return null;
		}

		return resultMap;
	}

	/**
	 * Tries a zone-name pattern and then an ISO offset pattern, both in Locale.US; e.g. Thu 25 Feb
	 * 04:22:00 CST 2021 matches the first. When neither parses, both failures are logged and the
	 * current time is returned, so the result is never null.
	 */
	private static Date parseOSDate(String dateStr) throws ParseException {
		DateFormat format1 = new SimpleDateFormat("EEE dd MMM HH:mm:ss zzz yyyy", Locale.US);
		DateFormat format2 = new SimpleDateFormat("EEE dd MMM HH:mm:ss X yyyy", Locale.US);
		try {
			return format1.parse(dateStr);
		} catch (Exception ex) {
			CommonLogService.getInstance().logInfo("Parsing date using format 1 : " + dateStr, ex);
		}
		try {
			return format2.parse(dateStr);
		} catch (Exception ex) {
			CommonLogService.getInstance().logInfo("Parsing date using format 2 : " + dateStr, ex);
		}

		return new Date();

	}

	/**
	 * Prints what parseOSDate makes of a sample string shaped like the first pattern.
	 */
	public static void main(String[] args) throws Exception {
		String str = "Thu 25 Feb 04:22:00 CST 2021";
		System.out.println(parseOSDate(str));
	}

}
