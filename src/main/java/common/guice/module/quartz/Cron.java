/*
 * Marks a job class with the cron expression that schedules it, read at runtime through
 * reflection.
 */
package common.guice.module.quartz;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cron {
    String value();
}
