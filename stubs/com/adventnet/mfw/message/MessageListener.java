// Stand-in for the host server's message listener contract.
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}
