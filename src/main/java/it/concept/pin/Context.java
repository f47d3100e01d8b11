/*
 * Empty marker interface; PinManager passes its instance through each conversion into adapter
 * constructors and proxy creation.
 */
package it.concept.pin;

public interface Context {
}
