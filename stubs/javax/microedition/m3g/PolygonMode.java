// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public void setPerspectiveCorrectionEnable(boolean enable) { }

    public void setWinding(int mode) { }

    public void setShading(int mode) { }
}
