package com.dalderel.j2j.javax.microedition.lcdui;

import javax.microedition.lcdui.Command;

/**
 * Receives the commands of a j2j <code>Displayable</code>; the proxy canvas forwards the native
 * command events to it.
 */
public interface CommandListener {

    public void commandAction(Command command, Displayable displayable);
}
