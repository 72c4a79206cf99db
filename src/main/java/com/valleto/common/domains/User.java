package com.valleto.common.domains;

import com.valleto.common.enums.ApplicationSection;
import com.valleto.common.enums.GroupAccessType;
import com.valleto.common.enums.UserType;
import com.valleto.common.helpers.CommonConstants;
import com.valleto.common.util.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * A login of this program. The password is stored encrypted; groups holds group ids.
 */
public class User extends AbstractDomain {
	private String login;
	private String password;
	private UserType userType;
	private GroupAccessType groupAccessType;
	private List<String> groups = new ArrayList<>();
	private List<ApplicationSection> allowedSections;
	private boolean changePasswordOnLogin;

	/**
	 * The stored form of a plain password, the one login decrypts.
	 */
	public static String encodePassword(String password) {
		return Utils.encrypt(password, CommonConstants.ENCRYPT_KEY);
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	public GroupAccessType getGroupAccessType() {
		return groupAccessType;
	}

	public void setGroupAccessType(GroupAccessType groupAccessType) {
		this.groupAccessType = groupAccessType;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public List<ApplicationSection> getAllowedSections() {
		return allowedSections;
	}

	public void setAllowedSections(List<ApplicationSection> allowedSections) {
		this.allowedSections = allowedSections;
	}

	public boolean isChangePasswordOnLogin() {
		return changePasswordOnLogin;
	}

	public void setChangePasswordOnLogin(boolean changePasswordOnLogin) {
		this.changePasswordOnLogin = changePasswordOnLogin;
	}
}
