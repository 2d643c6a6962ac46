// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public Image2D(int format, int width, int height, byte[] pixels, byte[] palette) { }

    public Image2D(int format, Object image) { }
}
