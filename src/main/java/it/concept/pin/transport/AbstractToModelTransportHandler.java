/*
 * Base ToModelTransportHandler holding a Context fixed at construction; its default toModel
 * ignores the pojo and returns the model unchanged.
 */
package it.concept.pin.transport;

import it.concept.pin.Context;

public abstract class AbstractToModelTransportHandler<T,V> implements ToModelTransportHandler<T, V> {

	private final Context context;
	
	public AbstractToModelTransportHandler(Context context){
		this.context = context;
	}
	
	public Context getContext(){
		return context;
	}
	
	@Override
	public V toModel(T pojo, V model) {
		return model;
	}

}
