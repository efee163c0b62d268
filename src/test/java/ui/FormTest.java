/*
 * Parses form markup into a MenuForm with events::add as the command sink, so running a link
 * records the strings it sends, in order. The tests cover tabs holding a table and a field, which
 * items are collected, a choice filling the focused field, inline scripts, and a form stacked on
 * an owner. The last test checks that releasing keys 21 and 22 clears the held state.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.App;
import app.download.MainCanvas;

import com.main.JZlaucher.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormTest {

	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty list.
	 */
	private final List<String> events = new ArrayList<>();
	private MainCanvas canvas;

	@Before
	public void setUp() {
		Robolectric.buildActivity(MainActivity.class).create();
		canvas = new MainCanvas(App.instance);
	}

	private MenuForm parse(String xml) {
		return (MenuForm) XmlWidget.parseWidget(UiPainter.toUtf8Stream(xml), canvas, events::add);
	}

	@Test
	public void buildsATabbedFormWithATableALinkAndAField() {
		MenuForm form = parse("<form nm='shop' msg='Tabs' lab='2'>"
				+ "<form nm='0'><tb><tr><td>Item</td><td><a cmd='r:0A000001'>Buy</a><i nm='q' val='1'>Qty</i></td></tr></tb></form>"
				+ "<form nm='1'><a cmd='r:0A000002'>Sell</a></form></form>");
		form.selectLabel("0");
		// In tab 0, child 0 is the table; its first row holds the text cell and the cell with the
		// link and the field.
		Row row = (Row) ((Table) form.getChild(0)).getChild(0);
		assertEquals("Item", ((Cell) row.getChild(0)).getChild(0).getText());
		((MenuElement) ((Cell) row.getChild(1)).getChild(0)).execute();
		form.selectLabel("1");
		((MenuElement) form.getChild(0)).execute();
		// The Buy link shares its cell with field q, and its command gains ":q=1" from the field's
		// name and value. Sell, alone in tab 1, is sent as written.
		assertEquals(Arrays.asList("r:0A000001:q=1", "r:0A000002"), events);
	}

	@Test
	public void collectsItemsInOrderAndAChoiceFillsTheFocusedField() {
		MenuForm form = parse("<form><i nm='c'/>Pick one<x><a cmd='r:1'>skipped</a></x>"
				+ "<tb hide='y'><tr><td><a cmd='r:2'>hidden</a></td></tr></tb><a>note</a><a cmd='m:list'>Open</a>"
				+ "<form nm='list'><a cmd='s:7'>Seven</a></form></form>");
		Vector items = XmlContainer.collectItems(form, null);
		// Only the field c and the Open link count: the link inside <x>, the hidden table and the
		// cmd-less "note" are not collected.
		assertEquals(2, items.size());
		assertEquals("Pick one", form.getChild(1).getText());
		InputField field = (InputField) items.elementAt(0);
		form.setFocus(field);
		((MenuElement) items.elementAt(1)).execute();
		((MenuElement) form.getNext().getChild(0)).execute();
		assertNull(form.getNext());
		assertEquals("Seven", field.label);
		assertEquals("7", field.value);
	}

	@Test
	public void aLinkRunsTheScriptFunctionItNames() {
		MenuForm form = parse("<form><s>buy() { setOpe(false); send('r:0A000002'); }</s><a cmd='r:0A000001' oc='buy'>Buy</a></form>");
		// Pausing is cleared first, so the true result below can only come from the script's
		// setOpe(false).
		BaseGameCanvas.setPaused(false);
		((MenuElement) form.getChild(0)).execute();
		assertEquals(Arrays.asList("r:0A000001", "r:0A000002"), events);
		assertTrue(BaseGameCanvas.isPaused());
	}

	@Test
	public void scriptsQuoteTextReadVariablesAndStopAtAnUnknownName() {
		MenuForm form = parse("<form><s><![CDATA[q() { send('a}b, (c)'); }]]></s>"
				+ "<a cmd='r:1' oc='q ; send( cmd ); nope; send(late)'>Go</a></form>");
		((MenuElement) form.getChild(0)).execute();
		// The link's own cmd is sent first, then q sends the quoted text with its brace, comma and
		// parentheses intact. send(cmd) reads the link's cmd, "r:1", and the unknown name "nope"
		// stops the script, so send(late) never runs.
		assertEquals(Arrays.asList("r:1", "a}b, (c)", "r:1"), events);
	}

	@Test
	public void aFormGivenAFormAsOwnerIsStackedOnIt() {
		MenuForm owner = parse("<form><a>under</a></form>");
		MenuForm form = parse("<form><a>over</a></form>");
		form.setOwner(owner);
		assertSame(form, owner.getTopForm());
		assertSame(owner, form.getParent());
	}

	@Test
	public void keys21And22AreLetGoOnRelease() {
		canvas.keyPressed(21);
		canvas.keyPressed(22);
		canvas.keyReleased(21);
		canvas.keyReleased(22);
		// After both keys are pressed and released, no held-key bits remain and no action is held.
		assertEquals(0, canvas.heldKeys);
		assertFalse(canvas.actionHeld);
	}
}
