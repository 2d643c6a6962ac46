// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; the clear is the one thing it draws, meshes and vertex buffers draw nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static final Graphics3D INSTANCE = new Graphics3D();

    private Graphics target;

    private Graphics3D() { }

    public static Graphics3D getInstance() { return INSTANCE; }

    public void bindTarget(Object target, boolean depthBuffer, int hints) { this.target = (Graphics) target; }

    public void releaseTarget() { target = null; }

    // Fills the bound Graphics' clip with the background's colour when colour clearing is on.
    public void clear(Background background) {
        if (background.colorClear) {
            target.setColor(background.color);
            target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        }
    }

    public void setCamera(Camera camera, Transform transform) { }

    public void render(Node node, Transform transform) { }

    public void render(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance, Transform transform) { }
}
