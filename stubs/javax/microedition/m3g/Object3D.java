// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    public int getUserID() { return userID; }

    public void setUserID(int userID) { this.userID = userID; }
}
