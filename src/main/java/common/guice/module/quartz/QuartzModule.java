/*
 * Guice module that finds Quartz job classes by package scan and binds them into the job set that
 * QuartzJobManager receives. configure binds the default scheduler, the manager as an eager
 * singleton, and the job factory. It then calls the configureQuartz hook, where subclasses call
 * scan to collect job classes. Only after that does it bind the collected concrete classes through
 * a multibinder.
 */
package common.guice.module.quartz;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.JobFactory;
import org.reflections.Reflections;
import org.reflections.scanners.AbstractScanner;

public class QuartzModule extends AbstractModule {

    /**
     * Filled by scan during configureQuartz and read once by bindJobClasses. Classes found through
     * overlapping packages collapse into one entry.
     */
    Set<Class<? extends Job>> jobClasses = new HashSet<>();

    @Override
    protected final void configure() {
        try {
            bind(Scheduler.class).toInstance(StdSchedulerFactory.getDefaultScheduler());
            // Eager, so the jobs are scheduled and the scheduler starts as soon as the injector is
            // built.
            bind(QuartzJobManager.class).asEagerSingleton();
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
        bind(JobFactory.class).to(GuiceJobFactory.class);
        configureQuartz();
        bindJobClasses();
    }

    private void bindJobClasses() {
        Multibinder<Job> binder = Multibinder.newSetBinder(binder(), Job.class);
        for (Class<? extends Job> jobClass : jobClasses) {
            // Abstract types such as SimpleJob match the scan but cannot be instantiated, so they
            // are left out.
            if (!Modifier.isAbstract(jobClass.getModifiers())) {
                binder.addBinding().to(jobClass);
            }
        }
    }

    protected void configureQuartz() {
    }

    protected final void scan(String pkg) {
        if (pkg == null) {
            throw new NullPointerException("package is null");
        }
        jobClasses.addAll(getJobClasses(pkg));
    }

    private Set<Class<? extends Job>> getJobClasses(String pkg) {
        AllSubTypeOf<Job> scanner = new AllSubTypeOf<>(Job.class);
        // Constructing Reflections runs the scanner over the package's classes. The matches are
        // then read from the scanner's own store.
        new Reflections(pkg, scanner);
        if (!scanner.isScanned.get()) {
        }
        return scanner.getSubTypes();
    }


    private static class AllSubTypeOf<T> extends AbstractScanner {

        private final Class<T> superType;
        private final AtomicBoolean isScanned = new AtomicBoolean(false);

        public AllSubTypeOf(Class<T> superType) {
            this.superType = superType;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void scan(Object cls) {
            try {
                // Loads each class by name to test assignability. A class that cannot be loaded
                // aborts the scan with a RuntimeException.
                Class<?> clazz = Class.forName(getMetadataAdapter().getClassName(cls));
                if (this.superType.isAssignableFrom(clazz)) {
                    getStore().put(superType.getName(), clazz.getName());
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } finally {
                isScanned.compareAndSet(false, true);
            }
        }

        public Set<Class<? extends T>> getSubTypes() {
            Collection<String> classNames = getStore().get(superType.getName());
            Set<Class<? extends T>> res = new HashSet<Class<? extends T>>();
            try {
                for (String className : classNames) {
                    res.add((Class<? extends T>) Class.forName(className));
                }
                return res;
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
