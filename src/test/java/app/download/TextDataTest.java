/*
 * Checks, on a 640 by 360 landscape mdpi screen, that the game's texts, command table, chat tabs
 * and forms load with every entry the code reads. The activity, canvas and static screen size are
 * set up first, then the texts, the text tables and the chat, and each table is checked for length
 * and blank entries. Finally the XML forms are parsed the way their callers parse them, including
 * the left menus with their `$id` placeholder filled in.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.App;

import com.main.JZlaucher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ui.UiPainter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class TextDataTest {

	/** The chineseText ranges the code reads (0..7 are the chat channel prefixes). */
	private static final int[][] READ = { { 0, 14 }, { 95, 118 }, { 209, 226 }, { 303, 330 }, { 332, 337 }, { 341, 347 } };

	@Test
	public void textsAndFormsLoadWithEveryEntryTheCodeReads() {
		// The activity is created first because the canvas is built from `App.instance`.
		Robolectric.buildActivity(MainActivity.class).create();
		MainCanvas canvas = new MainCanvas(App.instance);
		// The static screen size is copied from the canvas before any loader runs.
		MainCanvas.screenWidth = canvas.getWidth();
		MainCanvas.screenHeight = canvas.getHeight();
		GameResources.loadTexts();
		GameResources.initTextTables();
		ChatManager.initChat();

		assertEquals(348, GameResources.chineseText.length);
		// Each range is inclusive at both ends, so `{ 0, 14 }` checks 15 entries, and an entry
		// that trims to empty counts as missing.
		for (int[] range : READ) {
			for (int i = range[0]; i <= range[1]; i++) {
				assertNotNull("chineseText " + i, GameResources.chineseText[i]);
				assertFalse("chineseText " + i, GameResources.chineseText[i].trim().isEmpty());
			}
		}
		// Commands 50..79 read row id - 50; column 1 is the UI id their shortcut draws.
		assertEquals(30, GameResources.functionTable.length);
		for (String[] row : GameResources.functionTable) {
			int id = Integer.parseInt(row[1]);
			// `parseInt` fails the test on a non-numeric column 1, and the row's own name, column
			// 0, labels a failure.
			assertTrue(row[0], id >= 0 && id < 840 && row[3] != null);
		}
		// One tab per channel: the unread marks index labelVisible by slot 0..7.
		assertEquals(8, ChatManager.chatForm.labelVisible.length);
		// Both horn images must be loaded.
		assertNotNull(ChatManager.hornImages[0]);
		assertNotNull(ChatManager.hornImages[1]);

		// The forms, read the way their callers read them.
		for (String page : new String[] { "exitMin", "allshop", "world", "searchWorld" }) {
			// Each page must parse to a non-null form.
			assertNotNull(page, canvas.createForm(MainCanvas.loadResourceStream("/xml/" + page + ".xml")));
		}
		for (int i = 1; i <= 5; i++) {
			// The `$id` placeholder is replaced with a sample id before parsing, as the menu's
			// callers do.
			String menu = UiPainter.replaceAll(GameResources.readTextFile("/xml/leftMenu" + i + ".xml"), "$id", "1234");
			assertNotNull("leftMenu" + i, canvas.createForm(UiPainter.toUtf8Stream(menu)));
		}
		// The death page is shown on the canvas, and then its "death" widget must be found.
		canvas.showPage("/xml/deathatn.xml");
		assertNotNull(canvas.findWidgetOrSelf("death"));
	}
}
