package common.guice.module.quartz;

import com.google.inject.Inject;
import com.google.inject.Injector;

import org.quartz.Job;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Hands Quartz job instances built by Guice rather than by Quartz's own reflective construction.
 */
public class GuiceJobFactory implements JobFactory {

    private final Injector injector;

    @Inject
    public GuiceJobFactory(Injector injector) {
        this.injector = injector;
    }

    @Override
    public Job newJob(TriggerFiredBundle bundle) {
        // Each firing gets a new instance built by Guice, so its @Inject dependencies arrive.
        return (Job) injector.getInstance(bundle.getJobDetail().getJobClass());
    }
}
