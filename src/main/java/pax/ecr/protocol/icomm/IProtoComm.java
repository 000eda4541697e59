/*
 * The byte line that the protocol host uses; the tests implement it twice, and in both a null from
 * recv stands for a read that timed out.
 */
package pax.ecr.protocol.icomm;

import pax.ecr.protocol.exception.EcrProtocolException;

/**
 * The caller's serial line to the terminal. A failure of the line itself is thrown as -110.
 */
public interface IProtoComm {

    boolean isConnected();

    /**
     * Drops the incoming bytes not yet read.
     */
    void reset();

    void send(byte[] data) throws EcrProtocolException;

    /**
     * @return up to len bytes, those that arrived before the line's timeout; null when none did,
     * and an empty array for len 0
     */
    byte[] recv(int len) throws EcrProtocolException;
}
