/*
 * Runs a small demo: the module binds a shared counter and scans this package, after which the two
 * jobs fire on their crons for about five seconds before the scheduler is shut down. TickJob only
 * prints, while CountingJob gets the counter through injection and throws on every third run.
 */
package common.guice.module.quartz.example;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import common.guice.module.quartz.Cron;
import common.guice.module.quartz.QuartzModule;
import common.guice.module.quartz.SimpleJob;

import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;

/**
 * Schedules the two jobs of this package, lets them fire for a few seconds, then shuts down.
 */
public class Example {

    @Cron("*/2 * * * * ?")
    public static class TickJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            System.out.println("tick job fired");
        }
    }

    public static class CountingJob extends SimpleJob {
        private final AtomicInteger runs;

        @Inject
        public CountingJob(AtomicInteger runs) {
            super("* * * * * ?");
            this.runs = runs;
        }

        @Override
        public void execute() {
            int run = runs.incrementAndGet();
            System.out.println("counting job run " + run);
            // Runs 3 and 6 throw; the other runs only print.
            if (run % 3 == 0) {
                throw new IllegalStateException("run " + run + " fails");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Injector injector = Guice.createInjector(new QuartzModule() {
            @Override
            protected void configureQuartz() {
                // One counter shared by all runs, since each firing builds a new CountingJob and a
                // per-job count would restart at one.
                bind(AtomicInteger.class).toInstance(new AtomicInteger());
                scan(Example.class.getPackage().getName());
            }
        });
        Thread.sleep(5000);
        // With true, shutdown waits for jobs that are still running before it returns.
        injector.getInstance(Scheduler.class).shutdown(true);
    }
}
