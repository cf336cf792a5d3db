/*
 * Draws a five-bar volume meter on a full-screen canvas and changes the parent MIDlet's volume
 * from left and right key presses. Each key press updates the parent's volumeLevel, pushes it to
 * the parent's current VolumeControl and repaints. The number of filled bars follows from that
 * shared level.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class Volume extends Canvas{

    private Main parent;
    private Command back;
    /**
     * The single listener returns to the parent's playlist for any command, and Back is the only
     * command added.
     */
    public Volume(Main parent){
        this.parent=parent;
        back=new Command("Back", Command.BACK, 1);
        addCommand(back);
        setCommandListener(new CommandListener() {

            public void commandAction(Command cmd, Displayable display) {
               Display.getDisplay(parent).setCurrent(parent.playlist);
            }
        });
    }
    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0,0,0);
        // Bar sizes scale with the screen. For example, on a 200×200 canvas y is 20, x_vol is 28
        // and x_bor is 10, so bar k starts at k*28+(k+1)*10, which gives x positions 10, 48, 86,
        // 124 and 162, with tops at 100, 80, 60, 40 and 20 and all bottoms at 180.
        int y=getHeight()/10;
        int x_vol=14*getWidth()/100;
        int x_bor=5*getWidth()/100;
        // Levels are multiples of 20, so 0 to 80 fill zero to four bars. The default branch covers
        // 100 and fills all five.
        switch(parent.volumeLevel){
            case 0:
                g.drawRect(x_bor, 5*y, x_vol, 4*y);
                g.drawRect(x_vol+2*x_bor, 4*y, x_vol, 5*y);
                g.drawRect(2*x_vol+3*x_bor, 3*y, x_vol, 6*y);
                g.drawRect(3*x_vol+4*x_bor, 2*y, x_vol, 7*y);
                g.drawRect(4*x_vol+5*x_bor, y, x_vol, 8*y);
                break;
            case 20:
                g.setColor(0,255,100);
                g.fillRect(x_bor, 5*y, x_vol, 4*y);
                g.setColor(0,0,0);
                g.drawRect(x_vol+2*x_bor, 4*y, x_vol, 5*y);
                g.drawRect(2*x_vol+3*x_bor, 3*y, x_vol, 6*y);
                g.drawRect(3*x_vol+4*x_bor, 2*y, x_vol, 7*y);
                g.drawRect(4*x_vol+5*x_bor, y, x_vol, 8*y);
                break;
            case 40:
                g.setColor(0,255,100);
                g.fillRect(x_bor, 5*y, x_vol, 4*y);
                g.fillRect(x_vol+2*x_bor, 4*y, x_vol, 5*y);
                g.setColor(0,0,0);
                g.drawRect(2*x_vol+3*x_bor, 3*y, x_vol, 6*y);
                g.drawRect(3*x_vol+4*x_bor, 2*y, x_vol, 7*y);
                g.drawRect(4*x_vol+5*x_bor, y, x_vol, 8*y);
                break;
            case 60:
                g.setColor(0,255,100);
                g.fillRect(x_bor, 5*y, x_vol, 4*y);
                g.fillRect(x_vol+2*x_bor, 4*y, x_vol, 5*y);
                g.fillRect(2*x_vol+3*x_bor, 3*y, x_vol, 6*y);
                g.setColor(0,0,0);
                g.drawRect(3*x_vol+4*x_bor, 2*y, x_vol, 7*y);
                g.drawRect(4*x_vol+5*x_bor, y, x_vol, 8*y);
                break;
           case 80:
                g.setColor(0,255,100);
                g.fillRect(x_bor, 5*y, x_vol, 4*y);
                g.fillRect(x_vol+2*x_bor, 4*y, x_vol, 5*y);
                g.fillRect(2*x_vol+3*x_bor, 3*y, x_vol, 6*y);
                g.fillRect(3*x_vol+4*x_bor, 2*y, x_vol, 7*y);
                g.setColor(0,0,0);
                g.drawRect(4*x_vol+5*x_bor, y, x_vol, 8*y);
                break;
          default:

                g.setColor(0,255,100);
                g.fillRect(x_bor, 5*y, x_vol, 4*y);
                g.fillRect(x_vol+2*x_bor, 4*y, x_vol, 5*y);
                g.fillRect(2*x_vol+3*x_bor, 3*y, x_vol, 6*y);
                g.fillRect(3*x_vol+4*x_bor, 2*y, x_vol, 7*y);
                g.fillRect(4*x_vol+5*x_bor, y, x_vol, 8*y);
                break;
        }
    }

    public void keyPressed(int keyCode) {
        // Game actions map device keys to directions, so on most handsets both the joystick and
        // the numeric keys work. Any action other than LEFT or RIGHT is ignored.
        int action=getGameAction(keyCode);
        switch(action){
            case Canvas.RIGHT:
                parent.volumeLevel+=20;
                // A step of 20 from 0 reaches 100 in five presses, one bar per press.
                if(parent.volumeLevel>100)parent.volumeLevel=100;
                volumeChanged();
                break;
            case Canvas.LEFT:
                parent.volumeLevel-=20;
                if(parent.volumeLevel<0)parent.volumeLevel=0;
                volumeChanged();
                break;
            
        }
        
    }
    private void volumeChanged(){
        // The level is written to the control of the file playing now, which changes at the end
        // of each file.
        parent.vc.setLevel(parent.volumeLevel);
        // The repaint is queued, so paint reads the new level on its next call.
        repaint();
    }
    
    
}
