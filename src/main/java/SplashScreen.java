/*
 * Draws a start-up screen with two bands: the upper one shows an image loaded from the path under
 * key 1 of /SplashScreen.cfg or, failing that, the title under key 2 on white, and a bottom line
 * shows progress. Key 3 decides whether progress is text or a row of dots, and a file that cannot
 * be read gives a fixed title with text progress. paint works out both bands from the canvas and
 * font size on its first call and reuses them. setMessage stores text or advances the dot count,
 * then repaints only the bottom line once it is known.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Start-up canvas showing a logo or title, and below it a status line
// as text or as a row of dots.
public final class SplashScreen extends Canvas {

    // Status shown as text rather than as dots
    private boolean showText = true;

    // Number of dots shown
    private int dotCount = 0;

    // Status text
    private String text;

    private String title; // title shown when there is no logo

    private Image logo;
    private int[] logoArea;
    private int[] textArea;
    private Font font;

    public SplashScreen() {
        try {
            ResourceTable config = new ResourceTable("/SplashScreen.cfg");
            try {
                this.logo = Image.createImage(config.getString(1));
            }
            catch (Exception e) {
                // No action
            }
            // The title is only read when no logo was loaded, whether key 1 is missing or its
            // image fails to load.
            if (this.logo == null && config.hasKey(2)) {
                title = config.getString(2);
            }
            try {
                showText = config.getBoolean(3);
            }
            catch (Exception e) {
                // No action
            }
        }
        catch (IOException e) {
            title = "Starting up";
        }
	}

    // Paints the logo area and the status line.
    protected final void paint(Graphics g) {
        if (font == null) {
            // The font is picked once, on the first paint, so it follows the showText value set by
            // the constructor.
            font = (showText) ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) : Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        g.setFont(font);
        if (textArea == null) {
            textArea = new int[4];
            textArea[0] = 0;
            // The status line is the bottom font-height strip; a 200-high canvas with a 16-high
            // font puts it at y 184.
            textArea[1] = getHeight() - font.getHeight();
            textArea[2] = getWidth();
            textArea[3] = font.getHeight();
        }
        if (logoArea == null) {
            logoArea = new int[4];
            logoArea[0] = 0;
            logoArea[2] = getWidth();
            if (logo != null) {
                logoArea[1] = 0;
                logoArea[3] = textArea[1];
            }
            else {
                // With no logo the title band is one font height, centred above the status line:
                // (184 - 16) / 2 = 84, so logoArea[3] becomes 100.
                logoArea[1] = (textArea[1] - font.getHeight()) / 2;
                logoArea[3] = logoArea[1] + font.getHeight();
            }
        }
        // First of all show the image
        g.setClip(logoArea[0], logoArea[1], logoArea[2], logoArea[3]);
        if (logo != null) {
            g.drawImage(logo, logoArea[2] / 2, logoArea[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (title != null) {
            g.setColor(0xffffff);
            g.fillRect(logoArea[0], logoArea[1], logoArea[2], logoArea[3]);
            g.setColor(0x000000);
            g.drawString(title, logoArea[2] / 2, logoArea[3], Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Clear text area to make drawString readable
        g.setClip(textArea[0], textArea[1], textArea[2], textArea[3]);
        g.setColor(0xffffff);
        g.fillRect(textArea[0], textArea[1], textArea[2], textArea[3]);
        g.setColor(0x000000);
        // Print message
        if (showText) {
            if (text != null) {
                g.drawString(text, textArea[0], textArea[1], Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            // Draws the first dotCount of the ten dots, so a count of 0 leaves the line blank.
            g.drawSubstring("..........", 0, dotCount, textArea[0], textArea[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final synchronized void setMessage(String message) {
        if (showText) {
            text = message;
        }
        else {
            ++ dotCount;
            // The count runs from 0 to 9; a call at 9 makes it 10, which wraps to 0.
            dotCount = (dotCount) % 10;
        }
        // textArea is only set by paint, so before the first paint the whole canvas is repainted.
        if (textArea != null) {
            repaint(textArea[0], textArea[1], textArea[2], textArea[3]);
        }
        else {
            repaint();
        }
    }

}
