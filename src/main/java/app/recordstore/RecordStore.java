/*
 * Stores byte-array records in an Android SharedPreferences file named after the store. open gets
 * the file from App.instance's activity, checks or creates the "records" count and registers the
 * store as the file's change listener. Each record's bytes are packed into longs by packBytes and
 * written by writeRecord under the key of its number and the keys number_1, number_2 and so on;
 * readFirstRecord reads them back through unpackBytes. Records are numbered from 1. Every write
 * goes into one shared editor and stays pending until commit() is called.
 */
package app.recordstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.core.App;

import java.util.Hashtable;
import java.util.Vector;

/**
 * RMS record store implemented via Android shared preferences.
 */
public final class RecordStore implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	private static final int OPEN = 0;

	private static int state = OPEN;
	
	/**
	 * Maps a store name to the store most recently opened under it; open creates the table on
	 * first use and delete removes the entry.
	 */
	private static Hashtable openStores = null;
	private String name;
	private int version;
	private Vector listeners;
	
	/**
	 * Every put goes through this one editor and stays pending until commit(), while reads through
	 * prefs see only committed values, so getNumRecords reports the stored count, not pending
	 * adds.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Cached copy of the "records" key; getNumRecords overwrites it from the stored value.
	 */
	private int recordCount;
	
	/**
	 * Open a preference file. If file not exists, conditionnaly create it.
	 * @throws RecordStoreNotFoundException
	 */
	public static RecordStore open(final String name, boolean create) throws RecordStoreNotFoundException {
		Log.v("RecordStore","openRecordStore("+name+","+create+")");

		if(openStores==null){openStores = new Hashtable();}
		
		final RecordStore store;
		
		if (state == OPEN) {
			store = new RecordStore();
			Log.v("RecordStore","midlet: "+App.instance);
			// App.instance and its activity must be set before any store is opened.
			store.prefs = App.instance.getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
			store.editor = store.prefs.edit();
			Log.v("RecordStore","preference: "+store.prefs);
			Log.v("RecordStore","Record meta data exists: "+store.prefs.contains("records"));
			Log.v("RecordStore","records: "+store.prefs.getInt("records",-1));
			// Without create, a missing "records" key means the store does not exist.
			if(!store.prefs.contains("records") && !create)
				throw new RecordStoreNotFoundException();

			// create meta data
			if(!store.prefs.contains("records")){
				Log.v("RecordStore","create record meta data...");
				try {
					// Puts the count 0 into the editor; it reaches the file only once commit()
					// runs.
					store.saveRecordCount();
				} catch (Exception e) {
					Log.e("RecordStore","Create record meta data failed!",e);
				}
			}
			Log.v("RecordStore","new records: "+store.prefs.getInt("records",-1));
			// get stat
			if (state == OPEN && store.prefs != null) {
				try {
					store.recordCount=store.getNumRecords();
					int version;
					if (state == OPEN) {
						if (store.prefs == null) {
							throw new RecordStoreNotOpenException();
						}
						// A store without a "version" key starts at version 0.
						version = store.prefs.getInt("version", -1);
						if(version==-1){
							version=0;
							store.editor.putInt("version", version);
						}
					} else {
						version = -1;
					}
					store.version = version;
				} catch (Exception e) {
				}
			}
			store.name = name;
			// From here on each change to a key of this file bumps version; see
			// onSharedPreferenceChanged.
			store.prefs.registerOnSharedPreferenceChangeListener(store);
			openStores.put(name, store);
		} else {
			store = null;
		}

		return store;
	}
	/**
	 * Write this data as the record at idx.
	 */
	private void writeRecord(final int idx, final byte[] data)
	{
		if(data==null||prefs==null)
			return;
		// The top 16 bits of the old first long give the old byte length, and so how many longs
		// the old record used.
		long v=prefs.getLong(idx+"", 0);
		int plen;
		if(v!=0)
			plen=(int)(((((v>>48)&0xFFFFL)+2+7)/8));
		else
			plen=0;
		long[] plongs=packBytes(data);
		editor.putLong(idx+"",plongs[0]);
		if(plongs.length>1)
			for(int i=1;i<plongs.length;i++){
				editor.putLong(idx+"_"+i, plongs[i]);
			}
		// Removes keys left over from a longer old record: old 20 bytes used (20+2+7)/8 = 3 longs
		// and new 10 bytes use 2, so idx_2 is removed. A missing old record reads as 0 and removes
		// nothing.
		if(plen>plongs.length)
			for(int i=plongs.length;i<plen;i++){
				editor.remove(idx+"_"+i);
			}
	}
	/**
	 * Delete a shared preference file.
	 * @throws RecordStoreNotFoundException
	 */
	public static void delete(final String name) throws RecordStoreNotFoundException {
		if (state == OPEN) {
			// Opens without create, so deleting a store that was never created throws
			// RecordStoreNotFoundException.
			RecordStore store = open(name, false);
			if (store != null) {
				// Clears every key, metadata included, and commits at once.
				store.editor.clear().commit();
				openStores.remove(name);
			}
		}
	}
	
	private static final byte[] unpackBytes(long[] value) {
		int ne;
		byte[] d=null;
		int plen=0;
		if(value!=null&&value.length>0){
			ne = 6;
			long v=value[0];
			// Masking after the arithmetic shift drops sign extension when the length is 32768 or
			// more.
			int len=(int)((v>>48)&0xFFFFL);
			d = new byte[len];
			for(int i=0;i<(len>ne?ne:len);i++){
				d[i]=(byte)((v>>((int)((ne-1L-i)*8)))&0xFF);
			}
			plen=value.length;
			if(plen>1)
				for(int i=ne;i<len;i++){
					// Mirrors packBytes: byte 6 is the top byte of long 1 (shift 56), and byte 9
					// sits in long 1 at shift 32.
					d[i]=(byte)((value[(i-ne)/8+1]>>((int)((8-1L-((i-ne)%8))*8)))&0xFF);
				}
		}
		return d;
	}
	
	/**
	 * The first long holds the byte length in its top 16 bits, then up to 6 bytes, highest first.
	 * Each later long holds 8 bytes. 10 bytes need (10+2+7)/8 = 2 longs: 6 bytes in the first and
	 * 4 in the second. Null data gives null; empty data gives one long of 0.
	 */
	private static final long[] packBytes(byte[] data) {
		long[] d=null;
		int plen;
		int ne, len;
		if(data!=null){
			len=data.length;
			plen=(len+2+7)/8;
			d = new long[plen];
			ne = 6;
			// Only the low 16 bits of the length are kept, so lengths above 65535 wrap.
			long v=(len&0xFFFFL)<<48;
			for(int i=0;i<(len>ne?ne:len);i++){
				v|=((data[i]&0xFFL)<<((int)((ne-1L-i)*8)));
			}
			d[0]=v;
			plen=d.length;
			if(plen>1)
				for(int i=ne;i<len;i++){
					d[(i-ne)/8+1]|=(data[i]&0xFFL)<<((int)((8-1L-((i-ne)%8))*8));
				}
		}
		return d;
	}
	
	private void saveRecordCount() throws RecordStoreNotOpenException{
		if(state==OPEN){
			if (prefs == null) {
				throw new RecordStoreNotOpenException();
			}else editor.putInt("records",recordCount);
		}
	}
	
	/**
	 * Add a new record.
	 * 
	 * @throws RecordStoreNotOpenException
	 */
	public final int addRecord(byte[] data, final int len) throws RecordStoreNotOpenException{
		// Null data leaves -1.
		int index=-1;
		if(state==OPEN){
			if (prefs == null) {
				throw new RecordStoreNotOpenException();
			}
			if(data!=null){
				if(state==OPEN){
					// The new record goes at the count plus one: with 0 records it is written
					// under key "1".
					index=recordCount;
					if (prefs == null) {
						throw new RecordStoreNotOpenException();
					}else index++;
				}
				byte[] content=new byte[len];
				// Copies the first len bytes; a len longer than data makes arraycopy throw.
				System.arraycopy(data, 0, content, 0, len);
				writeRecord(index, content);
				recordCount++;
				saveRecordCount();
				if(listeners!=null&&listeners.size()>0){
					for(int i=0;i<listeners.size();i++){
						listeners.elementAt(i);
					}
				}
				// Returns the new count, which equals the number the record was written under.
				index=recordCount;
			}
		}
		return index;
	}

	public final void commit(){
		if(state==OPEN){
			// Writes all pending puts, records, count, version and lastModified alike, to the
			// file.
			editor.commit();
		}
	}

	public final void replaceFirstRecord(byte[] data) throws RecordNotFoundException, RecordStoreNotOpenException{
		if(state==OPEN){
			if (prefs == null) {
				throw new RecordStoreNotOpenException();
			}
			int index=getNumRecords();
			if(index<=0){
				throw new RecordNotFoundException();
			}
			// Overwrites record 1 in place; writeRecord drops surplus keys if the new data is
			// shorter, and null data writes nothing.
			writeRecord(1, data);
			if(listeners!=null&&listeners.size()>0){
				for(int i=0;i<listeners.size();i++){
					listeners.elementAt(i);
				}
			}
		}
	}

	public final int getNumRecords() throws RecordStoreNotOpenException{
		int count=-1;
		if(state==OPEN){
			if (prefs == null) {
				throw new RecordStoreNotOpenException();
			}
			// A missing key reads as -1; the count is then reset to 0 and put in the editor.
			recordCount=prefs.getInt("records", -1);
			if(recordCount==-1){
				recordCount=0;
				saveRecordCount();
			}
			count=recordCount;
		}
		return count;
	}

	public final byte[] readFirstRecord() throws RecordNotFoundException, RecordStoreNotOpenException{
		if(state==OPEN){
			if (prefs == null) {
				throw new RecordStoreNotOpenException();
			}
			int index=getNumRecords();
			if(index<=0){
				throw new RecordNotFoundException();
			}
			// A missing key reads 0, so a never-written record returns null; empty data also packs
			// to 0 and reads back as null.
			long firstLong=prefs.getLong(1+"", 0);
			if(firstLong!=0){
				// A length of 10 gives (10+2+7)/8 = 2 longs, read from "1" and "1_1".
				int plen=(int)(((((firstLong>>48)&0xFFFFL)+2+7)/8));
				long[] plongs=new long[plen];
				plongs[0]=firstLong;
				if(plongs.length>1)
					for(int i=1;i<plen;i++){
						plongs[i]=prefs.getLong(1+"_"+i, 0);
					}
				return unpackBytes(plongs);
			}
		}
		return null;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if(state==OPEN){
			// Each other changed key, reported after a commit, puts a new timestamp and bumps
			// version in the editor; those puts wait for the next commit(). Skipping lastModified
			// and version keeps committing them from bumping the version again.
			if(!"lastModified".equals(key)&&!"version".equals(key)){
				editor.putLong("lastModified", System.currentTimeMillis());
				version++;
				editor.putInt("version", version);
			}
		}
	}
	
}
