/*
 * Checked exception, extending Exception directly rather than PinException, whose message puts
 * methodName before dataModelName.
 */
package it.concept.pin.exceptions;

public class DataModelMethodDoesNotExist extends Exception {
	private static final long serialVersionUID = -2234203454251605786L;

	public DataModelMethodDoesNotExist(String dataModelName, String methodName){
		super(String.format(ExceptionMessages.DATA_MODEL_METHOD_DOES_NOT_EXIST, methodName, dataModelName));
	}
}
