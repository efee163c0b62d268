package game;

import app.ui.Graphics;
import app.ui.Image;
import app.download.GameResources;
import app.world.GameObject;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EffectPool {

    public static byte[] skillIds;
    public static Image pSprite;
    public static Vector tileVector;
    public static Vector frameVector;
    public static Vector motionVector;
    public static Hashtable imageMap;
    public static Vector dynamicTiles;
    public static Vector dynamicFrames;
    public static Hashtable skillKeyMap;
    public static byte idOffset = 104;
    private static Vector effects = new Vector();

    public static Vector framesFor(int spriteId) {
        // Ids below 201 use the static data from loadStatic; 201 and above use skill data from
        // loadSkill.
        return spriteId < 201 ? frameVector : EffectPool.dynamicFrames;
    }

    public static void loadStatic() {
        pSprite = GameResources.loadImage("/p.png");
        tileVector = GameResources.loadTriples("/tile2.dat", null);
        frameVector = GameResources.loadShortArrays("/frame2.dat", null);
        motionVector = GameResources.loadOffsetShortArrays("/motion2.dat", null);
        skillIds = GameResources.loadSkillIds("/skillId.dat");
    }

    public static void addEffect(int x, int y, int index) {
        if (index >= 0) {
            // At most 20 effects run at once, and extra requests are dropped. addEffectInstance
            // does not check this cap.
            if (effects.size() < 20) {
                effects.addElement(new AnimatedEffect(x, y, index, true));
            }
        }
    }

    public static void addEffectInstance(AnimatedEffect effect) {
        effects.addElement(effect);
    }

    public static void updateAndDraw(Graphics g) {
        // A copy is walked, so an effect removed here does not make the next one skipped.
        Enumeration e = ((Vector) effects.clone()).elements();
        AnimatedEffect eff;
        boolean done;
        while (e.hasMoreElements()) {
            eff = (AnimatedEffect) e.nextElement();
            // An effect with oneShot set is removed once its step reaches its motion's last entry.
            // With oneShot clear, advance() wraps the step and the effect stays.
            done = eff.oneShot && eff.step >= ((short[]) motionVector.elementAt(eff.spriteId)).length - 1;
            if (!done) {
                eff.advance();
                eff.render(g);
            } else {
                removeEffect(eff);
            }
        }
    }

    public static void addEffect(GameObject obj, int index) {
        if (obj != null && index >= 0) {
            if (obj.active) {
                if (effects.size() < 20) {
                    effects.addElement(new AnimatedEffect(obj, index, true));
                }
            }
        }
    }

    public static void loadSkill(DataInputStream stream, short key) {
        try {
            if (skillKeyMap == null) {
                skillKeyMap = new Hashtable();
            }

            // The stream is read only for a key not yet mapped. The key is mapped before reading,
            // and unmapped again if the reading fails partway.
            if (skillKeyMap.get("" + key) == null) {
                // the skill's motions are appended, so its index is the current motion count
                skillKeyMap.put("" + key, "" + motionVector.size());
                // The skill's tile numbers count from the tiles of earlier skills, and its frame
                // indices from their frames.
                int tileBase = dynamicTiles == null ? 0 : dynamicTiles.size();
                int frameBase = dynamicFrames == null ? 0 : dynamicFrames.size();
                int motionBase = motionVector.size();
                // Reads must stay in this order (tiles, frames, motions, then the image) to match
                // the stream layout.
                dynamicTiles = GameResources.readTriples(stream, dynamicTiles);
                Vector frames = GameResources.readShortArrays(stream, null, 0);
                motionVector = GameResources.readShortArrayList(stream, motionVector);
                if (dynamicFrames == null) {
                    dynamicFrames = new Vector();
                }
                for (int i = 0; i < frames.size(); i++) {
                    short[] frame = (short[]) frames.elementAt(i);
                    for (int j = 0; j < frame.length; j += 3) {
                        // tile 1023 marks an entry to skip and stays as it is
                        if ((frame[j] >> 6 & 1023) != 1023) {
                            frame[j] += tileBase << 6;
                        }
                    }
                    dynamicFrames.addElement(frame);
                }
                for (int i = motionBase; i < motionVector.size(); i++) {
                    short[] motion = (short[]) motionVector.elementAt(i);
                    for (int j = 0; j < motion.length; j++) {
                        motion[j] += frameBase;
                    }
                }
                String val = (String) skillKeyMap.get("" + key);
                if (imageMap == null) {
                    imageMap = new Hashtable();
                }

                if (imageMap.get(val) == null) {
                    // Stored under the motion index string, the same key imageFor builds from
                    // spriteId.
                    imageMap.put(val, Image.decode(stream));
                }
            }
        } catch (Exception e) {
            skillKeyMap.remove("" + key);
            e.printStackTrace();
        }
    }

    public static Vector tilesFor(int spriteId) {
        return spriteId < 201 ? tileVector : dynamicTiles;
    }

    public static void clearDynamic() {
        dynamicTiles = null;
        EffectPool.dynamicFrames = null;
        // Drops every motion at index 201 and above, where the lookups here switch to skill data.
        for (int i = motionVector.size() - 1; i >= 201; --i) {
            motionVector.removeElementAt(i);
        }
        imageMap = null;
        skillKeyMap = null;
    }

    public static void removeEffect(AnimatedEffect eff) {
        effects.removeElement(eff);
    }

    public static Image imageFor(int spriteId) {
        return spriteId < 201 ? pSprite : (Image) imageMap.get("" + spriteId);
    }

    public static void clearEffects() {
        if (effects.size() > 0) {
            effects.removeAllElements();
        }
    }
}
