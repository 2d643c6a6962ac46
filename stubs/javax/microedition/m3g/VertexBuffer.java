// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    public void setPositions(VertexArray positions, float scale, float[] bias) { }

    public void setNormals(VertexArray normals) { }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) { }

    public void setColors(VertexArray colors) { }

    public void setDefaultColor(int argb) { }
}
