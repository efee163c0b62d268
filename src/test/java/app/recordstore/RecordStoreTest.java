/*
 * Checks that the record store keeps committed records across opens, deletes a store, and numbers
 * records in the order they are added.
 */
package app.recordstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.main.JZlaucher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

	/**
	 * The test passes only if the last open throws: opening without create fails once the store is
	 * deleted.
	 */
	@Test(expected = RecordStoreNotFoundException.class)
	public void keepsARecordAcrossOpensUntilDeleted() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		RecordStore store = RecordStore.open("settings", true);
		store.addRecord(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 9);
		store.commit();
		// A fresh open without create reads back the committed bytes.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, RecordStore.open("settings", false).readFirstRecord());
		RecordStore.delete("settings");
		RecordStore.open("settings", false);
	}

	@Test
	public void keepsEveryRecordAddedBeforeACommitAndAnEmptyFirstRecord() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		RecordStore store = RecordStore.open("two", true);
		// Record ids start at 1 and grow by one per added record.
		assertEquals(1, store.addRecord(new byte[] { 1 }, 1));
		assertEquals(2, store.addRecord(new byte[] { 2 }, 1));
		store.commit();
		store = RecordStore.open("two", false);
		assertEquals(2, store.getNumRecords());
		assertArrayEquals(new byte[] { 1 }, store.readFirstRecord());

		store.replaceFirstRecord(new byte[0]);
		store.commit();
		// After committing an empty first record, reading it back gives null, not an empty array.
		assertNull(RecordStore.open("two", false).readFirstRecord());
	}
}
