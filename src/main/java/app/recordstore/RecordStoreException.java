package app.recordstore;

/**
 * Generic record store exceptions.
 * 
 */
public class RecordStoreException extends Exception {
	
}
