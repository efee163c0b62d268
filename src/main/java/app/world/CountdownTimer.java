/*
 * Keeps a shared list of countdowns and draws them as stacked rows. Each timer stores its wrapped
 * text and an absolute end time in milliseconds. drawTimers first refreshes each timer's whole
 * seconds left against GameResources.now(), then draws hours:minutes:seconds in rows 45 pixels
 * apart. The constructor wraps text to the slotWidth current at that moment, so updateSlotWidth
 * has to run before timers are made.
 */
package app.world;

import app.download.GameResources;
import app.download.MainCanvas;
import app.ui.Graphics;
import java.util.Vector;
import ui.Config;
import ui.UiPainter;
import ui.XmlWidget;

public final class CountdownTimer {
	public static Vector timers = new Vector();
	public static int slotWidth = 70;
	public byte type = 0;
	String text;
	String[] lines;
	long startTime;
	int remaining;
	long endTime;
	public boolean expired;

	public CountdownTimer(byte type, String text, long startTime, int seconds) {
		this.type = type;
		this.text = text;
		this.lines = XmlWidget.wrapText(this.text, slotWidth, Config.font);
		this.startTime = startTime;
		this.remaining = seconds;
		// The seconds are multiplied in int before widening, so 90 seconds ends 90000 ms after
		// startTime.
		this.endTime = this.startTime + (long) (this.remaining * 1000);
		this.expired = false;
	}

	public static void updateSlotWidth() {
		// A third of the screen width, clamped to 60..100: a 240-pixel screen gives 80 and a
		// 480-pixel screen gives 100.
		slotWidth = MainCanvas.screenWidth / 3;
		if (slotWidth > 100) {
			slotWidth = 100;
		}

		if (slotWidth < 60) {
			slotWidth = 60;
		}

	}

	public static void drawTimers(Graphics gc, int startX, int startY) {
		int i;
		CountdownTimer timer;
		for (i = 0; i < timers.size(); ++i) {
			timer = (CountdownTimer) timers.elementAt(i);
			int left = (int) (timer.endTime - GameResources.now());
			// Once time is up the timer is flagged and an action is sent, and remaining keeps its
			// last value for drawing.
			if (left <= 0) {
				timer.expired = true;
				MainCanvas.socket.sendAction(16777264, null);
			} else {
				timer.remaining = left / 1000;
			}
		}

		for (int index = 0; index < timers.size(); ++index) {
			timer = (CountdownTimer) timers.elementAt(index);
			// For example, remaining 3725 gives 1, 2 and 5, drawn as 1:2:5 with no zero padding.
			byte hours = (byte) (timer.remaining / 3600);
			byte minutes = (byte) (timer.remaining % 3600 / 60);
			byte seconds = (byte) (timer.remaining % 3600 % 60);
			// i is reused here as the y coordinate of this timer's row.
			i = startY + index * 45;
			byte rowHeight = Config.lineHeight;
			if (MainCanvas.jadVersion == 2) {
				// (slotWidth + 1) / 2 centres the image horizontally within the slot.
				gc.drawImage(UiPainter.chestImage, (slotWidth + 1) / 2 + startX, i - rowHeight + 15, 17);
				gc.setColor(16711680);
				gc.drawString(
						new StringBuilder(String.valueOf(hours)).append(":").append(minutes).append(":").append(seconds)
								.toString(),
						(slotWidth >> 1) + startX, i + 20, 17);
			} else {
				UiPainter.drawTiledRow(gc, startX, i, slotWidth, rowHeight, 2013265664, -1426063616, 1);
				gc.setColor(16711680);
				String timeText = new StringBuilder(String.valueOf(GameResources.chineseText[317])).append(hours)
						.append(":").append(minutes).append(":").append(seconds).toString();
				gc.drawString(timeText, (slotWidth >> 1) + startX, i, 17);
			}
		}

	}

	public static void clearTimers() {
		timers.removeAllElements();
	}
}
