/*
 * Checks the actor data tables and the drawing built on them. Every player look and built-in npc
 * look must have an in-sheet tile for each frame of each action and facing, and every monster
 * group below 94 must have whole sort and motion lists. Groups loaded from a server definition
 * must keep their own tiles, frames and motions apart. Monsters sharing one npc row must get the
 * same idle animation without the row being changed. The frame cache must serve a cached frame
 * only to its own group and look. Tests that change the shared static tables restore them in
 * `finally`.
 */
package app.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.core.App;
import app.download.ChatOptions;
import app.download.GameResources;
import app.download.MainCanvas;
import app.ui.Image;

import com.main.JZlaucher.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class ActorDataTest {

	/** Actions 0..55 are set by the code; each has three facing columns. */
	private static final int ACTIONS = 56;

	@Test
	public void actorTablesCoverEveryLookActionAndFacing() {
		Robolectric.buildActivity(MainActivity.class).create();
		new MainCanvas(App.instance);
		// The tables are loaded first, then the lists, then the sprites.
		Actor.loadTables();
		Actor.loadLists();
		Actor.loadSprites();

		assertEquals(15, Actor.spriteSheets.length);
		for (Image sheet : Actor.spriteSheets) {
			assertNotNull(sheet);
		}
		assertNotNull(Actor.defaultSprite);

		// Players (body codes 000..003) and the npcData rows Monster picks (0..22).
		List<short[]> looks = new ArrayList<>();
		// The four player looks differ only in their body code, 000 to 003.
		for (String codes : new String[] { "000000000000", "001000000000", "002000000000", "003000000000" }) {
			looks.add(GameResources.parseCodes(codes));
		}
		assertTrue(Actor.npcData.length >= 23);
		looks.addAll(Arrays.asList(Actor.npcData));
		assertTrue(Actor.sortTable.length >= ACTIONS);
		for (short[] look : looks) {
			// The standing frame, which drawIcon and the name placement measure, shows something.
			assertTrue(Actor.spriteHeight(Actor.motionData[Actor.sortTable[0][1]][0], look) > 0);
			for (int action = 0; action < ACTIONS; action++) {
				for (int dir = 0; dir < 3; dir++) {
					// Each action's three facings name a motion, and every frame in it must place
					// each shown part inside its sheet.
					for (short frame : Actor.motionData[Actor.sortTable[action][dir]]) {
						assertPlayerFrame(frame, look);
					}
				}
			}
		}

		// Monster and pet groups below 94: entry action * 3 + facing, drawn from m.png.
		assertTrue(Actor.sortLists.size() >= 94);
		for (short group = 0; group < 94; group++) {
			short[] motions = (short[]) Actor.sortLists.elementAt(group);
			// A group's sort list holds one motion per action and facing, 56 times 3 entries, and
			// its first motion has at least two frames.
			assertTrue(motions.length >= ACTIONS * 3);
			assertTrue(((short[]) Actor.motionListFor(group).elementAt(motions[0])).length >= 2);
			for (short motion : motions) {
				for (short frame : (short[]) Actor.motionListFor(group).elementAt(motion)) {
					assertMonsterFrame(frame, group);
				}
			}
		}
	}

	@Test
	public void aSecondServerGroupDrawsFromItsOwnMotionsFramesAndTiles() throws Exception {
		// The built-in lists are set aside and replaced by 94 empty entries, so the loaded groups
		// are numbered from 94 on.
		Vector builtIn = Actor.sortLists;
		Actor.sortLists = new Vector();
		while (Actor.sortLists.size() < 94) { // the built-in groups
			Actor.sortLists.addElement(new short[0]);
		}
		try {
			for (short group = 0; group < 2; group++) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// two tiles, one frame of tile 1, one motion of frame 0, one group of motion 0
				out.writeInt(2);
				for (int tile = 0; tile < 2; tile++) {
					// Tile x is `group * 10 + tile` and y is 0, and `0x0101` makes it 1 by 1.
					out.writeShort(group * 10 + tile);
					out.writeShort(0);
					out.writeShort(0x0101);
				}
				out.writeInt(1);
				out.writeInt(1);
				// The part word keeps its tile index above bit 6, so `1 << 6` selects tile 1.
				out.writeShort(1 << 6);
				out.writeShort(0);
				out.writeShort(0);
				// Two lists of one entry each, holding motion 0, then sort entry 0.
				for (int list = 0; list < 2; list++) {
					out.writeInt(1);
					out.writeInt(1);
					out.writeShort(0);
				}
				// The sprite sheet follows the tables as a 1 by 1 PNG.
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
				Monster.loadDefinition(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), (short) (200 + group));
			}
			// The registry maps definition 201, the second group, to its group number.
			short group = Short.parseShort((String) Monster.registry.get("201"));
			short motion = ((short[]) Actor.sortLists.elementAt(group))[0];
			short frame = ((short[]) Actor.motionListFor(group).elementAt(motion))[0];
			short tile = (short) (((short[]) Actor.frameListsB.elementAt(frame))[0] >> 6);
			// Following the second group's sort entry, motion, frame and tile must reach its own
			// tile 1, whose x is `1 * 10 + 1 = 11`, not the first group's tile.
			assertEquals(11, ((short[]) Actor.tileListsB.elementAt(tile))[0]);
		} finally {
			Actor.sortLists = builtIn;
			forgetServerGroups();
		}
	}

	@Test
	public void monstersOfOneNpcLookTakeTheSameIdleAnimation() {
		Robolectric.buildActivity(MainActivity.class).create();
		new MainCanvas(App.instance);
		Actor.loadLists();
		// The row and the jadVersion are saved because both are shared statics restored in
		// `finally`.
		short look = Actor.npcData[0][3];
		int version = MainCanvas.jadVersion;
		try {
			// Row 0, the elder's look 1001 on jadVersion 1, with a code of 55: animation 10.
			Actor.npcData[0][3] = 55;
			MainCanvas.jadVersion = 1;
			// Two monsters built from the same row must agree, so the first must not alter what
			// the second reads.
			for (int i = 0; i < 2; i++) {
				Monster elder = new Monster();
				elder.useBuiltInLook((short) 1001);
				assertEquals(10, elder.idleAnim);
				assertEquals(17, elder.lookCodes[3]);
			}
			// The row's code is still 55 after both builds.
			assertEquals(55, Actor.npcData[0][3]);
		} finally {
			Actor.npcData[0][3] = look;
			MainCanvas.jadVersion = version;
		}
	}

	/** With the HUD chat hidden, composed frames are cached; a cached one serves only its own look. */
	@Test
	public void theFrameCacheKeepsGroupsAndLooksApart() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		new MainCanvas(App.instance);
		Actor.loadTables();
		Actor.loadLists();
		Actor.loadSprites();
		byte[][][] equip = Actor.equipData;
		short[][] tiles = Actor.tileData;
		Image[] sheets = Actor.spriteSheets;
		boolean hidden = ChatOptions.hideChat;
		try {
			ChatOptions.hideChat = true;
			// A runtime group (0x0C001002) on a red sheet: one 16 x 16 tile, its icon under the same
			// frame number as group 0's icon, one motion and one sort entry.
			short frame = ((short[]) Actor.motionLists.elementAt(((short[]) Actor.sortLists.elementAt(0))[1]))[0];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// One tile at (0, 0), sized `0x1010`, that is 16 by 16.
			out.writeInt(1);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0x1010);
			// There are `frame + 1` frames, so the loaded group has a frame under the same number
			// as group 0's icon frame; each frame holds one part, tile 0, at offset (-8, -16).
			out.writeInt(frame + 1);
			for (int i = 0; i <= frame; i++) {
				out.writeInt(1);
				out.writeShort(0);
				out.writeShort(-8);
				out.writeShort(-16);
			}
			// One motion of two frames, both the icon frame.
			out.writeInt(1);
			out.writeInt(2);
			out.writeShort(frame);
			out.writeShort(frame);
			// One sort list of 63 entries, all motion 0, written as 126 zero bytes.
			out.writeInt(1);
			out.writeInt(63);
			out.write(new byte[126]);
			Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			red.eraseColor(Color.RED);
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
			Monster.loadDefinition(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), (short) 300);
			// The loaded group is the last in the sort lists.
			short group = (short) (Actor.sortLists.size() - 1);
			// Group 0's icon is drawn first, so a cache entry under that frame number already
			// exists when the new group draws.
			Actor.drawIcon(Image.createBlank(64, 64).toCanvas(), 0, 32, 10);
			Image icon = Image.createBlank(64, 64);
			// Red in the new group's icon shows that it drew from its own sheet, not from group
			// 0's cached frame.
			Actor.drawIcon(icon.toCanvas(), group, 32, 10);
			assertTrue(count(icon, Color.RED) > 0);

			// Two players whose codes run together alike, 1, 0, 51 and 10, 5, 1: the first wears a
			// body 16 px wide (code 1), the second one 8 px wide (code 10), from an opaque sheet.
			Actor.tileData = new short[][] { { 0, 0, 0x1020, 0x0820, 0, 0, 0x0820, 0x0820 } };
			// Only slot 1 and slot 10 have tiles; slot 1 uses tile 0.
			Actor.equipData = new byte[][][] { { { -1 }, { 0 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { 1 } } };
			Actor.spriteSheets = new Image[] { Image.createBlank(32, 32) };
			Actor.spriteSheets[0].getBitmap().eraseColor(Color.WHITE);
			Actor.drawSpriteSet(Image.createBlank(64, 64).toCanvas(), Actor.spriteSheets, 0, Actor.tileData, new short[] { 1, 0, 51, 1 }, 32, 40, false);
			Image other = Image.createBlank(64, 64);
			Actor.drawSpriteSet(other.toCanvas(), Actor.spriteSheets, 0, Actor.tileData, new short[] { 10, 5, 1, 1 }, 32, 40, false);
			// 8 by 32 is 256 white pixels: the second player gets the 8 px wide body, not the
			// first player's cached 16 px one.
			assertEquals(8 * 32, count(other, Color.WHITE));
		} finally {
			ChatOptions.hideChat = hidden;
			Actor.equipData = equip;
			Actor.tileData = tiles;
			Actor.spriteSheets = sheets;
			// Truncating back to 94 drops the loaded group.
			Actor.sortLists.setSize(94);
			forgetServerGroups();
		}
	}

	/** Drops the server groups a test loaded, as Monster.releaseRuntimeSprites does without its message. */
	private static void forgetServerGroups() {
		// Clearing these lets later tests start with no server groups.
		Monster.registry = null;
		Monster.spriteCache = null;
		Actor.tileListsB = null;
		Actor.frameListsB = null;
		Actor.motionListsB = null;
	}

	private static int count(Image image, int color) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.readPixels(pixels, image.getWidth(), image.getWidth(), image.getHeight());
		int count = 0;
		for (int pixel : pixels) {
			count += pixel == color ? 1 : 0;
		}
		return count;
	}

	/** Every part the look shows has a tile inside its role.pak sheet. */
	private static void assertPlayerFrame(int frame, short[] look) {
		short[] parts = Actor.frameData[frame];
		for (int k = 0; k < parts.length / 3; k++) {
			// The part index is the word's bits above 6, and a part of -1 marks an empty slot.
			int part = (short) (parts[k * 3] >> 6);
			// A negative code in the look's slot means that slot is not worn.
			if (part == -1 || look[Actor.egData[part][0]] < 0) {
				continue;
			}
			// The equipment table, indexed by slot, code and the part's column, gives the tile,
			// where -1 means the part is not drawn.
			int tile = Actor.equipData[Actor.egData[part][0]][look[Actor.egData[part][0]]][Actor.egData[part][1]];
			if (tile != -1) {
				// A negative sheet number falls back to sheet 0.
				Image sheet = Actor.spriteSheets[Math.max(0, Actor.spellData[part])];
				// Each tile takes four shorts, so tile n starts at `n * 4`.
				assertInside("frame " + frame + " part " + part, Actor.tileData[part], tile * 4, sheet);
			}
		}
	}

	private static void assertMonsterFrame(int frame, short group) {
		short[] parts = (short[]) Actor.frameLists.elementAt(frame);
		// The part list ends at its first -1 part.
		for (int k = 0; k < parts.length / 3 && parts[k * 3] >> 6 != -1; k++) {
			assertInside("group " + group + " frame " + frame, (short[]) Actor.tileLists.elementAt(parts[k * 3] >> 6), 0,
					Actor.defaultSprite);
		}
	}

	/** A tile is x, y, (width << 8 | height). */
	private static void assertInside(String where, short[] tiles, int at, Image sheet) {
		// The byte casts make `0x1010` 16 by 16; a byte of `0x80` or more turns negative and fails
		// the size check.
		int width = (byte) (tiles[at + 2] >> 8);
		int height = (byte) (tiles[at + 2] & 0xff);
		assertTrue(where, width > 0 && height > 0 && tiles[at] >= 0 && tiles[at + 1] >= 0
				&& tiles[at] + width <= sheet.getWidth() && tiles[at + 1] + height <= sheet.getHeight());
	}
}
