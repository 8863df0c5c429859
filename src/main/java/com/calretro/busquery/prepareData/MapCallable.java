/*
 * Wraps one BusPositionQuery.fetchBusPositions call for a given name, language and stop list so it
 * can be submitted as a Callable or run directly through computeMap. Both paths make the same call
 * and cast the result to HashMap.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

class MapCallable implements Callable {
    final BusPositionQuery owner;
    String name;
    String language;
    ArrayList stops;
    public MapCallable(BusPositionQuery owner, String name,String language, ArrayList stops) {
    	this.owner = owner;
    	this.name = name;
    	this.language = language;
    	this.stops = stops;
    }
    @Override
    public Object call() {
    	
    	// The cast throws ClassCastException if a non-HashMap comes back, while a null result
    	// passes through as null.
    	HashMap m =(HashMap) owner.fetchBusPositions(name,language,stops);
    	return m;
    }
    
    public HashMap computeMap(){
    	HashMap m =(HashMap) owner.fetchBusPositions(name,language,stops);
    	return m;
    }  
}
