/*
 * Serializable ping that carries a one-byte ID; the answer keeps that ID and has pong set, as the
 * test checks for ID 5.
 */
package lac.cnclib.sddl;

import java.io.Serializable;

public class Ping implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte id;
    private boolean pong;

    public Ping(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    public boolean isPong() {
        return pong;
    }

    public void setPong(boolean pong) {
        this.pong = pong;
    }
}
