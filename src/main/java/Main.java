/*
 * Plays bundled AMR recitation files as a MIDlet, using a list of titles read from config.txt.
 * Startup fills the list and shows it with Play and Exit. Choosing Play maps the selected row to a
 * surah number, starts a player for that file and swaps the commands to Stop and Volume. Stop
 * swaps them back. When a file ends, playerUpdate opens the next number in the same way. The
 * Volume screen changes the shared volumeLevel and vc fields and returns to this list.
 */
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener, PlayerListener{
    
    /**
     * Public so the Volume screen's Back handler can show it again.
     */
    public List playlist;
    private Player player;
    private Command exitCmd;
    private Command play;
    private Command stop;
    private Command volume;
    /**
     * Kept between calls so playerUpdate knows which file follows the one that just ended.
     */
    private int surahID=0;
    private final String soundFolder="sounds/";
    /**
     * Shared with Volume, which sets the level on whichever player is current; it is replaced each
     * time a new player starts.
     */
    public VolumeControl vc;
    /**
     * Starts at 60 and is only changed by Volume in steps of 20 clamped to 0..100, so it always
     * matches one of the painted bar levels.
     */
    public int volumeLevel;

    public Main() {
       volumeLevel=60;
       
    }
    
    
    
    public void startApp() {
        // Stop and Volume are created here but only added once playback starts, so the list shows
        // either Play and Exit or Stop and Volume.
        exitCmd=new Command("Exit", Command.EXIT, 1);
        play=new Command("Play",Command.ITEM,1);
        stop=new Command("Stop", Command.ITEM, 1);
        volume=new Command("Volume Control", Command.ITEM, 1);
        playlist=new List("Surat", List.IMPLICIT);
        playlist.addCommand(exitCmd);
        playlist.addCommand(play);
        playlist.setCommandListener(this);
        // Must run after the list exists, because it appends one entry per line of config.txt.
        loadConfig();
        Display.getDisplay(this).setCurrent(playlist);
    }

    public void pauseApp() {
        if(player!=null)player.close();
        Runtime.getRuntime().gc();
    }

    public void destroyApp(boolean unconditional) {
        if(player!=null)player.close();
        Runtime.getRuntime().gc();
    }

    public synchronized void commandAction(Command cmd, Displayable display) {
        if(cmd==exitCmd){
            destroyApp(false);
            notifyDestroyed();
        }else if(cmd==play){
            try{
               // the first list entry is surah 78
               surahID=playlist.getSelectedIndex()+78;

               String surahPath;
               // File names are three digits: row 0 gives 78 and "sounds/078.amr", row 22 gives
               // 100 and "sounds/100.amr".
               if(surahID>99){
                   surahPath=soundFolder+surahID+".amr";
               }
               else{
                   surahPath=soundFolder+"0"+surahID+".amr";
               }
               player=Manager.createPlayer(this.getClass().getResourceAsStream(surahPath), "audio/amr");
               player.addPlayerListener(this);
               // Prefetching realizes the player so its VolumeControl can be fetched; the stored
               // level is applied before start so each file begins at the chosen volume.
               player.prefetch();
               vc=(VolumeControl)player.getControl("VolumeControl");
               vc.setLevel(volumeLevel);
               player.start();
               // Removing Play prevents a second player from being created over the running one
               // until Stop is chosen.
               playlist.removeCommand(play);
               playlist.removeCommand(exitCmd);
               playlist.addCommand(stop);
               playlist.addCommand(volume);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        else if(cmd==volume){
            Display.getDisplay(this).setCurrent(new Volume(this));
        }
        else if(cmd==stop){
            // The list's own select command matches none of the branches and does nothing.
            try{
                // Releases the player and drops the reference before restoring Play and Exit,
                // which undoes the swap made when playback began.
                player.stop();
                player.close();
                player=null;
                Runtime.getRuntime().gc();
                playlist.removeCommand(stop);
                playlist.removeCommand(volume);
                playlist.addCommand(play);
                playlist.addCommand(exitCmd);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    // Synchronized with commandAction, so Stop and the end of a file never touch the player at
    // once, and a late end from a player that is no longer the current one is ignored.
    public synchronized void playerUpdate(Player mediaPlayer, String event, Object obj) {
        if(event==PlayerListener.END_OF_MEDIA&&mediaPlayer==player){
            try{
                player.stop();
                player.close();
                player=null;
                Runtime.getRuntime().gc();
                String surahPath="";
                // after the last surah, start again from 78
                surahID=surahID+1>114?78:surahID+1;
                if(surahID>99){
                   surahPath=soundFolder+surahID+".amr";
               }
               else{
                   surahPath=soundFolder+"0"+surahID+".amr";
               }
               // Registering this listener on every new player keeps the chain going file after
               // file until Stop is chosen.
               player=Manager.createPlayer(this.getClass().getResourceAsStream(surahPath), "audio/amr");
               player.addPlayerListener(this);
               player.prefetch();
               vc=(VolumeControl)player.getControl("VolumeControl");
               vc.setLevel(volumeLevel);
               player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void loadConfig(){
        // Reads config.txt one character at a time, using the platform's default encoding.
        InputStreamReader reader=new InputStreamReader(this.getClass().getResourceAsStream("config.txt"));
        int character=0;
        String desc="";
        try{
            while((character=(reader.read()))!=-1){
                // Each newline closes one list entry, so characters after the last newline are
                // never appended.
                if(character=='\n'){
                    playlist.append(desc, null);
                    desc="";
                    continue;
                }
                desc=desc+(char)character;
            }
            reader.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
}
