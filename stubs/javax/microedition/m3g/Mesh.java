// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final Appearance[] appearances = new Appearance[1];

    public Mesh(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance) {
        appearances[0] = appearance;
    }

    public Appearance getAppearance(int index) { return appearances[index]; }

    public void setAppearance(int index, Appearance appearance) { appearances[index] = appearance; }
}
