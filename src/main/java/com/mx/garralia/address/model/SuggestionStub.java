/*
 * Class with no fields or behaviour; its public constructor takes no arguments and does nothing.
 */
package com.mx.garralia.address.model;

public class SuggestionStub {
    
    public SuggestionStub (){
    }
}
