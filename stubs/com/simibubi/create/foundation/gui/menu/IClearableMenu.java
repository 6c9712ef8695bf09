// Stand-in for Create's IClearableMenu: a menu whose contents can be cleared, also from the client through a packet.
package com.simibubi.create.foundation.gui.menu;

public interface IClearableMenu {

    default void sendClearPacket() {
        ClearMenuPacket.send();
    }

    void clearContents();
}
