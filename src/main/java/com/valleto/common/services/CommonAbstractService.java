/*
 * Base for services that gives each subclass the shared CommonServiceManager.
 */
package com.valleto.common.services;

public class CommonAbstractService {
	
    protected CommonServiceManager commonServiceManager = CommonServiceManager.getInstance();
}
