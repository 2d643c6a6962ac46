// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) { children.addElement(child); }

    public int getChildCount() { return children.size(); }

    public Node getChild(int index) { return (Node) children.elementAt(index); }
}
