/*
 * PinException whose message reports that the named setter method does not return void.
 */
package it.concept.pin.exceptions;

public class SetterMethodIsNotVoid extends PinException {

	private static final long serialVersionUID = 7880568478040036335L;

	public SetterMethodIsNotVoid(String methodName){
		super(String.format(ExceptionMessages.SETTER_METHOD_IS_NOT_VOID, methodName));
	}

}
