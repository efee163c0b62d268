package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ui.InputField;
import ui.MenuForm;
import ui.UiPainter;
import ui.XmlContainer;
import ui.XmlWidget;

import org.kxml2.io.KXmlParser;

/**
 * Chat through MainActivity and the server stand-in: the rules of a line (a tag skipped on the HUD
 * only when it closes, the row's XML escaped), the reply to the resident player's whisper, the up
 * key in the chat form, and the "Chat:" option kept over a restart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

	@Test
	public void aLineKeepsWhatIsNoTagAndTheReplyReachesTheWhisperer() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			synchronized (run.canvas) {
				run.canvas.sendInputChoice("chat:6:t=a<b>c & d<e");
			}
			run.waitFor("the line", () -> ChatManager.history[6 * 20] != null);
			assertTrue(ChatManager.messages.toString().contains("ac & d" + ChatManager.TYPED_LT + "e"));
			assertEquals("a<b>c & d<e", rowText(ChatManager.history[6 * 20]).split(": ", 2)[1]);
			synchronized (run.canvas) {
				// the name of the row's text field, said as a line
				run.canvas.sendInputChoice("chat:6:t=$text");
			}
			run.waitFor("the line of a field's name", () -> rowText(ChatManager.history[6 * 20]).endsWith(": $text"));

			run.waitFor("the resident's whisper", () -> ChatManager.lastSenderId != -1L);
			synchronized (run.canvas) {
				// the private tab's "Trả lời"
				run.canvas.sendInputChoice("wsp:t=hẹn 10:30");
			}
			run.waitFor("his answer", () -> rowText(ChatManager.history[0]).contains("\"hẹn 10:30\""));
		}
	}

	@Test
	public void upFromTheLinksUnderTheFieldReachesTheField() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			run.press(KeyEvent.KEYCODE_BACK); // opens the chat form
			run.waitFor("the chat form", () -> GameTest.isTop(run.canvas, "chat"));
			synchronized (run.canvas) {
				run.canvas.sendInputChoice("chat:6:t=xin chao");
			}
			MenuForm form = run.canvas.getTopMenu();
			// the line's name link comes first, above the field, "Xóa hết" and "Gửi"
			run.waitFor("the line in the form", () -> {
				synchronized (run.canvas) {
					return XmlContainer.collectItems(form, null).size() == 4;
				}
			});
			synchronized (run.canvas) {
				form.setFocus((XmlWidget) XmlContainer.collectItems(form, null).elementAt(3)); // "Gửi"
			}
			run.press(KeyEvent.KEYCODE_DPAD_UP);
			assertEquals("Xóa hết", form.getFocused().getText());
			run.press(KeyEvent.KEYCODE_DPAD_UP);
			assertTrue(form.getFocused() instanceof InputField);
		}
	}

	@Test
	public void theChatOptionHoldsAfterARestart() throws Exception {
		try (GameRun run = new GameRun()) {
			run.inWorld();
			synchronized (run.canvas) {
				// "Chat: 3 dòng" steps to "Chat: 5 dòng"
				run.canvas.sendInputChoice("set:5");
				MainCanvas.addChatMessage("trước", 5);
			}
			assertEquals(5, ChatManager.visibleLinesLarge);
		}
		try (GameRun run = new GameRun()) {
			run.inWorld();
			assertEquals(5, ChatManager.visibleLinesLarge);
			assertFalse(ChatManager.messages.toString().contains("trước")); // the HUD starts empty
		}
	}

	/** The text of a chat row as the game's XML parser reads it. */
	private static String rowText(String row) {
		StringBuilder text = new StringBuilder();
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(UiPainter.toUtf8Stream(row), "UTF-8");
			while (parser.next() != KXmlParser.END_DOCUMENT) {
				if (parser.getEventType() == KXmlParser.TEXT) {
					text.append(parser.getText());
				}
			}
		} catch (Exception e) {
			throw new AssertionError(row, e);
		}
		return text.toString();
	}
}
