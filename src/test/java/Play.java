import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/** Plays the game from inside the MIDlet's class loader: keys into the canvas, ticks, the screen. */
public final class Play {
    static GameState canvas;

    /** Waits through the logo (answering no to sound) to the title, then stops the game loop so that the test ticks. */
    static GameState start() throws InterruptedException {
        if (canvas == null) {
            Display display = Display.getDisplay(CMIDlet.midlet);
            for (int i = 0; i < 200 && !(display.getCurrent() instanceof LogoCanvas); i++) {
                Thread.sleep(50);
            }
            for (int i = 0; i < 300 && GameState.showingLogo; i++) {
                ((LogoCanvas) display.getCurrent()).keyPressed(-7);
                Thread.sleep(50);
            }
            canvas = CMIDlet.screen;
            CMIDlet.screen = null;
            Thread.sleep(300);
        }
        return canvas;
    }

    /** A fresh sample stage, its opening path played out. */
    static Player2 stage() throws InterruptedException {
        start();
        GameState.menuOpen = false;
        GameState.loadStage(GameState.FIRST_STAGE);
        ticks(30);
        return GameState.player;
    }

    /** Lets a waiting walker out at once where it stands, with no path to walk first. */
    static Walker release(int slot, int x, int y) {
        Walker walker = (Walker) GameState.findActor(slot);
        walker.stats[23] = 0;
        walker.stats[28] = -1;
        walker.setPosition((short) x, (short) y);
        ticks(1);
        return walker;
    }

    /** Ticks until the actor enters the state, at most a hundred ticks; false if it never does. */
    static boolean until(Actor actor, int state) {
        for (int i = 0; i < 100 && actor.data[3] != state; i++) {
            GameState.tick();
        }
        return actor.data[3] == state;
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            GameState.tick();
        }
    }

    static void press(int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    static void softKey(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Holds a direction or fire for a number of ticks. */
    static void hold(int gameAction, int count) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        ticks(count);
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    /** The screen as the player sees it. */
    static int[] screen() {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return rgb(image);
    }

    static int[] rgb(Image image) {
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 240 + x] & 0xffffff;
    }

    /** How many pixels of a colour lie in a band of rows. */
    static int count(int[] screen, int colour, int top, int bottom) {
        int count = 0;
        for (int i = top * 240; i < bottom * 240; i++) {
            if ((screen[i] & 0xffffff) == colour) {
                count++;
            }
        }
        return count;
    }

    /** How many bright pixels (text, light art) lie in a band of rows, between x 40 and 200. */
    static int lit(int[] screen, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 40; x < 200; x++) {
                int c = screen[y * 240 + x];
                if ((c >> 16 & 0xff) >= 0xc0 || (c >> 8 & 0xff) >= 0xc0 || (c & 0xff) >= 0xc0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** How many yellow pixels (the title's cursor) lie in a band of rows. */
    static int yellow(int[] screen, int top, int bottom) {
        int count = 0;
        for (int i = top * 240; i < bottom * 240; i++) {
            int r = screen[i] >> 16 & 0xff;
            if (r >= 0xa0 && r > (screen[i] & 0xff) + 0x60) {
                count++;
            }
        }
        return count;
    }
}
