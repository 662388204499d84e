/*
 * Mutable boolean box: false until setTrue stores a value, read back through isTrue.
 */
package com.torrovo.nxj.bpm.engine.decision;

/**
 * Holds a boolean value.
 * 
 */

public class BooleanHolder {
	protected boolean value = false;
	
	public BooleanHolder() {		
	}
	
	public boolean isTrue() {
		return value;
	}
	
	public void setTrue(boolean new_value) {
		value = new_value;
	}
}
