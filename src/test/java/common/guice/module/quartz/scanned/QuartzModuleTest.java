/*
 * Tests the Quartz module by building a Guice injector that binds a latch and scans a package. The
 * tests check which jobs are listed, the scheduled job names and crons, that a fired job receives
 * its injected latch, how a failing simple job reports its error, and that a null package or a bad
 * cron fails injector creation. Scanning this package finds the nested jobs, including an abstract
 * one that must not be scheduled. An @After step shuts down the default scheduler after each test.
 */
package common.guice.module.quartz.scanned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import common.guice.module.quartz.Cron;
import common.guice.module.quartz.QuartzJobManager;
import common.guice.module.quartz.QuartzModule;
import common.guice.module.quartz.SimpleJob;
import common.guice.module.quartz.badcron.BadCronJob;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The nested jobs below are what scanning this package finds.
 */
public class QuartzModuleTest {

    /**
     * Fires every second, so the five second wait below gives it several chances.
     */
    @Cron("* * * * * ?")
    public static class InjectedJob implements Job {
        private final CountDownLatch fired;

        @Inject
        public InjectedJob(CountDownLatch fired) {
            this.fired = fired;
        }

        @Override
        public void execute(JobExecutionContext context) {
            fired.countDown();
        }
    }

    public static class FailingJob extends SimpleJob {
        /**
         * Static so the test can check that the very same instance comes back as the cause.
         */
        static final Exception FAILURE = new Exception("failed");

        public FailingJob() {
            // Six in the morning daily, so it does not fire during a test; the test calls it
            // directly instead.
            super("0 0 6 * * ?");
        }

        @Override
        public void execute() throws Exception {
            throw FAILURE;
        }
    }

    /**
     * Found by the scan but expected to be left out, since an abstract class can't be
     * instantiated.
     */
    public abstract static class AbstractJob implements Job {
    }

    /**
     * Count of one: a single firing of InjectedJob opens it.
     */
    private final CountDownLatch fired = new CountDownLatch(1);

    private Injector createInjector(final String pkg) {
        return Guice.createInjector(new QuartzModule() {
            @Override
            protected void configureQuartz() {
                bind(CountDownLatch.class).toInstance(fired);
                scan(pkg);
            }
        });
    }

    private Injector createInjectorForThisPackage() {
        return createInjector(getClass().getPackage().getName());
    }

    @After
    public void shutDownScheduler() throws SchedulerException {
        // shutdown(true) waits for running jobs to complete.
        StdSchedulerFactory.getDefaultScheduler().shutdown(true);
    }

    @Test
    public void schedulesEachConcreteScannedJobOnItsCron() throws Exception {
        Injector injector = createInjectorForThisPackage();
        Set<Class<?>> listed = new HashSet<>();
        for (Job job : injector.getInstance(QuartzJobManager.class).getJobs()) {
            listed.add(job.getClass());
        }
        assertEquals(new HashSet<>(Arrays.asList(InjectedJob.class, FailingJob.class)), listed);

        Scheduler scheduler = injector.getInstance(Scheduler.class);
        assertTrue(scheduler.isStarted());
        assertEquals(new HashSet<>(Arrays.asList(InjectedJob.class.getName(), FailingJob.class.getName())),
                new HashSet<>(Arrays.asList(scheduler.getJobNames(Scheduler.DEFAULT_GROUP))));
        assertEquals("* * * * * ?", cronOf(scheduler, InjectedJob.class));
        assertEquals("0 0 6 * * ?", cronOf(scheduler, FailingJob.class));
    }

    private static String cronOf(Scheduler scheduler, Class<?> jobClass) throws SchedulerException {
        // Trigger names are the job class name plus "-trigger"; the cast fails if the trigger is
        // not cron-based.
        return ((CronTrigger) scheduler.getTrigger(jobClass.getName() + "-trigger", Scheduler.DEFAULT_GROUP))
                .getCronExpression();
    }

    @Test
    public void firedJobIsBuiltWithItsDependencies() throws Exception {
        createInjectorForThisPackage();
        assertTrue("job did not fire", fired.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void failingSimpleJobThrowsJobExecutionExceptionWithItsCause() {
        FailingJob job = createInjectorForThisPackage().getInstance(FailingJob.class);
        try {
            // A null context is enough here; the test expects this execute to pass the thrown
            // exception on as the cause of a JobExecutionException.
            job.execute(null);
            fail("no JobExecutionException");
        } catch (JobExecutionException e) {
            assertSame(FailingJob.FAILURE, e.getCause());
        }
    }

    @Test
    public void nullPackageOrUnparseableCronFailsInjectorCreation() {
        try {
            createInjector(null);
            fail("null package accepted");
        } catch (CreationException e) {
            // The cause's message, not the CreationException's own, carries the reason.
            assertEquals("package is null", e.getCause().getMessage());
        }
        try {
            createInjector(BadCronJob.class.getPackage().getName());
            fail("unparseable cron accepted");
        } catch (CreationException e) {
            assertTrue(e.getCause() instanceof ParseException);
        }
    }
}
