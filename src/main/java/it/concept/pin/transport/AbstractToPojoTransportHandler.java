/*
 * Base ToPojoTransportHandler holding a Context fixed at construction; its default toPojo ignores
 * the model and returns the pojo unchanged.
 */
package it.concept.pin.transport;

import it.concept.pin.Context;

public abstract class AbstractToPojoTransportHandler<T,V> implements ToPojoTransportHandler<T, V> {

	private final Context context;
	
	public AbstractToPojoTransportHandler(Context context){
		this.context = context;
	}
	
	public Context getContext(){
		return context;
	}
	
	@Override
	public T toPojo(T pojo, V model) {
		return pojo;
	}

}
