/*
 * Schedules Quartz jobs on one shared Scheduler: preset events run PresetJob on chosen weekdays, a
 * daily DbCleanup job gets a retention period in months, and a two-minute job runs a class the
 * caller passes in. The first start method called creates the scheduler. startJob builds one with
 * a single worker thread and an in-memory job store, while the other two use the
 * StdSchedulerFactory default. Each start method schedules its job and then starts the scheduler
 * if it is not running yet. A failure is logged and returns null instead of a JobKey, and
 * deleteJob removes a job by the key a start method returned.
 */
package com.valleto.common.services;

import com.valleto.common.db.DbCleanup;
import com.valleto.common.domains.PresetEvent;
import com.valleto.common.domains.PresetJob;
import com.valleto.common.util.LogManager;

import java.time.LocalTime;
import java.util.Properties;
import java.util.Set;

import org.quartz.DailyTimeIntervalScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class CommonEventSchedulerService extends CommonAbstractService {
  /**
   * Shared by every method here; it stays null until the first start method creates it, and later
   * calls reuse it.
   */
  private Scheduler scheduler;

  /**
   * The months value becomes the "months" job data that DbCleanup receives.
   */
  public void init(int months) {
    startDbCleanJob(months);
  }

  public JobKey startJob(PresetEvent presetEvent) {
    try {
      if (scheduler == null) {
        Properties props = new Properties();
        // With one worker thread, jobs from this scheduler run one at a time, so a trigger that
        // fires while another job is running waits for the thread.
        props.setProperty("org.quartz.threadPool.threadCount", "1");
        props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        SchedulerFactory schedulerFactory = new StdSchedulerFactory(props);
        scheduler = schedulerFactory.getScheduler();
      }

      Set<Integer> days = presetEvent.getDays();

      // The event id is the job name in group "presetEvent", so scheduling a second event with the
      // same id makes Quartz reject the job; the catch below then returns null.
      JobDetail job = JobBuilder.newJob(PresetJob.class)
          .withIdentity(Long.valueOf(presetEvent.getId()).toString(), "presetEvent")
          .usingJobData("id", Long.valueOf(presetEvent.getId()))
          .usingJobData("preset", presetEvent.getPresetName())
          .build();

      Trigger trigger;

      if (presetEvent.isInterval()) {
        // In interval mode the time field holds whole minutes. For example, "15" fires every 15
        // minutes between 00:00 and 23:59:59 on the chosen days. A non-numeric value throws and
        // the method returns null.
        int interval = Integer.valueOf(presetEvent.getTime());
        trigger = TriggerBuilder.newTrigger()
            .startNow()
            .withPriority(presetEvent.getPriority())
            .withSchedule(
                DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule()
                    .onDaysOfTheWeek(days)
                    .withIntervalInMinutes(interval)
                    .startingDailyAt(new TimeOfDay(0, 0))
                    .endingDailyAt(new TimeOfDay(23, 59, 59)))
            .build();
      }
      else {
        // Otherwise the time is a clock time such as "07:30". A 24-hour interval starting at 07:30
        // gives one firing per selected day, and any seconds in the value are dropped.
        LocalTime localTime = LocalTime.parse(presetEvent.getTime());
        trigger = TriggerBuilder.newTrigger()
            .startNow()
            .withPriority(presetEvent.getPriority())
            .withSchedule(
                DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule()
                    .onDaysOfTheWeek(presetEvent.getDays())
                    .withIntervalInHours(24)
                    .startingDailyAt(new TimeOfDay(localTime.getHour(), localTime.getMinute())))
            .build();
      }

      LogManager.logInfo("Scheduling PresetJob with event Name: " + presetEvent.getName());
      scheduler.scheduleJob(job, trigger);
      // The scheduler is started only once; jobs added later join the running scheduler.
      if (!scheduler.isStarted()) {
        scheduler.start();
      }

      return job.getKey();
    } catch (Exception e) {
      LogManager.logError("Error in scheduling Job", e);
    }

    return null;
  }

  /**
   * Returns true even when no scheduler exists or it has not started, in which case nothing is
   * deleted; false only when Quartz throws.
   */
  public boolean deleteJob(JobKey jobKey) {
    try {
      if (scheduler != null && scheduler.isStarted()) {
        LogManager.logInfo("Deleting Job with jobKey" + jobKey);
        scheduler.deleteJob(jobKey);
      }
      return true;
    } catch (Exception e) {
      LogManager.logError("Error deleting job with key " + jobKey.getName());
      return false;
    }
  }

  /**
   * The job key is fixed ("dbCleanJob" in "dbEvent"), so a second call cannot add another copy:
   * Quartz rejects it and the method returns null. The trigger fires once a day at 00:00.
   */
  public JobKey startDbCleanJob(int months) {
    try {
      if(scheduler==null) {
        scheduler = StdSchedulerFactory.getDefaultScheduler();
      }
      JobDetail job = JobBuilder.newJob(DbCleanup.class)
      .withIdentity("dbCleanJob", "dbEvent")
      .usingJobData("months", months)
      .build();
      Trigger trigger = TriggerBuilder.newTrigger()
      .startNow()
      .withSchedule(DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule()
          .onEveryDay()
          .withIntervalInHours(24)
          .startingDailyAt(new TimeOfDay(0, 0)))
      .build();
      scheduler.scheduleJob(job, trigger);
      LogManager.logInfo("Scheduling DbCleanJob with retention period "+ months+ " month(s)");
      if(!scheduler.isStarted()) {
        scheduler.start();
      }
      return job.getKey();
    } catch (Exception e) {
      LogManager.logError("Error in scheduling Job", e);
    }
    return null;
  }
  /**
   * The caller supplies the job class, and the key is fixed as "closeUnusedTelnetManagers" in
   * "adminEvent". The trigger fires every 2 minutes through each day, starting at 00:00.
   */
  public JobKey startCloseUnusedTelnetManagersJob(Class jobClass) {
    try {
      if(scheduler==null) {
        scheduler = StdSchedulerFactory.getDefaultScheduler();
      }
      JobDetail job = JobBuilder.newJob(jobClass)
      .withIdentity("closeUnusedTelnetManagers", "adminEvent")
      .build();
      Trigger trigger = TriggerBuilder.newTrigger()
          .startNow()
          .withSchedule(DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule()
              .onEveryDay()
              .withIntervalInMinutes(2)
              .startingDailyAt(new TimeOfDay(0, 0)))
          .build();
      scheduler.scheduleJob(job, trigger);
      LogManager.logInfo("Scheduling closeUnusedTelnetManagers every 1 minute");
      if(!scheduler.isStarted()) {
        scheduler.start();
      }
      return job.getKey();
    } catch (Exception e) {
      LogManager.logError("Error in scheduling Job", e);
    }
    return null;
  }
}
