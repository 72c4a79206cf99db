/*
 * Data holder for a user as exchanged over REST: id, name, password, user type, group access type,
 * a must-change-password flag, group memberships and allowed application sections.
 */
package com.valleto.common.rest;

import com.valleto.common.enums.ApplicationSection;
import com.valleto.common.enums.GroupAccessType;
import com.valleto.common.enums.UserType;

import java.util.List;

public class RestUser {

	private static final long serialVersionUID = 1465719417670255L;
	
	private String id;
    private String username;
    /**
     * Held and returned exactly as set, with no hashing or masking here.
     */
    private String password;
    private UserType userType;
    private GroupAccessType groupAccessType;
    /**
     * Defaults to false unless set.
     */
    private boolean changePasswordOnLogin;

    /**
     * Both lists are null until set; setters keep the caller's list reference and getters return
     * it as is, so changes on either side are shared.
     */
    private List<RestGroup> groups;
    private List<ApplicationSection> allowedSections;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public UserType getUserType() {
        return userType;
    }


    public List<RestGroup> getGroups() {
        return groups;
    }

    public List<ApplicationSection> getAllowedSections() {
        return allowedSections;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public void setGroups(List<RestGroup> groups) {
        this.groups = groups;
    }

    public void setAllowedSections(List<ApplicationSection> allowedSections) {
        this.allowedSections = allowedSections;
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public GroupAccessType getGroupAccessType() {
		return groupAccessType;
	}

	public void setGroupAccessType(GroupAccessType groupAccessType) {
		this.groupAccessType = groupAccessType;
	}

	public boolean isChangePasswordOnLogin() {
		return changePasswordOnLogin;
	}
	public void setChangePasswordOnLogin(boolean changePasswordOnLogin) {
		this.changePasswordOnLogin = changePasswordOnLogin;
	}
}
