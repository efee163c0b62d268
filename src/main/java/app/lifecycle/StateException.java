package app.lifecycle;

/**
 * Application state exception.
 * 
 */
public final class StateException extends Exception {
	
}
