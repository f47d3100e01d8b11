/*
 * Runtime annotation on fields or methods naming one class, which defaults to Void.class when
 * omitted.
 */
package it.concept.pin.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.METHOD})
public @interface Transport {
	Class<?> value() default Void.class;
}
