/*
 * Quartz job that removes old control UI data by passing the scheduled number of months to
 * clearData.
 */
package com.valleto.common.db;

import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.LogManager;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;

public class DbCleanup implements Job {

    private int months;

    public static String JOB_KEY = "dbCleanJob";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        try {
            JobKey key = context.getJobDetail().getKey();
            // The merged map combines job and trigger data, so a months value set on the trigger
            // overrides the job's.
            JobDataMap dataMap = context.getMergedJobDataMap();
            setMonths(dataMap.getInt("months"));
            LogManager.logInfo("Instance " + key + " of DbRetentionJob with months: " + months + " is now running");
            CommonServiceManager.getInstance().getControlUIExecutionService().clearData(months);
        } catch (Exception e) {
            LogManager.logError("Error in DbCleanup.execute",e);
        }
    }

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }
}
