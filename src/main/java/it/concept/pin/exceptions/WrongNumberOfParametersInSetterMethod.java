/*
 * PinException whose message reports that the named setter method does not take exactly one
 * argument.
 */
package it.concept.pin.exceptions;

public class WrongNumberOfParametersInSetterMethod extends PinException {

	private static final long serialVersionUID = -873272357215747882L;

	public WrongNumberOfParametersInSetterMethod(String methodName){
		super(String.format(ExceptionMessages.WRONG_NUMBER_OF_PARAMETERS_IN_SETTER_METHOD, methodName));
	}

}
