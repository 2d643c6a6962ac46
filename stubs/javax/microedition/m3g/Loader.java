// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

import java.io.IOException;

/** No .m3g files exist: every load answers a blank world holding blank meshes with user ids 1, 3, 4, 5 and 6. */
public class Loader {
    private static final int[] MESH_IDS = {1, 3, 4, 5, 6};

    private Loader() { }

    public static Object3D[] load(String name) throws IOException {
        World world = new World();
        for (int i = 0; i < MESH_IDS.length; i++) {
            Appearance appearance = new Appearance();
            appearance.setTexture(0, new Texture2D(new Image2D(99, 1, 1, new byte[1], new byte[3])));
            Mesh mesh = new Mesh(null, null, appearance);
            mesh.setUserID(MESH_IDS[i]);
            world.addChild(mesh);
        }
        return new Object3D[] {world};
    }
}
