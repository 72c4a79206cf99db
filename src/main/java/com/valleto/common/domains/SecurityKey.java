package com.valleto.common.domains;

import java.io.Serializable;

public class SecurityKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String httpSecurityKey;
    private String TcpSecurityKey;
    
    public String getHttpSecurityKey() {
		return httpSecurityKey;
	}

	public String getTcpSecurityKey() {
		return TcpSecurityKey;
	}

	public void setHttpSecurityKey(String httpSecurityKey) {
		this.httpSecurityKey = httpSecurityKey;
	}

	public void setTcpSecurityKey(String tcpSecurityKey) {
		// No this. needed: the lowercase parameter does not shadow the capitalised field.
		TcpSecurityKey = tcpSecurityKey;
	}
}
