/*
 * Serializable pair of key strings, one for HTTP and one for TCP, with plain accessors and no
 * validation.
 */
package com.valleto.common.domains;

import java.io.Serializable;

public class SecurityKey implements Serializable {

    /**
     * Fixed version id keeps serialized forms compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String httpSecurityKey;
    private String tcpSecurityKey;
    
    public String getHttpSecurityKey() {
		return httpSecurityKey;
	}

	public String getTcpSecurityKey() {
		return tcpSecurityKey;
	}

	public void setHttpSecurityKey(String httpSecurityKey) {
		this.httpSecurityKey = httpSecurityKey;
	}

	public void setTcpSecurityKey(String tcpSecurityKey) {
		this.tcpSecurityKey = tcpSecurityKey;
	}
}
