// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private final Texture2D[] textures = new Texture2D[1];

    public Texture2D getTexture(int index) { return textures[index]; }

    public void setTexture(int index, Texture2D texture) { textures[index] = texture; }

    public void setMaterial(Material material) { }

    public void setCompositingMode(CompositingMode mode) { }

    public void setPolygonMode(PolygonMode mode) { }

    public void setFog(Fog fog) { }
}
