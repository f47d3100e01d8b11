/*
 * Base checked exception, built either from a wrapped cause or a message.
 */
package it.concept.pin.exceptions;

public class PinException extends Exception {

	private static final long serialVersionUID = 8804170317557430392L;

	public PinException(Throwable e){
		super(e);
	}
	
	public PinException(String message){
		super(message);
	}
}
