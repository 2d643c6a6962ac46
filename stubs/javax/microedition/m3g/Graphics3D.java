// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D INSTANCE = new Graphics3D();

    private Graphics3D() { }

    public static Graphics3D getInstance() { return INSTANCE; }

    public void bindTarget(Object target, boolean depthBuffer, int hints) { }

    public void releaseTarget() { }

    public void clear(Background background) { }

    public void setCamera(Camera camera, Transform transform) { }

    public void render(Node node, Transform transform) { }

    public void render(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance, Transform transform) { }
}
