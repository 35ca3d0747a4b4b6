/*
 * Runs the overhead speech bubbles tied to this actor. runScript picks the first rule whose
 * trigger holds and asks GameState.startScript to run it. If the script starts, it parses the
 * rule's byte script into five-short line records, pause pairs and variable-change events.
 * loadLine loads the current line's text, sign table and box size. onWait counts frames against
 * the pauses, pages through long text, applies events and steps to the next line. drawDialog
 * animates the box above the speaker and fills it with one page of text. loadLine must run
 * after parsing and after every line change, because drawDialog reads the fields it sets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogScript extends Actor {
    /**
     * Only the width and height entries are read, in drawDialog, to center the text area above the
     * speaker and to wrap lines.
     */
    private short[] dialogBox;
    /**
     * frameIndex is the opening-box frame in sprite sheet frameType; the steady box after the
     * opening animation is frameIndex + 1.
     */
    private short frameIndex, frameType;
    /**
     * True while the opening box animation plays; text is drawn only after drawBox reports that
     * the animation has finished.
     */
    private boolean showing;
    private boolean active;
    private String currentText;
    /**
     * Triples of (character position, sign kind, argument) for currentText, read and partly
     * rewritten by drawDialog.
     */
    private short[] signData;
    private int boxMode;
    private int speaker; // 说话主体
    private int textIndex;
    private int parsedCount; // 实际解析出的有效脚本数
    /**
     * Five shorts per dialog line: index 0 selects the box mode, 1 the speaker and 4 the text
     * index; indexes 2 and 3 are stored but not read in this class.
     */
    private short[] lineData;
    private Vector textEvents; // 脚本事件表，每4个元素一组(对话索引，变量索引，运算方式，值)
    private byte[] scriptBytes;
    /**
     * Cursor into scriptBytes; every readArg call advances it, so arguments must be read in
     * script order.
     */
    private int readPos;
    private int scriptLength;
    /**
     * Two frame counts per line: how long each page stays visible, then how much longer the line
     * lasts with the bubble hidden before events run and the next line starts.
     */
    private int[] pauseTimes;
    private int lineIndex;
    private int frameCounter;
    private int maxLines; // 每页最多显示几行

    /**
     * textStart..textEnd is the character range of the current page; drawDialog shrinks textEnd to
     * the point where the page filled up.
     */
    private int textStart;
    private int textEnd;
    private int signCount;

    /**
     * textColor is the starting text color for every page; sign kind 2 or 3 can change the color
     * partway through.
     */
    private int savedColor, textColor;

    /**
     * Two-short animation counters that SpriteSheet.nextFrame updates for the opening and the steady
     * box; drawBox treats both being zero as finished.
     */
    private short[] openBox, closeBox;

    public DialogScript() {
        parsedCount = 0;
        readPos = 0;
        scriptLength = 0;
        showing = false;
        currentText = null;
        active = true;
        maxLines = 2;
        this.textStart = 0;
        this.textEnd = 0;
        this.textColor = 0x765608;
        this.savedColor = 0;
        this.openBox = new short[2];
        this.closeBox = new short[2];
        this.textEvents = new Vector();
    }

    public final void init() {
    }

    public final void onStateChange() {

    }

    /**
     * Returns false while a script from this actor is already running, and true when the actor has
     * no rules. Otherwise it scans the rules from nextRule. Kind 0 needs the player inside the
     * area and ready. Kind 1 also needs input 0x4000 pressed. Kind 5 needs the player outside the
     * area. Any other kind fires at once.
     */
    public final boolean runScript() {
        if (halted) {
            return false;
        }
        if (this.ruleTable == null) {
            return true;
        }
        for (int s = nextRule; s < ruleTable.length; s++) {
            this.currentRule = this.ruleTable[s];
            switch (this.currentRule[0]) {
                default:
                    break;

                case 0:
                    if (!isPlayerInArea() || !GameState.player.isReady()) {
                        continue;
                    }
                    break;

                case 1:
                    if (!(Input.isPressed(0x4000) && isPlayerInArea() && GameState.player.isReady())) {
                        continue;
                    }
                    break;

                case 5:
                    if (isPlayerInArea()) {
                        continue;
                    }
                    break;
            }
            // Set before every start attempt, including attempts that GameState.startScript
            // refuses.
            deathDelay = 1;
            if (GameState.startScript(this)) {
                // The next scan starts after the fired rule and wraps around; with 3 rules, firing
                // rule 2 makes the next scan start at 0.
                nextRule = (short) ((s + 1) % ruleTable.length);
                halted = true;
                this.scriptBytes = this.altRuleTable[s];
                this.parsedCount = 0;
                this.textEvents.removeAllElements();
                this.readPos = 0;
                this.scriptLength = 0;
                // The first script byte is the number of commands that follow.
                this.scriptLength = this.scriptBytes[readPos++];
                // The sizes assume three commands per dialog line. For example, a count of 9 gives
                // 3 lines, 15 shorts of line data and 6 pause slots.
                this.lineData = new short[(scriptLength / 3) * 5];
                this.pauseTimes = new int[(scriptLength / 3) * 2];

                int pauseCommands = 0;
                // lineCommands counts only line-building commands, because event commands undo
                // their increment. (lineCommands - 1) / 3 is therefore the zero-based line a
                // command belongs to; the 4th counted command goes to line (4 - 1) / 3 = 1.
                // pauseCommands alternates pause commands between a line's two slots.
                for (int lineCommands = 0; this.parsedCount < this.scriptLength; ) {
                    this.parsedCount++;
                    lineCommands++;
                    final int opcode = (0xFF & this.scriptBytes[readPos++]);
                    switch (opcode) {
                        case 16: {
                            --lineCommands;
                            // All three event arguments are read before the check, so readPos
                            // stays aligned even when a negative variable index drops the event.
                            // Kept events are stored as strings: line, variable, operation, value.
                            final int flag = this.readArg(opcode, 0);
                            final int operation = this.readArg(opcode, 1);
                            final int value = this.readArg(opcode, 2);
                            if (flag >= 0) {
                                this.textEvents.addElement(String.valueOf((lineCommands - 1) / 3));
                                this.textEvents.addElement(String.valueOf(flag));
                                this.textEvents.addElement(String.valueOf(operation));
                                this.textEvents.addElement(String.valueOf(value));
                                continue;
                            }
                            continue;
                        }
                        case 10: {
                            // Fills the five-short record of the line this command belongs to.
                            this.lineData[5 * ((lineCommands - 1) / 3) + 0] = (short) this.readArg(opcode, 0);
                            this.lineData[5 * ((lineCommands - 1) / 3) + 1] = (short) this.readArg(opcode, 1);
                            this.lineData[5 * ((lineCommands - 1) / 3) + 2] = (short) this.readArg(opcode, 2);
                            this.lineData[5 * ((lineCommands - 1) / 3) + 3] = (short) this.readArg(opcode, 3);
                            this.lineData[5 * ((lineCommands - 1) / 3) + 4] = (short) this.readArg(opcode, 4);
                            continue;
                        }
                        case 26: {
                            final int pause = this.readArg(opcode, 0);
                            System.out.println(">>执行延时：pauseTime=" + pause);
                            // The first pause command of a line fills the visible slot and the
                            // second fills the hidden slot. Each value is divided by 80, so 800
                            // becomes 10 frames.
                            if (pauseCommands++ % 2 == 0) {
                                pauseTimes[((lineCommands - 1) / 3) * 2] = pause / 0x50;
                                continue;
                            }
                            pauseTimes[((lineCommands - 1) / 3) * 2 + 1] = pause / 0x50;
                            continue;
                        }
                        default: {
                            System.out.println("warning>>在头顶上的对话脚本中使用了不支持的脚本");
                            continue;
                        }
                    }
                }
                // Loads line records starting at lineIndex, which is 0 unless an earlier run
                // stopped partway through, then moves this actor into state 1, the state that
                // drawDialog draws in.
                loadLine();
                signCount = this.signData.length / 3;
                this.setState((short) 1);
                return true;
            }
        }
        // No rule fired, so the next scan starts again from the first rule.
        nextRule = 0;
        return false;
    }

    /**
     * Reads argument arg of opcode as an integer whose byte width comes from
     * GameState.scriptArgSizes[opcode][arg], then moves readPos past it.
     */
    private int readArg(int opcode, int arg) {
        final byte width = GameState.scriptArgSizes[opcode][arg];
        final int value = GameUtils.readInt(this.scriptBytes, this.readPos, width);
        this.readPos += width;
        return value;
    }

    public final void onWait() {
        boolean lineChanged = false;
        // While the counter is within the visible slot, nothing changes. After that, the next page
        // is shown if text remains; otherwise the bubble stays hidden until the hidden slot also
        // runs out.
        if (++this.frameCounter > this.pauseTimes[this.lineIndex * 2]) {
            if (this.textEnd < this.currentText.length()) {
                // The new page begins where drawDialog's last page stopped. textEnd is reset to
                // the full length so that drawDialog can trim it again.
                this.textStart = this.textEnd;
                this.textEnd = this.currentText.length();
                this.frameCounter = 0;
            } else if (this.frameCounter > this.pauseTimes[this.lineIndex * 2] + this.pauseTimes[this.lineIndex * 2 + 1]) {
                //循环遍历脚本事件表
                for (int i = 0; i < this.textEvents.size(); i += 4) {
                    // Only the first event recorded for this line is applied, because of the break
                    // below.
                    if (Integer.parseInt((String) this.textEvents.elementAt(i)) == this.lineIndex) {
                        final int flag = Integer.parseInt((String) this.textEvents.elementAt(i + 1));
                        final int operation = Integer.parseInt((String) this.textEvents.elementAt(i + 2));
                        final int value = Integer.parseInt((String) this.textEvents.elementAt(i + 3));
                        if (flag >= 0) {
                            // Operation 1 sets the variable, 0 adds to it and 2 stores
                            // GameUtils.random(value); any other operation does nothing.
                            if (operation == 1) {
                                GameState.eventFlags[flag] = (short) value;
                            } else if (operation == 0) {
                                GameState.eventFlags[flag] += (short) value;
                            } else if (operation == 2) {
                                GameState.eventFlags[flag] = (short) GameUtils.random(value);
                            }
                        }
                        break;
                    }
                }
                this.frameCounter = 0;
                this.lineIndex++;
                lineChanged = true;
            } else {
                // Between the two pause limits the bubble is hidden, but the line has not yet
                // advanced.
                this.active = false;
            }
        }
        // After the last line, the run state is reset and the actor returns to state 0. halted
        // becomes false, so runScript can fire a rule again.
        if (this.lineIndex >= this.lineData.length / 5) {
            this.lineIndex = 0;
            this.halted = false;
            this.setState((short) 0);
            this.frameCounter = 0;
            this.active = false;
            lineChanged = true;
        }
        if (lineChanged) {
            loadLine();
        }
    }

    private void loadLine() {
        active = true;
        showing = true;
        boxMode = lineData[5 * lineIndex + 0];
        speaker = lineData[5 * lineIndex + 1];
        textIndex = lineData[5 * lineIndex + 4];
        currentText = GameState.getText(textIndex);
        signData = GameState.getTextSigns(textIndex);
        signCount = signData.length / 3;
        textStart = 0;
        textEnd = currentText.length();
        if (boxMode == 0) {
            frameType = 1;
            frameIndex = 1;
            this.dialogBox = new short[]{
                    0, //frameX
                    0, //frameY
                    114, //frameW
                    46 //frameH
            };
            maxLines = 2;
        } else if (boxMode == 1) {
            frameType = 1;
            frameIndex = 3;
            this.dialogBox = new short[]{
                    0, //frameX
                    0, //frameY
                    114, //frameW
                    23 //frameH
            };
            maxLines = 1;
        }
    }

    public final void paint(Graphics g, int x, int y) {
    }

    /**
     * Draws only while this actor is in state 1. Speaker 0 draws nothing, speaker 1 is the player
     * and any other value indexes GameState.actors.
     */
    public final void drawDialog(Graphics g) {
        if (1 == this.data[3]) {
            //判断当前的显示对象
            Actor target;
            if (speaker == 0) {
                return;
            } else {
                if (speaker == 1) {
                    target = GameState.player;
                } else {
                    target = GameState.actors[speaker];
                }
                if (target == null) {
                    return;
                }
            }
            final int speakerX = target.data[8];
            final int speakerY = target.data[9];
            g.setColor(0);

            // The bubble is skipped while the speaker has flag 0x100 or is in state 3.
            if (this.active && this.currentText != null && !target.isBitSet(0x100) && target.data[3] != 3) {
                if (this.showing) {
                    if (drawBox(g, this.frameType, this.frameIndex, this.openBox, (speakerX - Camera.getViewX()), (speakerY - Camera.getViewY()))) {
                        this.showing = false;
                    }
                } else {
                    drawBox(g, this.frameType, (short) (this.frameIndex + 1), this.closeBox, (speakerX - Camera.getViewX()), (speakerY - Camera.getViewY()));
                }
                if (!this.showing) {
                    String text = this.currentText;
                    short[] signs = this.signData;
                    int end = this.textEnd;
                    // The text area is centered on the speaker's x. Its bottom edge is 30 pixels
                    // above the speaker's y, and both are converted to screen space with the
                    // camera.
                    short[] box = new short[]{
                            (short) (speakerX - Camera.getViewX() - this.dialogBox[2] / 2),
                            (short) (speakerY - Camera.getViewY() - 25 - this.dialogBox[3] - 5),
                            this.dialogBox[2],
                            this.dialogBox[3]
                    };
                    int penX = box[0];
                    int penY = box[1] + 3;
                    int lines = 0;
                    g.setColor(this.textColor);
                    // end starts as textEnd and is lowered when the page fills, which ends the
                    // loop early.
                    for (int i = this.textStart; i < end; ++i) {
                        boolean lineBreak = false;
                        // 查找当前字符位置上的文本标记
                        for (int j = 0; j < this.signCount; ++j) {
                            if (i != signs[j * 3]) {
                                continue;
                            }
                            switch (signs[j * 3 + 1]) {
                                case 0: {
                                    lineBreak = true;
                                    break;
                                }
                                case 1: {
                                    signs[j * 3 + 1] = -1;
                                    break;
                                }
                                case 2: {
                                    final short style = signs[j * 3 + 2];
                                    g.setColor(GameState.getTextColor(style));
                                    g.setFont(GameState.getTextFont(style));
                                    GameState.applyTextStyle(g, g.getFont(), style);
                                    break;
                                }
                                case 3: {
                                    g.setColor(GameState.getTextColor(0));
                                    g.setFont(GameState.getTextFont(0));
                                    GameState.applyTextStyle(g, g.getFont(), 0);
                                    break;
                                }
                                default: {
                                    System.out.println("matchDialogSign():no match the dialog text sign = " + signs[j * 3 + 1]);
                                    break;
                                }
                            }
                            break;
                        }
                        final char ch = text.charAt(i);
                        // Wraps on a forced break or when the next glyph would pass the right
                        // edge. For example, with left 10 and width 114, an 8-pixel glyph at x 120
                        // reaches 128, which is past 124, so it wraps.
                        if (lineBreak || penX + g.getFont().charWidth(ch) > box[0] + box[2]) {
                            lines++;
                            penX = box[0];
                            penY += UiResources.lineSpan;
                            // After continue, i becomes end + 1, so the loop exits. The
                            // overflowing character is not drawn and becomes the first character
                            // of the next page.
                            if (lines >= this.maxLines) {
                                // 超出本页行数，停在当前字符
                                end = i;
                                continue;
                            }
                        }
                        this.savedColor = g.getColor();
                        g.setColor(this.savedColor);
                        g.drawChar(ch, penX, penY, Graphics.TOP | Graphics.LEFT);
                        penX += g.getFont().charWidth(ch);
                        if (i == text.length() - 1) {
                            end = text.length();
                        }
                    }
                    // Records where this page stopped, so onWait knows whether another page
                    // remains.
                    textEnd = end;
                }
            }
        }
    }

    /**
     * Draws frame frameState[0] of action from sprite sheet sheetId at the given screen point,
     * then advances the counters. Returns true once both counters are zero.
     */
    private static boolean drawBox(Graphics g, int sheetId, short action, short[] frameState, int x, int y) {
        final SpriteSheet spriteSheet = GameState.spriteSheets[sheetId];
        spriteSheet.drawFrame(g, action, frameState[0], x, y, false);
        spriteSheet.nextFrame(action, frameState);
        return frameState[0] == 0 && frameState[1] == 0;
    }

    /**
     * Tests the player's position (data 8 and 9) against this actor's cached bounds rectangle.
     */
    private boolean isPlayerInArea() {
        final Actor player = GameState.player;
        final short[] boundsCache = getBoundsCache();
        return GameUtils.inRect(player.data[8], player.data[9], boundsCache[0], boundsCache[1], boundsCache[2], boundsCache[3]);
    }

    /**
     * Resets the dialog progress before saving, so only data are written and no part of a running
     * dialog is stored.
     */
    public final void writeInstanceData(DataOutputStream dataOutputStream) throws IOException {
        this.lineIndex = 0;
        this.halted = false;
        this.setState((short) 0);
        this.frameCounter = 0;
        this.active = false;
        GameUtils.writeShorts(this.data, dataOutputStream);
    }

    public final void readInstanceData(DataInputStream dataInputStream) throws IOException {
        // Restores data only; scriptBytes and the parsed tables are rebuilt the next time a rule
        // fires.
        this.data = GameUtils.readShorts(dataInputStream);
    }
}
