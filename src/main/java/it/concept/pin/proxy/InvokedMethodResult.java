/*
 * Mutable holder pairing a reflected Method with a result object; both stay null until their
 * setters are called.
 */
package it.concept.pin.proxy;

import java.lang.reflect.Method;

public class InvokedMethodResult {
	private Method invokedMethod;
	private Object result;
	
	public void setInvokedMethod(Method invokedMethod) {
		this.invokedMethod = invokedMethod;
	}
	public void setResult(Object result) {
		this.result = result;
	}
	
	public Method getInvokedMethod(){
		return invokedMethod;
	}
	
	public Object getResult(){
		return result;
	}
}
