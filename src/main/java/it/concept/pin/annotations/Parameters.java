/*
 * Runtime annotation on fields or methods listing classes in an array, which is empty by default.
 */
package it.concept.pin.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.METHOD})
public @interface Parameters {
	Class<?>[] value() default {};
}
