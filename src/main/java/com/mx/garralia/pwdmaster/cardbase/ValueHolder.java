/*
 * Mutable box around one int, read and written through the public field.
 */
package com.mx.garralia.pwdmaster.cardbase;

public class ValueHolder {
	public int value;
	
	public ValueHolder(int value) {
		this.value = value;
	}
}
