/*
 * Checked exception with no state of its own, declared by suggestion providers.
 */
package com.mx.garralia.address.error;

public class SuggestionException extends Exception {
}
