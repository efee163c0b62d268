package app.recordstore;

/**
 * The record store is not open.
 * 
 */
public final class RecordStoreNotOpenException extends RecordStoreException {
	
}
