package app.recordstore;

/**
 * Cannot find the record.
 * 
 */
public final class RecordNotFoundException extends RecordStoreException {
	
}
