/*
 * Job with an unparseable cron; scanning its package is expected to fail injector creation.
 */
package common.guice.module.quartz.badcron;

import common.guice.module.quartz.Cron;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

@Cron("not a cron")
public class BadCronJob implements Job {
    @Override
    public void execute(JobExecutionContext context) {
    }
}
