/*
 * Base adapter that holds one pojo, set once at construction.
 */
package it.concept.pin.proxy;

public abstract class AbstractProxyAdapter<T> {
	private T pojo;
	
	
	public AbstractProxyAdapter(T pojo) {
		super();
		this.pojo = pojo;
	}
	
	public T getPojo() {
		return pojo;
	}
}
