/*
 * Runtime type annotation naming one class; the value is required because no default is declared.
 */
package it.concept.pin.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface ToPojoAdapter {
	Class<?> value();
}
