/*
 * Quartz job that runs a named preset each time its trigger fires. execute reads "id" and "preset"
 * from the merged job data map into the fields, logs the start, then passes the preset name to the
 * common presets service. Any exception from reading the data, logging or running the preset is
 * caught and logged, so this method never throws JobExecutionException back to the scheduler.
 */
package com.valleto.common.domains;

import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.LogManager;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;

public class PresetJob implements Job{
	
    private long id;
    private String presetName;
    
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
        	JobKey jobKey = context.getJobDetail().getKey();
            // The merged map combines job-detail and trigger data, with trigger entries overriding
            // job entries under the same key.
            JobDataMap dataMap = context.getMergedJobDataMap();

            this.setId(dataMap.getLong("id"));
            this.setPresetName(dataMap.getString("preset"));
            LogManager.logInfo("Instance " + jobKey + " of PresetJob with id : "+id+" and preset:"+ presetName + " is now running");
            
            CommonServiceManager.getInstance().getCommonPresetsService().execute(presetName);
            LogManager.logInfo("Executing preset " + presetName);
        } catch (Exception e) {
            LogManager.logError("Error in PresetJob.execute", e);
        }
    }
    
    public String getPresetName() {
		return presetName;
	}
	public void setPresetName(String presetName) {
		this.presetName = presetName;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
    
}
