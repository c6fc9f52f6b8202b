package bps.core.annotation.loggable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a logged field; name is its message key, changeOnly logs that it changed but not its value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LoggableField {

    String name();

    /**
     * False unless set, so values are logged; set it where a value must stay out of the log.
     */
    boolean changeOnly() default false;
}
