// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    public VertexArray(int numVertices, int numComponents, int componentSize) { }

    public void set(int firstVertex, int numVertices, short[] values) { }

    public void set(int firstVertex, int numVertices, byte[] values) { }
}
