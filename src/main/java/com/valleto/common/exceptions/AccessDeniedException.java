/*
 * Checked exception for refused access, with no message or cause constructors.
 */
package com.valleto.common.exceptions;

public class AccessDeniedException extends Exception{

	private static final long serialVersionUID = 1L;

}
