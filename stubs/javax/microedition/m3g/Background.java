// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    public void setColor(int argb) { }

    public void setColorClearEnable(boolean enable) { }

    public void setDepthClearEnable(boolean enable) { }
}
