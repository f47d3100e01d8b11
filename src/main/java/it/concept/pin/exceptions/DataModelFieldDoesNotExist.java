/*
 * Checked PinException reporting a missing field; the format takes fieldName before dataModelName,
 * matching the message order.
 */
package it.concept.pin.exceptions;

public class DataModelFieldDoesNotExist extends PinException {

	private static final long serialVersionUID = 4457830183795664432L;

	public DataModelFieldDoesNotExist(String dataModelName, String fieldName){
		super(String.format(ExceptionMessages.DATA_MODEL_FIELD_DOES_NOT_EXIST, fieldName, dataModelName));
	}

}
