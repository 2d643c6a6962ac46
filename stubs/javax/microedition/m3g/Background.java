// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; it keeps the colour and colour-clear flag that Graphics3D.clear fills with.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;
    boolean colorClear;

    public void setColor(int argb) { color = argb; }

    public void setColorClearEnable(boolean enable) { colorClear = enable; }

    public void setDepthClearEnable(boolean enable) { }
}
