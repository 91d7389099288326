package com.ea.game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point. Hands control over to the Resources canvas and
// handles displaying error messages if any occurred.
public class NBAMIDlet extends MIDlet implements CommandListener {
	private Display display; // For changing over to the error display
	private Resources canvas;  // The Resources instance
	String errorText = "no error string set"; // If any errors happened
	private Alert errorAlert;  // An alert to use if MIDlet broke

	/**
	 * Entry point for starting the MIDlet.
	 */
	public void startApp() {
		// The first call creates the canvas and starts it; later calls come after a pause and only
		// resume the existing canvas.
		if (display == null)
		{
			NumberCodec.initialize();
			display = Display.getDisplay(this);
			canvas = new Resources(this, display);
			display.setCurrent(canvas);
			canvas.initialize();
		}
		else if ( canvas != null )
		{
			// Display is fetched again so the canvas becomes current once more after a pause.
			display = Display.getDisplay(this);
			display.setCurrent( canvas );
			Resources.requestShow();
		}
	}
	
	/**
	 * Says to Resources that it's time to pause.
	 */
	public void pauseApp() {
		// Pausing before the first start does nothing, because there is no canvas yet.
		if (canvas!=null)
			Resources.requestHide();
	}

	/**
	 * Actually terminates the MIDlet.
	 */
	public void destroyApp(boolean unconditional) {
		// The canvas is released once and the field cleared, so a second destroyApp call skips
		// straight to notifyDestroyed.
		if ( canvas != null )
		{
			canvas.shutdown();
			canvas = null;
		}
		notifyDestroyed();
	}

	/**
	 * Shows an error alert for a non-zero code, quits otherwise.
	 * @param errCode - Error code to show the user.
	 */
	public final void showError(int errCode){	
		// Zero means a normal exit, so the MIDlet closes without an alert.
		if (errCode != 0){
			errorAlert = new Alert("Error ("+errCode+")",
					"Reboot your handset then restart the game. Error:"+errCode+ " " + errorText,
					null, AlertType.ERROR );
				// The alert stays until the user dismisses it, and commandAction then ends the
				// MIDlet.
				errorAlert.setTimeout(Alert.FOREVER);
				errorAlert.setCommandListener(this);
				display.setCurrent(errorAlert);
		}
		else{
			destroyApp(false);
		}
	}
	
	/**
	 * Dismisses the error alert.
	 */
	public void commandAction(Command c, Displayable d) {
		// Only the dismiss command of this error alert ends the MIDlet; other commands are
		// ignored.
		if ((d == errorAlert) && (c == Alert.DISMISS_COMMAND))
		{
			destroyApp(false);
		}
	}

}
