/*
 * Contract taking a pojo and model, returning a V model.
 */
package it.concept.pin.transport;

public interface ToModelTransportHandler<T,V> {
	public V toModel(T pojo, V model);
}
