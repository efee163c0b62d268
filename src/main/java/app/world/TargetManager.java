package app.world;

import app.download.MainCanvas;
import app.ui.Graphics;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static registry of the world objects in view, plus the current selection and side lists. Objects
 * are matched by their objectId field throughout, not by reference.
 */
public final class TargetManager {

    public static Actor selected;
    public static Vector objects = new Vector(10);
    public static Vector cache = new Vector(10);
    public static Vector secondaryCache = new Vector(10);
    public static Vector pendingObjects = new Vector(10);
    /**
     * Radius in pixels for isWithinRange. Pixel deltas are squared and compared against range *
     * range.
     */
    public static int range = 80;


    public static GameObject getObjectAt(int i) {
        return i < objects.size() ? ((GameObject) objects.elementAt(i)) : null;
    }

    public static GameObject findById(long j) {
        int size = objects.size();
        GameObject object;
        for (int i = 0; i < size; i++) {
            object = (GameObject) objects.elementAt(i);
            if (j == object.objectId) {
                return object;
            }
        }

        return null;
    }

    /**
     * The first parameter is the Y cell and the second is the X cell. Returns the first active
     * object in list order for which some offset in pos, added to its own cell, lands on the query
     * cell. The offsets are 0 to -3, so an object claims its own cell and up to three cells up and
     * to the left of it.
     */
    public static GameObject findAt(short cellY, short cellX) {

        final byte[][] pos = new byte[][]{
                {0, 0},
                {-1, 0},
                {0, -1},
                {-1, -1},
                {-2, -1},
                {-1, -2},
                {-2, -2},
                {-3, -2},
                {-2, -3},
                {-3, -3}
        };

        int size = objects.size();
        for (int i = 0; i < size; i++) {
            GameObject obj = (GameObject) objects.elementAt(i);
            for (int j = 0, length = pos.length; j < length; j++) {
                if (obj.active && obj.cellX + pos[j][0] == cellX && obj.cellY + pos[j][1] == cellY) {
                    return obj;
                }
            }
        }
        return null;
    }

    public static void clear() {
        selected = null;
        objects.removeAllElements();
        cache.removeAllElements();
        secondaryCache.removeAllElements();
    }

    /**
     * Re-keys a pending TimedEffect to id2, so later lookups must use id2. Non-TimedEffect entries
     * are ignored.
     */
    public static void rekeyPendingEffect(long id, long id2, int spriteId) {
        GameObject pending = findPending(id);
        if (pending != null && pending instanceof TimedEffect) {
            pending.objectId = id2;
            ((TimedEffect) pending).display.spriteId = spriteId;
        }
    }

    public static void drawSpeechBubbles(Graphics graphics) {
        int size = objects.size();
        for (int i = 0; i < size; i++) {
            GameObject object = (GameObject) objects.elementAt(i);
            // State 2 objects are cast to Monster, so state 2 must only ever be set on Monster
            // instances.
            if (object.state == 2) {
                if (((Monster) object).speaking) {
                    ((Monster) object).drawSpeech(graphics);
                }
            }
        }
    }

    /**
     * The list is capped at 200 entries. Once it is full, a new object is dropped silently, even
     * if it would replace an existing one.
     */
    public static void add(GameObject gameObject) {
        if (objects.size() >= 200) {
            return;
        }
        int size = objects.size();
        GameObject gameObject2 = null;
        int index = 0;
        while (index < size) {
            gameObject2 = (GameObject) objects.elementAt(index);
            if (gameObject.objectId != gameObject2.objectId) {
                index++;
            } else {
                break;
            }
        }
        if (index < size) {
            remove(gameObject2);
        }
        objects.addElement(gameObject);
    }

    /**
     * A null actor, or a hostile one with status 2, leaves the selection unchanged. A new
     * selection clears the hero's pending move flags and both map view flags. Only list-driven
     * selections trigger clearKeys.
     */
    public static void setTarget(Actor actor, boolean listSelection) {
        if (actor == null || ((actor.hostile && actor.status == 2))) {
            return;
        }
        selected = actor;
        HeroPlayer.getInstance().needFollowUpAction = false;
        HeroPlayer.getInstance().walkingToTarget = false;
        if (!(MainCanvas.self.controlledUnit == null)) {
            MainCanvas.self.controlledUnit.attackPending =
                    MainCanvas.self.controlledUnit.walkingToTarget = false;
        }
        if (listSelection) {
            MainCanvas.self.clearKeys();
        }
    }

    /**
     * Requires the actor to be active, not a dead hostile (status 2), not state 9 or 10, and inside
     * the screen. It must also be strictly closer than range. Squared lengths avoid a square root:
     * with range 80, dx 60 and dy 50 give 3600 + 2500 = 6100, which is below 6400, so the actor is
     * in range.
     */
    public static boolean isWithinRange(Actor actor, int range) {
        return !(actor == null || !actor.isActive() || (actor.hostile && actor.status == 2)
                || actor.state == 9
                || actor.state == 10
                || actor.x() < 0
                || actor.x() > MainCanvas.screenWidth
                || actor.y() < 0
                || actor.y() > MainCanvas.screenHeight
                || (Math.abs(actor.pixelX - MainCanvas.self.currentPlayer.pixelX) * Math.abs(actor.pixelX - MainCanvas.self.currentPlayer.pixelX) + Math.abs(actor.pixelY - MainCanvas.self.currentPlayer.pixelY)
                * Math.abs(actor.pixelY - MainCanvas.self.currentPlayer.pixelY)) >= range * range);
    }

    /**
     * Returns true only if the selection changed.
     */
    public static boolean selectNextTarget(boolean switchTarget) {
        Actor target = null;
        Actor lastSelected = selected;
        Actor currentPlayer = MainCanvas.self.currentPlayer;
        Vector candidates = new Vector();
        int size = objects.size();
        boolean found = false;
        for (int i = 0; i < size; i++) {
            GameObject object = (GameObject) objects.elementAt(i);
            // The cheap state tests run before the cast to Actor, so objects excluded by them
            // never reach it.
            if ((object.hostile && object.status == 2) || object == currentPlayer || object.state == 1 || object.state == 9 || !isWithinRange((Actor) object, range)) {
                continue;
            }
            candidates.addElement(object);
            // An object on the player's own cell wins outright. With switchTarget, an adjacent
            // state-2 object also wins. If several qualify, the last one in list order is kept.
            if (object.cellX == currentPlayer.cellX && object.cellY == currentPlayer.cellY) {
                target = (Actor) object;
                found = true;
                continue;
            }
            if (switchTarget && Math.abs(object.cellX - currentPlayer.cellX) <= 1 && Math.abs(object.cellY - currentPlayer.cellY) <= 1 && object.state == 2) {
                target = (Actor) object;
                found = true;
            }
        }
        // Facing-weighted search: the axis across the facing direction counts double. State-2
        // candidates are then tripled and non-hostile ones multiplied by ten. Facing down, with dx
        // 10 and dy 20, the score is 10 * 2 + 20 = 40, or 120 for state 2. Only candidates
        // strictly ahead of the player are taken. Scores of 1000000 or more are never chosen.
        if (!found) {
            int closestDistance = 1000000;
            int candidateCount;
            int distance;
            switch (currentPlayer.facing) {
                case 1: // DOWN
                    candidateCount = candidates.size();
                    target = null;
                    for (int i = 0; i < candidateCount; i++) {
                        Actor candidate = (Actor) candidates.elementAt(i);
                        if (candidate.hostile && candidate.status == 2) {
                            continue;
                        }
                        distance = Math.abs(currentPlayer.pixelX - candidate.pixelX) * 2 + Math.abs(currentPlayer.pixelY - candidate.pixelY);

                        if (candidate.state == 2) {
                            distance *= 3;
                        } else if (!candidate.hostile) {
                            distance *= 10;
                        }
                        if ((closestDistance <= distance || currentPlayer.pixelY >= candidate.pixelY)) {
                            continue;
                        }
                        target = candidate;
                        closestDistance = distance;
                    }
                    break;

                case 0: // UP
                    candidateCount = candidates.size();
                    target = null;
                    for (int i = 0; i < candidateCount; i++) {
                        Actor candidate = (Actor) candidates.elementAt(i);
                        if (candidate.hostile && candidate.status == 2) {
                            continue;
                        }
                        distance = Math.abs(currentPlayer.pixelX - candidate.pixelX) * 2 + Math.abs(currentPlayer.pixelY - candidate.pixelY);
                        if (candidate.state == 2) {
                            distance *= 3;
                        } else if (!candidate.hostile) {
                            distance *= 10;
                        }
                        if ((closestDistance <= distance || currentPlayer.pixelY <= candidate.pixelY)) {
                            continue;
                        }
                        target = candidate;
                        closestDistance = distance;
                    }
                    break;

                case 3: // RIGHT
                    candidateCount = candidates.size();
                    target = null;
                    for (int i = 0; i < candidateCount; i++) {
                        Actor candidate = (Actor) candidates.elementAt(i);
                        if (candidate.hostile && candidate.status == 2) {
                            continue;
                        }
                        distance = Math.abs(currentPlayer.pixelX - candidate.pixelX) + Math.abs(currentPlayer.pixelY - candidate.pixelY) * 2;
                        if (candidate.state == 2) {
                            distance *= 3;
                        } else if (!candidate.hostile) {
                            distance *= 10;
                        }
                        if ((closestDistance <= distance || currentPlayer.pixelX >= candidate.pixelX)) {
                            continue;
                        }
                        target = candidate;
                        closestDistance = distance;
                    }
                    break;

                case 2: // LEFT
                    candidateCount = candidates.size();
                    target = null;
                    for (int i = 0; i < candidateCount; i++) {
                        Actor candidate = (Actor) candidates.elementAt(i);
                        if (candidate.hostile && candidate.status == 2) {
                            continue;
                        }
                        distance = Math.abs(currentPlayer.pixelX - candidate.pixelX) + Math.abs(currentPlayer.pixelY - candidate.pixelY) * 2;
                        if (candidate.state == 2) {
                            distance *= 3;
                        } else if (!candidate.hostile) {
                            distance *= 10;
                        }
                        if ((closestDistance <= distance || currentPlayer.pixelX <= candidate.pixelX)) {
                            continue;
                        }
                        target = candidate;
                        closestDistance = distance;
                    }
                    break;
            }
        }
        // Nothing found: keep the previous selection, or fall back to the player.
        if (target == null) {
            target = lastSelected == null ? currentPlayer : lastSelected;
        }
        // A hostile previous selection is kept. Any other one is replaced only if the new
        // target scores closer and HeroPlayer.portraitPicking is off.
        if (lastSelected != null && lastSelected != currentPlayer) {
            if (!lastSelected.hostile) {
                int directionWeight = currentPlayer.facing == 2 || currentPlayer.facing == 3 ? 1 : 2;
                int directionWeight2 = currentPlayer.facing == 0 || currentPlayer.facing == 1 ? 1 : 2;
                int currentDistance = Math.abs(currentPlayer.pixelX - lastSelected.pixelX) * directionWeight + Math.abs(currentPlayer.pixelY - lastSelected.pixelY) * directionWeight2;
                int distance = directionWeight * Math.abs(currentPlayer.pixelX - target.pixelX) + Math.abs(currentPlayer.pixelY - target.pixelY) * directionWeight2;
                if (currentDistance > distance && !HeroPlayer.portraitPicking) {
                    setTarget(target, true);
                }
            }
        } else {
            setTarget(target, true);
        }
        return selected != lastSelected;
    }


    public static int objectCount() {
        return objects.size();
    }

    /**
     * Kind 0 is just dropped from the pending list. Kind 1 also detaches its target and clears the
     * effect of the object whose objectId equals its id. Other kinds stay pending.
     */
    public static void removePendingEffect(long id) {
        GameObject pending = findPending(id);
        if (pending != null && pending instanceof TimedEffect) {
            if (((TimedEffect) pending).kind == 0) {
                pendingObjects.removeElement(pending);
            } else if (((TimedEffect) pending).kind == 1) {
                ((TimedEffect) pending).target = null;
                GameObject object = findById(((TimedEffect) pending).targetId);
                if (object != null) {
                    object.effect = null;
                }
                pendingObjects.removeElement(pending);
            }
        }
    }

    /**
     * Clears the selection if it shares the objectId. A state-3 object is cast to PlayerUnit, and
     * its trail is taken out of the list with it.
     */
    public static void remove(GameObject gameObject) {
        if (selected != null && selected.objectId == gameObject.objectId) {
            selected = null;
        }
        if (gameObject.state == 3) {
            objects.removeElement(((PlayerUnit) gameObject).trail);
            ((PlayerUnit) gameObject).trail = null;
        }
        objects.removeElement(gameObject);
    }

    /**
     * Returns -1 when no pending object shares the objectId.
     */
    public static int indexOfPending(GameObject gameObject) {
        int i = 0;
        while (i < pendingObjects.size()) {
            if (((GameObject) pendingObjects.elementAt(i)).objectId == gameObject.objectId) {
                return i;
            } else {
                i++;
            }
        }
        return -1;
    }

    public static GameObject findInCache(long j) {
        int size = cache.size();
        GameObject object;
        for (int i = 0; i < size; i++) {
            object = (GameObject) cache.elementAt(i);
            if (j == object.objectId) {
                return object;
            }
        }

        return null;
    }

    /**
     * Walks the whole list once, wrapping with modulo, from the selected object's index (or 0 if
     * it is absent). With size 5 and the selection at 3, the order is 3, 4, 0, 1, 2. The selected
     * object itself is skipped by objectId.
     */
    public static void cycleTarget() {
        // No selection counts as the player's, which updateStates falls back to.
        if (selected == null) {
            setTarget(MainCanvas.self.currentPlayer, false);
        }
        int index = objects.indexOf(selected);
        if (index < 0) {
            index = 0;
        }
        int size = objects.size();
        for (int i = 0; i < size; i++) {
            int i2 = index % size;
            index++;
            GameObject object = (GameObject) objects.elementAt(i2);
            if (object.state == 9 || object.state == 1 || object.objectId == selected.objectId || !isWithinRange((Actor) object, range)) {
                continue;
            } else {
                setTarget((Actor) object, true);
                return;
            }
        }
    }

    public static GameObject findInSecondaryCache(long j) {
        int size = secondaryCache.size();
        GameObject object;
        for (int i = 0; i < size; i++) {
            object = (GameObject) secondaryCache.elementAt(i);
            if (j == object.objectId) {
                return object;
            }
        }

        return null;
    }

    /**
     * Runs each object's update, then recomputes its active flag. The hero is hidden in statuses
     * 11 and 12. Pets of other players are hidden in game modes 2 to 6; otherwise they follow
     * their owner's status. Your own pet follows the hero. State 3 is always shown. In modes 4
     * to 6, and for non-hostile objects in mode 3, only the hero's followers are shown, with state 2
     * exempt from the mode 4 to 6 rule.
     */
    public static void updateStates() {
        GameObject object;
        Enumeration objectsList = objects.elements();
        while (objectsList.hasMoreElements()) {
            object = (GameObject) objectsList.nextElement();
            object.update();

            if (object.objectId == HeroPlayer.getInstance().objectId) {
                if (object.status == 11 || object.status == 12) {
                    object.active = false;
                } else {
                    object.active = true;
                }
                continue;
            }
            if (object.state == 9) {
                if (((Pet) object).ownerId != HeroPlayer.getInstance().objectId) {
                    if (HeroPlayer.viewMode != 3 && HeroPlayer.viewMode != 2 && HeroPlayer.viewMode != 4 && HeroPlayer.viewMode != 5 && HeroPlayer.viewMode != 6) {
                        Actor owner = ((Pet) object).owner;
                        if (owner.status == 11 || owner.status == 12 || owner.status == 10) {
                            object.active = false;
                        } else {
                            object.active = true;
                        }
                    } else {
                        object.active = false;
                    }
                } else if (!(HeroPlayer.getInstance().status == 12 || HeroPlayer.getInstance().status == 11)) {
                    object.active = true;
                } else {
                    object.active = false;
                }
            } else if (object.state != 3) {
                if ((HeroPlayer.viewMode == 3 && object.state != 3 && object.state != 10 && object.state != 2 && !object.hostile)) {
                    if (HeroPlayer.getInstance().findFollowerById(object.objectId) == null) {
                        object.active = false;
                    } else {
                        object.active = true;
                    }
                } else if ((HeroPlayer.viewMode != 4 && HeroPlayer.viewMode != 5 && HeroPlayer.viewMode != 6) || object.state == 2) {
                    if (object.status == 11 || object.status == 12 || object.status == 10) {
                        object.active = false;
                    } else if (!(object.spriteId >= 94 && object.status == 2)) {
                        // these sprites in status 2 keep their current visibility
                        object.active = true;
                    }
                } else if (HeroPlayer.getInstance().findFollowerById(object.objectId) == null) {
                    object.active = false;
                } else {
                    object.active = true;
                }
            } else {
                object.active = true;
            }
        }
        // A selection that became inactive or out of range falls back to the player without a view
        // refresh.
        if (selected == null || !(selected.isActive() && isWithinRange(selected, range))) {
            setTarget(MainCanvas.self.currentPlayer, false);
        }
    }

    /**
     * Ignored when tracking is off or the cache holds bufferLow entries. If the objectId is
     * already cached, the given instance is removed before appending, so re-adding the same
     * instance moves it to the end.
     */
    public static void addToCache(GameObject gameObject) {
        if (!MainCanvas.trackingEnabled) {
            return;
        }
        if (cache.size() >= MainCanvas.bufferLow) {
            return;
        }
        if (findInCache(gameObject.objectId) != null) {
            cache.removeElement(gameObject);
        }
        cache.addElement(gameObject);
    }

    public static void setAllVisible() {
        int size = objects.size();
        for (int i = 0; i < size; i++) {
            GameObject object = (GameObject) objects.elementAt(i);
            object.active = true;
        }
    }

    /**
     * Removes only the first entry with that objectId.
     */
    public static void removeFromCache(long objectId) {
        int size = cache.size();
        for (int i = 0; i < size; i++) {
            if (objectId == ((GameObject) cache.elementAt(i)).objectId) {
                cache.removeElementAt(i);
                return;
            }
        }
    }

    public static void addToSecondaryCache(GameObject gameObject) {
        if (!MainCanvas.trackingEnabled) {
            return;
        }
        if (secondaryCache.size() >= MainCanvas.bufferHigh) {
            return;
        }
        if (findInSecondaryCache(gameObject.objectId) != null) {
            secondaryCache.removeElement(gameObject);
        }
        secondaryCache.addElement(gameObject);
    }

    public static void removeFromSecondaryCache(long objectId) {
        int size = secondaryCache.size();
        for (int i = 0; i < size; i++) {
            if (objectId == ((GameObject) secondaryCache.elementAt(i)).objectId) {
                secondaryCache.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Sends the objectId as decimal text, only while tracking is enabled.
     */
    public static void requestObject(long objectId) {
        if (MainCanvas.trackingEnabled) {
            MainCanvas.socket.sendAction(16777249, "" + objectId);
        }
    }

    private static GameObject findPending(long objectId) {
        GameObject object;
        for (int i = 0; i < pendingObjects.size(); i++) {
            object = (GameObject) pendingObjects.elementAt(i);
            if (object.objectId == objectId) {
                return object;
            }
        }

        return null;
    }
}
