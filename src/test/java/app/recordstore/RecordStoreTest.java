package app.recordstore;

import static org.junit.Assert.assertArrayEquals;

import com.main.JZlaucher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

	@Test(expected = RecordStoreNotFoundException.class)
	public void keepsARecordAcrossOpensUntilDeleted() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		RecordStore store = RecordStore.open("settings", true);
		store.addRecord(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 9);
		store.commit();
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, RecordStore.open("settings", false).readFirstRecord());
		RecordStore.delete("settings");
		RecordStore.open("settings", false);
	}
}
