/*
 * Holds the settings for sending notification mail: the recipients, the sender, and how to reach
 * and log in to the server. Every field is a plain value read or written through its getter and
 * setter.
 */
package com.valleto.common.domains;

import com.valleto.common.enums.EmailAuthenticationType;

/**
 * Mail server and recipients for notification mail, stored under email_settings in config.json.
 */
public class EmailSettings {
	private String emailTo;
	private String emailCc;
	private String mailServer;
	private String fromEmail;
	private String userName;
	private String password;
	/**
	 * An Integer rather than an int, so a port that was never set stays null instead of becoming
	 * 0.
	 */
	private Integer port;
	/**
	 * A primitive, so it is false until something sets it.
	 */
	private boolean secureConnection;
	/**
	 * The enum value for the login method. It stays null until set.
	 */
	private EmailAuthenticationType authentication;

	public String getEmailTo() {
		return emailTo;
	}

	public void setEmailTo(String emailTo) {
		this.emailTo = emailTo;
	}

	public String getEmailCc() {
		return emailCc;
	}

	public void setEmailCc(String emailCc) {
		this.emailCc = emailCc;
	}

	public String getMailServer() {
		return mailServer;
	}

	public void setMailServer(String mailServer) {
		this.mailServer = mailServer;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public boolean isSecureConnection() {
		return secureConnection;
	}

	public void setSecureConnection(boolean secureConnection) {
		this.secureConnection = secureConnection;
	}

	public EmailAuthenticationType getAuthentication() {
		return authentication;
	}

	public void setAuthentication(EmailAuthenticationType authentication) {
		this.authentication = authentication;
	}
}
