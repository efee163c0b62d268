package app.recordstore;

/**
 * No room for the record in the storage.
 * 
 */
public final class RecordStoreFullException extends RecordStoreException {
	
}
