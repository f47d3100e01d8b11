/*
 * Contract taking a pojo and model, returning a T pojo.
 */
package it.concept.pin.transport;

public interface ToPojoTransportHandler<T,V> {
	public T toPojo(T pojo, V model);
}
