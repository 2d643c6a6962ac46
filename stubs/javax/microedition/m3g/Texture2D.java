// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    public static final int FUNC_ADD = 224;
    public static final int FUNC_REPLACE = 228;

    public Texture2D(Image2D image) { }

    public void setBlending(int func) { }
}
