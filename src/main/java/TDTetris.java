import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TDTetris extends MIDlet {

    private boolean activated = false;
    private Form passwordForm = new Form("TDTetris");
    private TextField passwordField = new TextField("Enter Password:", "", 20, TextField.ANY);
    private Display display = Display.getDisplay(this);
    private GameCanvas gameCanvas = new GameCanvas(this);
    
    public void startApp() {
        // Must run before the check so a saved activation skips the form.
        loadState();
        if (!activated) {
            passwordForm.append("To get your password, simply visit WWW.SURVEYGATE.EXAMPLE online and fill out a FREE survey and you'll be given your password. This is the only way we can keep these games alive.");
            passwordForm.append(passwordField);
            passwordForm.addCommand(new Command("Ok", Command.OK, 1));
            passwordForm.addCommand(new Command("Exit", Command.EXIT, 2));
            passwordForm.setCommandListener(new CommandListener() {
                public final void commandAction( Command command, Displayable displayable)
                {
                    if (command.getCommandType() == Command.OK)
                    {
                    	// Exact, case-sensitive match; wrong input leaves the form shown without
                    	// feedback.
                    	if (passwordField.getString().equals("playnow"))
                    	{
                    		activated = true;
                    		// Saved before switching so the next startApp goes straight to the
                    		// game.
                    		saveState();
                    		display.setCurrent(gameCanvas);
                    	}
                    }
                    else if (command.getCommandType() == Command.EXIT)
                        notifyDestroyed();
                }
            });
            display.setCurrent(passwordForm);
        }
        else
        {
        	display.setCurrent(gameCanvas);
        }
        
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }

    /**
     * The form only has content if startApp built it while not activated.
     */
    public final void showPasswordForm() {
    	display.setCurrent(passwordForm);
    }    
    
    /**
     * Stores the flag as a single boolean in record 1 of the "activate" store, creating the store
     * if absent. Errors are only printed, so activation then lasts for this session only.
     */
    public final void saveState() {
		//save records
		try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            
		    RecordStore rs = RecordStore.openRecordStore("activate", true);
		    dos.writeBoolean(activated);
            byte[] data = bos.toByteArray();
            // Record IDs start at 1, so the first addRecord creates ID 1 and later saves overwrite
            // it.
            if(rs.getNumRecords()>0)
            	rs.setRecord(1, data, 0, data.length);
            else
            	rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            dos.close();
            bos.close();
        }
        catch(RecordStoreException e)
		{
	    	e.printStackTrace();
     	}
        catch(IOException e)
		{
	    	e.printStackTrace();
     	}
     }
    
    /**
     * If the store is empty or reading fails, activated keeps its current value, false on first
     * start.
     */
    public final void loadState() {
	    
        //load records
		try{
		    RecordStore rs = RecordStore.openRecordStore("activate", true);
            if(rs.getNumRecords()>0)
            {
		        byte[] data = null;
		        data = rs.getRecord(1);
		        ByteArrayInputStream bis = new ByteArrayInputStream(data);
		        DataInputStream dis = new DataInputStream(bis);
		        activated = dis.readBoolean();
		        dis.close();
		        bis.close();
            	
            }
		    rs.closeRecordStore();
		}
        catch(RecordStoreException e)
		{
	    	e.printStackTrace();
     	}
	    catch (IOException e)
	    {
	    	e.printStackTrace();
	    }
     }
 
}
