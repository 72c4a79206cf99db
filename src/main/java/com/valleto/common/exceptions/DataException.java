/*
 * Unchecked exception from a message or a wrapped exception, so callers need not declare it.
 */
package com.valleto.common.exceptions;

public class DataException extends RuntimeException {

	public DataException(Exception ex){
		super(ex);
	}
	
	public DataException(String cause){
        super(cause);
    }
	
}
