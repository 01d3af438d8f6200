// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves.
// Only the member GameCanvas calls; GameCanvas reaches it through a literal null only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * Unlike Nokia's interface, no FLIP or ROTATE manipulation constants are declared here.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
