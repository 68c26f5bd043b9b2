/*
 * Runs compiled scene scripts. Each script is loaded from the pack archive, or shared from a small
 * cache, into three parts: an opcode array, a parallel array of byte offsets, and a byte blob that
 * holds each opcode's arguments. execute() walks pc through the opcodes and points the reader at
 * each command's arguments, then dispatches. It stops when a command sets suspended to wait on the
 * game panel, a menu, an actor or a child script. Those systems call onUpdate, onActorDone or
 * resume, which reach wakeRoot and clear the wait, and the next execute() continues from the
 * following opcode. The string variables, the spawn offset, the pending carried item and the
 * script cache are static, so every running script shares them.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.midlet.MIDlet;

/**
 * Instances made from the same cache entry or by copy() share the opcode, operand and byte arrays.
 * Each instance keeps its own pc, reader position, condition stack, labels and suspension flag, so
 * copies can run independently.
 */
public final class ScriptInterpreter {
    /**
     * Index into opcodes and operands, not a byte offset. execute() increments it after every
     * command, including one that suspends or throws, so a woken script continues at the next
     * opcode.
     */
    public int pc;
    public String scriptName;
    /**
     * Argument bytes for all commands. operands[i] is the offset where the arguments of opcodes[i]
     * begin.
     */
    byte[] scriptBytes;
    /**
     * Offsets are stored as signed shorts, so an argument blob can only be addressed up to offset
     * 32767 this way.
     */
    short[] operands;
    byte[] opcodes;
    /**
     * Scratch counter whose meaning depends on the waiting opcode. It counts finished actors for
     * 0x5C and 0x29 and holds the path count for 0x05. For 0x2F it packs item id and quantity, and
     * for 0x46 and 0x49 it holds the command number.
     */
    int counter;
    /**
     * Partner of counter. It is the target count for 0x5C and 0x29, the running count for 0x05
     * (advanceLoop), the item quality for 0x2F and the mercenary index for the hire command.
     */
    int repeatCount;
    /**
     * Equip-offer state for 0x2F: 0 after an item is gained, and 1 or 2 once an equip attempt
     * failed or succeeded. Either nonzero value makes the next callback wake the script.
     */
    int itemState;
    /**
     * Set by 0x2F (gain versus loss) and by 0x33, where true makes the script wait for the shown
     * actor to finish.
     */
    boolean gaining;
    /**
     * Game variable named by the last dialog command. It is reset to 0 when the dialog opens and
     * receives the callback's type value when the dialog closes.
     */
    String savedName;

    /**
     * True while the script waits for a callback. The execute loop ends after the command that set
     * it.
     */
    private boolean suspended;
    /**
     * Child script started by opcode 0x2D. While it can run, execute() runs it instead of this
     * script.
     */
    private ScriptInterpreter subScript;
    /**
     * Read by updateActors from the script. onActorDone only wakes the script and resets the
     * counter when this is true.
     */
    private boolean looping;

    /**
     * Created on the first loadScript call. Building the preloaded "missionTip" entry re-enters
     * loadScript, which then finds the table existing but empty and reads that script from the
     * archive.
     */
    private static Hashtable scriptCache;
    /**
     * Name-to-string table written by opcodes 0x1C (set) and 0x1E (append). translate() uses exact
     * keys; expandVariables() substitutes keys inside text.
     */
    public static Hashtable variables = new Hashtable();
    /**
     * Index file and package file pair; loadScript opens scripts by name through openStream.
     */
    public static PackArchive resources = new PackArchive("/out.idx", "/out.pkg");
    /** Base offset added to the positions of actors spawned by scripts. */
    private static short offsetX;
    /**
     * Vertical counterpart of offsetX. Set by 0x55 and by setupPrison, and added to positions by
     * 0x07 and 0x58.
     */
    private static short offsetY;
    /**
     * Item gained by the last item command, offered to the player for equipping.
     * Null when no item choice is pending.
     */
    private static ScriptRunner carriedItem;

    /**
     * Maximum nesting of IF blocks held in conditionStack.
     */
    final int maxDepth = 5;
    /**
     * One entry per open IF block: stateTrue runs the block's commands, stateFalse skips them but
     * lets a later ELSEIF or ELSE take over, and stateSkip skips everything up to the matching
     * ENDIF.
     */
    byte[] conditionStack = new byte[maxDepth];
    /**
     * -1 means no IF block is open. Gotos and the end command reset it to -1.
     */
    int conditionTop = -1;
    /**
     * Branch taken: commands inside run, and any later ELSEIF or ELSE of the same block turns the
     * state into stateSkip.
     */
    final int stateTrue = 1;
    /**
     * Condition false: commands are skipped until an ELSEIF evaluates true or an ELSE is reached.
     */
    final int stateFalse = 2;
    /**
     * Either a branch already ran or the enclosing block is being skipped, so nothing in this
     * block runs.
     */
    final int stateSkip = 3;

    /**
     * Label name to opcode index, built by buildLabels() from 0x22 entries.
     */
    Hashtable labels = new Hashtable();
    /**
     * Opcode of the last dispatched command. onUpdate switches on it to decide how a callback is
     * handled, so a callback is interpreted according to whatever command ran last.
     */
    int opcode = 0;
    /**
     * Cursor over scriptBytes. execute() repositions it from operands before each command, so a
     * command that reads too few or too many bytes does not shift the next one.
     */
    ByteReader reader;
    /**
     * Number of opcodes. pc at or past this value means the script has no more commands.
     */
    int length;

    /**
     * Bare instance used by copy(), which fills the script arrays, reader and labels afterwards.
     */
    public ScriptInterpreter() {
        conditionStack = new byte[maxDepth];
        conditionTop = -1;
    }

    /**
     * The order matters: loadScript fills the arrays that the reader and length are taken from,
     * and buildLabels needs the reader. If loading throws, the exception is swallowed and opcodes
     * stays null, so taking its length throws NullPointerException out of this constructor.
     */
    public ScriptInterpreter(String name) {
        conditionStack = new byte[maxDepth];
        conditionTop = -1;
        loadScript(name);
        reader = new ByteReader();
        reader.setData(this.scriptBytes);
        length = opcodes.length;
        buildLabels();
    }

    /**
     * Reads an index byte and an X/Y offset. If variable "prisionOver"+index is positive, the
     * shared spawn offset is zeroed and nothing else happens. Otherwise the offset is stored in
     * two per-index variables and stays set for later spawn commands. Then the script
     * "prisionMove"+index is placed on every tile of the column at offsetX, and "prision"+index
     * runs at once.
     */
    private void setupPrison() {
        byte actorArg = reader.readByte();
        offsetX = reader.readShort();
        offsetY = reader.readShort();

        if (Game.getVar("prisionOver" + actorArg) > 0) {
            offsetX = 0;
            offsetY = 0;
        } else {
            // These per-index variables are read back by playAnimations when an actor is given an
            // empty path.
            Game.setVar("法阵X" + actorArg, offsetX);
            Game.setVar("法阵Y" + actorArg, offsetY);
            ScriptInterpreter moveScript = new ScriptInterpreter("prisionMove" + actorArg);
            int row = 0;
            // Walks the map height in 16-pixel steps, matching the >>4 pixel-to-tile shift.
            // Example: offsetX 200 and height 64 fill tile column 12, rows 0 to 3.
            while (row < Game.map.heightPixels) {
                Game.map.putTileEntryAt(moveScript, offsetX >> 4, row >> 4);
                row += 16;
            }
            ScriptInterpreter prisonScript = new ScriptInterpreter("prision" + actorArg);
            // The new script runs synchronously from pc 0 inside this command. This method keeps
            // no reference to it.
            prisonScript.pc = 0;
            prisonScript.execute();
        }
    }

    /**
     * Suspends the script and starts the listed action on each named actor.
     */
    private void runActions() {
        // Resets counter to 0 and sets repeatCount to the listed count. onUpdate case 0x5C
        // increments counter once per callback and wakes the script when it reaches that count.
        // Names that match no sprite are skipped but still count toward repeatCount.
        int i = 0;
        suspended = true;
        int count = reader.readByte();
        counter = 0;
        repeatCount = count;
        while (i < count) {
            String actorName = reader.readString();
            short actionId = reader.readShort();
            Character character = SpriteManager.getInstance().findSprite(actorName);
            if (character != null) {
                character.startAction(this, actionId);
            }
            i++;
        }
    }

    /**
     * Returns the variable stored under the given name, or the name itself when none is set.
     */
    public static String translate(String input) {
        // Uses only an exact key match. With the table holding "a" mapped to "b", translate("a")
        // returns "b", while translate("ab") returns "ab" unchanged.
        if (variables.isEmpty()) {
            return input;
        }
        String key = input;
        String replacement = (String) variables.get(key);
        return replacement != null ? replacement : input;
    }

    /**
     * With instant set, the camera jumps, the transition finishes and the script is woken before
     * returning. Otherwise startMove receives this script and it stays suspended until a callback
     * reaches onUpdate with opcode 0x25 or 0x26.
     */
    private void moveTo(final int x, final int y, boolean instant, final int facing) {
        if (instant) {
            Game.gamePanel.setCameraPos(x, y);
            Game.gamePanel.finishTransition();
            wakeRoot();
        } else {
            Game.gamePanel.startMove(this, x, y, facing);
        }
    }

    /**
     * Replaces each stored key found in the text with its value through ResourceUtil.replaceAll,
     * one key at a time. Hashtable enumeration order is unspecified, so when one value contains
     * another key, whether that key is replaced as well depends on the order keys are visited.
     */
    private static String expandVariables(String input) {
        if (variables.isEmpty()) {
            return input;
        }
        Enumeration keys = variables.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (input.indexOf(input) != -1) {
                input = ResourceUtil.replaceAll(input, key, (String) variables.get(key));
            }
        }
        return input;
    }

    /**
     * Archive layout: a short count N, then N opcode bytes, then N operand shorts, then an int
     * length L followed by L argument bytes. Example: N=3 takes 2+3+6 bytes before the 4-byte
     * length. DataInputStream reads all of these big-endian.
     */
    private void loadScript(String name) {
        int opcodeCount = 0;
        // The cache is created and preloaded only on the first call from any instance.
        if (scriptCache == null) {
            scriptCache = new Hashtable();
            scriptCache.put("missionTip", new ScriptInterpreter("missionTip"));
        }
        scriptName = name;
        // A cached entry hands its array references to this instance. Nothing is copied, so all
        // users share one set of arrays.
        if (scriptCache.get(name) != null) {
            ScriptInterpreter cached = (ScriptInterpreter) scriptCache.get(name);
            opcodes = cached.opcodes;
            operands = cached.operands;
            scriptBytes = cached.scriptBytes;
        } else {
            try {
                DataInputStream in = resources.openStream(this.scriptName);
                opcodeCount = in.readShort();
                opcodes = new byte[opcodeCount];
                operands = new short[opcodeCount];
                int i = 0;
                while (i < opcodeCount) {
                    opcodes[i] = in.readByte();
                    i++;
                }
                i = 0;
                while (i < opcodeCount) {
                    operands[i] = in.readShort();
                    i++;
                }
                scriptBytes = new byte[in.readInt()];
                in.readFully(scriptBytes);
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds a label index for all opcode entries whose opcode is {@code 0x22}
     * (label definition).  The first string argument of each such entry is used
     * as the label name.
     */
    private void buildLabels() {
        // Later duplicates of a label name overwrite earlier ones, so a jump goes to the last
        // definition. reader.pos is reset to 0 after the scan.
        labels.clear();
        int opcodeCount = opcodes.length;
        for (int i = 0; i < opcodeCount; i++) {
            if (opcodes[i] == 0x22) {
                reader.pos = operands[i];
                // The stored value is the index of the label entry itself. Jumps assign it to pc,
                // and the pc++ after dispatch moves on to the command following the label.
                labels.put(reader.readString(), Integer.valueOf(i));
            }
        }
        reader.pos = 0;
    }


    /**
     * Walks down the child chain while the child can run and clears suspended on the node where
     * the walk stops. Example: with this script waiting on a suspended, unfinished child, the
     * child's canRun() is false, so this parent itself is unsuspended.
     */
    private void wakeRoot() {
        ScriptInterpreter root = this;
        while (root.subScript != null && root.subScript.canRun()) {
            root = root.subScript;
        }
        root.suspended = false;
    }

    /**
     * Reads speaker text (variables expanded), a result variable name, then a count of lines. The
     * lines are joined into one body, and each line's length is kept for showMenu. Example: lines
     * "ab" and "cde" give body "abcde" and offsets {2, 3}. The script stays suspended until
     * onUpdate case 0x2E stores the answer and wakes it.
     */
    private void showDialog() {
        suspended = true;
        String speakerName = expandVariables(reader.readString());
        savedName = reader.readString();
        // Resets the answer variable before the dialog opens, so it holds 0 until a callback
        // writes the selection.
        Game.setVar(savedName, 0);
        int lineCount = reader.readByte();
        StringBuffer bodyBuffer = new StringBuffer();
        int i = 0;
        int[] alignOffsets = new int[lineCount];
        while (i < lineCount) {
            String line = reader.readString();
            bodyBuffer.append(line);
            alignOffsets[i] = line.length();
            i++;
        }
        // In demo mode, a speaker containing a fixed phrase gets a plain message instead. This
        // branch neither registers this script as owner nor disables battle controls.
        if (MIDlet.demoMode && speakerName.indexOf("是否购买全部剧情") != -1) {
            Game.gamePanel.showMessage("demo试玩结束");
        } else {
            Game.battleControls.setEnabled(false);
            Game.gamePanel.scriptOwner = this;
            Game.gamePanel.dialog.showMenu(bodyBuffer.toString().toCharArray(), speakerName.toCharArray(), alignOffsets);
        }
    }


    /**
     * The option strings are read to step past them, but showOptions receives only the count,
     * targets, values and the trailing control variable. The local array shadows the labels field.
     * onUpdate case 0x35 wakes the script.
     */
    private void showChoices() {
        suspended = true;
        short entryCount = reader.readShort();
        String[] labels = new String[entryCount];
        int[] targets = new int[entryCount];
        int[] values = new int[entryCount];
        int i = 0;
        while (i < entryCount) {
            labels[i] = reader.readString();
            targets[i] = reader.readShort();
            values[i] = reader.readShort();
            i++;
        }
        short controlVar = reader.readShort();
        Game.gamePanel.showOptions(entryCount, targets, values, controlVar);
    }

    /**
     * Sends each named actor, or the hero when the name matches no sprite, along a path of points.
     * counter is set to the number of actors and repeatCount starts at 0. advanceLoop adds one per
     * callback and wakes when they meet. Example: two actors wake the script on the second
     * callback.
     */
    private void playAnimations() {
        suspended = true;
        short count = reader.readShort();
        SpriteManager charMgr = SpriteManager.getInstance();
        int i = 0;
        while (i < count) {
            String name = reader.readString();
            // The point count is read unsigned, so it ranges from 0 to 255.
            int pathLength = reader.readByte() & 0xFF;
            int[] pathX = new int[pathLength];
            int[] pathY = new int[pathLength];
            int j = 0;
            while (j < pathLength) {
                // Coordinates are masked to unsigned 16-bit values, 0 to 65535, so a path point is
                // never negative.
                pathX[j] = reader.readShort() & 0xFFFF;
                pathY[j] = reader.readShort() & 0xFFFF;
                j++;
            }
            // An empty path becomes a single point taken from the per-index variables written by
            // setupPrison, using the index stored in the index variable. The open menu is closed
            // as well.
            if (pathLength == 0) {
                pathX = new int[1];
                pathY = new int[1];
                int prisonizeIndex = Game.getVar("法阵索引");
                pathX[0] = Game.getVar("法阵X" + prisonizeIndex);
                pathY[0] = Game.getVar("法阵Y" + prisonizeIndex);
                GamePanel.closeMenu();
            }
            Character simAgent = charMgr.findSprite(name);
            if (simAgent != null) {
                simAgent.startPath(this, pathX, pathY);
            } else {
                Game.hero.startPath(this, pathX, pathY);
            }
            i++;
        }
        counter = count;
        repeatCount = 0;
    }

    /**
     * Switches each listed actor to a scripted animation sequence and frame. The actor is
     * registered as reporting to this script through stopHandler. When the looping flag is set and
     * no battle is running, counter is reset and the script suspends. onActorDone then counts
     * actors whose dead flag, set here from looping, is true and wakes the script at repeatCount.
     */
    private void updateActors() {
        looping = reader.readBoolean();
        repeatCount = reader.readShort();
        if (looping && !Game.gamePanel.inBattle) {
            counter = 0;
            suspended = true;
        }
        SpriteManager charMgr = SpriteManager.getInstance();
        Resources resMgr = Resources.getInstance();
        int i = 0;
        while (i < repeatCount) {
            String name = reader.readString();
            short sequenceId = reader.readShort();
            short manualFrame = reader.readShort();
            boolean animateOverride = reader.readBoolean();
            boolean speedBoost = reader.readBoolean();
            Character character = charMgr.findSprite(name);
            if (character == null) {
                character = Game.hero;
            }
            // When the actor already plays the requested sequence and nothing is saved yet, this
            // acquire and addRef is balanced by the release and releaseRef just below, so the
            // reference count is unchanged. For a different sequence, only the release of the
            // outgoing one runs.
            if (character.seq.id == sequenceId && character.pendingSeq == null) {
                Resources.getInstance().acquire(sequenceId);
                ImageBank.getInstance().addRef(Resources.getInstance().imageIds[Resources.getInstance().imageIndex[character.seq.id]]);
            }
            // The current sequence and frame are saved only once, so repeated calls before
            // restoreActors keep the first saved state.
            if (character.pendingSeq == null) {
                character.pendingSeq = character.seq;
                character.pendingSeqId = character.seqId;
                Resources.getInstance().release(character.seq.id);
                ImageBank.getInstance().releaseRef(Resources.getInstance().imageIds[Resources.getInstance().imageIndex[character.seq.id]]);
            }
            character.switching = false;
            character.hasTransition = false;
            character.locked = false;
            // A new sequence is loaded only when the id differs; otherwise the actor keeps its
            // sequence object and only the frame changes.
            if (character.seq.id != sequenceId) {
                character.needsReload = false;
                character.seq = resMgr.getAnimation(sequenceId);
                character.registerSelf();
            }
            character.seqId = manualFrame;
            character.dead = looping;
            character.onUpdate();
            character.stopHandler = this;
            // The two flags map to actor modes. Both false sets switching; only the speed flag
            // sets hasTransition; only the override flag leaves both cleared; both true sets
            // locked, and onActorDone then removes a locked actor when it finishes.
            if (!animateOverride && !speedBoost) {
                character.switching = true;
                character.hasTransition = false;
            } else if (!animateOverride && speedBoost) {
                character.switching = false;
                character.hasTransition = true;
            } else if (animateOverride && !speedBoost) {
                character.switching = false;
                character.hasTransition = false;
            } else if (animateOverride && speedBoost) {
                character.locked = true;
            }
            i++;
        }
    }

    /**
     * Reverses updateActors for each listed actor, falling back to the hero for unknown names. The
     * saved sequence and frame are put back and pendingSeq is cleared, so a later updateActors
     * saves again. Actors with nothing saved are left as they are.
     */
    private void restoreActors() {
        short actorCount = reader.readShort();
        SpriteManager characterManager = SpriteManager.getInstance();
        int i = 0;
        while (i < actorCount) {
            String actorName = reader.readString();
            Character character = characterManager.findSprite(actorName);
            if (character == null) {
                character = Game.hero;
            }
            if (character.pendingSeq != null) {
                character.seq = character.pendingSeq;
                character.seqId = character.pendingSeqId;
                character.onUpdate();
                character.pendingSeq = null;
                character.restartMotion();
                character.switching = false;
            }
            i++;
        }
    }

    /**
     * Builds one sprite of animation set 34 per listed actor, at the actor's X. Its Y is above the
     * actor by the actor's frame height, or by 50 pixels when the hero stands in for an unknown
     * name. showSprites gets this script, and onUpdate case 0x36 wakes it.
     */
    private void spawnSprites() {
        int i = 0;
        suspended = true;
        int count = reader.readByte();
        Sprite[] sprites = new Sprite[count];
        Resources.getInstance();
        SpriteManager charMgr = SpriteManager.getInstance();
        Rect bounds = new Rect();
        while (i < count) {
            String actorName = reader.readString();
            // The sequence id is a single signed byte widened to short.
            short seqId = (short) reader.readByte();
            Character character = charMgr.findSprite(actorName);
            Sprite sprite = new Sprite((short) 34);
            sprites[i] = sprite;
            if (character == null) {
                character = Game.hero;
                character.fillFrameRect(bounds);
                sprites[i].worldY = character.worldY - 50;
            } else {
                character.fillFrameRect(bounds);
                sprites[i].worldY = character.worldY - bounds.height();
            }
            sprite.seqId = seqId;
            sprite.initAnimation();
            sprite.worldX = character.worldX;
            i++;
        }
        Game.gamePanel.showSprites(sprites, this);
    }

    /**
     * One interpreter instance is created and shared by every listed map position. Pixel positions
     * become tile positions with >>4; for example (40, 100) goes to tile (2, 6).
     */
    private void placeMapScript() {
        String scriptName = reader.readString();
        ScriptInterpreter obj = new ScriptInterpreter(scriptName);
        int placeCount = reader.readByte();
        int i = 0;
        while (i < placeCount) {
            short worldX = reader.readShort();
            short worldY = reader.readShort();
            Game.map.putTileEntry(obj, worldX >> 4, worldY >> 4);
            i++;
        }
    }

    /**
     * A name without the two-character group prefix binds a fresh script to one actor for the
     * given event type. A hero found only by label gets it as onStopHandler, whatever the event
     * type. A prefixed name applies the script to every sprite that passes the filter. Each sprite
     * gets its own copy(), so each keeps separate pc and suspension state.
     */
    private void setActorScript() {
        String actorName = reader.readString();
        byte eventType = reader.readByte();
        String scriptName = reader.readString();
        SpriteManager charMgr = SpriteManager.getInstance();
        // In the group branch this instance serves as the template that each actor copies.
        ScriptInterpreter scriptInterpreter = new ScriptInterpreter(scriptName);
        if (!actorName.startsWith("所有")) {
            Character character = charMgr.findSprite(actorName);
            ScriptInterpreter script = new ScriptInterpreter(scriptName);
            if (character == null && actorName.equals(Game.hero.label)) {
                Game.hero.onStopHandler = script;
            } else if (character != null) {
                character.setHandler(script, eventType);
            }
        } else {
            String[] filters = null;
            int filterCount = 0;
            if (actorName.equals("所有") || actorName.equals("所有")) {
                filterCount = 0;
            } else {
                // The text after the two-character prefix is split into tokens by
                // ResourceUtil.splitCaretTokens. A sprite whose label contains any token is left
                // out.
                filters = ResourceUtil.splitCaretTokens(actorName.substring(2));
                filterCount = filters.length;
            }
            int i2 = 0;
            // Visits allSprites indices below spriteMap.size(); null slots are skipped.
            while (i2 < charMgr.spriteMap.size()) {
                Character character = charMgr.allSprites[i2];
                if (character != null) {
                    boolean allowed = true;
                    int i3 = 0;
                    while (i3 < filterCount) {
                        if (character.label.indexOf(filters[i3]) != -1) {
                            allowed = false;
                            break;
                        }
                        i3++;
                    }
                    if (allowed) {
                        boolean shouldApply = true;
                        // Sprites whose handler for this event already runs a script of the same
                        // name are left alone, so repeating the command does not stack fresh
                        // copies.
                        if (character.findHandler(eventType) != null && character.findHandler(eventType).scriptName.equals(scriptInterpreter.scriptName)) {
                            shouldApply = false;
                        }
                        if (shouldApply) {
                            character.setHandler(scriptInterpreter.copy(), eventType);
                        }
                    }
                }
                i2++;
            }
        }
    }

    /**
     * For each entry, sets the actor's level and recomputes its stats. A name that matches no
     * sprite but equals one fixed literal applies the level to every sprite up to
     * spriteMap.size(). Other unknown names are ignored.
     */
    private void setActorStates() {
        short actorCount = reader.readShort();
        int i = 0;
        while (i < actorCount) {
            String actorName = reader.readString();
            short speedStep = reader.readShort();
            SpriteManager charMgr = SpriteManager.getInstance();
            Character actor = charMgr.findSprite(actorName);
            if (actor == null) {
                if (actorName.equals("所有NPC")) {
                    int j = 0;
                    int totalCount = charMgr.spriteMap.size();
                    while (j < totalCount) {
                        Character character = charMgr.allSprites[j];
                        character.level = speedStep;
                        character.applyLevelStats();
                        j++;
                    }
                }
            } else {
                actor.level = speedStep;
                actor.applyLevelStats();
            }
            i++;
        }
    }

    /**
     * With the flag true, starts a fresh battle and reapplies stored per-stage actor levels. It
     * resets the timing records and then either waits for a map scene or shows pending text. With
     * the flag false, it stops the engine and, when no battle is running, records clear time and
     * hits. It then closes the battle view.
     */
    private void restoreGame() {
        boolean restoreState = reader.readBoolean();
        GamePanel gamePanel = Game.gamePanel;
        if (restoreState) {
            LoadingScreen.running = false;
            if (gamePanel.inBattle) {
                gamePanel.endBattle();
            }
            GamePanel.prepareScene();
            gamePanel.startBattle();
            gamePanel.battleStartTick = GameCanvas.tickCount;
            // Saved state is looked up by the decimal string of the map revision.
            byte[] savedState = (byte[]) Game.savedStates.get("" + Game.map.mapRevision);
            if (savedState != null) {
                // Stage index from the "progess" variable. Example: 260 gives (260-100)/50 = 3; 40
                // gives -60/50 = -1, which is clamped to 0.
                int stageIndex = (Game.getVar("progess") - 100) / 50;
                if (stageIndex < 0) {
                    stageIndex = 0;
                }
                // Only stages up to Game.maxStage are applied.
                if (stageIndex <= Game.maxStage) {
                    try {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedState));
                        int j = 0;
                        while (j < stageIndex) {
                            // Every earlier stage is a short length followed by that many bytes; a
                            // length of 0 skips nothing.
                            short chunkLen = in.readShort();
                            if (chunkLen != 0) {
                                in.skip(chunkLen);
                            }
                            j++;
                        }
                        // This short sits where a skipped chunk keeps its length, so a zero-length
                        // chunk for this stage changes no actors.
                        short featureFlag = in.readShort();
                        if (featureFlag != 0) {
                            // The first short is applied as the level of every hostile actor. The
                            // second gives how many name/level overrides follow, each read as a
                            // UTF string and a short.
                            short phaseMask = in.readShort();
                            short batchSize = in.readShort();
                            SpriteManager charManager = SpriteManager.getInstance();
                            int k = 0;
                            while (k < charManager.spriteMap.size()) {
                                Character ch = charManager.allSprites[k];
                                // The cast to Role applies to non-type-3 actors that are not
                                // hostile. Any other subclass here raises an exception, which the
                                // catch prints and which aborts the rest of the restore.
                                if (ch != null && ch.typeId != 3) {
                                    if (ch.hostile || ((Role) ch).template.hostile) {
                                        ch.level = phaseMask;
                                        ch.applyLevelStats();
                                    }
                                }
                                k++;
                            }
                            if (batchSize == 0) {
                                in.close();
                            } else {
                                int idx = 0;
                                while (idx < batchSize) {
                                    String actorName = in.readUTF();
                                    short newSpeed = in.readShort();
                                    Character ch = charManager.findSprite(actorName);
                                    if (ch != null) {
                                        ch.level = newSpeed;
                                        ch.applyLevelStats();
                                    }
                                    idx++;
                                }
                                in.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Game.menu.clear();
            // Both records are set to Integer.MAX_VALUE at battle start; the false branch
            // overwrites them with measured values when a battle ends without a skip.
            Achievements.getInstance().minTime = Integer.MAX_VALUE;
            Achievements.getInstance().fastestClear = Integer.MAX_VALUE;
            // A map scene suspends this script while it runs.
            if (MapScene.active) {
                suspended = true;
                Game.gamePanel.startMapScene();
            }
            // Text saved by opcode 0x2D is shown once and cleared, and the script waits for the
            // dialog to close.
            if (gamePanel.pendingText != null && gamePanel.pendingText.length != 0) {
                gamePanel.scriptOwner = this;
                gamePanel.dialog.showAutoClose(gamePanel.pendingText);
                gamePanel.pendingText = null;
                suspended = true;
            }
        } else {
            GameEngine engine = GameEngine.getInstance();
            engine.stop();
            if (!gamePanel.inBattle) {
                if (Game.hero != null && !gamePanel.skipRequested) {
                    // Elapsed ticks are divided by 10; for example 1234 ticks record 123. The
                    // second record is hits taken plus one.
                    int elapsedTicks = (GameCanvas.tickCount - gamePanel.battleStartTick) / 10;
                    Achievements.getInstance().minTime = elapsedTicks;
                    Achievements.getInstance().fastestClear = Game.hero.hitsTaken + 1;
                    Game.gamePanel.recordClear();
                }
                gamePanel.skipRequested = false;
                gamePanel.closeBattle();
                // Without an active map scene, one frame is flushed and the thread sleeps 100 ms
                // before the script continues.
                if (!MapScene.active) {
                    gamePanel.flushFrame();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Reads a byte count and that many shorts. args[0] selects the command and is kept in counter,
     * so onUpdate case 0x46 knows which command the callback closes. A count of 0 makes args[0]
     * throw, and execute's catch skips the command.
     */
    private void handleCommand() {
        int i = 0;
        int cmdLen = reader.readByte();
        short[] args = new short[cmdLen];
        int argIndex = 0;
        while (argIndex < cmdLen) {
            args[argIndex] = reader.readShort();
            argIndex++;
        }
        counter = args[0];
        switch (args[0]) {
            case 0:
                // Hire: args[1] is the mercenary index and args[2] the soul cost. Example: {0, 2,
                // 30} with 50 souls leaves 20 souls and sets variable "yongbing3" and flags[2]. It
                // keeps 2 in repeatCount and removes the sprite named with suffix 3. The script
                // waits for the dialog in both the success and failure cases.
                short needSoul = args[2];
                suspended = true;
                Game.setVar("雇用佣兵", 0);
                Game.gamePanel.scriptOwner = this;
                if (Game.hero.souls < needSoul) {
                    Game.gamePanel.dialog.setText("您的魂不足以雇佣此雇佣兵。");
                } else {
                    Game.setVar("雇用佣兵", 1);
                    Game.hero.souls -= needSoul;
                    Game.setVar("yongbing" + (args[1] + 1), 1);
                    Game.hero.flags[args[1]] = true;
                    repeatCount = args[1];
                    Game.gamePanel.dialog.showChoice("获得新雇佣兵是否立刻使用？".toCharArray());
                    Game.gamePanel.dialog.index = 25;
                    Character mercenary = SpriteManager.getInstance().findSprite("佣兵" + (args[1] + 1));
                    mercenary.removeFromLayer();
                    SpriteManager.getInstance().removeSprite(mercenary);
                }
                break;
            case 1:
                // Follow mode: an argument of 1 or an existing follow target only closes the menu.
                // Otherwise the hero takes the spawned actor as target, changes form by facing,
                // and stands 50 pixels behind or ahead of it.
                if (args.length > 1 && args[1] == 1) {
                    GamePanel.closeMenu();
                    break;
                } else if (Game.followActor != null) {
                    GamePanel.closeMenu();
                    break;
                } else {
                    Game.followActor = Game.gamePanel.spawnActor;
                    if (Game.hero.forward) {
                        Game.hero.setForm(4);
                    } else {
                        Game.hero.setForm(3);
                    }
                    if (Game.hero.forward) {
                        Game.hero.moveTo(Game.followActor.worldX - 50, Game.followActor.worldY + 1);
                    } else {
                        Game.hero.moveTo(Game.followActor.worldX + 50, Game.followActor.worldY + 1);
                    }
                    break;
                }
            case 2:
                boolean enabled = args[1] == 1;
                Game.gamePanel.setFlag(enabled, 0, args[2]);
                break;
            case 3:
                boolean enabledOff = args[1] == 1;
                Game.gamePanel.setFlag(enabledOff, 1, args[2]);
                break;
            case 4:
                // 1 fills rage and adds a large charge; any other value calls unlockRage instead.
                boolean recoverDead = args[1] == 1;
                if (recoverDead) {
                    Game.hero.fullRage = true;
                    Game.hero.addCharge(10000);
                } else {
                    Game.hero.unlockRage();
                }
                break;
            case 5:
                // Resets the scene and the record of cleared actors before switching the hero's
                // special level.
                GamePanel.resetScene();
                Game.gamePanel.clearedActors = new Hashtable(50);
                short sceneType = args[1];
                Game.hero.setSpecialLevel(sceneType);
                break;
            case 8:
                // The companion is disabled and the task list cleared both before and after the
                // new fighter role is built and added to the sprite manager.
                if (Game.companion != null) {
                    Game.companion.enabled = false;
                    Game.companion.removeFromLayer();
                }
                Game.gamePanel.battleReady = true;
                SpriteManager mgr = SpriteManager.getInstance();
                RoleTask.clearEntries();
                RoleTemplate tile = mgr.getTemplateByName((String) null);
                Role role = new Role(tile);
                role.label = "fighter";
                role.level = 1;
                role.hostile = tile.hostile;
                role.stepPhase = 2;
                role.restartMotion();
                role.applyLevelStats();
                RoleTask.clearEntries();
                mgr.addSprite(role);
                break;
            case 9:
                Hero.release();
                break;
            case 10:
                // Floor control: -1 restarts at floor 1, 0 goes up one floor, and both clear the
                // cleared-actor record. 1 sets every sprite's level to the floor, shows the floor
                // number and waits for the dialog.
                if (args[1] == -1) {
                    Game.gamePanel.floorLevel = 1;
                    Game.gamePanel.clearedActors = new Hashtable(50);
                }
                if (args[1] == 0) {
                    Game.gamePanel.floorLevel++;
                    Game.gamePanel.clearedActors = new Hashtable(50);
                }
                if (args[1] == 1) {
                    suspended = true;
                    int floor = Game.gamePanel.floorLevel;
                    SpriteManager mgr2 = SpriteManager.getInstance();
                    int count = mgr2.spriteMap.size();
                    // Reuses the method-level counter i, which is still 0 here.
                    while (i < count) {
                        Character ch = mgr2.allSprites[i];
                        ch.level = floor;
                        ch.applyLevelStats();
                        i++;
                    }
                    Game.gamePanel.scriptOwner = this;
                    Game.gamePanel.dialog.setText("第" + Game.gamePanel.floorLevel + "层");
                }
                break;
            case 11:
                Game.gamePanel.setRole((int) args[1], (int) args[2]);
                break;
            case 12:
                Game.gamePanel.closeAll();
                break;
            case 13:
                boolean flagOn = args[1] == 1;
                Game.gamePanel.flagOn = flagOn;
                break;
        }
    }

    /**
     * Action 0 activates the quest and announces it, waiting on the dialog. For a repeatable
     * quest, every other quest is marked completed and inactive, and active unfinished ones are
     * reset first. Action 1 completes it with a message. Action 3 resets and deactivates it and
     * also clears completion for non-repeatable quests. Other actions do nothing. An unknown id
     * yields null, and execute's catch skips the command.
     */
    private void updateQuest() {
        short questId = reader.readShort();
        short action = reader.readShort();
        LevelRepository quests = LevelRepository.getInstance();
        LevelInfo quest = (LevelInfo) quests.levels.get(questId);
        switch (action) {
            case 0:
                quest.activate();
                quest.active = true;
                suspended = true;
                Game.gamePanel.scriptOwner = this;
                Game.gamePanel.dialog.setText("获得任务：" + quest.title);
                if (quest.repeatable) {
                    LevelInfo[] allTasks = quests.getLevels(true);
                    int i = 0;
                    while (i < allTasks.length) {
                        if (allTasks[i].id != questId) {
                            if (allTasks[i].active && !allTasks[i].completed) {
                                allTasks[i].reset();
                            }
                            allTasks[i].completed = true;
                            allTasks[i].active = false;
                        }
                        i++;
                    }
                }
                break;
            case 1:
                quest.completed = true;
                suspended = true;
                Game.gamePanel.scriptOwner = this;
                Game.gamePanel.dialog.setText("任务：" + quest.title + "完成");
                break;
            case 3:
                quest.reset();
                quest.active = false;
                if (!quest.repeatable) {
                    quest.completed = false;
                }
                break;
        }
    }

    /**
     * Reads a byte count of shorts and opens the shop with them. The script waits until onUpdate
     * case 0x4A.
     */
    private void applyShortList() {
        suspended = true;
        Game.gamePanel.scriptOwner = this;
        int count = reader.readByte();
        short[] vals = new short[count];
        int i = 0;
        while (i < count) {
            vals[i] = reader.readShort();
            i++;
        }
        Game.menu.startShop(vals);
    }

    /**
     * Builds an int array whose first slot is the base byte. Each further slot packs an unsigned
     * 16-bit short in the low bits and a signed byte above it. Example: short 0x1234 and byte 2
     * give 0x21234; byte -1 gives a negative int. The array is stored under the name, or under
     * every sprite label for the group literal, and the same array object is shared by all those
     * labels.
     */
    private void registerGroup() {
        int i;
        String name = reader.readString();
        byte base = reader.readByte();
        byte extra = reader.readByte();
        int[] data = new int[extra + 1];
        data[0] = base;
        i = 0;
        while (i < extra) {
            data[i + 1] = (reader.readShort() & 0xFFFF) | (reader.readByte() << 16);
            i++;
        }
        if (name.equals("所有")) {
            Character[] chars = SpriteManager.getInstance().allSprites;
            int count = SpriteManager.getInstance().spriteMap.size();
            i = 0;
            while (i < count) {
                SpriteManager.getInstance().cache.put(chars[i].label, data);
                i++;
            }
        } else {
            SpriteManager.getInstance().cache.put(name, data);
        }
    }

    /**
     * The group literal adds the status to every sprite without clearing existing ones. A single
     * named sprite has its statuses cleared before the new one is added. An unknown single name is
     * ignored.
     */
    private void setStatus() {
        String name = reader.readString();
        byte flag = reader.readByte();
        if (name.equals("所有")) {
            Character[] chars = SpriteManager.getInstance().allSprites;
            int count = SpriteManager.getInstance().spriteMap.size();
            int i = 0;
            while (i < count) {
                chars[i].addStatus(flag);
                i++;
            }
        } else {
            Character ch = SpriteManager.getInstance().findSprite(name);
            if (ch != null) {
                ch.clearStatuses();
                ch.addStatus(flag);
            }
        }
    }

    /**
     * Entry point for systems that finish something this script waits on. The case is chosen by
     * the last dispatched opcode, not by the arguments. type carries a result for dialogs, item
     * offers and commands, and code is compared only for 0x49. Most cases simply wake the script.
     */
    public final void onUpdate(int type, int code) {
        switch (opcode) {
            case 0x05:
                advanceLoop();
                break;
            case 0x0E:
                wakeRoot();
                break;
            case 0x15:
                wakeRoot();
                break;
            case 0x25:
                wakeRoot();
                break;
            case 0x26:
                wakeRoot();
                break;
            case 0x29:
                // Passing null makes onActorDone do nothing, so the script stays suspended until
                // an actor reports in.
                onActorDone(null);
                break;
            case 0x2D:
                // The child link is cleared before waking, so wakeRoot stops at this script and
                // unsuspends it instead of descending.
                LoadingScreen.autoSave = false;
                subScript = null;
                wakeRoot();
                break;
            case 0x2E:
                Game.battleControls.setEnabled(true);
                // The dialog's result type is stored in the variable named by the dialog command,
                // and battle controls are turned back on.
                Game.setVar(savedName, type);
                wakeRoot();
                break;
            case 0x2F:
                // Offers to equip an item gained by 0x2F unless its kind is 0x0A or 0x00, or
                // nothing is carried, as after a loss. The first callback with type 0xC8 equips
                // it, showing a confirmation (state 2) or recording failure (state 1). Otherwise,
                // unless type is 0x190, a choice is asked when the slot is empty or the item is
                // better and "progess" exceeds 115. Any other case wakes the script.
                if (carriedItem != null && carriedItem.getKind() != 0x0A && carriedItem.getKind() != 0x00) {
                    // After an equip attempt, the next callback simply resumes the script.
                    if (itemState == 1 || itemState == 2) {
                        wakeRoot();
                        break;
                    }
                    ScriptRunner pick = Game.hero.getEquippedAt(carriedItem.getKind());
                    if (type == 0xC8) {
                        if (Game.hero.equipItem(carriedItem)) {
                            Game.gamePanel.scriptOwner = this;
                            StringBuffer buf = new StringBuffer();
                            buf.append(carriedItem.data.name).append("已装备");
                            Game.gamePanel.dialog.showText(buf.toString().toCharArray());
                            itemState = 2;
                        } else {
                            Game.gamePanel.scriptOwner = this;
                            itemState = 1;
                        }
                    } else if (type != 0x190 && (pick == null || carriedItem.isBetterThan(pick)) && Game.getVar("progess") > 115) {
                        Game.gamePanel.scriptOwner = this;
                        StringBuffer buf = new StringBuffer();
                        buf.append("是否装备").append(carriedItem.data.name).append("?");
                        Game.gamePanel.dialog.showChoice(buf.toString().toCharArray());
                        Game.gamePanel.dialog.index = 23;
                    } else {
                        wakeRoot();
                    }
                } else {
                    wakeRoot();
                }
                break;
            case 0x32:
                wakeRoot();
                break;
            case 0x33:
                wakeRoot();
                break;
            case 0x35:
                wakeRoot();
                break;
            case 0x36:
                wakeRoot();
                break;
            case 0x38:
                // In debug mode the roulette's owner is cleared before the script wakes.
                if (MIDlet.debugMode == true) {
                    Game.roulette.owner = null;
                }
                wakeRoot();
                break;
            case 0x3A:
                wakeRoot();
                break;
            case 0x3B:
                wakeRoot();
                break;
            case 0x3C:
                wakeRoot();
                break;
            case 0x3D:
                wakeRoot();
                break;
            case 0x3E:
                wakeRoot();
                break;
            case 0x44:
                wakeRoot();
                break;
            case 0x45:
                wakeRoot();
                break;
            case 0x46:
                // Only the hire command (counter 0) with result type 200 opens the result screen,
                // passing the mercenary index kept in repeatCount.
                switch (counter) {
                    case 0:
                        if (type == 200) {
                            Game.menu.openResult(repeatCount);
                        }
                        break;
                }
                wakeRoot();
                break;
            case 0x48:
                wakeRoot();
                break;
            case 0x49:
                // For subcommand 0, the inventory, the script wakes only when code equals the
                // current opcode (0x49); other subcommands wake on any callback.
                if (counter == 0) {
                    if (code != opcode) {
                        break;
                    }
                }
                wakeRoot();
                break;
            case 0x4A:
                wakeRoot();
                break;
            case 0x4F:
                wakeRoot();
                break;
            case 0x51:
                wakeRoot();
                break;
            case 0x53:
                wakeRoot();
                break;
            case 0x5C:
                // One callback per actor started by runActions; the script wakes when all have
                // reported.
                counter++;
                if (counter >= repeatCount) {
                    wakeRoot();
                }
                break;
            case 0x60:
                wakeRoot();
                break;
        }
    }

    /**
     * Called with the actor that finished. Only actors whose dead flag is set (updateActors sets
     * it from looping) advance counter. A locked actor causes the sprite registered under its
     * label to be removed and released. When counter reaches repeatCount with looping on, the
     * script wakes and counter returns to 0. Example: three looping actors wake it on the third
     * report.
     */
    public final void onActorDone(Object source) {
        Character character = (Character) source;
        if (source != null) {
            if (character.dead) {
                counter++;
            }
            character.stopHandler = null;
            if (character.locked) {
                Character freshCopy = SpriteManager.getInstance().findSprite(character.label);
                if (freshCopy != null) {
                    SpriteManager.getInstance().removeSprite(freshCopy);
                    freshCopy.removeFromLayer();
                    freshCopy.releaseResources();
                }
            }
            if (counter >= repeatCount) {
                if (looping) {
                    wakeRoot();
                    counter = 0;
                }
            }
        }
    }

    /**
     * A script that suspended on its last command is not done until woken.
     */
    final boolean isDone() {
        return pc >= length && !suspended;
    }

    final void rewind() {
        pc = 0;
    }

    /**
     * Returns at once if the deepest script in the chain cannot run. If a child can run, only one
     * step of it runs. When that step finishes the child, onUpdate(0, 0) fires for this script's
     * own opcode, which for 0x2D unlinks the child and wakes this script. Otherwise, commands are
     * dispatched in a loop until one suspends or the end is reached.
     */
    final void execute() {
        if (!canRun()) {
            return;
        }
        if (subScript != null && subScript.canRun()) {
            subScript.execute();
            if (subScript.isDone()) {
                onUpdate(0, 0);
            }
            return;
        }
        do {
            if (pc >= length) {
                return;
            }
            try {
                opcode = opcodes[pc];
                // Each command's argument reading starts from its own stored offset.
                reader.pos = operands[pc];
                // While the innermost block is false or skipped, only IF, ELSEIF, ELSE and ENDIF
                // are processed, so nested blocks inside skipped code are still tracked and closed
                // correctly.
                if (conditionTop >= 0 && (conditionStack[conditionTop] == stateFalse || conditionStack[conditionTop] == stateSkip) && opcode != 0x16 && opcode != 0x17 && opcode != 0x18 && opcode != 0x19) {
                    pc++;
                    continue;
                }
                switch (opcode) {
                    case 0x01: {
                        String heroName = reader.readString();
                        // The hero and companion are created only when no hero exists yet, so
                        // repeating this command keeps the current hero. HP and spirit start full
                        // after stats are computed.
                        if (Game.hero == null) {
                            Hero hero = new Hero();
                            hero.label = heroName;
                            Game.hero = hero;
                            hero.init();
                            Hero.prepare();
                            hero.direction = Character.DIR_DOWN;
                            hero.restartMotion();
                            hero.recalcStats();
                            hero.hp = hero.maxHp;
                            hero.spirit = hero.maxSpirit;
                            Mercenary companion = new Mercenary(4, 0);
                            if (!Mercenary.isAvailable()) {
                                companion.enabled = false;
                            }
                            SpriteManager.getInstance().addSprite(companion);
                            Game.companion = companion;
                            Game.hero.recalcStats();
                        }
                        break;
                    }
                    case 0x02: {
                        // The direction is read as an unsigned byte. A named sprite applies it
                        // through applyBehavior. The hero, matched by label, also turns the
                        // companion during a battle or map scene.
                        String dirName = reader.readString();
                        int direction = reader.readByte() & 0xFF;
                        Character dirCharacter = SpriteManager.getInstance().findSprite(dirName);
                        if (dirCharacter != null) {
                            dirCharacter.direction = direction;
                            dirCharacter.applyBehavior();
                        } else if (dirName.equals(Game.hero.label)) {
                            Game.hero.setDirection(direction);
                            Game.hero.restartMotion();
                            if (Game.gamePanel.inBattle || MapScene.active) {
                                if (Game.companion != null) {
                                    Game.companion.setDirection(direction);
                                    Game.companion.restartMotion();
                                }
                            }
                        }
                        break;
                    }
                    // Teleports a sprite or the hero and stores the packed position. For the hero,
                    // camera and scroll follow. In battle the companion goes 8 pixels below,
                    // above, right or left of the hero, taking the first walkable tile, else onto
                    // the same spot. Example: (100, 200) first checks tile (6, 13).
                    case 0x03: {
                        String pushName = reader.readString();
                        int pushX = reader.readShort();
                        int pushY = reader.readShort();
                        boolean pushFlag = reader.readBoolean();
                        Character pushActor = SpriteManager.getInstance().findSprite(pushName);
                        if (pushActor != null) {
                            pushActor.moveTo(pushX, pushY);
                            pushActor.setPacked((short) pushX, pushY);
                            if (pushActor.isRespawning()) {
                                pushActor.setRespawning(pushFlag);
                            }
                        } else if (pushName.equals(Game.hero.label)) {
                            Game.hero.moveTo(pushX, pushY);
                            Game.gamePanel.updateCamera();
                            Game.gamePanel.updateScroll();
                            if (Game.gamePanel.inBattle) {
                                if (Game.map.isWalkable(pushX / 16, (pushY + 8) / 16)) {
                                    Game.companion.moveTo(pushX, pushY + 8);
                                } else if (Game.map.isWalkable(pushX / 16, (pushY - 8) / 16)) {
                                    Game.companion.moveTo(pushX, pushY - 8);
                                } else if (Game.map.isWalkable((pushX + 8) / 16, pushY / 16)) {
                                    Game.companion.moveTo(pushX + 8, pushY);
                                } else if (Game.map.isWalkable((pushX - 8) / 16, pushY / 16)) {
                                    Game.companion.moveTo(pushX - 8, pushY);
                                } else {
                                    Game.companion.moveTo(pushX, pushY);
                                }
                                Game.companion.setDirection(Game.hero.direction);
                                Game.companion.applyBehavior();
                            }
                        }
                        break;
                    }
                    // Shows or hides an actor. Sprites found directly are removed from or restored
                    // to the layer. Otherwise findByName is tried, and enabling such an actor
                    // moves it from the parked list back into the manager. The hero is matched by
                    // label and added to or removed from the scene layers.
                    case 0x04: {
                        String actorName = reader.readString();
                        boolean visibility = reader.readBoolean();
                        SpriteManager charMgr = SpriteManager.getInstance();
                        Character visActor = charMgr.findSprite(actorName);
                        // Hiding the companion while the hero is buffed also clears the buff.
                        if (visActor == Game.companion && visibility == false && Game.hero.isBuffed()) {
                            Game.hero.clearBuff();
                            Game.companion.enabled = false;
                            Game.companion.removeFromLayer();
                        } else if (visActor != null) {
                            if (!visibility) {
                                visActor.removeFromLayer();
                                visActor.enabled = false;
                            } else if (!visActor.enabled) {
                                visActor.enabled = true;
                                charMgr.setFocus(visActor);
                                visActor.restartMotion();
                                visActor.moveTo(visActor.worldX, visActor.worldY);
                            }
                        } else {
                            Character activeActor = charMgr.findByName(actorName);
                            if (activeActor != null) {
                                if (activeActor == Game.companion && visibility && !Game.companion.isEnabled()) {
                                    // skip: companion should not be re-enabled here
                                } else if (!visibility) {
                                    activeActor.enabled = false;
                                } else {
                                    activeActor.enabled = true;
                                    activeActor.prepareIntro();
                                    charMgr.removeParkedSprite(activeActor);
                                    charMgr.addSprite(activeActor);
                                    activeActor.moveTo(activeActor.worldX, activeActor.worldY);
                                }
                            } else if (actorName.equals(Game.hero.label)) {
                                if (!visibility) {
                                    Game.sceneLayers.remove(Game.hero);
                                    Game.hero.enabled = false;
                                } else if (!Game.hero.enabled) {
                                    Game.hero.enabled = true;
                                    Game.sceneLayers.add(Game.hero);
                                }
                            }
                        }
                        break;
                    }
                    case 0x05:
                        playAnimations();
                        break;
                    case 0x06: {
                        String removeName = reader.readString();
                        SpriteManager charMgr = SpriteManager.getInstance();
                        Character targetActor = charMgr.findSprite(removeName);
                        if (targetActor != null) {
                            targetActor.removeFromLayer();
                            targetActor.enabled = false;
                            charMgr.removeSprite(targetActor);
                            targetActor.releaseResources();
                        } else if (removeName.equals(Game.hero.label)) {
                            Game.sceneLayers.remove(Game.hero);
                            Game.hero.enabled = false;
                        }
                        break;
                    }
                    // Spawns a role from a template unless its unique name already exists. An
                    // actor recorded as cleared under key mapRevision+"r"+name is not placed, and
                    // it counts as a pickup unless blocked. Example: revision 3 and name "g1" give
                    // key "3rg1". Positions are the shared offset plus the relative coordinates.
                    case 0x07: {
                        String actLabel = reader.readString();
                        String uniqueName = reader.readString();
                        byte level = reader.readByte();
                        short relX = reader.readShort();
                        short relY = reader.readShort();
                        boolean typeFlag = reader.readBoolean();
                        byte direction = reader.readByte();
                        SpriteManager mgr = SpriteManager.getInstance();
                        RoleTemplate tmpl = mgr.getTemplateByName(actLabel);
                        if (mgr.spriteMap.containsKey(uniqueName)) {
                            // skip actors already defined
                        } else {
                            Role spawnedRole = new Role(tmpl);
                            if (Game.gamePanel.clearedActors.containsKey(Game.map.mapRevision + "r" + uniqueName)) {
                                if (!spawnedRole.blocked) {
                                    Game.gamePanel.pickupCount++;
                                }
                            } else {
                                spawnedRole.label = uniqueName;
                                spawnedRole.level = level;
                                spawnedRole.hostile = tmpl.hostile;
                                spawnedRole.stepPhase = 2;
                                spawnedRole.moveTo(offsetX + relX, offsetY + relY);
                                spawnedRole.setPacked((short) (offsetX + relX), offsetY + relY);
                                // Spawns under a nonzero offset in both axes cannot drop items,
                                // and hostile ones fly. An offset of zero in either
                                // axis skips this.
                                if (offsetX != 0 && offsetY != 0) {
                                    spawnedRole.canDrop = false;
                                    if (spawnedRole.hostile) {
                                        spawnedRole.flying = true;
                                    }
                                }
                                if (spawnedRole.isRespawning()) {
                                    spawnedRole.setRespawning(typeFlag);
                                }
                                spawnedRole.setDirection(direction);
                                spawnedRole.restartMotion();
                                spawnedRole.applyLevelStats();
                                mgr.addSprite(spawnedRole);
                                // Roles with a team id get a tip text stored under their unique
                                // name. The team id picks the weapon word and the template's
                                // roleId picks the target word; other ids add no word.
                                if (spawnedRole.teamId >= 0) {
                                    StringBuffer tip = new StringBuffer();
                                    tip.append(spawnedRole.teamId);
                                    tip.append("将军您更换");
                                    switch (spawnedRole.teamId) {
                                        case 0:
                                            tip.append("{双刀}");
                                            break;
                                        case 1:
                                            tip.append("{拳刃}");
                                            break;
                                        case 2:
                                            tip.append("{长矛}");
                                            break;
                                    }
                                    tip.append("攻击{");
                                    switch (tmpl.roleId) {
                                        case 3:
                                        case 0x85:
                                            tip.append("巨石");
                                            break;
                                        case 0x86:
                                            tip.append("靶子");
                                            break;
                                        case 0x87:
                                        case 0x88:
                                            tip.append("木桶");
                                            break;
                                        case 0x8A:
                                            tip.append("水晶");
                                            break;
                                    }
                                    tip.append("}试试");
                                    Game.gamePanel.tips.put(uniqueName, tip.toString().toCharArray());
                                }
                            }
                        }
                        break;
                    }
                    case 0x08:
                        setActorScript();
                        break;
                    case 0x09: {
                        boolean freezeState = reader.readBoolean();
                        SpriteManager charMgr = SpriteManager.getInstance();
                        // True restores parked sprites; false suspends all sprites.
                        if (freezeState) {
                            charMgr.restoreParked();
                        } else {
                            charMgr.suspendAll();
                        }
                        break;
                    }
                    case 0x0B:
                        registerGroup();
                        break;
                    case 0x0C: {
                        String shadowName = reader.readString();
                        boolean hideLe = reader.readBoolean();
                        reader.readShort();
                        reader.readString();
                        Character shadowActor = SpriteManager.getInstance().findSprite(shadowName);
                        if (shadowActor != null) {
                            shadowActor.hidden = hideLe;
                        }
                        break;
                    }
                    case 0x0D:
                        setActorStates();
                        break;
                    case 0x0E: {
                        // Opens a message box and waits for onUpdate case 0x0E. The literal
                        // speaker "null" means the message has no speaker. The text has variables
                        // expanded.
                        suspended = true;
                        GamePanel panel = Game.gamePanel;
                        String speakerName = reader.readString();
                        panel.speakerName = speakerName.toCharArray();
                        panel.hasSpeaker = !speakerName.equals("null");
                        String msgText = expandVariables(reader.readString());
                        panel.message = msgText.toCharArray();
                        String checkText = new String(panel.message);
                        // One exact message text is replaced with a longer one before display; all
                        // other text passes through unchanged.
                        if (checkText.equals("按9键可释放神器附带的终结技。")) {
                            checkText = "按9键，或者点击屏幕上方状态条上的9键图标，可释放神器附带的终结技。";
                        }
                        panel.message = checkText.toCharArray();
                        panel.messageId = reader.readShort();
                        panel.messageStyle = reader.readByte();
                        panel.messageWait = reader.readBoolean();
                        panel.openMessage();
                        panel.scriptOwner = this;
                        panel.screenFader.clear();
                        break;
                    }
                    case 0x0F: {
                        // Pausing disables battle controls and unpausing enables them, unless
                        // keepInput is set. Pausing also resets the companion's action.
                        boolean pauseState = reader.readBoolean();
                        Game.gamePanel.paused = pauseState;
                        if (!Game.gamePanel.keepInput) {
                            Game.battleControls.setEnabled(!pauseState);
                        }
                        if (Game.companion != null && pauseState) {
                            Game.companion.resetAction();
                        }
                        break;
                    }
                    case 0x10: {
                        boolean skipState = reader.readBoolean();
                        Game.gamePanel.skipRequested = skipState;
                        break;
                    }
                    case 0x12:
                        reader.readBoolean();
                        reader.readShort();
                        reader.readInt();
                        reader.readInt();
                        GamePanel.clearAllStates();
                        break;
                    case 0x13: {
                        String mapName = reader.readString();
                        // Replaces the current map object with a newly loaded one, then refreshes
                        // the panel.
                        Game.map = new TileMap();
                        Game.map.loadMap(mapName);
                        Game.gamePanel.refreshMap();
                        break;
                    }
                    case 0x14: {
                        reader.readBoolean();
                        String musicName = reader.readString();
                        GameEngine app = GameEngine.getInstance();
                        // The music name gets ".mid" appended before playback.
                        app.play(musicName + ".mid");
                        System.out.println("LoadMusic " + musicName);
                        break;
                    }
                    case 0x15:
                        restoreGame();
                        break;
                    case 0x16: {
                        // Inside a false or skipped block, the new block is pushed as skipped
                        // without reading its condition. Example: IF false pushes stateFalse; a
                        // following ELSE turns it into stateTrue and runs the else body; ENDIF
                        // pops it.
                        if (conditionTop >= 0) {
                            if (conditionStack[conditionTop] == stateFalse || conditionStack[conditionTop] == stateSkip) {
                                conditionTop++;
                                conditionStack[conditionTop] = stateSkip;
                                break;
                            }
                        }
                        conditionTop++;
                        System.out.print("IF ");
                        Condition cond = new Condition();
                        cond.readFrom(reader);
                        if (cond.evaluate() != 0) {
                            conditionStack[conditionTop] = stateTrue;
                        } else {
                            conditionStack[conditionTop] = stateFalse;
                        }
                        break;
                    }
                    case 0x17: {
                        // The condition is evaluated only while no branch of this block has run;
                        // once one has, the state becomes stateSkip for the rest of the block.
                        if (conditionStack[conditionTop] != stateSkip && conditionStack[conditionTop] != stateTrue) {
                            System.out.print("ELSEIF ");
                            Condition cond = new Condition();
                            cond.readFrom(reader);
                            if (cond.evaluate() != 0) {
                                conditionStack[conditionTop] = stateTrue;
                            } else {
                                conditionStack[conditionTop] = stateFalse;
                            }
                            break;
                        } else {
                            conditionStack[conditionTop] = stateSkip;
                            break;
                        }
                    }
                    case 0x18:
                        // ELSE runs its body only when no earlier branch ran and the enclosing
                        // block is not skipped.
                        if (conditionStack[conditionTop] != stateSkip && conditionStack[conditionTop] != stateTrue) {
                            System.out.print("ELSE ");
                            conditionStack[conditionTop] = stateTrue;
                        } else {
                            conditionStack[conditionTop] = stateSkip;
                        }
                        break;
                    case 0x19:
                        // Pops the innermost block; with no open block, conditionTop would index
                        // -1 and execute's catch would skip the command.
                        conditionStack[conditionTop] = 0;
                        conditionTop--;
                        break;
                    case 0x1A:
                        // Ends the script: open blocks are dropped and pc moves to the end. The
                        // pc++ after dispatch leaves it at length+1, which isDone still treats as
                        // finished.
                        conditionTop = -1;
                        pc = length;
                        break;
                    case 0x1B: {
                        conditionTop = -1;
                        // The label name goes through translate, so a variable can name the jump
                        // target. An unknown label throws from the cast result, and execute's
                        // catch then continues after the goto. Open blocks are dropped before
                        // jumping.
                        String labelName = translate(reader.readString());
                        pc = ((Integer) labels.get(labelName)).intValue();
                        break;
                    }
                    case 0x1C: {
                        String invVar = reader.readString();
                        String invValue = reader.readString();
                        variables.put(invVar, invValue);
                        break;
                    }
                    case 0x1E: {
                        String lowerVar = reader.readString();
                        String addedValue = translate(reader.readString());
                        String existing = (String) variables.get(lowerVar);
                        // Appends to an existing value or stores the new one. Example: "ab" plus
                        // "c" gives "abc".
                        addedValue = existing == null ? addedValue : existing + addedValue;
                        variables.put(lowerVar, addedValue);
                        break;
                    }
                    case 0x22:
                        // Label markers have no runtime effect; buildLabels already indexed them.
                        reader.readString();
                        break;
                    case 0x23:
                        Game.setVar(reader.readString(), reader.readInt());
                        break;
                    case 0x24:
                        Game.addVar(reader.readString(), reader.readInt());
                        break;
                    case 0x25: {
                        // Moves the camera to given coordinates, or with 0x26 to the hero, and
                        // waits unless the move is instant.
                        suspended = true;
                        short moveX = reader.readShort();
                        short moveY = reader.readShort();
                        byte moveFacing = reader.readByte();
                        moveTo(moveX, moveY, reader.readBoolean(), moveFacing);
                        break;
                    }
                    case 0x26: {
                        suspended = true;
                        boolean moveInstant = reader.readBoolean();
                        byte moveFacing = reader.readByte();
                        moveTo(Game.hero.worldX, Game.hero.worldY, moveInstant, moveFacing);
                        break;
                    }
                    case 0x27: {
                        boolean hideHud = reader.readBoolean();
                        String area = reader.readString();
                        Game.gamePanel.setSpeaker(hideHud, area);
                        break;
                    }
                    case 0x28: {
                        boolean showHud = reader.readBoolean();
                        Game.gamePanel.showHud = showHud;
                        break;
                    }
                    case 0x29:
                        updateActors();
                        break;
                    case 0x2A:
                        restoreActors();
                        break;
                    case 0x2B:
                        placeMapScript();
                        break;
                    case 0x2C: {
                        String stripName = reader.readString();
                        Game.map.removeEntriesNamed(stripName);
                        break;
                    }
                    case 0x2D: {
                        // Starts a child script and marks auto-save. Non-empty load text other
                        // than the literal "null" is kept as pendingText for restoreGame. From the
                        // next execute on, the child runs in place of this script until it
                        // finishes.
                        suspended = true;
                        LoadingScreen.autoSave = true;
                        String resourcePath = reader.readString();
                        String onLoadText = reader.readString();
                        if (onLoadText != null && onLoadText.length() > 0 && !onLoadText.equals("null")) {
                            Game.gamePanel.pendingText = onLoadText.toCharArray();
                        }
                        subScript = new ScriptInterpreter(resourcePath);
                        break;
                    }
                    case 0x2E:
                        showDialog();
                        break;
                    case 0x2F: {
                        // Gives or takes an item and shows what happened. Items of category 0x0A
                        // show a single line and continue at once. Others show a dialog and wait,
                        // with counter packing id and quantity. Example: item 5 with quantity 3
                        // gives (5<<16)|3 = 327683. A loss clears carriedItem, so the callback
                        // skips the equip offer.
                        suspended = true;
                        Game.gamePanel.scriptOwner = this;
                        gaining = reader.readBoolean();
                        short itemId = reader.readShort();
                        byte quantity = reader.readByte();
                        byte quality = reader.readByte();
                        StringBuffer itemMsg = new StringBuffer();
                        ScriptRunner gained = carriedItem = new ScriptRunner(Game.getItem(itemId));
                        if (gaining) {
                            Game.hero.addItemCount(gained, quantity);
                            itemMsg.append("获得");
                        } else {
                            carriedItem = null;
                            ScriptRunner previous = Game.hero.findItem(itemId);
                            Game.hero.consumeItem(previous, quantity);
                            itemMsg.append("失去");
                        }
                        itemMsg.append(quantity).append("个");
                        // A quality level is shown only when it is not 1 and the item is not
                        // consumable.
                        if (quality != 1 && !Game.getItem(itemId).isConsumable()) {
                            itemMsg.append(quality).append("级");
                        }
                        itemMsg.append(Game.getItem(itemId).name);
                        if (Game.getItem(itemId).category == 0x0A) {
                            wakeRoot();
                            Game.gamePanel.showLine(itemMsg.toString().toCharArray());
                        } else {
                            Game.gamePanel.dialog.setText(itemMsg.toString());
                            counter = (itemId << 16) | (quantity & 0xFFFF);
                            repeatCount = quality;
                            itemState = 0;
                        }
                        break;
                    }
                    case 0x30: {
                        boolean reverse = reader.readBoolean();
                        byte clearMask = reader.readByte();
                        Game.gamePanel.setFadeIn(reverse, clearMask);
                        break;
                    }
                    case 0x31: {
                        boolean enableEffect = reader.readBoolean();
                        int value = reader.readInt();
                        Game.gamePanel.setShade(enableEffect, value);
                        if (enableEffect) {
                            // The frame rate switches together with the shade effect: fast while
                            // on, normal when off.
                            GameCanvas.setFastFrameRate();
                        } else {
                            GameCanvas.setNormalFrameRate();
                        }
                        break;
                    }
                    case 0x32: {
                        suspended = true;
                        short scriptId = reader.readShort();
                        Game.gamePanel.runScript(this, scriptId);
                        break;
                    }
                    case 0x33: {
                        String imageName = reader.readString();
                        short animSetId = reader.readShort();
                        short seqId = reader.readShort();
                        short x = reader.readShort();
                        short y = reader.readShort();
                        boolean useShader = reader.readBoolean();
                        // The flag decides whether the script waits for the shown actor. Animation
                        // set 0x4A remaps sequence 4 to 7, and sequence 6 of that set is not shown
                        // and the script wakes immediately.
                        gaining = reader.readBoolean();
                        if (gaining) {
                            suspended = true;
                        }
                        boolean freeTexture = reader.readBoolean();
                        if (animSetId == 0x4A && seqId == 4) {
                            seqId = 7;
                        }
                        if (animSetId == 0x4A && seqId == 6) {
                            wakeRoot();
                            break;
                        }
                        Sprite sprite = new Sprite(animSetId);
                        sprite.seqId = seqId;
                        sprite.worldX = x;
                        sprite.worldY = y;
                        sprite.initAnimation();
                        Game.gamePanel.scriptOwner = this;
                        Game.gamePanel.showActor(sprite, imageName, useShader, gaining, freeTexture);
                        break;
                    }
                    case 0x34: {
                        String portraitPath = reader.readString();
                        // A null sprite shows only the portrait image.
                        Game.gamePanel.showActor(null, portraitPath, true, false, false);
                        break;
                    }
                    case 0x35:
                        showChoices();
                        break;
                    case 0x36:
                        spawnSprites();
                        break;
                    case 0x38: {
                        suspended = true;
                        // Clears the result variable before the roulette starts, then registers
                        // this script as owner.
                        Game.setVar("短代成功", 0);
                        Game.roulette.owner = this;
                        byte spins = reader.readByte();
                        Game.roulette.setCount(spins);
                        break;
                    }
                    case 0x39: {
                        short scaleX = reader.readShort();
                        short scaleY = reader.readShort();
                        // The layer byte is stored one higher; a byte of 0 becomes layer 1.
                        byte layer = (byte) (reader.readByte() + 1);
                        Game.map.addPickup(scaleX, scaleY, layer);
                        break;
                    }
                    case 0x3A: {
                        suspended = true;
                        // Commands 1 and 2 are changed to 4 before dispatch, so they open the bag.
                        // The save screen (0 with questDone) and the tutorial (5) keep the script
                        // waiting; the other screens reached wake it at once.
                        int command = reader.readByte() & 0xFF;
                        Game.gamePanel.scriptOwner = this;
                        if (command == 1 || command == 2) {
                            command = 4;
                        }
                        if (command == 1) {
                            Game.gamePanel.openShop();
                        } else if (command == 0) {
                            if (Game.gamePanel.questDone) {
                                Game.gamePanel.openSave();
                            } else {
                                Game.gamePanel.openStatus();
                                wakeRoot();
                            }
                        } else if (command == 2) {
                            Game.gamePanel.openMap();
                            wakeRoot();
                        } else if (command == 3) {
                            Game.gamePanel.openStatus();
                            wakeRoot();
                        } else if (command == 4) {
                            Game.gamePanel.openBag();
                            wakeRoot();
                        } else if (command == 5) {
                            Game.gamePanel.openTutorial();
                        }
                        break;
                    }
                    case 0x3B: {
                        suspended = true;
                        int messageX = reader.readInt();
                        int messageY = reader.readInt();
                        char[] text = reader.readString().toCharArray();
                        GamePanel panel = Game.gamePanel;
                        panel.scriptOwner = this;
                        panel.showText(text, messageX, messageY);
                        break;
                    }
                    case 0x3C: {
                        suspended = true;
                        Game.hero.stepPhase = 2;
                        Game.hero.restartMotion();
                        Game.gamePanel.setScene(0, 3);
                        GamePanel panel = Game.gamePanel;
                        panel.promptShown = true;
                        panel.blockInput = true;
                        panel.waitKey = false;
                        panel.promptTimer = 0;
                        panel.pendingPrompt = reader.readString().toCharArray();
                        panel.scriptOwner = this;
                        suspended = true;
                        break;
                    }
                    case 0x3D: {
                        suspended = true;
                        int bgmType = reader.readByte();
                        Game.gamePanel.scriptOwner = this;
                        if (bgmType == 0) {
                            // Type 0 picks a random type from Game.randomInt(1, 8). Type 0xC drops
                            // ownership and wakes immediately, yet still plays.
                            bgmType = Game.randomInt(1, 8);
                        }
                        if (bgmType == 0xC) {
                            Game.gamePanel.scriptOwner = null;
                            wakeRoot();
                        }
                        Game.gamePanel.playBgm(bgmType);
                        break;
                    }
                    case 0x3E: {
                        int effect = reader.readByte();
                        // Effect values 0 to 9 do nothing. Any other value starts dimming at level
                        // 0 and registers this script as owner; this command does not itself
                        // suspend.
                        switch (effect) {
                            case 0:
                                break;
                            case 1:
                                break;
                            case 2:
                                break;
                            case 3:
                                break;
                            case 4:
                                break;
                            case 5:
                                break;
                            case 6:
                                break;
                            case 7:
                                break;
                            case 8:
                                break;
                            case 9:
                                break;
                            default:
                                Game.gamePanel.dimScreen = true;
                                Game.gamePanel.dimLevel = 0;
                                Game.gamePanel.scriptOwner = this;
                                break;
                        }
                        break;
                    }
                    case 0x3F: {
                        short newMapRevision = reader.readShort();
                        Game.map.mapRevision = newMapRevision;
                        Game.gamePanel.refreshMap();
                        break;
                    }
                    case 0x42: {
                        String tip = reader.readString();
                        Game.gamePanel.showMessage(tip);
                        break;
                    }
                    case 0x43:
                        // Java evaluates arguments left to right, so the name is read first, then
                        // the lower and upper bounds for Game.randomInt.
                        Game.setVar(reader.readString(), Game.randomInt(reader.readShort(), reader.readShort()));
                        break;
                    case 0x44:
                        reader.readByte();
                        // Waits for a 0x44 callback.
                        suspended = true;
                        Game.gamePanel.scriptOwner = this;
                        break;
                    case 0x45: {
                        suspended = true;
                        String rawText = expandVariables(reader.readString());
                        boolean autoType = reader.readBoolean();
                        Game.gamePanel.scriptOwner = this;
                        // With autoType set, an eight-byte delay follows the text and is passed to
                        // showTimed. Example: bytes ending 01 F4 after six zero bytes give 500.
                        if (autoType) {
                            ByteReader longReader = reader;
                            // big-endian 64-bit value read straight from the script bytes
                            long typeDelay = (longReader.data[longReader.pos] & 0xffL) << 56
                                    | (longReader.data[longReader.pos + 1] & 0xffL) << 48
                                    | (longReader.data[longReader.pos + 2] & 0xffL) << 40
                                    | (longReader.data[longReader.pos + 3] & 0xffL) << 32
                                    | (longReader.data[longReader.pos + 4] & 0xffL) << 24
                                    | (longReader.data[longReader.pos + 5] & 0xffL) << 16
                                    | (longReader.data[longReader.pos + 6] & 0xffL) << 8
                                    | longReader.data[longReader.pos + 7] & 0xffL;
                            longReader.pos += 8;
                            Game.gamePanel.dialog.showTimed(rawText.toCharArray(), typeDelay);
                        } else {
                            Game.gamePanel.dialog.showText(rawText.toCharArray());
                        }
                        break;
                    }
                    case 0x46:
                        handleCommand();
                        break;
                    case 0x47: {
                        byte stage = reader.readByte();
                        if (stage == 2) {
                            Game.gamePanel.setScene(0, 3);
                        }
                        Game.hero.stepPhase = stage;
                        if (Game.companion != null && stage == 2) {
                            Game.companion.setStance(3);
                        }
                        Game.hero.restartMotion();
                        Game.hero.recalcStats();
                        Game.gamePanel.screenFader.clear();
                        Game.gamePanel.screenFader.step = 0;
                        break;
                    }
                    case 0x48:
                        updateQuest();
                        break;
                    case 0x49: {
                        // The subcommand is kept unsigned in counter, because onUpdate case 0x49
                        // uses it to decide how the callback wakes the script.
                        byte subCmd = reader.readByte();
                        counter = subCmd & 0xFF;
                        switch (counter) {
                            case 0:
                                suspended = true;
                                Game.gamePanel.scriptOwner = this;
                                Game.menu.openInventory();
                                break;
                            case 1:
                                // In special mode the special level is cleared and the script
                                // "scene"+level runs at once and becomes the current script.
                                // Otherwise a saved scene is loaded, and if that fails the battle
                                // closes and a map scene is entered.
                                if (Game.hero.isSpecialMode()) {
                                    int sceneNo = Game.hero.getSpecialLevel();
                                    Game.hero.setSpecialLevel(-1);
                                    ScriptInterpreter scn = new ScriptInterpreter("scene" + sceneNo);
                                    scn.pc = 0;
                                    scn.execute();
                                    Game.currentScript = scn;
                                } else if (!Game.hero.loadSavedScene()) {
                                    Game.gamePanel.closeBattle();
                                    new MapScene().enter();
                                }
                                break;
                            case 2:
                                suspended = true;
                                Game.gamePanel.scriptOwner = this;
                                Game.menu.openMenu();
                                break;
                            case 3:
                                suspended = true;
                                Game.gamePanel.scriptOwner = this;
                                Game.menu.openSkills();
                                break;
                            case 4:
                                Game.menu.active = true;
                                Game.menu.openMap();
                                break;
                            case 5:
                                Game.menu.active = true;
                                Game.gamePanel.clearDialog();
                                Game.menu.playCutscene();
                                break;
                            case 6:
                                Game.menu.active = true;
                                Game.gamePanel.clearDialog();
                                Game.menu.playTransition();
                                break;
                            case 7:
                                Game.menu.active = true;
                                Game.gamePanel.clearDialog();
                                Game.menu.playIntro();
                                break;
                            case 9:
                                Game.menu.active = false;
                                Game.menu.closeMenu();
                                break;
                            case 10: {
                                // Keeps the hero alive and gives one named sprite a status effect
                                // lasting Integer.MAX_VALUE plus 10000 HP and max HP.
                                Hero skyHero = Game.hero;
                                skyHero.keepAlive = true;
                                StatusEffect holdBuff = new StatusEffect(0, Integer.MAX_VALUE);
                                Character skyActor = SpriteManager.getInstance().findSprite("人马3");
                                ((Role) skyActor).effect = holdBuff;
                                skyActor.hp = 10000;
                                skyActor.maxHp = 10000;
                                break;
                            }
                            case 11:
                                Game.hero.weaponLocked = true;
                                Game.hero.keepAlive = false;
                                break;
                            case 12:
                                Game.gamePanel.pulse();
                                break;
                            case 13:
                                suspended = true;
                                Game.gamePanel.scriptOwner = this;
                                Game.menu.openRecord();
                                break;
                            case 14:
                                Game.menu.active = true;
                                Game.menu.openRank();
                                break;
                            case 15:
                                Game.gamePanel.scriptOwner = this;
                                Game.gamePanel.battleUi.refresh();
                                break;
                            case 16:
                                Game.menu.active = true;
                                Game.menu.openShop();
                                break;
                            case 17:
                                GamePanel.resetState();
                                break;
                            case 18: {
                                suspended = true;
                                Game.gamePanel.scriptOwner = this;
                                String[] sceneNames = MapScene.loadSceneNames();
                                Game.menu.showSceneList(sceneNames);
                                break;
                            }
                        }
                        break;
                    }
                    case 0x4A:
                        applyShortList();
                        break;
                    case 0x4B:
                        setStatus();
                        break;
                    case 0x4C: {
                        boolean toBoard = reader.readBoolean();
                        if (toBoard) {
                            Game.map.pushLayer();
                        } else {
                            Game.map.popLayer();
                        }
                        break;
                    }
                    case 0x4D: {
                        String effectName = reader.readString();
                        byte effectMode = reader.readByte();
                        Game.gamePanel.setTone(effectName, effectMode);
                        break;
                    }
                    case 0x4E: {
                        String effectFile = reader.readString();
                        int effectId = reader.readInt();
                        Game.gamePanel.playEffectAt(effectFile, effectId);
                        break;
                    }
                    case 0x4F: {
                        suspended = true;
                        Game.gamePanel.scriptOwner = this;
                        int range = reader.readInt();
                        int y1 = reader.readInt();
                        int y2 = reader.readInt();
                        int x1 = reader.readInt();
                        int x2 = reader.readInt();
                        Game.gamePanel.setArea(range, new Rect(y1, y2, x1, x2));
                        break;
                    }
                    case 0x50: {
                        short boundX1 = reader.readShort();
                        short boundY1 = reader.readShort();
                        short boundX2 = reader.readShort();
                        short boundY2 = reader.readShort();
                        Game.gamePanel.setBounds(boundX1, boundY1, boundX2, boundY2);
                        break;
                    }
                    case 0x51: {
                        suspended = true;
                        String quickText = reader.readString();
                        short lineMs = reader.readShort();
                        Game.gamePanel.scriptOwner = this;
                        Game.gamePanel.dialog.setText(quickText);
                        Game.gamePanel.dialog.scrollOffset = lineMs;
                        break;
                    }
                    case 0x52:
                        Game.gamePanel.flash();
                        break;
                    case 0x53: {
                        suspended = true;
                        short idleFlag = reader.readShort();
                        short animId = reader.readShort();
                        short wx = reader.readShort();
                        short wy = reader.readShort();
                        short holdFrames = reader.readShort();
                        short moveY2 = reader.readShort();
                        Sprite headSprite = new Sprite(idleFlag);
                        headSprite.seqId = (short) animId;
                        headSprite.worldX = wx;
                        headSprite.worldY = wy;
                        headSprite.initAnimation();
                        Game.gamePanel.scriptOwner = this;
                        // A hold time of 0 becomes 10.
                        if (holdFrames == 0) {
                            holdFrames = 0x0A;
                        }
                        Game.gamePanel.showActorTimed(headSprite, true, holdFrames, moveY2);
                        break;
                    }
                    case 0x54:
                        Game.gamePanel.showActorTimed(null, false, 0, 0);
                        break;
                    case 0x55:
                        // Sets the offset added by later spawn commands (0x07, 0x58) until it is
                        // changed again; setupPrison also writes it.
                        offsetX = reader.readShort();
                        offsetY = reader.readShort();
                        break;
                    case 0x56:
                        setupPrison();
                        break;
                    case 0x57: {
                        byte weatherType = reader.readByte();
                        Game.gamePanel.setWeather((int) weatherType);
                        break;
                    }
                    case 0x58: {
                        byte boxIdx = reader.readByte();
                        short bx = reader.readShort();
                        short by = reader.readShort();
                        // A box is spawned only while its per-index variable is 0. It gets the
                        // script "box"+index as handler for event 0 and is placed at the offset
                        // position.
                        if (Game.getVar("普通宝箱i" + boxIdx) == 0) {
                            SpriteManager mgrBox = SpriteManager.getInstance();
                            RoleTemplate boxTile = SpriteManager.getInstance().getTemplate(58);
                            Role boxRole = new Role(boxTile);
                            boxRole.setHandler(new ScriptInterpreter("box" + boxIdx), 0);
                            boxRole.label = "普通宝箱i" + boxIdx;
                            boxRole.stepPhase = 2;
                            boxRole.moveTo(offsetX + bx, offsetY + by);
                            boxRole.setPacked((short) (offsetX + bx), offsetY + by);
                            boxRole.setDirection(2);
                            boxRole.restartMotion();
                            boxRole.applyLevelStats();
                            mgrBox.addSprite(boxRole);
                        }
                        break;
                    }
                    case 0x59: {
                        boolean showHud = reader.readBoolean();
                        Game.gamePanel.showHud = showHud;
                        // The HUD flag also switches map clipping.
                        Game.map.setClipEnabled(showHud);
                        break;
                    }
                    case 0x5A: {
                        String automaticName = reader.readString();
                        boolean autoEnable = reader.readBoolean();
                        Character autoActor = SpriteManager.getInstance().findSprite(automaticName);
                        if (autoActor != null) {
                            // The flag is inverted: enabling makes the actor non-hostile.
                            autoActor.hostile = !autoEnable;
                        }
                        break;
                    }
                    case 0x5B: {
                        short itemId = reader.readShort();
                        byte quantity = reader.readByte();
                        byte targetQty = reader.readByte();
                        ScriptRunner gainedItem = new ScriptRunner(Game.getItem(itemId));
                        Game.hero.addItemCount(gainedItem, quantity);
                        int currentQty = Game.hero.countItem(gainedItem);
                        StringBuffer itemMsg2 = new StringBuffer();
                        // Shows the gain as "have/target" after adding the items. Example: target
                        // 10 with 5 now held shows (5/10).
                        itemMsg2.append("获得").append(quantity).append("个").append(gainedItem.data.name).append("(").append(currentQty).append("/").append(targetQty).append(")");
                        Game.gamePanel.showLine(itemMsg2.toString().toCharArray());
                        break;
                    }
                    case 0x5C:
                        runActions();
                        break;
                    case 0x5D: {
                        short minX = reader.readShort();
                        short minY = reader.readShort();
                        short maxX = reader.readShort();
                        short maxY = reader.readShort();
                        // Moves the current focus sprite to a random point in the box and revives
                        // it with full HP.
                        SpriteManager.getInstance().focus.moveTo(Game.randomInt(minX, maxX), Game.randomInt(minY, maxY));
                        SpriteManager.getInstance().focus.hp = SpriteManager.getInstance().focus.maxHp;
                        SpriteManager.getInstance().focus.stepPhase = 2;
                        SpriteManager.getInstance().focus.restartMotion();
                        SpriteManager.getInstance().focus.setRemoved(false);
                        SpriteManager.getInstance().focus.setDefeated(false);
                        break;
                    }
                    case 0x5E: {
                        byte terrain = reader.readByte();
                        // Reads left, right, top, bottom in that order, then widens the trigger by
                        // 8 pixels per side. Example: left 100 and right 200 become 92 and 208.
                        int left = reader.readShort() - 8;
                        int right = reader.readShort() + 8;
                        int top = reader.readShort() - 8;
                        int bottom = reader.readShort() + 8;
                        Rect bounds = new Rect(left, top, right, bottom);
                        Game.map.setTrigger(bounds, terrain);
                        break;
                    }
                    case 0x5F: {
                        byte moveMode = reader.readByte();
                        // Form values above 3 restore the hero's form first and then apply form 0.
                        if (moveMode > 3) {
                            Game.hero.restoreForm();
                            moveMode = 0;
                        }
                        Game.hero.setForm((int) moveMode);
                        Game.hero.stepPhase = 2;
                        Game.hero.restartMotion();
                        break;
                    }
                    case 0x60: {
                        // Adds the reward to a hero stat and waits for a 0x60 callback. Only type
                        // 19 shows a message.
                        suspended = true;
                        byte rewardType = reader.readByte();
                        int amount = reader.readInt();
                        Game.gamePanel.scriptOwner = this;
                        Game.hero.addStat(rewardType, amount);
                        if (rewardType == 19) {
                            StringBuffer rewardMsg = new StringBuffer();
                            rewardMsg.append("获得").append(amount).append("魂");
                            Game.gamePanel.dialog.setText(rewardMsg.toString());
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            pc++;
        } while (!suspended);
    }

    @Override
    public final Object clone() {
        // Returns copy(), so a clone shares script data but starts at pc 0 with no suspension,
        // conditions or child.
        return copy();
    }

    public final void resume() {
        // Resumes by the same rule as other callbacks.
        wakeRoot();
    }

    /**
     * Walks to the deepest script in the chain. Example: a parent whose child is suspended and
     * unfinished cannot run, so execute() on the parent returns immediately.
     */
    final boolean canRun() {
        ScriptInterpreter self = this;
        while (self.subScript != null) {
            self = self.subScript;
        }
        // True when the deepest script in the chain is finished or not waiting.
        return self.isDone() || !self.suspended;
    }

    /**
     * Counts callbacks from path moves started by playAnimations and wakes the script when the
     * count reaches counter.
     */
    public final void advanceLoop() {
        repeatCount++;
        if (repeatCount >= counter) {
            wakeRoot();
        }
    }

    /**
     * The copy shares opcode, operand and byte arrays but gets its own reader and label table. It
     * starts at pc 0 with no suspension, open blocks or child script.
     */
    public final ScriptInterpreter copy() {
        ScriptInterpreter copy = new ScriptInterpreter();
        copy.scriptName = this.scriptName;
        copy.reader = new ByteReader();
        copy.reader.setData(this.scriptBytes);
        copy.opcodes = this.opcodes;
        copy.length = this.length;
        copy.operands = this.operands;
        copy.buildLabels();
        return copy;
    }

    public final ScriptInterpreter getSubScript() {
        return subScript;
    }

    /**
     * Clears the wait and moves pc to the end, so isDone() becomes true and execute() dispatches
     * nothing more until rewind() sets pc back to 0.
     */
    public final void restart() {
        suspended = false;
        pc = length;
    }
}
