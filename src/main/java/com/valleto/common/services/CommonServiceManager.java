/*
 * Holds one shared instance of each service plus a shared thread pool, so services reach each
 * other through getInstance(). Every service getter returns null until initServices has run. That
 * method builds the common services first and then the two ControlUI services.
 */
package com.valleto.common.services;

import com.valleto.controlui.ControlUIAnalyticsService;
import com.valleto.controlui.ControlUIExecutionService;
import com.valleto.controlui.ControlUIService;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommonServiceManager {
	/**
	 * Created eagerly when the class loads; the protected field and constructor let a subclass
	 * change this instance.
	 */
	protected static CommonServiceManager instance = new CommonServiceManager();
	/**
	 * Keeps 10 core threads and allows up to 6000, with idle extra threads ending after 300
	 * seconds. A SynchronousQueue holds no tasks, so each submit goes to an idle thread or starts
	 * a new one. With all 6000 busy, the default policy throws RejectedExecutionException.
	 */
	protected ThreadPoolExecutor threadExecutor = new ThreadPoolExecutor(10, 6000, 300, TimeUnit.SECONDS,
			new SynchronousQueue<Runnable>());

	protected CommonConfigService commonConfigService;
	protected ControlUIService controlUIService;
	protected ControlUIExecutionService controlUIExecutionService;
	protected CommonBroadcastService commonBroadcastService;
	protected CommonLanguageService commonLanguageService;
	protected ControlUIAnalyticsService controlUIAnalyticsService;
	protected CommonLoginService commonLoginService;
	protected CommonUserService commonUserService;
	protected CommonGroupService commonGroupService;
	protected CommonDirectorDataService commonDirectorDataService;
	protected CommonDataHelperService commonDataHelperService;
	protected CommonNameValidationService commonNameValidationService;
	protected CommonPresetsService commonPresetsService;
	protected CommonNotificationMailService commonNotificationMailService;
	protected CommonPermissionService commonPermissionService;
	protected CommonSecurityKeyService commonSecurityKeyService;
	protected CommonLogService commonLogService;
	protected CommonEventSchedulerService commonEventSchedulerService;

	protected CommonServiceManager() {
	}

	public static CommonServiceManager getInstance() {
		return instance;
	}

	/**
	 * Common services are built before the ControlUI ones.
	 */
	public void initServices() {
		initOtherCommonServices();
		initControlUIServices();
	}

	/**
	 * The log service comes from its own getInstance, while each other service is constructed
	 * anew. Calling this again swaps those services for fresh objects.
	 */
	public void initOtherCommonServices() {
		commonLogService = CommonLogService.getInstance();
		commonConfigService = new CommonConfigService();
		commonBroadcastService = new CommonBroadcastService();
		commonLanguageService = new CommonLanguageService();
		controlUIAnalyticsService = new ControlUIAnalyticsService();
		commonGroupService = new CommonGroupService();
		commonLoginService = new CommonLoginService();
		commonUserService = new CommonUserService();
		commonDirectorDataService = new CommonDirectorDataService();
		commonDataHelperService = new CommonDataHelperService();
		commonPresetsService = new CommonPresetsService();
		commonNameValidationService = new CommonNameValidationService();
		commonNotificationMailService = new CommonNotificationMailService();
		commonPermissionService = new CommonPermissionService();
		commonSecurityKeyService = new CommonSecurityKeyService();
		commonEventSchedulerService = new CommonEventSchedulerService();
	}

	public CommonEventSchedulerService getCommonEventSchedulerService() {
		return commonEventSchedulerService;
	}

	public void initControlUIServices() {
		controlUIService = new ControlUIService();
		controlUIExecutionService = new ControlUIExecutionService();
	}

	public CommonLoginService getCommonLoginService() {
		return commonLoginService;
	}

	public CommonUserService getCommonUserService() {
		return commonUserService;
	}

	public CommonGroupService getCommonGroupService() {
		return commonGroupService;
	}

	public ThreadPoolExecutor getThreadExecutor() {
		return threadExecutor;
	}

	public CommonConfigService getCommonConfigService() {
		return commonConfigService;
	}

	public ControlUIService getControlUIService() {
		return controlUIService;
	}

	public ControlUIExecutionService getControlUIExecutionService() {
		return controlUIExecutionService;
	}

	public CommonBroadcastService getCommonBroadcastService() {
		return commonBroadcastService;
	}

	public CommonLanguageService getCommonLanguageService() {
		return commonLanguageService;
	}

	public ControlUIAnalyticsService getControlUIAnalyticsService() {
		return controlUIAnalyticsService;
	}

	public CommonDataHelperService getCommonDataHelperService() {
		return commonDataHelperService;
	}

	public CommonDirectorDataService getCommonDirectorDataService() {
		return commonDirectorDataService;
	}

	public CommonNameValidationService getCommonNameValidationService() {
		return commonNameValidationService;
	}

	public CommonPresetsService getCommonPresetsService() {
		return commonPresetsService;
	}

	public CommonNotificationMailService getCommonNotificationMailService() {
		return commonNotificationMailService;
	}

	public CommonSecurityKeyService getCommonSecurityKeyService() {
		return commonSecurityKeyService;
	}

	public CommonPermissionService getCommonPermissionService() {
		return commonPermissionService;
	}

	/**
	 * Replaces the permission service built during init; a later initOtherCommonServices call
	 * overwrites the replacement.
	 */
	public void setCommonPermissionService(CommonPermissionService commonPermissionService) {
		this.commonPermissionService = commonPermissionService;
	}

	public CommonLogService getLogService() {
		return commonLogService;
	}

}
