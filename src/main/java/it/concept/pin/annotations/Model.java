/*
 * Runtime type annotation naming one class, which defaults to Void.class when the value is
 * omitted.
 */
package it.concept.pin.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface Model {
	Class<?> value() default Void.class;
}
