/*
 * Builds a scripted menu window from XML and runs it each frame. readAttributes reads the form's
 * size, position and behaviour attributes, then parses nested form, up, s and widget tags, and
 * ends by calling layout(posX, posY) to work out the inner content rectangle. update paints the
 * form through paintInto (background, tab strip, children, tooltip, soft keys, scrollbar) and then
 * its stacked form, runs the run script and fires the timeout. Forms are chained through
 * stackedForm; addChild links them, and the key, pointer and drag handlers walk to the end of the
 * chain and act on that form. Numbered nested forms become tab pages whose content loadTab copies
 * in.
 */
package ui;

import app.ui.Graphics;
import app.ui.Image;
import app.download.ChatManager;
import app.download.GameResources;
import app.download.MainCanvas;
import java.io.IOException;
import java.util.Vector;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;
import ui.script.FormScript;

/**
 * Content scrolls by moving scrollTop, the y at which the first child row is laid out. It equals
 * innerTop at the top of the content and becomes smaller as the user scrolls down, so innerTop -
 * scrollTop is the distance scrolled.
 */
public final class MenuForm extends XmlContainer implements Layoutable {

   /**
    * setActive resets this to zero.
    */
   public static int pageIndex;
   /**
    * Default right soft-key text, used when the form has no rkt attribute.
    */
   public static String backLabel = "V\u1ec1";
   /**
    * Default left soft-key text, used when the form has no lkt attribute.
    */
   public static String okLabel = "OK";
   /**
    * Left soft-key text shown instead of the others while an InputField has focus.
    */
   public static String confirmLabel = "OK";
   /**
    * Shared by all forms. While false, handlePointer ignores touches and paintInto does not call
    * handleKeys. readAttributes clears it for forms of type "sm".
    */
   private static boolean active = true;
   public static int minRows = 3;
   public static int titleHeight = 8;
   /**
    * Depends on Config.fontHeight being set when this class initialises.
    */
   public static int softkeyHeight = Config.fontHeight + 6;
   /**
    * Gap between the frame and the title or soft-key band in full-screen forms. Used by layout and
    * by the soft-key hit test.
    */
   public static int borderGap = 5;
   /**
    * Bottom spacing that layout takes from forms that are not full screen, in place of the
    * soft-key band.
    */
   public static int itemGap = 2;
   /**
    * Height of the bottom soft-key bar. It is copied from softkeyHeight once, when the class
    * initialises, so a later change to softkeyHeight does not move it.
    */
   public static int softkeyOffset = MenuForm.softkeyHeight;
   /**
    * Height of the tab strip. layout takes it from the content area when the form has tabs.
    */
   public static int labelHeight = Config.fontHeight + 4;
   public String leftKeyText;
   private FormScript script;
   /**
    * Set when an "up" tag is parsed. isOpened returns it.
    */
   private boolean hasUpTag;
   private String openScript;
   private String closeScript;
   public String rightKeyText;
   public String leftKeyScript;
   /**
    * Number of tab pages, from the "lab" attribute. A value above zero turns on the tab strip,
    * hiddenForms and the tab keys.
    */
   public int labelCount;
   /**
    * Tab caption from "labtxt". readAttributes prefixes labelKey to it.
    */
   public String labelText;
   /**
    * Index of the current tab. Tab pages are looked up by the name String.valueOf(index).
    */
   public int selectedIndex;
   /**
    * Index of the first tab drawn in the strip. Tabs before it are reached through the left arrow.
    */
   public int scrollOffset;
   /**
    * Last tab that fitted in the strip on the latest paint. Key, pointer and selectLabel handling
    * use it to decide when to shift scrollOffset.
    */
   public int lastVisibleIndex;
   /**
    * One short[4] {left, top, right, bottom} per tab drawn, rebuilt on every paint in order from
    * scrollOffset, so entry i belongs to tab scrollOffset + i.
    */
   Vector itemBounds;
   /**
    * X of the right tab arrow from the latest paint, used by hitLabelArrow.
    */
   int rightArrowX;
   /**
    * Tab page forms, that is the nested forms whose names are all digits. readAttributes moves
    * them out of childForms.
    */
   public Vector hiddenForms;
   /**
    * When the entry for a tab is true, its caption blinks: it is drawn only on frames where
    * frameCounter / 2 is odd.
    */
   public boolean[] labelVisible;
   /**
    * Text scrolled across the bottom bar. It defaults to a resource string when tabs are declared,
    * and "msg" overrides it. It is not drawn while it contains a fixed marker text.
    */
   public String labelMessage;
   /**
    * Horizontal offset of the scrolling bottom-bar text. paintInto lowers it by 2 on each paint,
    * and close resets it.
    */
   short textScroll;
   /**
    * Frame count for the run script. It wraps to zero past 65535 so it stays small.
    */
   int runCounter;
   /**
    * From "pl". "ld" pins the form to the bottom-left corner, and "fw" makes addChild place it
    * next to the parent's focused item.
    */
   private String placement;
   /**
    * When set, it paints into the "up" panel rectangle after that rectangle is cleared.
    */
   private FormListener listener;
   /**
    * Widget that gets key input. It is cleared on tab change and by layout(), and is refilled with
    * the first item on the next key or pointer event.
    */
   private XmlWidget focused;
   /**
    * Form shown on top of this one. Only the last form of the chain paints key handling and
    * receives input.
    */
   private MenuForm stackedForm;
   /**
    * What this form is attached to. addChild on the parent or setOwner sets it, and close and
    * detach use it to remove the form.
    */
   private Layoutable owner;
   public String title;
   /**
    * Gates the run script. It starts true when "run" is given, layout() stops it, and close or
    * detach of a stacked form re-enables it on the owner.
    */
   public boolean running;
   String pendingArg;
   public String runScript;
   /**
    * Content height measured on the latest paint. The scrollbar size and the drag scaling depend
    * on it.
    */
   public int scrollMax;
   /**
    * True while the open script is still due. update runs the script once and clears the flag, and
    * addChild sets it again on each attach, so reopening runs the script again.
    */
   public boolean opened;
   /**
    * "sm" makes a one-line strip at the top of the screen that turns off input and skips key
    * handling.
    */
   public String type = "";
   /**
    * Nested forms that are not tab pages. findChild and findDescendant search them.
    */
   private Vector childForms = new Vector(0);
   /**
    * From "tp". When set, paintInto skips the background, frame, soft keys, scrollbar and key
    * handling, and setOwner registers the form as the canvas overlay.
    */
   String windowType = null;
   /**
    * Layout cursor handed to the children on each paint. Children advance y and rowHeight from
    * scrollTop, and handleKeys reads the values left by the latest paint.
    */
   Config itemData = new Config();
   /**
    * -32768 until layout sets it to innerTop.
    */
   private int scrollTop = -32768;
   /**
    * From "ub". A value above zero keeps the form attached after close.
    */
   private int upBound = 0;
   /**
    * Seconds from "lc". It is parsed again on every frame.
    */
   private String timeoutSeconds = null;
   /**
    * Frame time when the countdown started. Zero means it has not started.
    */
   long timeoutStart = 0L;
   /**
    * Script text from "ob". close splits it at ':': the first part runs as a script, and a
    * following "0" keeps the form open.
    */
   private StringBuffer closeGuard = new StringBuffer();
   /**
    * Rectangle of the "up" panel. Width and height come from the up tag, and layout fills in the
    * rest. -32768 means unset.
    */
   private short clipX = -32768;
   private short clipY = -32768;
   private short clipWidth = -32768;
   private short clipHeight = -32768;
   /**
    * Character code of the up tag's "t" attribute. 110 is 'n', which means no panel.
    */
   private byte upType = 110;
   /**
    * Scrollbar thumb offset below the track top, from the latest paint. -1 means no scrollbar has
    * been drawn, and handlePointer then skips scrollbar hits.
    */
   private int thumbY = -1;
   private int thumbHeight = -1;
   /**
    * Pointer y of the latest thumb drag step, or -1 when no thumb drag is in progress.
    */
   private int dragStartY = -1;
   /**
    * Pointer y of the latest content drag step, or -1 when no content drag is in progress.
    */
   private int dragLastY = -1;
   /**
    * Frame time of the latest focus move. A tooltip appears between 1000 and 11000 after it.
    */
   long lastMoveTime = 0L;
   /**
    * The run script runs on every refreshFactor-th update.
    */
   public int refreshFactor = 1;
   /**
    * From "cr". "n" drops the inner framed box and its 4-pixel inset in full-screen forms.
    */
   public String alignMode = "";
   /**
    * Key that selects this tab. A digit character matches that key number, '*' matches code 15 and
    * '#' matches code 16. '\0' means none.
    */
   public char labelKey = '\0';
   BaseGameCanvas host;
   private GameListener gameListener;

   /**
    * host stays null here, but readAttributes reads the host size, so parsing needs the
    * two-argument constructor.
    */
   public MenuForm() {
   }

   /**
    * Nested forms parsed by readAttributes get the same host and game listener.
    */
   public MenuForm(BaseGameCanvas host, GameListener gameListener) {
      this.host = host;
      this.gameListener = gameListener;
   }

   // Takes over the content of a numbered tab form.
   private void loadTab(MenuForm tab) {
      // The child array is shared rather than copied, so this form and the tab page hold the same
      // widgets. The loop below reparents them so they belong to this form.
      this.childItems = tab.childItems;
      this.childCount = tab.childCount;

      for(int i = 0; i < this.childCount; ++i) {
         if(this.childItems[i] != null) {
            this.childItems[i].parent = this;
         }
      }

      this.gameListener = tab.gameListener;
      this.listener = tab.listener;
      // Child forms are appended to the existing list once; earlier entries stay.
      int size = tab.childForms.size();

      for(int i = 0; i < size; ++i) {
         if(!this.childForms.contains(tab.childForms.elementAt(i))) {
            this.childForms.addElement(tab.childForms.elementAt(i));
         }
      }

      // A tab page without its own title keeps the current title.
      if(tab.title != null) {
         this.title = tab.title;
      }

      // The script and the closeGuard buffer are taken by reference, so scripts and close rules
      // then act for the tab's content.
      this.upBound = tab.upBound;
      this.running = tab.running;
      this.pendingArg = tab.pendingArg;
      this.timeoutSeconds = tab.timeoutSeconds;
      this.timeoutStart = tab.timeoutStart;
      this.script = tab.script;
      this.closeGuard = tab.closeGuard;
      this.runScript = tab.runScript;
      this.upType = tab.upType;
      // Thumb and drag state are reset so a scrollbar position from the previous page is not
      // hit-tested before the next paint.
      this.thumbY = -1;
      this.dragStartY = -1;
      this.dragLastY = -1;
      this.opened = tab.opened;
      this.openScript = tab.openScript;
      this.closeScript = tab.closeScript;
      this.lastMoveTime = 0L;
      this.leftKeyText = tab.leftKeyText;
      this.rightKeyText = tab.rightKeyText;
      this.leftKeyScript = tab.leftKeyScript;
      this.refreshFactor = tab.refreshFactor;
   }

   /**
    * Besides the flag, resets pageIndex and pauses the canvas while menus are inactive.
    */
   public static void setActive(boolean value) {
      active = value;
      pageIndex = 0;
      BaseGameCanvas.setPaused(!value);
   }

   // 0: scrollbar thumb, 1: track above the thumb, 2: track below the thumb, 3: content area, -1: nothing
   private int hitScrollbar(int px, int py) {
      // The scrollbar column is the 8 pixels at the right edge (3 + 5), and the track starts 4
      // below innerTop, with thumbY relative to that. The content area stops 13 pixels from the
      // right edge. For example, with x = 0 and width = 240, px 233–239 is the column and px 1–226
      // is content.
      return px > this.x + this.width - 3 - 5 && py > this.innerTop + 4 + this.thumbY && px < this.x + this.width && py < this.innerTop + 4 + this.thumbY + this.thumbHeight?0:(px > this.x + this.width - 3 - 5 && px < this.x + this.width && py > this.innerTop + 4 && py < this.innerTop + 4 + this.thumbY?1:(px > this.x + this.width - 3 - 5 && px < this.x + this.width && py > this.innerTop + 4 + this.thumbY + this.thumbHeight && py < this.innerTop + this.spanY?2:(px > this.x && py > this.innerTop && px < this.x + this.width - 3 - 5 - 5 && py < this.innerTop + this.spanY?3:-1)));
   }

   // 0: left soft key, 1: right soft key or close button, 2/3: bottom left/right corner, -1: nothing
   private byte hitFrameButton(int px, int py) {
      int result = 0;
      // The default result 0 is the left soft key: px from 1 to charWidth * 2 + 15 inside the
      // bottom band of softkeyHeight + borderGap. With charWidth 6 that is px 1 to 27.
      if(px <= 0 || py <= BaseGameCanvas.screenHeight - softkeyHeight - borderGap || px >= Config.charWidth * 2 + 14 + 2 || py >= BaseGameCanvas.screenHeight) {
         // The right soft key mirrors that width at the right screen edge.
         if(px > BaseGameCanvas.screenWidth - 14 - Config.charWidth * 2 - 2 && py > BaseGameCanvas.screenHeight - softkeyHeight - borderGap && px < BaseGameCanvas.screenWidth && py < BaseGameCanvas.screenHeight) {
            result = 1;
         } else {
            // Close button area next to the top-right corner. Without a title it lies just right
            // of and around the corner (y - 20 to y + 20). With a title it extends 50 pixels into
            // the form and down to y + 40. This matches where paintInto draws the close label.
            if(px > this.width + this.x - (this.title == null?0:50) && px < this.x + this.width + 50 && py > this.y - 20) {
               int extra = 0;
               if(this.title != null) {
                  extra = 20;
               }

               if(py < extra + this.y + 20) {
                  return 1;
               }
            }

            // Areas of about 25 by 25 pixels around the bottom-left and bottom-right corners,
            // where the non-full-screen soft-key sprites are drawn.
            if(px >= this.x - 20 && px <= this.x + 5 && py >= this.y + this.height - 5 && py <= this.y + this.height + 20) {
               result = 2;
            } else if(px >= this.x + this.width - 20 && px <= this.x + this.width + 5 && py >= this.y + this.height - 5 && py <= this.y + this.height + 20) {
               result = 3;
            } else {
               result = -1;
            }
         }
      }

      return (byte)result;
   }

   // 0: left tab arrow, 1: right tab arrow, -1: nothing
   private byte hitLabelArrow(int px, int py) {
      // An arrow only counts while there are tabs to scroll to on its side. The right arrow's
      // position is rightArrowX from the last paint.
      return this.scrollOffset > 0 && px >= this.cornerX - 30 && px <= this.cornerX + 10 && py >= this.y + 5 + softkeyHeight + 4 && py <= this.y + 5 + softkeyHeight + 4 + labelHeight?(byte)0:(this.lastVisibleIndex < this.labelCount - 1 && px >= this.rightArrowX && px <= this.rightArrowX + 42 && py >= this.y + 5 + softkeyHeight + 4 && py <= this.y + 5 + softkeyHeight + 4 + labelHeight?(byte)1:(byte)-1);
   }

   /**
    * Linear search by exact name. Returns null when the form has no tab pages.
    */
   private MenuForm findHiddenForm(String name) {
      if(this.hiddenForms != null) {
         for(int i = 0; i < this.hiddenForms.size(); ++i) {
            MenuForm form = (MenuForm)this.hiddenForms.elementAt(i);
            if(form.name != null && form.name.equals(name)) {
               return form;
            }
         }
      }

      return null;
   }

   /**
    * An empty string gives true, because the loop never runs.
    */
   private static boolean isNumeric(String value) {
      int length = value.length();

      for(int i = 0; i < length; ++i) {
         if(!Character.isDigit(value.charAt(i))) {
            return false;
         }
      }

      return true;
   }

   private MenuForm findDescendant(String name) {
      MenuForm form;
      // Walks this form and the forms stacked on it. Names are compared ignoring case, and for
      // each form that does not match, its childForms are searched depth first, including their
      // own stacks. The first match wins, and null is returned when the chain ends.
      for(form = this; form.name == null || !form.name.toLowerCase().equals(name.toLowerCase()); form = form.stackedForm) {
         int size = form.childForms.size();

         for(int i = 0; i < size; ++i) {
            MenuForm found = ((MenuForm)form.childForms.elementAt(i)).findDescendant(name);
            if(found != null) {
               return found;
            }
         }

         if(form.stackedForm == null) {
            return null;
         }
      }

      return form;
   }

   public static boolean isActive() {
      return active;
   }

   private boolean isSmallScreen() {
      // Screens up to 128 by 160 get a compact layout when the form has no tabs: readAttributes
      // makes the form fill the screen and drops the title.
      return BaseGameCanvas.screenWidth <= 128 && BaseGameCanvas.screenHeight <= 160 && this.labelCount == 0;
   }

   @Override
   public final Layoutable getParent() {
      return this.owner;
   }

   /**
    * Paints the form with its children laid out from the cursor and returns the advanced cursor.
    * For a form without tp it also paints the chrome and, when it is the end of the chain, handles
    * keys.
    */
   @Override
   public final Config paintInto(Graphics g, Config data) {
      // A hidden form paints nothing and passes the cursor on unchanged.
      if(!this.visible) {
         return data;
      }

      // Holds the left x, right x and bottom y of the selected tab. After the children are painted
      // they are used to leave a gap under that tab in the frame line. They stay zero when the
      // selected tab is not drawn.
      int[] tabLine = new int[3];
      g.setClip(this.x, this.y, this.width, this.height);
      // Forms with a tp attribute skip the background entirely.
      if(this.windowType == null) {
         if(this.isFullScreen() && !this.isSmallScreen()) {
            if(this.alignMode.equals("n")) {
               g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][2]);
               g.fillRoundRect(this.x, this.y, this.width, this.height, 5, 5);
            } else {
               g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][2]);
               g.fillRoundRect(this.x, this.y, this.width, this.height, 5, 5);
               int boxX = this.x + 5;
               int boxY = this.y + 5 + softkeyHeight + 2;
               int boxWidth = this.width - 10;
               // The inner box lies between the title band and the soft-key band, each
               // softkeyHeight + 7 tall. With height 320 and softkeyHeight 18 the box height is
               // 320 - 50 - 1 = 269.
               UiPainter.drawTiledRow(g, boxX, boxY, boxWidth, this.height - (softkeyHeight + 5 + 2) * 2 - 1, 570425344, 0, 1);
               if(this.labelCount > 0) {
                  g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][30]);
                  g.fillRoundRect(boxX, boxY + 2, boxWidth - 1, labelHeight, 5, 5);
                  int tabX = boxX + 2;
                  // When earlier tabs are scrolled out, a left arrow sprite is drawn and the tabs
                  // start 12 pixels further right.
                  if(this.scrollOffset > 0) {
                     MainCanvas.sprites.drawFrame(g, 7, tabX, boxY + 2 + (labelHeight - 10) / 2, 0);
                     tabX += 12;
                  }

                  // Rebuilt on every paint so pointer hits match the tabs that are actually on
                  // screen.
                  this.itemBounds = new Vector();

                  for(int index = this.scrollOffset; index < this.labelCount; ++index) {
                     MenuForm tab = this.findHiddenForm(String.valueOf(index));
                     if(tab != null) {
                        int tabWidth;
                        // A tab is as wide as its caption plus 4. A page without a caption is
                        // measured with a fixed resource string.
                        if(tab.labelText != null) {
                           tabWidth = Config.font.stringWidth(tab.labelText) + 4;
                        } else {
                           tabWidth = Config.font.stringWidth(GameResources.chineseText[337]) + 4;
                        }

                        if(this.selectedIndex == index) {
                           g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][24]);
                        } else {
                           g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][25]);
                        }

                        // The clip is reset for each tab because clipRect only narrows it. The
                        // selected tab's clip is one row shorter, so the bottom row of its inner
                        // outline is not drawn.
                        g.setClip(this.x, this.y, this.width, this.height);
                        if(this.selectedIndex == index) {
                           tabLine[0] = tabX;
                           tabLine[1] = tabX + tabWidth;
                           tabLine[2] = labelHeight + boxY;
                           g.clipRect(tabX, boxY + 2 - 1, tabWidth + 1, labelHeight);
                        } else {
                           g.clipRect(tabX, boxY + 2 - 1, tabWidth + 1, labelHeight + 1);
                        }

                        g.fillRect(tabX + 2, boxY + 2, tabWidth - 4, labelHeight);
                        UiPainter.drawTiledRow(g, tabX + 2, boxY + 2, tabWidth - 4, labelHeight, 1711276032, 0, 1);
                        g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][15]);
                        g.drawRoundRect(tabX + 1, boxY + 2, tabWidth - 3, labelHeight - 1, 4, 4);
                        g.setColor(3355443);
                        g.drawRoundRect(tabX, boxY + 2 - 1, tabWidth - 1, labelHeight + 1, 5, 5);
                        if(this.selectedIndex == index) {
                           g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][3]);
                        } else {
                           g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][11]);
                        }

                        // A blinking tab's caption is skipped on alternate pairs of frames.
                        if(tab.labelText != null && (!this.labelVisible[index] || MainCanvas.frameCounter / 2 % 2 > 0)) {
                           g.drawString(tab.labelText, tabX + 2, boxY + 2 + 1, 20);
                        }

                        // tabX already points past this tab and its 3-pixel gap when the bounds
                        // are recorded, so the left edge is computed back from it.
                        tabX += tabWidth + 3;
                        if(this.itemBounds != null) {
                           short[] bounds = new short[]{(short)(tabX - tabWidth - 3), (short)(boxY + 2), (short)(tabX - 3), (short)(boxY + 2 + labelHeight)};
                           this.itemBounds.addElement(bounds);
                        }

                        // Looks ahead one tab. The strip stops when the next tab would cross the
                        // right edge minus 8, or, when more tabs follow it, when there is no room
                        // for the 10-pixel arrow. If the selected tab lies past the stop,
                        // scrollOffset is moved forward by the difference, which takes effect on
                        // the next paint.
                        if(index < this.labelCount - 1) {
                           MenuForm nextTab = this.findHiddenForm(String.valueOf(index + 1));
                           if(nextTab != null) {
                              int nextWidth;
                              if(nextTab.labelText != null) {
                                 nextWidth = Config.font.stringWidth(nextTab.labelText) + 4;
                              } else {
                                 nextWidth = Config.font.stringWidth(GameResources.chineseText[336]) + 4;
                              }

                              if(tabX + nextWidth > this.width - 5 - 3 || index < this.labelCount - 2 && nextWidth + tabX + 10 > this.width - 5 - 3) {
                                 this.lastVisibleIndex = index;
                                 if(this.lastVisibleIndex < this.selectedIndex) {
                                    this.scrollOffset += this.selectedIndex - this.lastVisibleIndex;
                                    this.lastVisibleIndex += this.selectedIndex - this.lastVisibleIndex;
                                 }
                                 break;
                              }
                           }
                        }
                     }

                     // Updated for every index drawn, so after the loop it holds the last tab that
                     // fitted.
                     this.lastVisibleIndex = index;
                  }

                  // The right arrow follows the last tab but is clamped to 18 pixels from the
                  // right edge.
                  if(this.lastVisibleIndex < this.labelCount - 1) {
                     this.rightArrowX = tabX >= this.width - 5 - 3 - 10?this.width - 5 - 3 - 10:tabX;
                     MainCanvas.sprites.drawFrame(g, 29, this.rightArrowX, boxY + 2 + (labelHeight - 10) / 2, 0);
                  }
               }
            }
         } else if(this.title != null) {
            int bodyY = this.y + softkeyHeight + 2;
            int bodyHeight = this.height - softkeyHeight - 2;
            // A form nested in another form gets a per-row blend between palette colours 4 and 5,
            // with its first and last two rows inset by 2 and 1 pixels to round the corners. A
            // top-level form gets a semi-transparent tiled fill instead.
            if(this.owner != null && this.owner instanceof MenuForm) {
               for(int row = 0; row < bodyHeight; ++row) {
                  g.setColor(blendColor(palettes[layoutVersion][4], palettes[layoutVersion][5], row, bodyHeight));
                  if(row != 0 && row != bodyHeight - 1) {
                     if(row != 1 && row != bodyHeight - 2) {
                        g.fillRect(this.x, bodyY + row, this.width, 1);
                     } else {
                        g.fillRect(this.x + 1, bodyY + row, this.width - 2, 1);
                     }
                  } else {
                     g.fillRect(this.x + 2, bodyY + row, this.width - 4, 1);
                  }
               }

               // Fills the 2-pixel seam between the title bar and the body.
               g.fillRect(this.x + 3, this.y + softkeyHeight, this.width - 6, 2);
            } else {
               UiPainter.drawTiledRow(g, this.x + 3, softkeyHeight + this.y, this.width - 6, bodyHeight, 0xd2000000 | palettes[layoutVersion][4] & 0xffffff, 0xd2000000 | palettes[layoutVersion][5] & 0xffffff, 1);
            }
         } else if(this.owner != null && this.owner instanceof MenuForm) {
            for(int row = 0; row < this.height; ++row) {
               g.setColor(blendColor(palettes[layoutVersion][4], palettes[layoutVersion][5], row, this.height));
               if(row != 0 && row != this.height - 1) {
                  if(row != 1 && row != this.height - 2) {
                     g.fillRect(this.x, this.y + row, this.width, 1);
                  } else {
                     g.fillRect(this.x + 1, this.y + row, this.width - 2, 1);
                  }
               } else {
                  g.fillRect(this.x + 2, this.y + row, this.width - 4, 1);
               }
            }
         } else {
            UiPainter.drawTiledRow(g, this.x, this.y, this.width, this.height, 0xcc000000 | palettes[layoutVersion][4] & 0xffffff, 0xcc000000 | palettes[layoutVersion][5] & 0xffffff, 1);
         }

         if(UiPainter.panelSprites != null && UiPainter.panelSprites[1] != null) {
            g.drawImage(UiPainter.panelSprites[1].image, this.x + (this.width >> 1), this.y + (this.height >> 1), 3);
         }
      }

      // Children are clipped to the content rectangle.
      g.setClip(this.x, this.y, this.width, this.height);
      g.clipRect(this.cornerX, this.innerTop, this.spanX + 1, this.spanY + 1);
      // A tab form has no children until a page is loaded, so the first paint loads page "0" and
      // restarts at the top.
      if(this.labelCount > 0 && this.childCount == 0) {
         MenuForm firstTab = this.findHiddenForm("0");
         if(firstTab != null) {
            this.loadTab(firstTab);
            this.focused = null;
            data.rowHeight = 0;
            this.scrollTop = this.innerTop;
         }
      }

      // Children add to rowHeight, so it must start at zero on every paint or heights would
      // pile up across frames.
      data.rowHeight = 0;

      // Each child takes the cursor and returns it advanced, so child order is layout order.
      for(int i = 0; i < this.childCount; ++i) {
         data = this.getChild(i).paintInto(g, data);
      }

      // Frame line around the tab content: left and right parts of the top edge meet the selected
      // tab's sides, then the bottom edge and both sides.
      g.setClip(this.x, this.y, this.width, this.height - 30);
      if(this.labelCount > 0) {
         g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][15]);
         g.drawLine(this.x + 8, tabLine[2] + 1, tabLine[0] + 1, tabLine[2] + 1);
         g.drawLine(tabLine[1] - 2, tabLine[2] + 1, this.x + 8 + this.width - 16, tabLine[2] + 1);
         g.drawLine(this.x + 8, this.height - 35, this.x + 8 + this.width - 16, this.height - 35);
         g.drawLine(this.x + 8, tabLine[2] + 1, this.x + 8, this.height - 35);
         g.drawLine(this.x + 8 + this.width - 16, tabLine[2] + 1, this.x + 8 + this.width - 16, this.height - 35);
      }

      if(this.windowType == null) {
         g.setClip(this.x, this.y, this.width, this.height);
         // Children advance y and rowHeight from scrollTop, so this difference is the
         // full content height. The scrollbar and drag both use it.
         this.scrollMax = data.y + data.rowHeight - this.scrollTop;
         g.setColor(3);
         if(this.focused != null) {
            String tip = this.focused.tooltip;
            // The tooltip shows while the focused item is selected, or otherwise between 1000 and
            // 11000 after the latest focus move.
            if(tip != null && (!this.focused.selected && BaseGameCanvas.frameTime - this.lastMoveTime > 1000L && BaseGameCanvas.frameTime - this.lastMoveTime < 11000L || this.focused.selected)) {
               int boxWidth;
               // Items as wide as the screen get a box almost that wide; other items get half the
               // screen minus 10. The box sits above the item and moves below it if it would cross
               // innerTop.
               if(this.focused.width == BaseGameCanvas.screenWidth) {
                  boxWidth = this.focused.width - 15 - Config.charWidth;
               } else {
                  boxWidth = (BaseGameCanvas.screenWidth >> 1) - 10;
               }

               String[] lines = wrapText(tip, boxWidth, Config.font);
               int boxX = this.focused.x + Config.charWidth;
               int boxHeight = lines.length * Config.fontHeight + 2;
               int boxY = this.focused.y - boxHeight;
               // The box is pulled in from the right edge before a one-line tip is narrowed to its
               // character count, so that case can end up further left than needed.
               if(boxX + boxWidth > BaseGameCanvas.screenWidth) {
                  boxX = BaseGameCanvas.screenWidth - boxWidth - 2;
               }

               if(lines.length == 1) {
                  boxWidth = lines[0].length() * Config.charWidth + 2;
               }

               if(boxY < this.innerTop) {
                  boxY = this.focused.y + Config.fontHeight;
               }

               g.setColor(16513201);
               g.fillRect(boxX, boxY, boxWidth, boxHeight);
               g.setColor(8421504);

               for(int i = 0; i < lines.length; ++i) {
                  g.drawString(lines[i], boxX + 1, boxY + 1 + Config.fontHeight * i, 20);
               }

               g.drawRect(boxX, boxY, boxWidth, boxHeight);
            }
         }

         // The "up" panel is cleared and then handed to the listener with its top-left corner.
         if(this.listener != null) {
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            g.setColor(4078132);
            g.fillRect(this.clipX, this.clipY, this.clipWidth + 1, this.clipHeight);
            this.listener.onPaint(this, g, this.clipX, this.clipY);
         }

         g.setColor(16383622);
         g.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
         // Full-screen soft-key bar: right key text at the right, left key text at the left. With
         // nothing focused, the left text appears only when an ol script exists.
         if(this.isFullScreen() && !this.isSmallScreen()) {
            int barY = this.height - (softkeyOffset + 5);
            UiPainter.drawTiledRow(g, this.x + 6, barY + 1, this.width - 13, softkeyOffset - 3, 0xff000000 | palettes[layoutVersion][20], 0xff000000 | palettes[layoutVersion][19], 1);
            g.setColor(palettes[layoutVersion][22]);
            g.drawRoundRect(this.x + 5, barY, this.width - 11, softkeyOffset - 1, 5, 5);
            g.setColor(3355443);
            g.drawRoundRect(this.x + 6, barY + 1, this.width - 13, softkeyOffset - 3, 4, 4);
            g.setColor(16383622);
            g.drawString(this.rightKeyText != null?this.rightKeyText:backLabel, BaseGameCanvas.screenWidth - 14, BaseGameCanvas.screenHeight - Config.fontHeight - 5, 24);
            if(this.focused != null) {
               g.drawString(this.focused instanceof InputField?confirmLabel:(this.leftKeyText != null?this.leftKeyText:okLabel), 14, BaseGameCanvas.screenHeight - Config.fontHeight - 5, 20);
            } else if(this.leftKeyScript != null) {
               g.drawString(this.leftKeyText != null?this.leftKeyText:okLabel, 14, BaseGameCanvas.screenHeight - Config.fontHeight - 5, 20);
            }

            // Scrolling text between the two soft-key zones, each charWidth * 2 + 24 wide.
            // textScroll drops 2 per paint and jumps back to areaWidth - 5 once the text has
            // passed out. For example, with width 100 and area 140 it runs from 0 to -96 and then
            // restarts at 135.
            if(this.labelMessage != null && this.labelMessage.indexOf("\u6309*\u53f7\u952e") == -1) {
               int textWidth = Config.font.stringWidth(this.labelMessage);
               int areaWidth = BaseGameCanvas.screenWidth - (Config.charWidth * 2 + 14 + 10) * 2;
               g.setClip(Config.charWidth * 2 + 14 + 10, barY, areaWidth, softkeyOffset - 3);
               this.textScroll = (short)(this.textScroll - 2);
               if(this.textScroll <= -textWidth + 5) {
                  this.textScroll = (short)(areaWidth - 5);
               }

               g.drawString(this.labelMessage, Config.charWidth * 2 + 14 + 10 + this.textScroll, BaseGameCanvas.screenHeight - 5 - 3, 36);
               g.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
            }
         }

         // Full-screen forms draw a framed title band, and windowed forms a slimmer bar with
         // corner sprites.
         if(this.title != null) {
            if(this.isFullScreen() && !this.isSmallScreen()) {
               UiPainter.drawTiledRow(g, this.x + 6, this.y + 6, this.width - 13, softkeyHeight - 3, 0xff000000 | palettes[layoutVersion][19], 0xff000000 | palettes[layoutVersion][20], 1);
               GameResources.drawText(g, this.title, (this.width >> 1) + this.x, this.y + 5 + 3, 9729590, 16383622, 17);
               g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][22]);
               g.drawRoundRect(this.x + 5, this.y + 5, this.width - 11, softkeyHeight - 1, 5, 5);
               g.drawRect(this.x + 6, this.y + 6, this.width - 13, softkeyHeight - 3);
            } else {
               UiPainter.drawTiledRow(g, this.x + 1, this.y + 1, this.width - 3, softkeyHeight - 3, 0xff000000 | palettes[layoutVersion][19], 0xff000000 | palettes[layoutVersion][20], 1);
               g.setColor(16383622);
               g.drawString(this.title, this.x + (this.width >> 1), this.y + 3, 17);
               g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][23]);
               g.drawRect(this.x + 1, this.y + 1, this.width - 3, softkeyHeight - 3);
               if(UiPainter.panelSprites != null) {
                  UiPainter.panelSprites[0].draw(g, this.x + 3, this.y + 2, 0, UiPainter.TRANS_MIRROR_XY);
                  UiPainter.panelSprites[0].draw(g, this.x + this.width - 14, this.y + 2, 0, UiPainter.TRANS_MIRROR_Y);
                  UiPainter.panelSprites[0].draw(g, this.x + 3, this.y + softkeyHeight - 15, 0, UiPainter.TRANS_MIRROR_X);
                  UiPainter.panelSprites[0].draw(g, this.x + this.width - 14, this.y + softkeyHeight - 15, 0, 0);
               }
            }
         }

         g.setColor(palettes[layoutVersion][3]);
         if(this.isFullScreen() && !this.isSmallScreen()) {
            g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][22]);
            if(!this.alignMode.equals("n")) {
               g.drawRoundRect(this.x + 5, this.y + 5 + softkeyHeight + 2, this.width - 10 - 1, this.height - (softkeyHeight + 5 + 2) * 2 - 1, 5, 5);
               g.drawRect(this.x + 5 + 1, this.y + 5 + softkeyHeight + 2 + 1, this.width - 10 - 3, this.height - (softkeyHeight + 5 + 2) * 2 - 3);
               if(UiPainter.panelSprites != null) {
                  UiPainter.panelSprites[0].draw(g, this.x + 8, this.y + softkeyHeight + 10, 0, UiPainter.TRANS_MIRROR_XY);
                  UiPainter.panelSprites[0].draw(g, this.x + this.width - 8 - 11, this.y + softkeyHeight + 10, 0, UiPainter.TRANS_MIRROR_Y);
                  UiPainter.panelSprites[0].draw(g, this.x + 8, this.y + this.height - softkeyHeight - 10 - 12, 0, UiPainter.TRANS_MIRROR_X);
                  UiPainter.panelSprites[0].draw(g, this.x + this.width - 8 - 11, this.y + this.height - softkeyHeight - 10 - 12, 0, 0);
               }
            }
         } else {
            g.setColor(XmlWidget.palettes[XmlWidget.layoutVersion][23]);
            if(this.title != null) {
               g.fillRect(this.x + 1, this.y + softkeyHeight - 2, this.width - 3, 2);
               // Extra shading under the title bar for jadVersion 2.
               if(MainCanvas.jadVersion == 2) {
                  UiPainter.drawTiledRow(g, this.x + 1, this.y + softkeyHeight - 2, this.width - 3, 2, -1728053248, 0, 3);
               }

               g.drawRect(this.x + 1, this.y, this.width - 3, this.height - 1);
               g.setColor(3355443);
               g.drawRect(this.x + 2, this.y + 1, this.width - 5, this.height - 3);
               if(UiPainter.panelSprites != null) {
                  UiPainter.panelSprites[0].draw(g, this.x + 3, this.y + softkeyHeight + 1, 0, UiPainter.TRANS_MIRROR_XY);
                  UiPainter.panelSprites[0].draw(g, this.x + this.width - 3 - 11, this.y + softkeyHeight + 1, 0, UiPainter.TRANS_MIRROR_Y);
                  UiPainter.panelSprites[0].draw(g, this.x + 3, this.y + this.height - 3 - 12, 0, UiPainter.TRANS_MIRROR_X);
                  UiPainter.panelSprites[0].draw(g, this.x + this.width - 3 - 11, this.y + this.height - 3 - 12, 0, 0);
               }
            } else {
               g.drawRoundRect(this.x, this.y, this.width - 1, this.height - 1, 5, 5);
               g.drawRect(this.x + 1, this.y + 1, this.width - 3, this.height - 3);
               if(UiPainter.panelSprites != null) {
                  UiPainter.panelSprites[0].draw(g, this.x + 3, this.y + 3, 0, UiPainter.TRANS_MIRROR_XY);
                  UiPainter.panelSprites[0].draw(g, this.x + this.width - 3 - 11, this.y + 3, 0, UiPainter.TRANS_MIRROR_Y);
                  UiPainter.panelSprites[0].draw(g, this.x + 3, this.y + this.height - 3 - 12, 0, UiPainter.TRANS_MIRROR_X);
                  UiPainter.panelSprites[0].draw(g, this.x + this.width - 3 - 11, this.y + this.height - 3 - 12, 0, 0);
               }
            }

            // The soft-key sprites are loaded on first use and kept in a static field for all
            // forms.
            if(UiPainter.softkeySprites == null) {
               try {
                  UiPainter.softkeySprites = new PictureInfo[2];
                  UiPainter.softkeySprites[0] = new PictureInfo(Image.loadAsset("/ui/ok.png"));
                  UiPainter.softkeySprites[1] = new PictureInfo(Image.loadAsset("/ui/back.png"));
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }

            UiPainter.softkeySprites[0].draw(g, this.x + 3, this.y + this.height - 3 - 9, 0, 0);
            UiPainter.softkeySprites[1].draw(g, this.x + this.width - 3 - 9, this.y + this.height - 3 - 9, 0, 0);
            g.setColor(16383622);
            // Windowed forms also show fixed soft-key texts and ball sprites at the screen
            // corners.
            g.drawString("OK", 2, BaseGameCanvas.screenHeight - Config.fontHeight - 2, 20);
            g.drawString("V\u1ec1", BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight - Config.fontHeight - 2, 24);
            g.drawImage(UiPainter.ballSprites[3].image, BaseGameCanvas.screenWidth - 15, BaseGameCanvas.screenHeight - 15, 3);
            g.drawImage(UiPainter.ballSprites[3].image, 15, BaseGameCanvas.screenHeight - 15, 3);
         }

         // A scrollbar is drawn only when the content is taller than the view. Example: innerTop
         // 50 and spanY 200 give barTop 54 and barHeight 192. With scrollMax 400 at the top
         // (scrollTop 50), thumbY = 4 * 192 / 400 = 1 and thumbHeight = 192 * 192 / 400 + 2 = 94.
         if(this.scrollMax > this.spanY) {
            int barTop = this.innerTop + 4;
            int barHeight = this.spanY - 8;
            g.setColor(4784128);
            g.fillRect(this.x + this.width - 3 - 3 + 2, barTop + 1, 3, barHeight - 2);
            g.fillRect(this.x + this.width - 3 - 2 + 2, barTop, 1, barHeight);
            this.thumbY = (barTop - this.scrollTop) * barHeight / this.scrollMax;
            this.thumbHeight = barHeight * barHeight / this.scrollMax + 2;
            g.setColor(16736411);
            g.fillRect(this.x + this.width - 3 - 2 + 2, this.thumbY + barTop + 1, 1, this.thumbHeight - 2);
            g.fillRect(this.x + this.width - 3 - 3 + 2, barTop + this.thumbY + 2, -1, this.thumbHeight);
         }

         g.setColor(16383622);
         // The close label's position depends on the title, and matches the close area in
         // hitFrameButton.
         if(this.title == null) {
            g.drawString("T\u1eaft", this.x + this.width + 20, this.y - 12, 17);
            g.drawImage(UiPainter.ballSprites[1].image, this.x + this.width + 20, this.y, 3);
         } else {
            g.drawString("T\u1eaft", this.x + this.width - 20, this.y, 17);
            g.drawImage(UiPainter.ballSprites[1].image, this.x + this.width - 20, this.y + 12, 3);
         }

         // Keys are handled once per frame from the paint of the last form in the chain, unless
         // input is off or the form is an "sm" strip.
         if(this.stackedForm == null && active && !this.type.equals("sm")) {
            this.handleKeys();
         }
      }

      return data;
   }

   /**
    * Searches direct childForms only, with an exact name match, unlike findDescendant.
    */
   public final MenuForm findChild(String name) {
      for(int i = 0; i < this.childForms.size(); ++i) {
         MenuForm form = (MenuForm)this.childForms.elementAt(i);
         if(form.name != null && form.name.equals(name)) {
            return form;
         }
      }

      return null;
   }

   public final void update(Graphics g, UiPainter painter) {
      // The flag is cleared before the open script runs, so the script runs once per opening.
      if(this.opened && this.openScript != null) {
         this.opened = false;
         this.getScript().runNow(this.openScript);
      }

      // A form covered by a full-screen stacked form is not painted. Otherwise the cursor starts
      // at scrollTop for this frame.
      if(this.stackedForm == null || !this.stackedForm.isFullScreen()) {
         this.itemData.x = this.cornerX;
         this.itemData.y = (short)this.scrollTop;
         this.itemData.viewHeight = this.spanY;
         this.itemData.viewTop = this.innerTop;
         this.itemData.uiPainter = painter;
         this.paintInto(g, this.itemData);
      }

      // Stacked forms paint after this one, so they appear on top.
      if(this.stackedForm != null) {
         this.stackedForm.update(g, painter);
      }

      // With refreshFactor 5 the run script runs on every fifth update.
      if(this.runScript != null && this.running) {
         ++this.runCounter;
         if(this.runCounter > 65535) {
            this.runCounter = 0;
         }

         if(this.runCounter % this.refreshFactor == 0) {
            this.getScript().runNow(this.runScript);
         }
      }

      // The countdown starts on the first update after the form is opened.
      if(this.timeoutSeconds != null && this.timeoutStart == 0L) {
         this.timeoutStart = BaseGameCanvas.frameTime;
      }

      // Shifting right by 10 divides the elapsed time by 1024. With "lc" = "3" it fires once
      // elapsed >> 10 exceeds 3, that is at 4096 or more. The owner then takes this form's stacked
      // form (or null) in its place, which removes this form.
      if(this.timeoutSeconds != null && BaseGameCanvas.frameTime - this.timeoutStart >> 10 > Integer.parseInt(this.timeoutSeconds) && this.owner != null) {
         this.timeoutStart = 0L;
         this.owner.addChild(this.stackedForm);
      }

   }

   @Override
   public final void readAttributes(KXmlParser parser) throws IOException, XmlPullParserException {
      // Depth of the opening tag, used to recognise this form's own closing tag.
      this.depth = parser.getDepth();
      int attributeCount = parser.getAttributeCount();
      // -32768 means not given. width and height are checked against the same value further down.
      int posY = -32768;
      int posX = -32768;

      for(int i = 0; i < attributeCount; ++i) {
         // Each attribute has its own try block, so a bad value is printed and skipped while the
         // remaining attributes are still read.
         try {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if(attributeName.equals("tp")) {
               this.windowType = attributeValue;
            } else if(attributeName.equals("nm")) {
               this.name = attributeValue;
            } else if(attributeName.equals("tl")) {
               this.title = attributeValue;
            } else if(attributeName.equals("pic")) {
               this.setPicIndex(Integer.parseInt(attributeValue));
            } else if(attributeName.equals("w")) {
               // 37 is '%'. "50%" of a 240-pixel host gives 120. "#n" gives n times the width of a
               // reference string plus 24, capped at the screen width. A plain number is taken as
               // pixels.
               if(attributeValue.indexOf(37) >= 0) {
                  String value = attributeValue.trim();
                  this.width = (short)(Short.parseShort(value.substring(0, value.length() - 1)) * this.host.getWidth() / 100);
               } else if(attributeValue.indexOf("#") >= 0) {
                  this.width = (short)(Short.parseShort(attributeValue.trim().substring(1)) * Config.font.stringWidth(GameResources.chineseText[341]) + 24);
                  if(this.width > BaseGameCanvas.screenWidth) {
                     this.width = (short)BaseGameCanvas.screenWidth;
                  }
               } else {
                  this.width = Short.parseShort(attributeValue);
               }

               if(this.isSmallScreen()) {
                  this.width = (short)BaseGameCanvas.screenWidth;
               }
            } else if(attributeName.equals("h")) {
               if(attributeValue.indexOf(37) >= 0) {
                  String value = attributeValue.trim();
                  this.height = (short)(Short.parseShort(value.substring(0, value.length() - 1)) * this.host.getHeight() / 100);
               } else if(attributeValue.indexOf("#") >= 0) {
                  // "#n" means n text rows of fontHeight, capped at the screen height.
                  this.height = (short)(Short.parseShort(attributeValue.trim().substring(1)) * Config.fontHeight);
                  if(this.height > BaseGameCanvas.screenHeight) {
                     this.height = (short)BaseGameCanvas.screenHeight;
                  }
               } else {
                  this.height = Short.parseShort(attributeValue);
               }

               if(this.isSmallScreen()) {
                  this.height = (short)BaseGameCanvas.screenHeight;
               }
            } else if(attributeName.equals("x")) {
               if(attributeValue.indexOf(37) >= 0) {
                  String value = attributeValue.trim();
                  posX = Short.parseShort(value.substring(0, value.length() - 1)) * this.host.getWidth() / 100;
               } else {
                  posX = Short.parseShort(attributeValue);
               }
            } else if(attributeName.equals("y")) {
               if(attributeValue.indexOf(37) >= 0) {
                  String value = attributeValue.trim();
                  posY = Short.parseShort(value.substring(0, value.length() - 1)) * this.host.getHeight() / 100;
               } else {
                  posY = Short.parseShort(attributeValue);
               }
            } else if(attributeName.equals("pl")) {
               this.placement = attributeValue;
            } else if(attributeName.equals("run")) {
               this.runScript = attributeValue;
               this.running = true;
            } else if(attributeName.equals("ob")) {
               // Appended rather than replaced.
               this.closeGuard.append(attributeValue);
            } else if(attributeName.equals("lc")) {
               this.timeoutSeconds = attributeValue;
            } else if(attributeName.equals("ub")) {
               this.upBound = Integer.parseInt(attributeValue);
            } else if(attributeName.equals("type")) {
               this.type = attributeValue;
            } else if(attributeName.equals("open")) {
               // Setting opened makes the next update run the open script.
               this.openScript = attributeValue;
               this.opened = true;
            } else if(attributeName.equals("close")) {
               this.closeScript = attributeValue;
            } else if(attributeName.equals("lkt")) {
               this.leftKeyText = attributeValue;
            } else if(attributeName.equals("rkt")) {
               this.rightKeyText = attributeValue;
            } else if(attributeName.equals("ol")) {
               this.leftKeyScript = attributeValue;
            } else if(attributeName.equals("rf")) {
               this.refreshFactor = Integer.parseInt(attributeValue);
            } else if(attributeName.equals("cr")) {
               this.alignMode = attributeValue;
            } else if(!attributeName.equals("cc")) {
               // the "cc" attribute is ignored
               if(attributeName.equals("lab")) {
                  // A positive count allocates the blink flags and sets a default scrolling
                  // message unless "msg" came earlier.
                  if(attributeValue != null && !attributeValue.equals("")) {
                     this.labelCount = Integer.parseInt(attributeValue);
                     if(this.labelCount > 0) {
                        this.labelVisible = new boolean[this.labelCount];
                        if(this.labelMessage == null) {
                           this.labelMessage = GameResources.chineseText[342];
                        }
                     }
                  }
               } else if(attributeName.equals("labtxt")) {
                  this.labelText = attributeValue;
               } else if(attributeName.equals("labkey")) {
                  if(attributeValue != null && attributeValue.length() > 0) {
                     this.labelKey = attributeValue.charAt(0);
                  }
               } else if(attributeName.equals("msg")) {
                  this.labelMessage = attributeValue;
               } else if(attributeName.equals("hide") && attributeValue != null && !attributeValue.equals("n")) {
                  this.visible = false;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // For example, labkey "1" with labtxt "Bag" gives the caption "1Bag".
      if(this.labelKey != '\0' && this.labelText != null && this.labelText.length() > 0) {
         this.labelText = this.labelKey + this.labelText;
      }

      if(this.isSmallScreen()) {
         this.title = null;
      }

      // An "sm" strip is centred, 80% of the host width, one text line tall and placed at y = 2.
      // It also turns off input for all forms.
      if(this.type != null && this.type.equals("sm")) {
         posX = this.host.getWidth() * 10 / 100;
         this.width = (short)(this.host.getWidth() * 80 / 100);
         this.height = (short)(Config.fontHeight + 4);
         active = false;
         posY = 2;
      }

      // A missing width or height defaults to the host size.
      if(this.width == -32768) {
         this.width = (short)this.host.getWidth();
      }

      if(this.height == -32768) {
         this.height = (short)this.host.getHeight();
      }

      // Widths other than full host width are rescaled by (w - 29) * charWidth / 12 + 29. For
      // example, 149 with charWidth 6 gives 120 * 6 / 12 + 29 = 89.
      if(this.width != this.host.getWidth()) {
         this.width = (short)((this.width - 8 - 5 - 16) * Config.charWidth / 12 + 29);
      }

      // Heights are rescaled in a similar way, keeping a 2-pixel gap per 14-pixel row. For
      // example, 148 gives rows = 10, and with fontHeight 16 the result is (148 - 8 - 20) * 16 /
      // 12 + 28 = 188.
      if(this.height != this.host.getHeight()) {
         int rows = (this.height - 4 - 4) / 14;
         this.height = (short)((this.height - 4 - 4 - rows * 2) * Config.fontHeight / 12 + (rows * 2 + 8));
      }

      // Without x or y the form is centred on the host.
      if(posX == -32768) {
         posX = (short)(this.host.getWidth() - this.width >> 1);
      }

      if(posY == -32768) {
         posY = (short)(this.host.getHeight() - this.height >> 1);
      }

      // "ld" overrides any x and y and places the form 2 pixels from the bottom-left corner.
      if(this.placement != null && this.placement.equals("ld")) {
         posY = (short)(BaseGameCanvas.screenHeight - this.height - 2);
         posX = 2;
      }

      // A windowed form larger than the host shrinks to the host size minus 4 and moves to 2.
      if(!this.isFullScreen()) {
         if(this.width > this.host.getWidth()) {
            this.width = (short)(this.host.getWidth() - 4);
            posX = 2;
         }

         if(this.height > this.host.getHeight()) {
            this.height = (short)(this.host.getHeight() - 4);
            posY = 2;
         }
      }

      // Reads until the closing "form" tag at this form's own depth. Nested form tags are parsed
      // by their own recursive readAttributes call, which consumes their end tags.
      do {
         // parseContent is given every event, and start tags are then dispatched by name.
         parser.next();
         String tagName = parser.getName();
         this.parseContent(parser);
         if(parser.getEventType() == KXmlParser.START_TAG) {
            // A nested form parses its whole subtree here and is kept in childForms.
            if(tagName.equals("form")) {
               MenuForm child = new MenuForm(this.host, this.gameListener);
               this.childForms.addElement(child);
               child.readAttributes(parser);
            } else if(tagName.equals("up")) {
               this.hasUpTag = true;
               String upWidth = parser.getAttributeValue(null, "w");
               if(upWidth != null) {
                  this.clipWidth = Short.parseShort(upWidth);
               }

               String upHeight = parser.getAttributeValue(null, "h");
               if(upHeight != null) {
                  this.clipHeight = Short.parseShort(upHeight);
               }

               String upSide = parser.getAttributeValue(null, "t");
               if(upSide != null) {
                  this.upType = (byte)upSide.charAt(0);
               }

               this.skipToEndTag(parser, tagName);
            } else if(tagName.equals("s")) {
               parser.next();
               String text = parser.getText();
               this.script = new FormScript();
               this.script.load(text);
               this.script.setCallback(new ScriptCallback(this));
               this.skipToEndTag(parser, tagName);
            } else {
               // Any other start tag is parsed as a child widget.
               this.parseChild(parser);
            }

            // After each nested parse the parser must sit on the matching end tag; otherwise
            // require throws.
            parser.require(KXmlParser.END_TAG, null, tagName);
         }
      } while(parser.getEventType() != KXmlParser.END_TAG || !parser.getName().equals("form") || this.depth != parser.getDepth());

      // numbered child forms become the tab pages
      if(this.labelCount > 0) {
         // index advances only when a form stays, because removal shifts later forms down. For
         // example, [0, menu, 1] leaves childForms [menu] and hiddenForms [0, 1].
         int size = this.childForms.size();
         int index = 0;

         for(int i = 0; i < size; ++i) {
            Object form = this.childForms.elementAt(index);
            if(this.hiddenForms == null) {
               this.hiddenForms = new Vector(0);
            }

            if(isNumeric(((MenuForm)form).name)) {
               this.hiddenForms.addElement(form);
               this.childForms.removeElementAt(index);
            } else {
               ++index;
            }
         }
      }

      // layout runs last, after every size adjustment, and computes the content area from the
      // final size.
      this.layout(posX, posY);
   }

   public final void setListener(FormListener listener) {
      this.listener = listener;
   }

   @Override
   public final void addChild(MenuForm child) {
      short top = 0;
      if(child != null) {
         child.owner = this;
         child.opened = true;
         // "fw" places the child beside the focused item: it starts 10 pixels right of the item if
         // it fits on screen, otherwise it ends there. For example, with focus x 200, width 80 and
         // screen 240, 210 + 80 exceeds 240, so x = 130. y is focus y + 10, capped so the bottom
         // stays 23 pixels above the screen edge.
         if(child.placement != null && child.placement.equals("fw") && this.focused != null) {
            int focusX = this.focused.x;
            int focusY = this.focused.y;
            int right = focusX + 10;
            int left = right - child.width;
            int below = focusY + 10;
            int maxTop = BaseGameCanvas.screenHeight - 16 - 7 - child.height;
            int posX = (short)(child.width + right <= BaseGameCanvas.screenWidth?right:left);
            short posY = (short)(below >= maxTop?maxTop:below);
            if(posX < 0) {
               posX = 0;
            }

            // A negative y leaves the top at 0.
            if(posY >= 0) {
               top = posY;
            }

            // A child wider than the space left by the HUD (but not full width) is kept between
            // hudWidth + 10 and hudMarginX + 10 from the right edge.
            if(child.width < BaseGameCanvas.screenWidth && child.width > BaseGameCanvas.screenWidth - BaseGameCanvas.hudWidth - BaseGameCanvas.hudMarginX) {
               if(posX < BaseGameCanvas.hudWidth + 10) {
                  posX = BaseGameCanvas.hudWidth + 10;
               }

               if(child.width + posX > BaseGameCanvas.screenWidth - BaseGameCanvas.hudMarginX - 10) {
                  posX = BaseGameCanvas.screenWidth - BaseGameCanvas.hudMarginX - 10 - child.width;
               }
            }

            child.layout(posX, top);
         }

         // Clears anything stacked on the child so the child becomes the end of the chain.
         child.addChild((MenuForm)null);
      }

      this.stackedForm = child;
   }

   public final void setOwner(Layoutable owner) {
      // Registers the form on the canvas as overlay (tp set) or active menu, or links it directly
      // as a parent form's stacked form, without the placement and open handling of addChild.
      if(owner != null) {
         if(owner instanceof BaseGameCanvas) {
            if(this.windowType != null) {
               ((BaseGameCanvas)owner).overlay = this;
            } else {
               ((BaseGameCanvas)owner).activeMenu = this;
            }
         } else if(owner instanceof MenuForm) {
            ((MenuForm)owner).stackedForm = this;
         }
      }

      this.owner = owner;
   }

   @Override
   public final void handleKeys() {
      MenuForm form;
      for(form = this; form.stackedForm != null; form = form.stackedForm) {
      }

      // Without focus, the first navigable item is focused and the tooltip timer restarts.
      if(form.focused == null) {
         Vector items = collectItems(form, null);
         if(items.size() > 0) {
            form.focused = (XmlWidget)items.firstElement();
            form.lastMoveTime = BaseGameCanvas.frameTime;
         }
      }

      if(form.host.hasInput()) {
         Vector items = collectItems(form, null);
         // Same content height that paintInto stores in scrollMax, taken from the cursor of the
         // latest paint.
         int contentHeight = form.itemData.y + form.itemData.rowHeight - form.scrollTop;
         // An item can bind two key codes to scripts. A match runs the script and consumes the
         // keys.
         if(form.focused != null && (form.focused.userKey1 > 0 || form.focused.userKey2 > 0)) {
            int key = form.host.firstInputBit();
            if(key == form.focused.userKey1) {
               if(form.focused.userKey1Script != null) {
                  form.getScript().runNow(form.focused.userKey1Script);
                  form.host.clearKeys();
                  return;
               }
            } else if(key == form.focused.userKey2 && form.focused.userKey2Script != null) {
               form.getScript().runNow(form.focused.userKey2Script);
               form.host.clearKeys();
               return;
            }
         }

         if(form.labelCount > 0) {
            // Key code 15 moves to the next tab and wraps from the last tab to the first,
            // resetting the strip offset.
            if(form.host.isKeyDown((byte)15)) {
               ++form.selectedIndex;
               if(form.selectedIndex > form.labelCount - 1) {
                  form.selectedIndex = 0;
                  form.scrollOffset = 0;
               }

               if(form.selectedIndex > form.lastVisibleIndex) {
                  ++form.scrollOffset;
               }

               MenuForm tab = form.findHiddenForm(String.valueOf(form.selectedIndex));
               if(tab != null) {
                  form.loadTab(tab);
                  form.focused = null;
                  form.itemData.rowHeight = 0;
                  form.scrollTop = form.innerTop;
               }

               form.host.clearKeys();
               return;
            }

            int key = form.host.firstInputBit();
            if(key != -1 && !(form.focused instanceof InputField)) {
               for(int index = 0; index < form.labelCount; ++index) {
                  MenuForm tab = form.findHiddenForm(String.valueOf(index));
                  // '0' is 48, so a digit labelKey matches the key of that number. For example,
                  // '3' matches key 3. While an InputField has focus these keys are not used for
                  // tabs.
                  if(tab.labelKey - 48 == key || tab.labelKey == '*' && key == 15 || tab.labelKey == '#' && key == 16) {
                     if(index != form.selectedIndex) {
                        form.selectLabel(String.valueOf(index));
                     }

                     form.host.clearKeys();
                     return;
                  }
               }
            }
         }

         int key = form.host.firstInputBit();
         if(key != -1 && !(form.focused instanceof InputField)) {
            for(int i = 0; i < items.size(); ++i) {
               XmlWidget item = (XmlWidget)items.elementAt(i);
               if(item instanceof MenuElement) {
                  MenuElement element = (MenuElement)item;
                  // Menu elements use the same hot-key mapping. A match focuses and executes the
                  // element, then scrolls it into view.
                  if(element.hotKey - 48 == key || element.hotKey == '*' && key == 15 || element.hotKey == '#' && key == 16) {
                     form.focused = element;
                     element.execute();
                     if(element.y < form.innerTop) {
                        form.scrollTop += form.innerTop - element.y;
                     }

                     if(element.y > form.innerTop + form.spanY) {
                        form.scrollTop -= element.y - (form.innerTop + form.spanY) + Config.fontHeight;
                     }

                     form.host.clearKeys();
                     return;
                  }
               }
            }
         }

         // 0: up, 1: down, 2: left, 3: right, -1: none
         int direction;
         // Codes 10/2 give up, 11/8 down, 12/4 left and 13/6 right. The second code of each pair
         // is ignored while an InputField has focus.
         if(!form.host.isKeyDown((byte)10) && (!form.host.isKeyDown((byte)2) || form.focused instanceof InputField)) {
            if(!form.host.isKeyDown((byte)11) && (!form.host.isKeyDown((byte)8) || form.focused instanceof InputField)) {
               if(!form.host.isKeyDown((byte)12) && (!form.host.isKeyDown((byte)4) || form.focused instanceof InputField)) {
                  if(!form.host.isKeyDown((byte)13) && (!form.host.isKeyDown((byte)6) || form.focused instanceof InputField)) {
                     direction = -1;
                  } else {
                     direction = 3;
                  }
               } else {
                  direction = 2;
               }
            } else {
               direction = 1;
            }
         } else {
            direction = 0;
         }

         // Down and right move forward. Up, or left outside an input field, move back. Everything
         // else goes through close, soft-key, home and widget handling.
         if(direction != 1 && direction != 3) {
            if(direction != 0 && (form.focused instanceof InputField || direction != 2)) {
               // Key code 18, or 16 outside an input field, closes the form.
               if(!form.host.isKeyDown((byte)18) && (!form.host.isKeyDown((byte)16) || form.focused instanceof InputField)) {
                  if(form.focused == null && (form.host.isKeyDown((byte)17) || form.host.isKeyDown((byte)15)) && form.leftKeyScript != null) {
                     form.getScript().runNow(form.leftKeyScript);
                     form.host.clearKeys();
                  } else {
                     // Key code 0 outside an input field returns to the top, refocusing the first
                     // item if something was focused.
                     if(form.host.isKeyDown((byte)0) && !(form.focused instanceof InputField)) {
                        if(form.focused != null) {
                           form.focused = (XmlWidget)items.firstElement();
                           form.lastMoveTime = BaseGameCanvas.frameTime;
                        }

                        form.scrollTop = form.innerTop;
                        form.host.clearKeys();
                     }

                     // Remaining keys go to the focused widget only while its top is inside the
                     // view.
                     if(form.focused != null && form.focused.y >= form.innerTop && form.focused.y <= form.innerTop + form.spanY) {
                        form.focused.handleKeys();
                     }
                  }
               } else {
                  form.close();
                  form.host.clearKeys();
               }
            } else {
               // With no focus, indexOf gives -1, so previous is -2 and the wrap or scroll
               // branches below apply.
               int previous = items.indexOf(form.focused) - 1;
               if(previous >= 0) {
                  XmlWidget neighbor;
                  if(form.focused != null) {
                     neighbor = form.focused.findDescendant(form.focused, (byte)direction);
                  } else {
                     neighbor = null;
                  }

                  // without a neighbour, moving up jumps to the nearest item on another row
                  XmlWidget target = neighbor;
                  // Scans back from previous but stops before index 0.
                  if(neighbor == null && direction == 0) {
                     for(int i = previous; i > 0; --i) {
                        XmlWidget candidate = (XmlWidget)items.elementAt(i);
                        if(candidate.y != form.focused.y) {
                           target = candidate;
                           break;
                        }
                     }
                  }

                  if(target == null) {
                     target = (XmlWidget)items.elementAt(previous);
                  }

                  // A target above the view is not focused. The view scrolls up one text line
                  // instead, never past the top.
                  if(target.y >= form.innerTop) {
                     form.focused = target;
                     form.lastMoveTime = BaseGameCanvas.frameTime;
                  } else {
                     form.scrollTop += Config.fontHeight;
                     if(form.scrollTop > form.innerTop) {
                        form.scrollTop = form.innerTop;
                     }
                  }
               } else if(form.scrollTop == form.innerTop && items.size() > 0) {
                  form.focused = (XmlWidget)items.elementAt(items.size() - 1);
                  form.lastMoveTime = BaseGameCanvas.frameTime;
                  form.scrollTop = form.innerTop - (contentHeight - form.spanY);
               } else {
                  form.scrollTop += Config.fontHeight;
                  if(form.scrollTop > form.innerTop) {
                     form.scrollTop = form.innerTop;
                  }
               }

               // Content shorter than the view never scrolls.
               if(contentHeight < form.spanY) {
                  form.scrollTop = form.innerTop;
               }
            }
         } else {
            int next = items.indexOf(form.focused) + 1;
            if(next < items.size()) {
               XmlWidget neighbor;
               if(form.focused != null) {
                  neighbor = form.focused.findDescendant(form.focused, (byte)direction);
               } else {
                  neighbor = null;
               }

               // without a neighbour, moving down jumps to the nearest item on another row
               XmlWidget target = neighbor;
               if(neighbor == null && direction == 1) {
                  for(int i = next; i < items.size(); ++i) {
                     XmlWidget candidate = (XmlWidget)items.elementAt(i);
                     if(candidate.y != form.focused.y) {
                        target = candidate;
                        break;
                     }
                  }
               }

               if(target == null) {
                  target = (XmlWidget)items.elementAt(next);
               }

               // A target is accepted when it plus the last row height fits above the view bottom.
               // Otherwise the view scrolls down a line and snaps to the bottom once the end is
               // within a line.
               if(target.y + form.itemData.rowHeight <= form.innerTop + form.spanY) {
                  form.focused = target;
                  form.lastMoveTime = BaseGameCanvas.frameTime;
               } else {
                  form.scrollTop -= Config.fontHeight;
                  if(form.itemData.y - Config.fontHeight + form.itemData.rowHeight <= form.innerTop + form.spanY) {
                     form.scrollTop = form.innerTop - (contentHeight - form.spanY);
                  }
               }
            } else if(form.scrollTop != form.innerTop - (contentHeight - form.spanY) && contentHeight >= form.spanY || items.size() <= 0) {
               form.scrollTop -= Config.fontHeight;
               if(form.itemData.y - Config.fontHeight + form.itemData.rowHeight <= form.innerTop + form.spanY) {
                  form.scrollTop = form.innerTop - (contentHeight - form.spanY);
               }
            } else {
               form.focused = (XmlWidget)items.firstElement();
               form.lastMoveTime = BaseGameCanvas.frameTime;
               form.scrollTop = form.innerTop;
            }

            if(contentHeight < form.spanY) {
               form.scrollTop = form.innerTop;
            }
         }
      }

   }

   @Override
   public final void handlePointer(int px, int py) {
      if(!active) {
         return;
      }

      MenuForm form;
      for(form = this; form.stackedForm != null; form = form.stackedForm) {
      }

      Vector items = collectItems(form, null);
      if(form.focused == null && items.size() > 0) {
         form.focused = (XmlWidget)items.firstElement();
         if(form.focused instanceof MenuElement) {
            form.lastMoveTime = BaseGameCanvas.frameTime;
         }
      }

      if(form.labelCount > 0) {
         // The left arrow stops at the first tab rather than wrapping, unlike the tab key.
         if(form.hitLabelArrow(px, py) == 0) {
            --form.selectedIndex;
            if(form.selectedIndex < 0) {
               form.selectedIndex = 0;
            }

            if(form.selectedIndex < form.scrollOffset) {
               --form.scrollOffset;
            }

            MenuForm tab = form.findHiddenForm(String.valueOf(form.selectedIndex));
            if(tab != null) {
               form.loadTab(tab);
               form.focused = null;
               form.itemData.rowHeight = 0;
               form.scrollTop = form.innerTop;
            }

            return;
         }

         // The right arrow stops at the last tab.
         if(form.hitLabelArrow(px, py) == 1) {
            ++form.selectedIndex;
            if(form.selectedIndex > form.labelCount - 1) {
               form.selectedIndex = form.labelCount - 1;
            }

            if(form.selectedIndex > form.lastVisibleIndex) {
               ++form.scrollOffset;
            }

            MenuForm tab = form.findHiddenForm(String.valueOf(form.selectedIndex));
            if(tab != null) {
               form.loadTab(tab);
               form.focused = null;
               form.itemData.rowHeight = 0;
               form.scrollTop = form.innerTop;
            }

            return;
         }

         if(form.itemBounds != null && form.itemBounds.size() > 0) {
            for(int i = 0; i < form.itemBounds.size(); ++i) {
               short[] bounds = (short[])form.itemBounds.elementAt(i);
               if(px >= bounds[0] && px <= bounds[2] && py >= bounds[1] && py <= bounds[3]) {
                  // itemBounds starts at scrollOffset, so entry i is tab scrollOffset + i.
                  form.selectedIndex = form.scrollOffset + i;
                  MenuForm tab = form.findHiddenForm(String.valueOf(form.selectedIndex));
                  if(tab != null) {
                     form.loadTab(tab);
                     form.focused = null;
                     form.itemData.rowHeight = 0;
                     form.scrollTop = form.innerTop;
                  }

                  return;
               }
            }
         }
      }

      // Outside the left soft key and the bottom-left corner, a press hits items and the
      // scrollbar. Canvas button 2 also counts as the left soft key.
      if(BaseGameCanvas.getHitButton(px, py) != 2 && form.hitFrameButton(px, py) != 0 && form.hitFrameButton(px, py) != 2) {
         XmlWidget hit = null;

         for(int i = 0; i < items.size(); ++i) {
            XmlWidget item = (XmlWidget)items.elementAt(i);
            // The last item in list order that contains the point wins.
            if(item.containsPoint(px, py)) {
               hit = item;
               if(item instanceof MenuElement) {
                  form.lastMoveTime = BaseGameCanvas.frameTime;
               }
            }
         }

         // A press on the item that already has focus is passed to it. A press on another item
         // only moves focus.
         if(hit == form.focused && form.focused != null) {
            form.focused.handlePointer(px, py);
         }

         if(hit != null) {
            form.focused = hit;
         }

         if(form.thumbY != -1) {
            // The thumb starts a thumb drag. A press on the track above or below it scrolls by the
            // distance from the press to the thumb edge, with no clamping here. The content area
            // starts a content drag.
            if(form.hitScrollbar(px, py) == 0) {
               form.dragStartY = py;
               return;
            }

            if(form.hitScrollbar(px, py) == 1) {
               form.scrollTop += form.innerTop + 4 + form.thumbY - py;
               return;
            }

            if(form.hitScrollbar(px, py) == 2) {
               form.scrollTop -= py - (form.innerTop + 4 + form.thumbY + form.thumbHeight);
               return;
            }

            if(form.hitScrollbar(px, py) == 3) {
               form.dragLastY = py;
               return;
            }
         }

      } else {
         // The left soft key or corner acts on the focused item, or runs the ol script when
         // nothing is focused.
         if(form.focused != null) {
            form.focused.handlePointer(px, py);
         } else if(form.leftKeyScript != null) {
            form.getScript().runNow(form.leftKeyScript);
         }

      }
   }

   public final void selectLabel(String label) {
      // If the tab lies past the last visible one, the strip shifts right so it becomes the last.
      // For example, offset 0 and last visible 3 with tab 5 give offset 2 and last visible 5. If
      // it lies before the strip, it becomes the first visible tab.
      int index = Integer.parseInt(label);
      if(index > this.lastVisibleIndex && this.lastVisibleIndex > 0) {
         this.scrollOffset += index - this.lastVisibleIndex;
         this.lastVisibleIndex += index - this.lastVisibleIndex;
      } else if(index < this.scrollOffset) {
         this.lastVisibleIndex -= this.scrollOffset - index;
         this.scrollOffset -= this.scrollOffset - index;
      }

      this.selectedIndex = index;
      MenuForm tab = this.findHiddenForm(String.valueOf(this.selectedIndex));
      if(tab != null) {
         this.loadTab(tab);
         this.focused = null;
         this.itemData.rowHeight = 0;
         this.scrollTop = this.innerTop;
      }

   }

   /**
    * Searches only the forms stacked above this one, with an exact name match. This form itself is
    * not checked.
    */
   public final MenuForm findNamed(String name) {
      MenuForm form = this;

      do {
         form = form.stackedForm;
         if(form == null) {
            return null;
         }
      } while(!name.equals(form.name));

      return form;
   }

   @Override
   public final void pointerRelease(int px, int py) {
      MenuForm form;
      for(form = this; form.stackedForm != null; form = form.stackedForm) {
      }

      if(BaseGameCanvas.getHitButton(px, py) == 1 || form.hitFrameButton(px, py) == 1 || form.hitFrameButton(px, py) == 3) {
         form.close();
      }

      form.dragStartY = -1;
      form.dragLastY = -1;
   }

   /**
    * Returns the item before the given one. For the first item it returns the second, and it
    * returns null when the item is absent or is the only one.
    */
   public final XmlWidget nextItem(XmlWidget item) {
      Vector items = collectItems(this, null);
      if(items.size() > 0) {
         for(int i = 0; i < items.size(); ++i) {
            if((XmlWidget)items.elementAt(i) == item) {
               return i == 0?(items.size() > 1?(XmlWidget)items.elementAt(i + 1):null):(XmlWidget)items.elementAt(i - 1);
            }
         }
      }

      return null;
   }

   /**
    * Positions the form and derives the content rectangle (cornerX, innerTop, spanX, spanY). It
    * also resets scrolling to the top.
    */
   public final void layout(int posX, int posY) {
      this.x = (short)posX;
      this.y = (short)posY;
      // A windowed form wider than the space beside the HUD is moved to hudWidth and narrowed to
      // fit.
      if(this.width != BaseGameCanvas.screenWidth && this.width > (short)(BaseGameCanvas.screenWidth - BaseGameCanvas.hudWidth - BaseGameCanvas.hudMarginX)) {
         this.x = BaseGameCanvas.hudWidth;
         this.width = (short)(BaseGameCanvas.screenWidth - BaseGameCanvas.hudWidth - BaseGameCanvas.hudMarginX);
      }

      this.cornerX = this.x;
      this.spanX = this.width;
      this.innerTop = this.y;
      this.spanY = this.height;
      // Example: a full-screen 240×320 form with a title, softkeyHeight 18, borderGap 5 and
      // labelHeight 16 ends with innerTop 46 and spanY 244. The title and soft-key bands take 23
      // each, the inset 4 and 8, the padding 3 and 6, and the tab strip 16.
      if(this.title != null) {
         if(this.isFullScreen() && !this.isSmallScreen()) {
            this.innerTop += borderGap + softkeyHeight;
            this.spanY -= borderGap + softkeyHeight;
         } else {
            this.innerTop += itemGap + 2 + softkeyHeight;
            this.spanY -= itemGap + 2 + softkeyHeight;
         }
      }

      if(this.isFullScreen() && !this.isSmallScreen()) {
         this.spanY -= borderGap + softkeyHeight;
      } else {
         this.spanY -= itemGap;
      }

      if(this.isFullScreen() && !this.isSmallScreen() && !this.alignMode.equals("n")) {
         this.innerTop += 4;
         this.spanY -= 8;
      }

      // reserve room for the "up" panel on the side given by its type: b, l, r or t
      if(this.upType != 110) {
         // 'b' takes a strip below the content, 'l' a column on the left that pushes the content
         // right, 'r' a column on the right, and 't' a strip on top that pushes the content down.
         // The side columns are as tall as the remaining content.
         switch(this.upType) {
         case 98:
            this.spanY -= this.clipHeight;
            this.clipX = (short)(this.x + 6);
            this.clipY = (short)(this.innerTop + this.spanY);
            this.clipWidth = (short)(this.width - 12);
            break;
         case 108:
            this.clipX = this.cornerX;
            this.cornerX += this.clipWidth;
            this.spanX -= this.clipWidth;
            this.clipY = this.innerTop;
            this.clipHeight = this.spanY;
            break;
         case 114:
            this.spanX -= this.clipWidth;
            this.clipX = (short)(this.cornerX + this.spanX);
            this.clipY = this.innerTop;
            this.clipHeight = this.spanY;
            break;
         case 116:
            this.spanY -= this.clipHeight;
            this.clipY = this.innerTop;
            this.innerTop += this.clipHeight;
            this.clipX = this.cornerX;
            this.clipWidth = (short)(this.width - 2);
            break;
         default:
            break;
         }
      }

      // The padding is applied after the panel, so it pads only the content area and not the
      // panel.
      this.cornerX += 8;
      this.spanX -= 16;
      this.innerTop += 3;
      this.spanY -= 6;
      if(this.labelCount > 0) {
         this.innerTop += labelHeight;
         this.spanY -= labelHeight;
      }

      this.scrollTop = this.innerTop;
   }

   @Override
   public final void drag(int py) {
      MenuForm form;
      for(form = this; form.stackedForm != null; form = form.stackedForm) {
      }

      int trackHeight = form.spanY - 8;
      if(form.dragStartY != -1) {
         form.scrollTop += (form.dragStartY - py) * form.scrollMax / trackHeight;
         if(form.scrollTop >= form.innerTop) {
            form.scrollTop = form.innerTop;
         } else if(form.scrollTop <= form.innerTop - (form.scrollMax - form.spanY)) {
            form.scrollTop = form.innerTop - (form.scrollMax - form.spanY);
         }

         form.dragStartY = py;
      }

      if(form.dragLastY != -1) {
         form.scrollTop -= (form.dragLastY - py) * form.scrollMax / trackHeight;
         if(form.scrollTop >= form.innerTop) {
            form.scrollTop = form.innerTop;
         } else if(form.scrollTop <= form.innerTop - (form.scrollMax - form.spanY)) {
            form.scrollTop = form.innerTop - (form.scrollMax - form.spanY);
         }

         form.dragLastY = py;
      }

   }

   /**
    * Scrolls so that an item above the view, or below it, comes into view. Items at y 0 or less
    * are not scrolled to from above.
    */
   public final void setFocus(XmlWidget item) {
      this.focused = item;
      if(item != null) {
         if(item.y > 0 && item.y < this.innerTop) {
            this.scrollTop += this.innerTop - item.y;
         }

         if(item.y > this.innerTop + this.spanY) {
            this.scrollTop -= item.y - (this.innerTop + this.spanY) + Config.fontHeight;
         }
      }

   }

   /**
    * Returns whether an up tag was parsed.
    */
   public final boolean isOpened() {
      return this.hasUpTag;
   }

   /**
    * Searches this form's tree first, then the host's active form's tree.
    */
   public final MenuForm findForm(String name) {
      MenuForm form = this.findDescendant(name);
      if(form == null) {
         if(this.host.getActiveForm() != null) {
            form = this.host.getActiveForm().findDescendant(name);
         } else {
            form = null;
         }
      }

      return form;
   }

   /**
    * True when this form or any form stacked above it fills the screen.
    */
   public final boolean inFullscreenChain() {
      for(MenuForm form = this; !form.isFullScreen(); form = form.stackedForm) {
         if(form.stackedForm == null) {
            return false;
         }
      }

      return true;
   }

   public final MenuForm getTopForm() {
      MenuForm form;
      for(form = this; form.stackedForm != null; form = form.stackedForm) {
      }

      return form;
   }

   public final void sendEvent(String event) {
      if(this.gameListener != null) {
         this.gameListener.sendInputChoice(event);
      }

   }

   public final void close() {
      // Works on a copy, so the tokens read here leave closeGuard itself intact.
      StringBuffer buffer = new StringBuffer(this.closeGuard.toString());
      // The no-argument layout performs the close-time cleanup. It runs even when the ob script
      // then keeps the form open.
      this.layout();
      this.onHide();
      if(buffer.length() != 0) {
         // The first token runs as a script. If the next token is "0", the form stays attached.
         String script = MenuElement.readUntil(buffer, ':');
         this.getScript().runNow(script);
         if("0".equals(MenuElement.readUntil(buffer, ':'))) {
            return;
         }
      }

      // A positive ub keeps the form attached. Otherwise the owner drops it and resumes its own
      // run script.
      if(this.upBound <= 0) {
         if(this.owner != null) {
            this.owner.addChild((MenuForm)null);
            if(this.owner instanceof MenuForm && ((MenuForm)this.owner).runScript != null) {
               ((MenuForm)this.owner).running = true;
            }
         }

         this.textScroll = 0;
      }

   }

   public final boolean isFullScreen() {
      // Only an exact match with the screen size counts.
      return this.width == BaseGameCanvas.screenWidth && this.height == BaseGameCanvas.screenHeight;
   }

   public final XmlWidget getFocused() {
      return this.focused;
   }

   public final MenuForm getNext() {
      return this.stackedForm;
   }

   @Override
   public final void layout() {
      this.focused = null;
      this.running = false;
      if(this.closeScript != null) {
         this.getScript().runNow(this.closeScript);
      }

      this.timeoutStart = 0L;
      // Closing a form whose name ends in "chat" clears the unread flag of the active chat
      // channel.
      if(this.name != null && this.name.endsWith("chat")) {
         ChatManager.channelUnread[ChatManager.activeChannel] = false;
      }

   }

   public final FormScript getScript() {
      // Created on demand with an empty script bound to this form, so scripts from attributes also
      // work on forms without an s tag.
      if(this.script == null) {
         this.script = new FormScript();
         this.script.load(" ");
         this.script.setCallback(new ScriptCallback(this));
      }

      return this.script;
   }

   public final void detach() {
      // Unlike close, this skips the ob script and onHide and ignores ub. The form's own stacked
      // form takes its place in the owner's chain.
      Layoutable currentOwner = this.owner;
      MenuForm currentStacked = this.stackedForm;
      this.layout();
      if(currentOwner != null) {
         currentOwner.addChild(currentStacked);
         // The owner's run script resumes only when nothing was spliced in.
         if(currentOwner instanceof MenuForm && currentStacked == null && ((MenuForm)currentOwner).runScript != null) {
            ((MenuForm)currentOwner).running = true;
         }
      }

      // Cleared after the splice so this form no longer points to the form it handed over.
      this.addChild((MenuForm)null);
   }

}
