/*
 * Runtime annotation on fields or methods naming a pojo class and a model class, each defaulting
 * to Void.class.
 */
package it.concept.pin.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.METHOD})
public @interface CollectionMap {
	Class<?> pojo() default Void.class;
	Class<?> model() default Void.class;
}
