/*
 * Stand-in for the Hik NP streaming client's callback types.
 */
package org.hik.np;

public class NPClientCB {

    public interface NPCMsgCB {
        void onNPCMsg(int clientId, int msgType, byte[] msg, int msgLen, byte[] userParam);
    }

    public interface NPCDataCB {
        void onNPCData(int clientId, int dataType, byte[] data, int dataLen, byte[] userParam);
    }
}
