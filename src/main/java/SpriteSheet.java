import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite sheet: /bin/sprite&lt;id&gt;.png and its frames in /bin/sprite&lt;id&gt;.bin, which holds
 * the direction count (byte), the action count (short), and per action a frame count (short)
 * followed by 19 shorts a frame: duration in ticks, flags (1 attack box on, 2 sound, 4 hold,
 * 8 toggle), knockback, param, move, the image region (x, y, width, height), the region's offset
 * from the actor's feet (x, y), the body box and the attack box (left, top, right, bottom, as
 * seen facing left).
 */
public final class SpriteSheet {
    public byte directionCount;
    private short[][][] actions;
    private Image image;

    static SpriteSheet load(int id) throws IOException {
        SpriteSheet sheet = new SpriteSheet();
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/sprite" + id + ".bin"));
        sheet.directionCount = in.readByte();
        sheet.actions = new short[in.readShort()][][];
        for (int a = 0; a < sheet.actions.length; a++) {
            short[][] frames = new short[in.readShort()][19];
            for (int f = 0; f < frames.length; f++) {
                for (int i = 0; i < 19; i++) {
                    frames[f][i] = in.readShort();
                }
            }
            sheet.actions[a] = frames;
        }
        in.close();
        sheet.image = Image.createImage("/bin/sprite" + id + ".png");
        return sheet;
    }

    /**
     * Advances state {frame, tick} by one tick; the last tick of the last frame wraps both to 0, as
     * does a frame this action lacks (a state left over from another action).
     */
    public final void nextFrame(int action, short[] state) {
        short[][] frames = this.actions[action];
        if (state[0] >= frames.length || ++state[1] >= frames[state[0]][0]) {
            state[1] = 0;
            if (++state[0] >= frames.length) {
                state[0] = 0;
            }
        }
    }

    public final void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flip) {
        short[] f = this.actions[action][frame];
        int left = flip ? x - f[9] - f[7] : x + f[9];
        g.drawRegion(this.image, f[5], f[6], f[7], f[8], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, y + f[10], Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the frame; no actor is given a palette, so its colours stay as they are. */
    public final void drawFrameWithPalette(Graphics g, int action, int frame, int x, int y, boolean flip, short[] palette) {
        this.drawFrame(g, action, frame, x, y, flip);
    }

    public final int getFrameCount(int action) {
        return this.actions[action].length;
    }

    public final int getFrameDuration(int action, int frame) {
        return this.actions[action][frame][0];
    }

    public final int getFrameFlags(int action, int frame) {
        return this.actions[action][frame][1];
    }

    /** A new box {left, top, right, bottom} of the frame: type 1 the body, 2 the attack. */
    public final short[] getRect(int type, int action, int frame) {
        short[] rect = new short[4];
        System.arraycopy(this.actions[action][frame], type == 1 ? 11 : 15, rect, 0, 4);
        return rect;
    }

    /** A hit frame is one whose attack box is not empty. */
    public final boolean isHitFrame(int action, int frame) {
        short[] f = this.actions[action][frame];
        return f[15] != f[17];
    }

    public final int getKnockback(int action, int frame) {
        return this.actions[action][frame][2];
    }

    public final int getFrameParam(int action, int frame) {
        return this.actions[action][frame][3];
    }

    public final int getFrameMove(int action, int frame) {
        return this.actions[action][frame][4];
    }
}
