/*
 * Serializable bean carrying license state for REST responses: identifiers and names, the
 * registration key, a device count, monitor-mode and validity flags, and a map of tab names to
 * on/off flags. Every field is set and read through plain accessors with no checks.
 */
package com.valleto.common.domains;

import java.io.Serializable;
import java.util.Map;

public class RestLicenseDetails implements Serializable{

	/**
	 * Kept at 1; changing the fields without changing this can break reading older serialized
	 * forms.
	 */
	private static final long serialVersionUID = 1L;

	private String uniqueId;
	
	private String companyName;
    
    private String customerName;
    
    private boolean monitorMode;
    
    /**
     * Primitive, so it reads 0 until set; the setter accepts any int, negatives included.
     */
    private int deviceCount;
    
    private boolean valid;
    
    /**
     * Stored by reference: getAllowedTabs returns the very map given to setAllowedTabs, so edits
     * on either side show through, and it is null until set.
     */
    private Map<String, Boolean> allowedTabs;
    
    private String regKey;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCustomerName() {
		return customerName;
	}

	public boolean isMonitorMode() {
		return monitorMode;
	}

	public int getDeviceCount() {
		return deviceCount;
	}

	public boolean isValid() {
		return valid;
	}
	
	public Map<String, Boolean> getAllowedTabs() {
		return allowedTabs;
	}

	public String getRegKey() {
		return regKey;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setMonitorMode(boolean monitorMode) {
		this.monitorMode = monitorMode;
	}

	public void setDeviceCount(int deviceCount) {
		this.deviceCount = deviceCount;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	public void setAllowedTabs(Map<String, Boolean> allowedTab) {
		this.allowedTabs = allowedTab;
	}

	public void setRegKey(String regKey) {
		this.regKey = regKey;
	}
}
