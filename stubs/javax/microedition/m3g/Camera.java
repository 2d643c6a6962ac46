// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    public void setPerspective(float fovy, float aspectRatio, float near, float far) { }
}
