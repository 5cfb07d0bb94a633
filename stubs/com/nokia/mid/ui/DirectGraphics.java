/*
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): drawPixels of
 * 4444 ARGB pixels, drawn through MIDP's Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Draws width x height pixels of format 4444 (4-bit ARGB per short); with transparency the
     * alpha nibble is honoured, else every pixel is opaque. The game passes manipulation 0 only.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        // Manipulation and format are ignored here, whereas the Nokia API flips and rotates by
        // manipulation.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                // Each 4-bit channel n becomes n * 17, so 15 gives 255.
                int alpha = transparency ? ((p >> 12) & 0xF) * 17 : 0xFF;
                argb[row * width + col] = alpha << 24 | ((p >> 8) & 0xF) * 17 << 16 | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        // Only the part inside the clip is drawn: the emulator's drawRGB does not clip.
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (left < right && top < bottom)
        {
            graphics.drawRGB(argb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, transparency);
        }
    }
}
