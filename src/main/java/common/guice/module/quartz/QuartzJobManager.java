/*
 * Schedules every injected Quartz job on its own cron trigger and starts the scheduler, all within
 * the constructor. The constructor installs the job factory, copies the job set, builds a detail
 * and trigger per job, then starts the scheduler. getJobs hands out a mutable copy.
 */
package common.guice.module.quartz;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.spi.JobFactory;

public class QuartzJobManager {

    private final Scheduler scheduler;
    private final Set<Job> jobs;

    @Inject
    public QuartzJobManager(Scheduler scheduler, Set<Job> jobs, JobFactory jobFactory)
            throws SchedulerException, ParseException {
        this.scheduler = scheduler;
        // This is set before scheduling so that the scheduler creates job instances through this
        // factory when triggers fire.
        this.scheduler.setJobFactory(jobFactory);
        this.jobs = ImmutableSet.copyOf(jobs);
        scheduleJobs();
        this.scheduler.start();
    }

    private void scheduleJobs() throws SchedulerException, ParseException {
        for (Job job : jobs) {
            scheduler.scheduleJob(newJobDetail(job), newTrigger(job));
        }
    }

    private Trigger newTrigger(Job job) throws ParseException {
        Cron cron = job.getClass().getAnnotation(Cron.class);
        // SimpleJob subclasses supply their expression through the constructor. Any other job
        // class needs a Cron annotation, otherwise cron is null here.
        String cronExpr = job instanceof SimpleJob ? ((SimpleJob) job).getCron() : cron.value();
        CronTrigger trigger = new CronTrigger(job.getClass().getName() + "-trigger",
                Scheduler.DEFAULT_GROUP);
        trigger.setCronExpression(cronExpr);
        return trigger;
    }

    private JobDetail newJobDetail(Job job) {
        JobDetail detail = new JobDetail(job.getClass().getName(), Scheduler.DEFAULT_GROUP,
                job.getClass());
        // The detail is kept out of persistent storage and stays stored even when no trigger
        // points to it.
        detail.setVolatility(true);
        detail.setDurability(true);
        return detail;
    }

    public Set<Job> getJobs() {
        return new HashSet<Job>(jobs);
    }
}
