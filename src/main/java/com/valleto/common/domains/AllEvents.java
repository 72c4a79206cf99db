/*
 * Empty base type that Event extends; it adds no fields or methods.
 */
package com.valleto.common.domains;

public class AllEvents {
}
