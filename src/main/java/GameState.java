/*
 * Runs the game: a loop thread ticks the world and repaints it, and key events steer the title,
 * the opening story, the more-games screen and play. loadStage reads a stage resource into static
 * tables, builds its actors, and sets up the camera, zones and projectiles. Each play tick moves
 * or path-steps every shown actor, then the player, projectiles, camera and the box-script pause,
 * in that order. All world state is static and shared between the loop thread and the key and
 * paint callbacks, which take the GameState.class lock around it. saveGame and loadGame keep one
 * record in the "save" record store, and loading first rebuilds the stage from its file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The world of the current stage and the game canvas that CMIDlet shows: the title, the opening
 * text, and play, ticked every 80 ms.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * Values of screen, which pick what keyPressed handles and what paint draws.
     */
    private static final int TITLE = 0;
    private static final int STORY = 1;
    private static final int PLAY = 2;
    private static final int MORE = 3;
    /**
     * Stage loaded once the player pages past the last story line.
     */
    static final int FIRST_STAGE = 2;

    /**
     * Kept apart from actors: loadStage never puts the Player2 into the actors array.
     */
    public static Player2 player;
    /**
     * Indexed by slot, each stage actor at its data[1]; null for empty slots. loadStage gives it
     * eight slots beyond the stage's actor count.
     */
    public static Actor[] actors = new Actor[0];
    /**
     * loadStage resets this to a one-element array holding the player.
     */
    public static Actor[] npcs = new Actor[0];
    /**
     * tick rebuilds the npc and active index lists and their counts each tick from type flags 1
     * and 2.
     */
    public static int npcCount;
    public static int[] npcIndices = new int[0];
    public static int actorCount;
    public static int[] activeIndices = new int[0];
    /**
     * Slots 0 to 3 are loaded by the constructor; the others are loaded on demand by
     * loadActorAssets.
     */
    public static SpriteSheet[] spriteSheets = new SpriteSheet[16];
    /**
     * Each set to -1 by loadStage and changed by script op 16.
     */
    public static short[] eventFlags = new short[0];
    /**
     * Four parallel arrays indexed by an actor type index (an actor's data[0]), read in loadStage.
     */
    public static byte[] actorTypes;
    public static byte[] actorTypeFlags;
    public static short[] typeValues;
    private static short[] typeNames;
    /**
     * Parallel per script set: ruleSets[i][j] is rule j's trigger bytes and scriptSets[i][j] the
     * script it runs.
     */
    private static byte[][][] ruleSets;
    private static byte[][][] scriptSets;
    /**
     * Per actor slot, bit s set while rule s of that actor held at its last check; this makes a
     * rule fire only when it comes to hold.
     */
    private static int[] ruleMemory = new int[0];
    private static String[] texts;
    private static short[][] textSigns;
    /**
     * One entry per DataTable row, each -1 after a stage load.
     */
    public static short[] skills = new short[0];
    public static int ticks;
    /**
     * ticks / 3, recomputed at the end of each tick.
     */
    public static int pathTick;
    /**
     * Per path set, parallel to pathActors: pathData[i][j] holds the step bytes for the actor
     * whose id is pathActors[i][j].
     */
    public static byte[][][] pathData;
    private static short[][] pathActors;
    /**
     * -1 while no path set plays; tick sets it back to -1 once no actor is still on its path.
     */
    public static int currentPathSet = -1;
    public static int currentStageIndex;
    /**
     * While above zero the loop runs at 160 ms instead of 80, and each tick takes one off.
     */
    public static long delayTicks;
    /**
     * While true, the actors in heldActors skip their tick until ticks reaches holdEnd.
     */
    public static boolean keyboardEnabled;
    private static Actor[] heldActors;
    private static int holdEnd;
    public static boolean frameToggle;
    public static boolean soundOn;
    /**
     * While true, run skips tick and only repaints.
     */
    public static boolean showingLogo = true;
    public static final int statusSheetId = 2;
    public static final int spriteSetId = 3;
    public static Image popupFontBuff;
    public static Image labelFontBuff;
    public static Image criticalFontBuff;
    public static Image bonusFontBuff;
    /**
     * Byte width of each argument, indexed by script opcode; the static block fills opcodes 10, 16
     * and 26.
     */
    public static byte[][] scriptArgSizes = new byte[27][];
    /**
     * Picked by style modulo the array length; see getTextColor and getTextFont.
     */
    private static final int[] textColors = {0x765608, 0xd02010, 0x1040c0, 0x208020};
    private static final Font[] textFonts = {UiResources.smallFont, UiResources.boldFont, UiResources.largeFont};

    // the box script that runs at the bottom of the screen
    static Actor boxActor;
    /**
     * boxScript[0] is its command count; boxPos is the read position, starting at 1.
     */
    private static byte[] boxScript;
    private static int boxPos;
    /**
     * Commands still to run in the box script.
     */
    private static int boxCommands;
    /**
     * 0 for no wait, -1 when a line waits for fire, above 0 for pause ticks still to count down.
     */
    private static int boxWait;
    /**
     * 0 shows no name, 1 the player's name, any other value an actor id; see nameOf.
     */
    private static int boxSpeaker;
    private static int boxText;
    /**
     * While open, tick does not run and keys go to menuKey.
     */
    static boolean menuOpen;
    private static int menuPage;
    private static final String[] menuPages = {"\u88c5\u5907", "\u9632\u5177", "\u6b66\u5668", "\u79d8\u7c4d", "\u9970\u54c1", "\u9053\u5177", "\u80cc\u5305", "\u6280\u80fd", "\u4efb\u52a1", "\u5546\u5e97\u9053\u5177", "\u5546\u5e97\u88c5\u5907", "\u5b58\u6863"};
    /**
     * Index of the last entry of menuPages; fire on this page saves.
     */
    private static final int SAVE_PAGE = 11;

    // the draw list, sorted by y
    private static short[] drawIds = new short[0];
    /**
     * Parallel to drawIds and kept sorted by drawKeys; loadStage sizes all three to hold every
     * actor, the player and each projectile.
     */
    private static byte[] drawKinds = new byte[0];
    private static int[] drawKeys = new int[0];
    private static int drawCount;

    static int screen = TITLE;
    private static LogoCanvas logo;
    /**
     * Index into titleChoices(), not into titleItems.
     */
    static int cursor;
    /**
     * Counts across all groups of UiResources.dialogueLines; see storyLine.
     */
    private static int storyPage;
    /**
     * Set to 40 by loadStage; while above zero the stage name is drawn large, about 3.2 s at 80 ms
     * a tick.
     */
    private static int placeTicks;
    /**
     * Decides whether the title offers Continue.
     */
    private static boolean saveExists;

    static {
        // Op 10, a text line: five arguments, stepScript reading args[1] as the speaker and
        // args[4] as the text index.
        scriptArgSizes[10] = new byte[]{1, 1, 1, 1, 2};
        // Op 16, an event flag change: the flag index, a one-byte mode and a value.
        scriptArgSizes[16] = new byte[]{2, 1, 2};
        // Op 26, a pause: its length in milliseconds.
        scriptArgSizes[26] = new byte[]{2};
    }

    public GameState() {
        this.setFullScreenMode(true);
        // The same 240 by 320 area that paint fills and lays out.
        Camera.setViewport((short) 0, (short) 0, (short) 240, (short) 320);
        FlyerDataLoader.load();
        try {
            // Sheets 0 to 3 are loaded at once; other sheets wait for loadActorAssets.
            for (int i = 0; i < 4; i++) {
                spriteSheets[i] = SpriteSheet.load(i);
            }
            popupFontBuff = Image.createImage("/bin/font0.png");
            labelFontBuff = Image.createImage("/bin/font1.png");
            criticalFontBuff = Image.createImage("/bin/font2.png");
            bonusFontBuff = Image.createImage("/bin/font3.png");
            // Continue is offered only when a store named "save" is listed.
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                saveExists |= stores[i].equals("save");
            }
        } catch (IOException e) {
            // An IOException skips the loads that follow it in this block, including the save
            // check.
            e.printStackTrace();
        }
    }

    /** The first show starts the loop and hands the screen to the logo, which takes it back while it runs. */
    protected final void showNotify() {
        if (logo == null) {
            // The thread loops until CMIDlet.screen is no longer this canvas.
            new Thread(this).start();
            logo = new LogoCanvas(CMIDlet.midlet, this, 0, 0, true);
        } else if (showingLogo && LogoCanvas.active) {
            Display.getDisplay(CMIDlet.midlet).setCurrent(logo);
        }
    }

    /**
     * Each pass ticks when play is on the screen, then repaints and waits for the rest of the
     * frame.
     */
    public final void run() {
        while (CMIDlet.screen == this) {
            long start = System.currentTimeMillis();
            // Same lock as keyPressed and the static synchronized tick and paintWorld, so a key
            // press never lands inside a tick or a paint.
            synchronized (GameState.class) {
                if (!showingLogo && screen == PLAY && !menuOpen) {
                    tick();
                }
            }
            this.repaint();
            this.serviceRepaints();
            // The frame is 80 ms, or 160 while delayTicks runs; a 30 ms tick leaves 50 ms, or 130
            // ms while delayed.
            long rest = (delayTicks > 0 ? 160 : 80) - (System.currentTimeMillis() - start);
            try {
                // At least 10 ms, so a 95 ms tick still sleeps 10 ms.
                Thread.sleep(Math.max(rest, 10));
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    // ---------------------------------------------------------------- stage

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // A short length, then exactly that many bytes.
        byte[] bytes = new byte[in.readShort()];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * Loads /bin/stage&lt;index&gt;.bin: the map (see Collision.load); the actor types (a count, then
     * class id and type flags as bytes, sprite sheet and name text as shorts); the script sets (a
     * count, then per set a count of rule and script byte arrays, each a short length and its
     * bytes); the texts (a count, then UTF text and its signs as a short count and triples); the
     * items (see Item.load); the skill table (a count of short arrays); the shop stock (a short
     * array); the path sets (a count, then per set a count of entries: actor id and step bytes);
     * the path set played on entry; the number of event flags; and the actors (a count of short
     * arrays of data, data[1] their slot).
     */
    static void loadStage(int index) {
        try {
            // Every section below is read in a fixed order, so a stage file must match this layout
            // byte for byte.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/stage" + index + ".bin"));
            // Set before reading, so tick can reload this same stage when the player is gone.
            currentStageIndex = index;
            Collision.load(in);
            int count = in.readShort();
            actorTypes = new byte[count];
            actorTypeFlags = new byte[count];
            typeValues = new short[count];
            typeNames = new short[count];
            for (int i = 0; i < count; i++) {
                actorTypes[i] = in.readByte();
                actorTypeFlags[i] = in.readByte();
                typeValues[i] = in.readShort();
                typeNames[i] = in.readShort();
            }
            count = in.readShort();
            ruleSets = new byte[count][][];
            scriptSets = new byte[count][][];
            for (int i = 0; i < count; i++) {
                // Each rule is stored with the script it runs, in that order.
                int rules = in.readShort();
                ruleSets[i] = new byte[rules][];
                scriptSets[i] = new byte[rules][];
                for (int j = 0; j < rules; j++) {
                    ruleSets[i][j] = readBytes(in);
                    scriptSets[i][j] = readBytes(in);
                }
            }
            count = in.readShort();
            texts = new String[count];
            textSigns = new short[count][];
            for (int i = 0; i < count; i++) {
                texts[i] = in.readUTF();
                textSigns[i] = GameUtils.readShorts(in);
            }
            Item.load(in);
            DataTable.rows = new short[in.readShort()][];
            for (int i = 0; i < DataTable.rows.length; i++) {
                DataTable.rows[i] = GameUtils.readShorts(in);
            }
            // The short array becomes the current shop stock.
            ItemSource.setCurrent(new ItemSource(GameUtils.readShorts(in)));
            count = in.readShort();
            pathData = new byte[count][][];
            pathActors = new short[count][];
            for (int i = 0; i < count; i++) {
                int entries = in.readShort();
                pathData[i] = new byte[entries][];
                pathActors[i] = new short[entries];
                for (int j = 0; j < entries; j++) {
                    pathActors[i][j] = in.readShort();
                    pathData[i][j] = readBytes(in);
                }
            }
            currentPathSet = in.readShort();
            // The count read here sizes the flags; each starts at -1.
            eventFlags = new short[in.readShort()];
            for (int i = 0; i < eventFlags.length; i++) {
                eventFlags[i] = -1;
            }
            // Sized to the skill table just read, so skill ids index both.
            skills = new short[DataTable.rows.length];
            for (int i = 0; i < skills.length; i++) {
                skills[i] = -1;
            }
            count = in.readShort();
            // Eight spare slots, which findFreeActorSlot can hand out.
            actors = new Actor[count + 8];
            ruleMemory = new int[actors.length];
            npcIndices = new int[actors.length];
            activeIndices = new int[actors.length];
            // One entry per actor slot, one for the player and one per projectile slot.
            drawIds = new short[actors.length + 1 + Projectile.pool.length];
            drawKinds = new byte[drawIds.length];
            drawKeys = new int[drawIds.length];
            Actor[] loaded = new Actor[count];
            for (int i = 0; i < count; i++) {
                short[] data = GameUtils.readShorts(in);
                // data[0] is the type index; actorTypes maps it to the class id that create turns
                // into an actor.
                loaded[i] = create(actorTypes[data[0]]);
                // The Player2 goes to player; its data[1] slot in actors stays null.
                if (loaded[i] instanceof Player2) {
                    player = (Player2) loaded[i];
                } else {
                    actors[data[1]] = loaded[i];
                }
                // data is set on all actors before any binds, as the comment below needs.
                loaded[i].data = data;
            }
            in.close();
            // bound only when all are in place, as Walker and Zone look each other up
            for (int i = 0; i < count; i++) {
                loaded[i].bindAttributes(loaded[i].data);
                loaded[i].pathIndex = -1;
                // Bit 16 writes the actor's slot into collision layer 1 at its position, data[8]
                // and data[9].
                if (loaded[i].isBitSet(16)) {
                    Collision.setLayerCell(1, loaded[i].data[8], loaded[i].data[9], loaded[i].data[1]);
                }
            }
        } catch (IOException e) {
            // After a read error the stage is left partly loaded, and the setup below still runs.
            e.printStackTrace();
        }
        npcs = new Actor[]{player};
        // Each actor named in the entry path set gets its entry index; findActor searches only
        // actors, so the player gets none, and an id with no actor is skipped.
        for (int j = 0; currentPathSet >= 0 && j < pathActors[currentPathSet].length; j++) {
            Actor actor = findActor(pathActors[currentPathSet][j]);
            if (actor != null) {
                actor.pathIndex = j;
            }
        }
        Projectile.resetPool();
        Zone.deactivate();
        // Camera and zone bounds cover the whole map in pixels.
        Camera.resetBounds(0, 0, Collision.getMapWidth(), Collision.getMapHeight());
        Zone.setDefaultBounds(0, 0, Collision.getMapWidth(), Collision.getMapHeight());
        Camera.setCamera(null, false);
        // The camera follows the player and, going by its second argument, starts on it.
        Camera.setTarget(player, true);
        ticks = 0;
        pathTick = 0;
        boxActor = null;
        // Clears any hold left over from the previous stage.
        releaseActors();
        placeTicks = 40;
        // From here run starts ticking the stage.
        screen = PLAY;
    }

    /**
     * Class ids 0 to 6 map to fixed classes; any other id gives an ItemDrop.
     */
    private static Actor create(int classId) {
        switch (classId) {
            case 0:
                return new Player2();
            case 1:
                return new Monster();
            case 2:
                return new Soldier();
            case 3:
                return new Zone();
            case 4:
                return new Camera();
            case 5:
                return new Idler();
            case 6:
                return new DialogScript();
            default:
                return new ItemDrop();
        }
    }

    /** Loads the actor's sprite sheet, and its rules and scripts from script set data[5]. */
    public static void loadActorAssets(Actor actor) {
        // data[6] is the sheet; a negative value loads nothing, and a loaded sheet is cached for
        // every later actor.
        short sheet = actor.data[6];
        try {
            if (sheet >= 0 && spriteSheets[sheet] == null) {
                spriteSheets[sheet] = SpriteSheet.load(sheet);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // data[5] picks the script set; a negative value leaves the actor's tables as they were.
        if (actor.data[5] >= 0) {
            actor.ruleTable = ruleSets[actor.data[5]];
            actor.altRuleTable = scriptSets[actor.data[5]];
        }
    }

    /**
     * Linear search for the first actor whose data[1] equals id; the player is never found, as it
     * is not in actors.
     */
    public static Actor findActor(int id) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].data[1] == id) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * First empty slot, or -1 when every slot is taken.
     */
    public static int findFreeActorSlot() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First type index whose class id matches, or -1.
     */
    public static short typeIndex(short classId) {
        for (short i = 0; i < actorTypes.length; i++) {
            if (actorTypes[i] == classId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Big-endian; the low byte is masked so its sign does not spread: high 0x01 and low (byte)
     * 0xF0 give 496, where leaving it unmasked gives -16.
     */
    public static short readShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }

    // ---------------------------------------------------------------- tick

    /** Player input reaches the hero only when no opening path, box script or menu holds it. */
    static boolean inputOn() {
        return currentPathSet < 0 && boxActor == null && !menuOpen;
    }

    /**
     * While keyboardEnabled is false nothing is held, and heldActors is not read.
     */
    private static boolean isHeld(Actor actor) {
        for (int i = 0; keyboardEnabled && i < heldActors.length; i++) {
            if (heldActors[i] == actor) {
                return true;
            }
        }
        return false;
    }

    /**
     * count is in ticks: held at ticks 100 for 20, tick releases them when ticks reaches 120, so
     * they skip 20 ticks.
     */
    public static void holdActors(Actor[] list, int count) {
        heldActors = list;
        holdEnd = ticks + count;
        keyboardEnabled = true;
    }

    public static void releaseActors() {
        heldActors = null;
        keyboardEnabled = false;
    }

    static synchronized void tick() {
        // Hidden actors, bit 256, are left out of both lists.
        npcCount = 0;
        actorCount = 0;
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            if (actor != null && !actor.isBitSet(256)) {
                if (actor.hasTypeFlag(1)) {
                    npcIndices[npcCount++] = i;
                }
                if (actor.hasTypeFlag(2)) {
                    activeIndices[actorCount++] = i;
                }
            }
        }
        boolean pathRunning = false;
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            // Hidden and held actors neither move nor update their sprites.
            if (actor == null || actor.isBitSet(256) || isHeld(actor)) {
                continue;
            }
            // While a path set plays, its actors step along it instead of running their own tick.
            if (currentPathSet >= 0 && actor.pathIndex >= 0) {
                actor.followPath();
                // The path set stays on while any actor still has a path index after its step.
                pathRunning |= actor.pathIndex >= 0;
            } else {
                actor.tick();
            }
            // The sprite is updated after the move, whichever kind it was.
            actor.applySprite();
        }
        // The player moves after every other actor, so it sees their positions from this tick.
        if (!player.isBitSet(256) && !isHeld(player)) {
            player.tick();
            player.applySprite();
        }
        // A path set with no actor left on it ends here, which also lets player input back through
        // inputOn.
        if (!pathRunning) {
            currentPathSet = -1;
        }
        Projectile.updateAll();
        Camera.moveToward(false);
        // Only a positive wait counts down; a line waiting for fire (-1) is moved on only by
        // keyPressed.
        if (boxActor != null && boxWait > 0 && --boxWait == 0) {
            stepScript();
        }
        // Checked before ticks rises below, so a hold of n ticks skips exactly n ticks.
        if (keyboardEnabled && ticks >= holdEnd) {
            releaseActors();
        }
        if (delayTicks > 0) {
            --delayTicks;
        }
        if (placeTicks > 0) {
            --placeTicks;
        }
        // For example ticks 7 gives pathTick 2.
        pathTick = ++ticks / 3;
        // Ends the input tick once every actor has read it.
        Input.endTick();
        // A hidden player restarts the current stage from its file.
        if (player.isBitSet(256)) {
            loadStage(currentStageIndex);
        }
    }

    public static void playSound(int id, int millis) {
        if (soundOn) {
            try {
                // A MIDP tone: note 60 plus id, for the given milliseconds, at volume 60; failures
                // are ignored.
                Manager.playTone(60 + id, millis, 60);
            } catch (Exception ignore) {
            }
        }
    }

    // ---------------------------------------------------------------- scripts

    /** A script may start only while no box script runs and the menu is closed. */
    public static boolean startScript(Actor actor) {
        return boxActor == null && !menuOpen;
    }

    /**
     * Fires the actor's first rule whose trigger has just come to hold (0 the player in the
     * actor's area and ready, 1 the same with fire pressed, 5 the player outside, others at once)
     * and runs its script in the box.
     */
    public static void updateActorScript(Actor actor) {
        // Rule triggers are checked in table order, and at most one script starts per call.
        int slot = actor.data[1];
        int memory = 0;
        boolean inside = actor.hasInBounds(player);
        // memory gathers the rules holding now; it replaces ruleMemory only when no rule fires.
        for (int s = 0; s < actor.ruleTable.length; s++) {
            boolean holds;
            switch (actor.ruleTable[s][0]) {
                case 0:
                    holds = inside && player.isReady();
                    break;
                case 1:
                    holds = inside && Input.isPressed(0x4000) && player.isReady();
                    break;
                case 5:
                    holds = !inside;
                    break;
                default:
                    holds = true;
                    break;
            }
            if (holds) {
                memory |= 1 << s;
                // A rule fires only if it did not hold last time. A rule that comes to hold while
                // a box is open is still recorded in memory, so it fires only after it stops
                // holding and holds again.
                if ((ruleMemory[slot] & 1 << s) == 0 && startScript(actor)) {
                    // Only the fired rule's bit is added here, and the return skips the overwrite
                    // below, so the other rules' memory stays as it was.
                    ruleMemory[slot] |= 1 << s;
                    boxActor = actor;
                    // The actor is halted until the script ends in stepScript.
                    actor.halted = true;
                    boxScript = actor.altRuleTable[s];
                    boxCommands = boxScript[0];
                    boxPos = 1;
                    // The first command runs at once, so the first line shows on the next paint.
                    stepScript();
                    return;
                }
            }
        }
        ruleMemory[slot] = memory;
    }

    /** Runs the box script on to its next line or pause; at its end the box closes. */
    static void stepScript() {
        // Cleared first, so it is 0 when the script ends and the box closes.
        boxWait = 0;
        while (boxCommands-- > 0) {
            // Opcode read as unsigned; its arguments follow at the widths given in scriptArgSizes.
            int op = boxScript[boxPos++] & 0xff;
            int[] args = new int[scriptArgSizes[op].length];
            for (int i = 0; i < args.length; i++) {
                args[i] = GameUtils.readInt(boxScript, boxPos, scriptArgSizes[op][i]);
                boxPos += scriptArgSizes[op][i];
            }
            switch (op) {
                case 10:
                    boxSpeaker = args[1];
                    boxText = args[4];
                    // a line waits for fire unless a pause follows it
                    if (boxCommands == 0 || (boxScript[boxPos] & 0xff) != 26) {
                        boxWait = -1;
                        return;
                    }
                    break;
                case 16:
                    // A negative flag index makes the command do nothing.
                    if (args[0] >= 0) {
                        if (args[1] == 1) {
                            eventFlags[args[0]] = (short) args[2];
                        } else if (args[1] == 0) {
                            eventFlags[args[0]] += (short) args[2];
                        } else if (args[1] == 2) {
                            eventFlags[args[0]] = (short) GameUtils.random(args[2]);
                        }
                    }
                    break;
                case 26:
                    // Milliseconds become ticks, at least 1: 400 ms gives 5 ticks and 50 ms gives
                    // 1.
                    boxWait = Math.max(1, args[0] / 80);
                    return;
            }
        }
        // Reached when no commands remain: the actor moves again and the box closes.
        boxActor.halted = false;
        boxActor = null;
    }

    public static String getText(int index) {
        return texts[index];
    }

    public static short[] getTextSigns(int index) {
        return textSigns[index];
    }

    public static int getTextColor(int style) {
        // Style 5 gives colour 1 of 4, and font 2 of 3.
        return textColors[style % textColors.length];
    }

    public static Font getTextFont(int style) {
        return textFonts[style % textFonts.length];
    }

    public static void applyTextStyle(Graphics g, Font font, int style) {
        g.setFont(font);
        g.setColor(getTextColor(style));
    }

    private static String nameOf(int speaker) {
        // Speaker 0, or an id with no actor, gives an empty name; otherwise the name text of the
        // actor's type.
        Actor actor = speaker == 1 ? player : findActor(speaker);
        return speaker == 0 || actor == null ? "" : getText(typeNames[actor.data[0]]);
    }

    // ---------------------------------------------------------------- keys

    private int bitsOf(int keyCode) {
        // Soft keys are matched by raw key code; other keys go through the canvas game action.
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            return Input.SOFT_LEFT;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            return Input.SOFT_RIGHT;
        }
        // Bits: up 1, down 2, left 4, right 8, fire 0x4000; keys with no game action give 0.
        switch (this.getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x4000;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        int bits = this.bitsOf(keyCode);
        synchronized (GameState.class) {
            if (screen == TITLE) {
                int[] choices = titleChoices();
                if (bits == 1 || bits == 2) {
                    // Up adds length - 1, so with 3 choices up from 0 wraps to 2.
                    cursor = (cursor + (bits == 1 ? choices.length - 1 : 1)) % choices.length;
                } else if (bits == 0x4000) {
                    this.choose(choices[cursor]);
                }
            } else if (screen == STORY) {
                // Only fire turns the page; after the last line the first stage loads.
                if (bits == 0x4000 && ++storyPage >= storyLength()) {
                    loadStage(FIRST_STAGE);
                }
            } else if (screen == MORE) {
                // Any key leaves the more-games screen.
                screen = TITLE;
            } else {
                // only play hears the keys: a press that picked a title choice does not reach the hero
                Input.press(bits);
                if (boxActor != null && bits == 0x4000) {
                    // the box takes this press: it does not also reach the hero
                    Input.endTick();
                    stepScript();
                } else if (menuOpen) {
                    menuKey(bits);
                    // the world stands still while the menu is open: no tick forgets this press
                    Input.endTick();
                } else if (bits == Input.SOFT_LEFT && inputOn()) {
                    // Opens on page 0, only when inputOn allows it.
                    menuOpen = true;
                    menuPage = 0;
                    Menu.instance.setType(0, false);
                }
            }
        }
        this.repaint();
    }

    protected final void keyReleased(int keyCode) {
        // Releases go to Input on every screen.
        Input.release(this.bitsOf(keyCode));
    }

    private static final String[] titleItems = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};

    /** The title's choices: new game, continue (only when a save exists), more games, exit. */
    private static int[] titleChoices() {
        // Values index titleItems; without a save, Continue (1) is left out.
        return saveExists ? new int[]{0, 1, 2, 3} : new int[]{0, 2, 3};
    }

    /**
     * item is a titleItems index, not a cursor position.
     */
    private void choose(int item) {
        switch (item) {
            case 0:
                storyPage = 0;
                screen = STORY;
                break;
            case 1:
                loadGame();
                break;
            case 2:
                screen = MORE;
                break;
            case 3:
                CMIDlet.midlet.destroyApp(true);
                break;
        }
    }

    /**
     * The menu's keys: the left soft key turns the page, the right one closes the menu; fire
     * equips on the equipment pages (1-4) and saves on the last page.
     */
    private static void menuKey(int bits) {
        // The right soft key is checked first, so it closes the menu on any page.
        Menu menu = Menu.instance;
        if (bits == Input.SOFT_RIGHT) {
            menuOpen = false;
        } else if (bits == Input.SOFT_LEFT) {
            // Turns the page, wrapping from the save page back to 0.
            menuPage = (menuPage + 1) % menuPages.length;
            menu.setType(menuPage, false);
        } else if (bits == 0x4000 && menuPage == SAVE_PAGE) {
            saveGame();
        } else if (bits == 0x4000 && menuPage >= 1 && menuPage <= 4 && menu.currentItem() != null) {
            player.stats[Player2.equipSlots[menuPage - 1]] = menu.currentItem().id;
            menu.refreshItems();
        } else if (menuPage == 5 || menuPage == 6) {
            // Pages 5 and 6 use navigate; every other case, including fire with no item, uses
            // navigateVertical.
            menu.navigate();
        } else {
            menu.navigateVertical();
        }
    }

    /** Saves the stage, event flags, skills, the player and every actor slot into the record store. */
    static void saveGame() {
        // Layout: stage index, event flags, skills, the player, then per actor slot a boolean and,
        // if true, its data; loadGame reads it back in this order.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(currentStageIndex);
            GameUtils.writeShorts(eventFlags, out);
            GameUtils.writeShorts(skills, out);
            player.writeInstanceData(out);
            for (int i = 0; i < actors.length; i++) {
                out.writeBoolean(actors[i] != null);
                if (actors[i] != null) {
                    actors[i].writeInstanceData(out);
                }
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The store keeps one record: the first save adds it as record 1, later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            // Continue is offered from now on.
            saveExists = true;
            player.showMessage(0, "\u5df2\u4fdd\u5b58");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Loads the saved stage afresh, then restores what saveGame wrote over it. */
    static void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", false);
            // The record is read whole and the store closed before parsing.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // The stage is rebuilt from its file first, which sets the slot count the actor loop
            // below reads against.
            loadStage(in.readShort());
            // The entry path set is not replayed over a restored game.
            currentPathSet = -1;
            eventFlags = GameUtils.readShorts(in);
            skills = GameUtils.readShorts(in);
            player.readInstanceData(in);
            for (int i = 0; i < actors.length; i++) {
                if (in.readBoolean()) {
                    // A saved actor's data goes onto the actor loadStage put in that slot; a slot
                    // saved empty is cleared.
                    actors[i].readInstanceData(in);
                } else {
                    actors[i] = null;
                }
            }
            // Snaps the camera to the player's restored position.
            Camera.setTarget(player, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Total of lines across all story groups.
     */
    private static int storyLength() {
        int length = 0;
        for (int i = 0; i < UiResources.dialogueLines.length; i++) {
            length += UiResources.dialogueLines[i].length;
        }
        return length;
    }

    private static String storyLine(int page) {
        for (int i = 0; i < UiResources.dialogueLines.length; i++) {
            if (page < UiResources.dialogueLines[i].length) {
                return UiResources.dialogueLines[i][page];
            }
            page -= UiResources.dialogueLines[i].length;
        }
        return "";
    }

    // ---------------------------------------------------------------- paint

    /** Adds a sprite to the draw list, sorted by y + depth; kind 1 an actor (id -1 the player), 2 a projectile. */
    public static void markDirty(short id, byte kind, short x, short y, short depth) {
        // Culled outside the view widened by 64 px each side, x from viewX - 64 to viewX + 304 on
        // the 240 px screen.
        if (x < Camera.getViewX() - 64 || x > Camera.getViewX() + 304 || y < Camera.getViewY() - 64 || y > Camera.getViewY() + 384) {
            return;
        }
        int key = y + depth;
        // Insertion sort step: entries with a larger key shift up one; keys [10, 30] with 20
        // become [10, 20, 30].
        int i = drawCount++;
        // Equal keys keep the order they were added in, so the later one is painted on top.
        for (; i > 0 && drawKeys[i - 1] > key; i--) {
            drawIds[i] = drawIds[i - 1];
            drawKinds[i] = drawKinds[i - 1];
            drawKeys[i] = drawKeys[i - 1];
        }
        drawIds[i] = id;
        drawKinds[i] = kind;
        drawKeys[i] = key;
    }

    public static void drawSprite(Graphics g, byte sheet, int action, int x, int y, boolean flip) {
        // Always frame 0 of the action.
        spriteSheets[sheet].drawFrame(g, action, 0, x, y, flip);
    }

    protected final void paint(Graphics g) {
        g.setFont(UiResources.smallFont);
        g.setColor(0);
        // Clears the whole 240 by 320 screen before any view.
        g.fillRect(0, 0, 240, 320);
        if (screen == TITLE) {
            int[] choices = titleChoices();
            for (int i = 0; i < choices.length; i++) {
                // The chosen row is drawn yellow and the others white.
                TextDraw.drawText(g, titleItems[choices[i]], 120, 150 + i * 24, Graphics.HCENTER | Graphics.TOP, i == cursor ? 0xffd040 : 0xffffff, 0x404040);
            }
        } else if (screen == STORY) {
            TextDraw.drawWrappedText(g, UiResources.indentText + storyLine(storyPage), 0, 16, 100, 208, 200, Graphics.LEFT | Graphics.TOP, 0xffffff, -1);
        } else if (screen == MORE) {
            LogoCanvas.drawMoreGame(g, 0, 0);
        } else {
            paintWorld(g);
        }
    }

    private static int tileColour(int cell) {
        // Layer 0 values: 0 free, 32 the sliding wall, bit 0x40 an opening, anything else solid.
        if (cell == 0) {
            return 0x4a8a3a;
        }
        return cell == 32 ? 0x8a8a8a : (cell & 0x40) != 0 ? 0x9a7040 : 0x3a3030;
    }

    /**
     * Shares the class lock with tick, so the list and positions do not change mid-paint.
     */
    private static synchronized void paintWorld(Graphics g) {
        int viewX = Camera.getViewX();
        int viewY = Camera.getViewY();
        int tileWidth = Collision.tileWidth();
        int tileHeight = Collision.tileHeight();
        // Starts at the tile edge at or before the view: viewX 37 with 16 px tiles starts at 32,
        // drawn at -5.
        for (int y = viewY / tileHeight * tileHeight; y < viewY + 320; y += tileHeight) {
            for (int x = viewX / tileWidth * tileWidth; x < viewX + 240; x += tileWidth) {
                g.setColor(tileColour(Collision.getCollision(x, y)));
                g.fillRect(x - viewX, y - viewY, tileWidth, tileHeight);
            }
        }
        // The draw list is rebuilt on every paint; only actors with bit 8 and without bit 256 go
        // in.
        drawCount = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].isBitSet(8) && !actors[i].isBitSet(256)) {
                markDirty((short) i, (byte) 1, actors[i].data[8], actors[i].data[9], (short) 0);
            }
        }
        if (player.isBitSet(8) && !player.isBitSet(256)) {
            // Id -1 stands for the player in the draw list.
            markDirty((short) -1, (byte) 1, player.data[8], player.data[9], (short) 0);
        }
        Projectile.drawShadows();
        // Painted in key order, so sprites lower on screen are drawn over higher ones.
        for (int i = 0; i < drawCount; i++) {
            if (drawKinds[i] == 1) {
                Actor actor = drawIds[i] < 0 ? player : actors[drawIds[i]];
                actor.paint(g, actor.data[8] - viewX, actor.data[9] - viewY);
            } else {
                Projectile.paintSlot(g, drawIds[i]);
            }
        }
        // Dialogs are drawn over every sprite.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] instanceof DialogScript) {
                ((DialogScript) actors[i]).drawDialog(g);
            }
        }
        g.setFont(UiResources.smallFont);
        g.setColor(0x301010);
        g.fillRect(4, 4, 62, 12);
        g.setColor(0xd02020);
        // Red bar of stats[4] against stats[5] in 60 px: 30 of 120 gives 15 px; Math.max keeps a
        // zero maximum from dividing by zero.
        g.fillRect(5, 5, 60 * player.stats[4] / Math.max(1, player.stats[5]), 4);
        g.setColor(0x2040d0);
        // Blue bar, the same scaling with stats[6] against stats[7].
        g.fillRect(5, 11, 60 * player.stats[6] / Math.max(1, player.stats[7]), 4);
        TextDraw.drawText(g, "\u91d1" + player.gold, 72, 2, Graphics.LEFT | Graphics.TOP, 0xffe080, 0);
        // Place names are indexed by stage index.
        String place = UiResources.placeNames[currentStageIndex];
        TextDraw.drawText(g, place, 236, 2, Graphics.RIGHT | Graphics.TOP, 0xffffff, 0);
        if (placeTicks > 0) {
            g.setFont(UiResources.largeFont);
            TextDraw.drawText(g, place, 120, 120, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
            g.setFont(UiResources.smallFont);
        }
        // Menu, message and box are drawn last, in that order, over the world.
        if (menuOpen) {
            paintMenu(g);
        }
        if (player.messageTicks > 0) {
            TextDraw.drawText(g, player.message, 120, 60, Graphics.HCENTER | Graphics.TOP, 0xffff80, 0);
        }
        if (boxActor != null) {
            g.setColor(0x202040);
            g.fillRect(0, 244, 240, 76);
            g.setColor(0xc0c0ff);
            g.drawRect(0, 244, 239, 75);
            TextDraw.drawText(g, nameOf(boxSpeaker), 6, 248, Graphics.LEFT | Graphics.TOP, 0xffd040, 0);
            // The text starts one line span plus 2 px under the name, wrapped to 228 px.
            TextDraw.drawWrappedText(g, getText(boxText), 0, 6, 248 + UiResources.lineSpan + 2, 228, 50, Graphics.LEFT | Graphics.TOP, 0xffffff, -1);
        }
    }

    private static void paintMenu(Graphics g) {
        Menu menu = Menu.instance;
        g.setColor(0x102030);
        g.fillRect(20, 40, 200, 240);
        g.setColor(0xc0c0ff);
        g.drawRect(20, 40, 199, 239);
        TextDraw.drawText(g, menuPages[menuPage], 120, 46, Graphics.HCENTER | Graphics.TOP, 0xffd040, 0);
        if (menuPage == SAVE_PAGE) {
            TextDraw.drawText(g, "\u6309\u4e2d\u95f4\u952e\u5b58\u6863", 120, 150, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
        }
        // Rows start at the menu's top index; the selected index is compared with the row on the
        // page.
        for (int row = 0; row < menu.getPageSize(); row++) {
            Object entry = menu.getRaw(menu.getTopIndex() + row);
            // An empty entry shows "-", an Item its name, and a string is read as a DataTable row
            // whose [0] is a text index.
            String name = entry == null ? "-" : entry instanceof Item ? ((Item) entry).getName() : getText(DataTable.rows[Integer.parseInt((String) entry)][0]);
            boolean selected = row == menu.getSelectedIndex();
            TextDraw.drawScrollingText(g, name, new Rect(40, 70 + row * 24, 160, 20), selected ? 0xffd040 : 0xffffff, 0, selected ? 1 : 0);
        }
    }
}
