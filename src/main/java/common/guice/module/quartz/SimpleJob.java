/*
 * Base for jobs that receive their cron expression as a constructor argument and implement a
 * no-argument execute.
 */
package common.guice.module.quartz;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(SimpleJob.class);

    private final String cron;

    protected SimpleJob(String cron) {
        this.cron = cron;
    }

    public abstract void execute() throws Exception;

    public String getCron() {
        return cron;
    }

    @Override
    public final void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            execute();
        } catch (Exception e) {
            log.error("execute job error", e);
            throw new JobExecutionException(e);
        }
    }
}
