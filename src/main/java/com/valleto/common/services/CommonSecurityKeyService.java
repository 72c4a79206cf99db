/*
 * Maintains two shared secrets in the director data service, one for HTTP and one for TCP, by
 * generating, saving and checking them. It also removes the key token from TCP command strings
 * before they are used. When the INVALID_SECURITY_KEY notification is enabled, failed HTTP checks
 * and failed TCP commands send a message carrying the caller's ip and host name. validateTCPKey
 * reads the tcpSecured config value that setTcpSecured writes, so that flag decides whether TCP
 * commands must carry a valid key.
 */
package com.valleto.common.services;

import com.valleto.common.domains.ResponseObject;
import com.valleto.common.enums.NotificationType;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.Utils;

import java.util.List;

public class CommonSecurityKeyService extends CommonAbstractService{
	/**
	 * With generateNew false, returns the stored key and creates and saves one only when none is
	 * stored; with true it always replaces the key. The result is what the save call returns, not
	 * necessarily the string.
	 */
	public Object getSecurityKey(boolean generateNew) {

		if (!generateNew) {
			String securityKey = commonServiceManager.getCommonDirectorDataService().getHttpSecurityKey();

			if (!Utils.checkNullEmpty(securityKey)) {
				return securityKey;
			}

			String key = Utils.generateSecurityKey();
			return commonServiceManager.getCommonDirectorDataService().saveHttpSecurityKey(key);
		}

		String key = Utils.generateSecurityKey();
		return commonServiceManager.getCommonDirectorDataService().saveHttpSecurityKey(key);
	}

	/**
	 * Same rules as getSecurityKey, but uses the TCP key generator and storage.
	 */
	public Object getTcpSecurityKey(boolean generateNew) {

		if (!generateNew) {
			String tcpSecurityKey = commonServiceManager.getCommonDirectorDataService().getTcpSecurityKey();

			if (!Utils.checkNullEmpty(tcpSecurityKey)) {
				return tcpSecurityKey;
			}

			String key = Utils.generateTcpSecurityKey();
			return commonServiceManager.getCommonDirectorDataService().saveTcpSecurityKey(key);
		}

		String key = Utils.generateTcpSecurityKey();
		return commonServiceManager.getCommonDirectorDataService().saveTcpSecurityKey(key);
	}

	/**
	 * Stores the key only if Utils accepts its format. The response holds a localized message and
	 * echoes the key on success; on rejection the payload is null.
	 */
	public Object saveSecurityKey(String key) {
		if (Utils.isValidSecurityKey(key)) {
			commonServiceManager.getCommonDirectorDataService().saveHttpSecurityKey(key);
			return new ResponseObject(ResponseObject.SUCCESS,
					commonServiceManager.getCommonLanguageService().getString("savedSuccessfully"), key);
		}
		return new ResponseObject(ResponseObject.ERROR,
				commonServiceManager.getCommonLanguageService().getString("invalidKey"), null);
	}

	/**
	 * A missing key is logged and notified. A supplied key is compared with the stored one
	 * ignoring case, and a mismatch is notified. When no key is stored at all, every key is
	 * rejected and nothing is notified.
	 */
	public boolean isValidSecurityKey(String securityKey, String ip, String hostName) {
		if (Utils.checkNullEmpty(securityKey)) {
			commonServiceManager.getLogService().logError("Missing security key");
			
			if (commonServiceManager.getCommonNotificationMailService().isNotificationEnabled(NotificationType.INVALID_SECURITY_KEY)) {
				String message = commonServiceManager.getCommonLanguageService().getString("Missing Http Security Key");
				commonServiceManager.getCommonNotificationMailService().processNotification(NotificationType.INVALID_SECURITY_KEY, null, null, message, ip, hostName);
			}
			
			return false;
		}

		String existingSecurityKey = commonServiceManager.getCommonDirectorDataService().getHttpSecurityKey();

		if (!Utils.checkNullEmpty(existingSecurityKey)) {
			boolean isValid = Utils.checkEqualsIgnoreNullAndCase(securityKey, existingSecurityKey);
			
			if(!isValid) {
				if (commonServiceManager.getCommonNotificationMailService().isNotificationEnabled(NotificationType.INVALID_SECURITY_KEY)) {
					String message = commonServiceManager.getCommonLanguageService().getString("Invalid Http Security Key");
					commonServiceManager.getCommonNotificationMailService().processNotification(NotificationType.INVALID_SECURITY_KEY, null, null, message, ip, hostName);
				}
			}
			
			return isValid;
		}
		
		return false;
	}

	/**
	 * Returns false when no TCP key is stored, and sends no notification itself; validateTCPKey
	 * handles reporting.
	 */
	public boolean isValidTcpSecurityKey(String securityKey) {
		String existingTcpSecurityKey = commonServiceManager.getCommonDirectorDataService().getTcpSecurityKey();

		if (!Utils.checkNullEmpty(existingTcpSecurityKey)) {
			return Utils.checkEqualsIgnoreNullAndCase(securityKey, existingTcpSecurityKey);
		}
		
		return false;
	}

	/**
	 * Same flow as saveSecurityKey, but for the TCP key, with a different success message.
	 */
	public Object saveTcpSecurityKey(String key) {
		if (Utils.isValidTcpSecurityKey(key)) {
			commonServiceManager.getCommonDirectorDataService().saveTcpSecurityKey(key);
			return new ResponseObject(ResponseObject.SUCCESS,
					commonServiceManager.getCommonLanguageService().getString("executedSuccessfully"), key);
		}
		return new ResponseObject(ResponseObject.ERROR,
				commonServiceManager.getCommonLanguageService().getString("invalidKey"), null);
	}

	/**
	 * Any exception while writing the config becomes an ERROR response instead of propagating.
	 */
	public Object setTcpSecured(boolean tcpSecured) {
		try {
			commonServiceManager.getCommonConfigService().setValue("tcpSecured", tcpSecured);
			return new ResponseObject(ResponseObject.SUCCESS,
					commonServiceManager.getCommonLanguageService().getString("executedSuccessfully"), tcpSecured);

		} catch (Exception e) {
			return new ResponseObject(ResponseObject.ERROR,
					commonServiceManager.getCommonLanguageService().getString("unableToExecute"), null);
		}
	}

	/**
	 * Example: with tcpSecured on, a stored key "ABC" and the command "key:abc get status", the
	 * tokens are [key:abc, get, status]. The key "abc" is taken out, matches ignoring case, and
	 * the method returns "get status".
	 */
	public String validateTCPKey(String command, String ip, String hostName) {
		boolean tcpSecured = commonServiceManager.getCommonConfigService().getBooleanValue("tcpSecured");

		// The "key:" text may appear anywhere in the command and in any case; without it a secured
		// command is notified and rejected by exception.
		if (tcpSecured && (Utils.checkNullEmpty(command) || !command.toLowerCase().contains("key:"))) {
			
			if (commonServiceManager.getCommonNotificationMailService().isNotificationEnabled(NotificationType.INVALID_SECURITY_KEY)) {
				String message = commonServiceManager.getCommonLanguageService().getString("Missing Tcp Security Key");
				commonServiceManager.getCommonNotificationMailService().processNotification(NotificationType.INVALID_SECURITY_KEY, null, null, message, ip, hostName);
			}
				
			throw new DataException("error [security key missing]");
		}

		// clean key
		List<String> tokens = Utils.getValueAsList(command, " ");

		// Only the first token starting with key: is used, minus its four-character prefix.
		// Removing inside the loop is harmless because the loop breaks at once.
		String key = "";
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			if (token.toLowerCase().startsWith("key:")) {
				key = token.substring(4);
				tokens.remove(token);
				break;
			}
		}

		// With tcpSecured off the key is not checked, but a key token is still stripped from the
		// returned command.
		if (tcpSecured) {
			if (isValidTcpSecurityKey(key)) {

				// Commands starting with "set var" come back unchanged, key token included.
				if (command.toLowerCase().startsWith("set var")) {
					return command;
				} else {
					return Utils.getTokenSeparatedString(tokens, " ");
				}
				
			}
			
			// A wrong key is notified and then rejected by exception.
			if (commonServiceManager.getCommonNotificationMailService().isNotificationEnabled(NotificationType.INVALID_SECURITY_KEY)) {
				String message = commonServiceManager.getCommonLanguageService().getString("Invalid Tcp Security Key");
				commonServiceManager.getCommonNotificationMailService().processNotification(NotificationType.INVALID_SECURITY_KEY, null, null, message, ip, hostName);
			}
			
			throw new DataException("error [security key invalid]");
		}else {
			if (command.toLowerCase().startsWith("set var")) {
				return command;
			} else {
				return Utils.getTokenSeparatedString(tokens, " ");
			}
		}

	}
}
