// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

/** The real API has these on Transformable; the stand-in keeps no node transform. */
public abstract class Node extends Object3D {
    public void setTranslation(float tx, float ty, float tz) { }

    public void setScale(float sx, float sy, float sz) { }

    public void preRotate(float angle, float ax, float ay, float az) { }
}
