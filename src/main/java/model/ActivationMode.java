/*
 * There is a single constant, so the ordinal passed on is always 0.
 */
package model;

/** Licence server the licensing library works with; its ordinal is sent to the library. */
public enum ActivationMode
{
	OLS_SERVER_UC41_PRODUCTION
}
