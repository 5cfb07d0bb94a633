/*
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry): only the member the
 * game calls, written from its callers.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    /**
     * Returns a DirectGraphics that draws on the given Graphics
     */
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
