package app.recordstore;

/**
 * The record store does not exist.
 * 
 */
public final class RecordStoreNotFoundException extends RecordStoreException {
	
}
