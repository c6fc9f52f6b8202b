/*
 * Runtime annotation for types, readable by reflection at run time; name must be given, while
 * entityPostConstruct and descriptionMethod default to empty strings.
 */
package bps.core.annotation.loggable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity whose changes are logged.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Loggable {

    String name();

    String entityPostConstruct() default "";

    String descriptionMethod() default "";
}
