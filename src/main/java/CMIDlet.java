/*
 * MIDlet entry point that keeps itself and one GameState screen in static fields, creating the
 * screen on first start and showing it on every start or resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static GameState screen=null;
    public static CMIDlet midlet=null;
    public CMIDlet(){
        midlet = this;
    }

    public void startApp() {
        if(screen == null){
          screen = new GameState();
        }
        Display.getDisplay(midlet).setCurrent(screen);
    }

    public void pauseApp() {
    }

    /**
     * Clears both static references after notifying, so a later startApp would build a fresh
     * GameState.
     */
    public void destroyApp(boolean unconditional) {
        midlet.notifyDestroyed();
        midlet = null;
        screen = null;
    }
}
