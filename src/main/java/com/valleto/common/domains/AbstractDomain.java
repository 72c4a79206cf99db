package com.valleto.common.domains;

import java.util.Date;

/**
 * Base of the stored entities: an id and when the entry was created and last updated.
 */
public class AbstractDomain {
	private String id;
	private Date created;
	private Date updated;

	/**
	 * Sets created on the first call and updated on every call.
	 */
	public void populateTrackingInfo() {
		Date now = new Date();
		if (created == null) {
			created = now;
		}
		updated = now;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
}
