/*
 * Runs the host side of a framed exchange over an IProtoComm: send() cuts a package into frames
 * and waits for an ACK or NAK after each one, recv() gathers acknowledged frames into one package,
 * and cancel() sends a cancel frame until it is acknowledged. Every frame is STX, SOH, a two-byte
 * package number, a two-byte frame number, a two-byte length, the data, an XOR check byte and then
 * ETX or ETB. A sync exchange fetches the package and frame size limits and sets the package
 * number to 1000. sendPack runs it when a counter is not positive, as after construction, and it
 * also runs whenever the peer falls out of step. The counters live in the instance across calls,
 * so a package sent by send() and the reply read by recv() share one package number, which
 * advances only after a whole reply has arrived.
 */
package pax.ecr.protocol.api;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.icomm.IProtoComm;

public class EcrProtocolHost {

    /**
     * Every frame begins with STX followed by SOH; recvFrame rejects a header whose first two
     * bytes differ.
     */
    private byte soh = 0x01;
    private byte stx = 0x02;

    /**
     * ETX ends the last frame of a package and ETB a frame with more to follow; recvFrame accepts
     * either, and recvDataFrame sets hasNext from it.
     */
    private byte etb = 0x17;
    private byte etx = 0x03;

    /**
     * The only body values accepted in a confirm frame (package number 0); recvConfirm skips a
     * confirm whose single body byte is anything else.
     */
    private byte ack = 0x06;
    private byte nak = 0x15;

    /**
     * Size limits from the last sync response. They are -1 until a sync succeeds and again after
     * every sync attempt fails, and while packSize is -1 the size check in sendPack refuses any
     * package.
     */
    int packSize = -1;
    int frameSize = -1;
    /**
     * packNo is written into outgoing data frames and expected in the peer's data frames; 1000
     * (0x03E8) is also the bound recvConfirm uses to tell data frames from control frames. frameNo
     * counts frames inside the current package from 1.
     */
    int packNo = 1000;
    int frameNo = 0;

    private IProtoComm comm = null;
    private IReport reporter = null;

    /**
     * comm may be null; isPortConnected then reports false and each public method throws -100.
     * reporter may be null, and then frames with package number 3 are not handled as reports.
     */
    public EcrProtocolHost(IProtoComm comm, IReport reporter) {
        this.comm = comm;
        this.reporter = reporter;
        resetState();
    }

    /**
     * Same values as the field initializers; frameNo 0 is what makes sendPack sync before its
     * first package.
     */
    private void resetState() {
        packSize = -1;
        frameSize = -1;
        packNo = 1000;
        frameNo = 0;
    }

    private boolean isPortConnected() {
        if (this.comm == null) {
            return false;
        }
        return this.comm.isConnected();
    }

    /**
     * XOR of len bytes from offset, 0 when len is 0. A sender puts the XOR of all earlier bytes
     * into the check byte, so the XOR over a valid frame up to and including that byte is 0, which
     * recvFrame tests. Example: the sync header 02 01 00 01 00 01 00 00 gives check byte 0x03.
     */
    private byte computeLrc(byte[] data, int offset, int len) {
        byte lrc = 0;
        for (int i = 0; i < len; i++) {
            lrc ^= data[i + offset];
        }
        return lrc;
    }

    /**
     * Waits 500 ms so the rest of a broken frame can arrive, then calls comm.reset(). recvFrame
     * runs it after a marker or check-byte failure but not after a short read, and it does nothing
     * while the port is not connected.
     */
    private void clearGarbage() {
        if (isPortConnected()) {
            DebugLog.logDebug("EcrProtocolHost", "clearFlush clearing incoming garbage bytes");
            SystemClock.sleep(500);
            comm.reset();
        }
    }

    /**
     * send sync frame to slave
     * @throws EcrProtocolException
     */
    private void sendSync() throws EcrProtocolException {

        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "sendSynFrame isConnect false");
            throw new EcrProtocolException(-100);
        }

        DebugLog.logDebug("EcrProtocolHost", "sendSynFrame req");

        // Sync request: package number 1, frame number 1, length 0, so the frame is 10 bytes: 8
        // header bytes, the check byte and ETX.
        byte[] synData = new byte[10];
        synData[0] = stx;
        synData[1] = soh;
        synData[2] = 0x00;
        synData[3] = 0x01;
        synData[4] = 0x00;
        synData[5] = 0x01;
        synData[6] = 0x00;
        synData[7] = 0x00;
        synData[8] = computeLrc(synData, 0, synData.length - 2);
        synData[9] = etx;

        DebugLog.logDebug("EcrProtocolHost", "sendSynFrame synData = " + ByteUtil.toHex(synData));

        comm.reset();
        comm.send(synData);
    }

    /**
     * Reads one frame in three fixed steps into the given Frame: 8 header bytes, then as many body
     * bytes as the header's length field gives, then 2 tail bytes. A null or short read throws
     * -104, bad start or end markers throw -106 and a nonzero check XOR throws -105; the last two
     * run clearGarbage first. Fields left in frame by an earlier call are overwritten, which lets
     * callers reuse one Frame across retries.
     */
    private void recvFrame(Frame frame) throws
            EcrProtocolException {
        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "recvFrame isConnect false");
            throw new EcrProtocolException(-100);
        }

        DebugLog.logDebug("EcrProtocolHost", "recvFrame");
        //recv header
        frame.head = comm.recv(8);
        if (frame.head == null || frame.head.length !=  8) {
            DebugLog.logError("EcrProtocolHost", "recvFrame  receive head fail");
            throw new EcrProtocolException(-104);
        }
        DebugLog.logDebug("EcrProtocolHost", "recvFrame head = " + ByteUtil.toHex(frame.head));

        if (frame.head[0] != stx || frame.head[1] != soh) {
            DebugLog.logError("EcrProtocolHost", "recvFrame receive head fail, first byte is not stx");
            clearGarbage();
            throw new EcrProtocolException(-106);
        }
        // The running XOR takes in the header, then the body, then the check byte in tail[0], and
        // it must end at 0.
        byte lrc = computeLrc(frame.head, 0, frame.head.length);

        //recv data
        short dataLen = ByteUtil.toShort(frame.head, 6);
        DebugLog.logDebug("EcrProtocolHost", "recvFrame head dataLen = " + dataLen);

        frame.body = comm.recv(dataLen);
        if (frame.body == null || frame.body.length != dataLen) {
            DebugLog.logError("EcrProtocolHost", "recvFrame receive data fail");
            throw new EcrProtocolException(-104);
        }
        DebugLog.logDebug("EcrProtocolHost", "recvFrame recv data = " + ByteUtil.toHex(frame.body));

        lrc ^= computeLrc(frame.body, 0, frame.body.length);

        //recv tail
        frame.tail = comm.recv(2);
        if (frame.tail == null || frame.tail.length != 2) {
            DebugLog.logError("EcrProtocolHost", "recvFrame receive tail fail");
            throw new EcrProtocolException(-104);
        }
        DebugLog.logDebug("EcrProtocolHost", "recvFrame recv tail = " + ByteUtil.toHex(frame.tail));

        // The end markers are tested before the check byte, so a frame ending in any other byte is
        // reported as -106 even when its XOR would also fail.
        if (frame.tail[1] != etx && frame.tail[1] != etb) {
            DebugLog.logError("EcrProtocolHost", "recv tail[1] not MSG_ETX_END or MSG_ETX_NEXT");
            clearGarbage();
            throw new EcrProtocolException(-106);
        }

        lrc ^= frame.tail[0];
        if (lrc != 0) {
            DebugLog.logError("EcrProtocolHost", "recvFrame check lrc failed lrc = " + lrc);
            clearGarbage();
            throw new EcrProtocolException(-105);
        }

        DebugLog.logDebug("EcrProtocolHost", "recvFrame end ");
    }

    /**
     * Sends an 11-byte confirm frame: package number 0, the given frame number high byte first
     * (258 gives 01 02), length 1, and the ACK or NAK byte as body. It waits for no reply, and
     * unlike the request senders it does not call comm.reset() first.
     */
    private void sendConfirmFrame(int frameNo, byte confirmCode) throws EcrProtocolException {

        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "sendConfirmFrame isConnect false");
            throw new EcrProtocolException(-100);
        }

        DebugLog.logDebug("EcrProtocolHost", "sendConfirmFrame frameNo = " + frameNo + ", confirmCode = "
                + confirmCode);

        byte[] confirmData = new byte[11];
        confirmData[0] = stx;
        confirmData[1] = soh;
        confirmData[2] = 0x00;
        confirmData[3] = 0x00;
        confirmData[4] = (byte) (frameNo >> 8);
        confirmData[5] = (byte) frameNo;
        confirmData[6] = 0x00;
        confirmData[7] = 0x01;
        confirmData[8] = confirmCode;
        confirmData[9] = computeLrc(confirmData, 0, confirmData.length - 2);
        confirmData[10] = etx;

        DebugLog.logDebug("EcrProtocolHost", "sendConfirmFrame sendData = " + ByteUtil.toHex(confirmData));

        comm.send(confirmData);
    }

    /**
     * parse response(host) of syn, include data size and u frame size
     * @throws EcrProtocolException
     */
    private void recvSyncResponse() throws EcrProtocolException {

        DebugLog.logDebug("EcrProtocolHost", "recvSynResp try to recv sync response");

        Frame synResp = new Frame();
        recvFrame(synResp);

        // A sync response has exactly 8 body bytes: packSize from the first four and frameSize
        // from the last four.
        if(synResp.body.length!=8){
            DebugLog.logError("EcrProtocolHost", "recvSynResp sync resp's data must be 8 bytes");
            throw new EcrProtocolException(-108);
        }


        // Only the package number decides; the peer's frame number is read for the log alone.
        short synPackNo = ByteUtil.toShort(synResp.head, 2);

        short synFrameNo = ByteUtil.toShort(synResp.head, 4);

        DebugLog.logDebug("EcrProtocolHost", "recvSynResp peerPackNo = " + synPackNo);
        DebugLog.logDebug("EcrProtocolHost", "recvSynResp peerFrameNo = " + synFrameNo);

        if (synPackNo == 0x01) {
            DebugLog.logDebug("EcrProtocolHost", "recvSynResp recv sync resp success ");
            packSize = ByteUtil.toInt(synResp.body, 0);
            frameSize = ByteUtil.toInt(synResp.body, 4);

            // A successful sync restarts package numbering at 1000. frameNo is left as it is, and
            // sendPack sets it to 0 before slicing.
            packNo = 1000;

            DebugLog.logDebug("EcrProtocolHost", "recvSynResp packSize = " + packSize);
            DebugLog.logDebug("EcrProtocolHost", "recvSynResp frameSize = " + frameSize);

        } else {
            DebugLog.logError("EcrProtocolHost", "recvSynResp frame is not sync Frame");
            throw new EcrProtocolException(-108);
        }
    }

    /**
     * sync between host and slave
     * @throws EcrProtocolException
     */
    private void synWithSlave() throws EcrProtocolException {

        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "synWithSlave isConnect false");
            throw new EcrProtocolException(-100);
        }

        DebugLog.logDebug("EcrProtocolHost", "synWithSlave try to do sync");

        // Up to three rounds of request and response, and any EcrProtocolException in a round
        // starts the next one. Example: a bad response in round 1 and a good one in round 2 return
        // after two requests.
        final int SYNC_RETRY_TIMES = 3;
        int cnt = 0;
        while (cnt++ < SYNC_RETRY_TIMES) {

            try {
                sendSync();
                recvSyncResponse();
                return;
            } catch (EcrProtocolException e) {
                DebugLog.logError("EcrProtocolHost", "EcrProtocolException: " + e.getMessage()
                        + "continue do sync...");
                e.printStackTrace();
                DebugLog.logError("EcrProtocolHost", "the " + cnt + " time to sync");
            }
        }

        DebugLog.logWarn("EcrProtocolHost", "synWithSlave try to do sync");
        // After three failed rounds the size limits go back to -1 and -108 is thrown; sendFrame,
        // sendReportResponseFrame and recvCancelAck turn that code into -101.
        packSize = -1;
        frameSize = -1;
        throw new EcrProtocolException(-108);
    }

    /**
     * recv confirm from slave
     * @param frameSeq
     * @return confirm code indicate failure/sucess, 0 when a resync is needed
     * @throws EcrProtocolException
     */
    private byte recvConfirm(int frameSeq) throws EcrProtocolException {

        DebugLog.logWarn("EcrProtocolHost", "recvConfirm confirm frame:" + frameSeq);


        // One Frame is reused for each read. An exception from recvFrame leaves this method at
        // once rather than using up a read.
        Frame confirm = new Frame();

        boolean needResyn = false;
        final int CONFIRM_RETRY_TIMES = 3;
        int retry = 0;

        // At most three frames are read, and every frame counts, including the skipped ones.
        while (retry < CONFIRM_RETRY_TIMES) {

            recvFrame(confirm);
            retry++;

            short peerPackNo = ByteUtil.toShort(confirm.head, 2);

            short peerFrameNo = ByteUtil.toShort(confirm.head, 4);

            DebugLog.logDebug("EcrProtocolHost", "recvConfirm peerPackNo = " + peerPackNo + ",peerFrameNo:" + peerFrameNo);


            // A number of 1000 or more marks a data frame, not an answer, and it is skipped.
            if (peerPackNo >= 0x03E8) {
                DebugLog.logWarn("EcrProtocolHost", "recvConfirm  frame is not confirm frame, retry to recv confirm  frame ");
                continue;
            }

            // Package number 0 is a confirm. A frame number other than frameSeq asks for a resync,
            // and a body that is not a single ACK or NAK byte is skipped.
            if (peerPackNo == 0x00) {
                if (frameSeq != peerFrameNo) {
                    DebugLog.logWarn("EcrProtocolHost", "recvConfirm frame number dose not match, do sync");
                    needResyn = true;
                    break;
                }

                if (confirm.body.length != 1 || (confirm.body[0] != ack && confirm.body[0] != nak)) {
                    DebugLog.logWarn("EcrProtocolHost", "recvConfirm frame data invalid, data is not 0x06 or 0x15");
                    continue;
                }

                return confirm.body[0];

            } else if (peerPackNo == 0x02) {

                // Package number 2 from the peer also asks for a resync.
                DebugLog.logWarn("EcrProtocolHost", "recvConfirm recv out step frame, do sync");
                needResyn = true;
                break;
            } else {
                // Any other number below 1000 is skipped and uses up a read.
                DebugLog.logWarn("EcrProtocolHost", "recvConfirm frame number dose not match, do sync");
            }
        }

        // Results: ACK or NAK as read, 0 when a resync is needed, and -1 when three frames gave no
        // usable answer. sendFrame and sendReportResponseFrame match -1 to none of their branches,
        // so they transmit again.
        if (needResyn) {
            return 0;
        } else {
            DebugLog.logWarn("EcrProtocolHost", "recvConfirm recv confirme frame fail, return -1");
            return -1;
        }

    }

    /**
     * send one frame of package data to slave and wait for confirming, resending it on NAK or error
     * @param sendData
     * @return 0 on success, 1 when a resync was done and the whole package must be resent
     * @throws EcrProtocolException
     */
    private int sendFrame(byte[] sendData, boolean isLastData) throws
            EcrProtocolException {

        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "sendFrame isConnect false");
            throw new EcrProtocolException(-100);
        }

        DebugLog.logDebug("EcrProtocolHost", "sendFrame try to send package " + packNo + " frame " + frameNo);

        // Layout: packNo, frameNo and the data length, each high byte first, then the data, the
        // check byte, and ETX for the last slice or ETB otherwise. Example: 3 data bytes make a
        // 13-byte frame with length bytes 00 03.
        byte[] currentFrame = new byte[sendData.length + 10];
        currentFrame[0] = stx;
        currentFrame[1] = soh;
        currentFrame[2] = (byte) (packNo >> 8);
        currentFrame[3] = (byte) packNo;
        currentFrame[4] = (byte) (frameNo >> 8);
        currentFrame[5] = (byte) frameNo;
        currentFrame[6] = (byte) (sendData.length >> 8);
        currentFrame[7] = (byte) sendData.length;
        System.arraycopy(sendData, 0, currentFrame, 8, sendData.length);
        currentFrame[currentFrame.length - 2] = computeLrc(currentFrame, 0,
                currentFrame.length - 2);
        if (isLastData) {
            currentFrame[currentFrame.length - 1] = etx;
        } else {
            currentFrame[currentFrame.length - 1] = etb;
        }

        DebugLog.logDebug("EcrProtocolHost", "sendFrame current frame data: " + ByteUtil.toHex(currentFrame));

        // Up to three transmissions of the same frame. ACK breaks out with cnt at most 3, so 0 is
        // returned; NAK or -1 sends again; 0 runs a sync and returns 1, and sendPack then restarts
        // the package. Example: NAK three times leaves cnt at 4 after the loop test, and -102 is
        // thrown.
        final int FRAMETIMES = 3;
        int cnt = 0;
        while (cnt++ < FRAMETIMES) {
            try {
                comm.reset();

                if (cnt > 1) {
                    DebugLog.logDebug("EcrProtocolHost", "sendFrame re-sending data... countdown:" + (cnt + 1));
                } else {
                    DebugLog.logDebug("EcrProtocolHost", "sendFrame sending data...");
                }
                comm.send(currentFrame);

                DebugLog.logDebug("EcrProtocolHost", "sendFrame waiting for resp ACK/NAK...");
                byte confirmCode = recvConfirm(frameNo);
                if (confirmCode == ack) {
                    DebugLog.logDebug("EcrProtocolHost",
                            "sendFrame has recved ACK, send package: " + packNo + " frame: " + frameNo + " sucess");
                    break;
                } else if (confirmCode == nak) {
                    DebugLog.logDebug("EcrProtocolHost", "sendFrame recved NAK, resend frame:" + frameNo + ", continue...");
                    continue;
                } else if (confirmCode == 0) {
                    synWithSlave();
                    return 1;
                }

            } catch (EcrProtocolException e) {

                // -110 and -108 (a failed sync) end the send as -101. Any other error, such as a
                // timeout or a bad frame while reading the confirm, uses up one transmission.
                if (e.getExceptionCode() == -110) {
                    throw new EcrProtocolException(-101);
                } else if (e.getExceptionCode() == -108) {
                    throw new EcrProtocolException(-101);
                } else {
                    DebugLog.logError("EcrProtocolHost", "sendFrame EcrProtocolException: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    DebugLog.logError("EcrProtocolHost",
                            "sendFrame recvMsg error (timeout(recv nothing,not enough data), data " +
                                    "format error, lrc check error), try resend fram");
                }
            }

        }

        if (cnt > FRAMETIMES) {
            DebugLog.logError("EcrProtocolHost", "sendFrame retry recv frame fail");
            throw new EcrProtocolException(-102);
        } else {
            return 0;
        }
    }

    /**
     * slice package data into frame and send them to slave, will handle resync and resend
     * @param sendData
     * @throws EcrProtocolException
     */
    private void sendPack(byte[] sendData) throws EcrProtocolException {


        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "sendPack isConnect false");
            throw new EcrProtocolException(-100);
        }

      /*
        if connect just after opening serial, we have no syn data to slave  to get  packSize and framesize
	    */
        if (packNo <= 0 || frameNo <= 0) {
            // frameNo is 0 after construction or after a package with no data. packNo is 0 or
            // below only after recvPack's short wrap past 32767. Either case syncs before sending.
            synWithSlave();
        }

        DebugLog.logDebug("EcrProtocolHost", "sendPack  sendData.length=" + sendData.length);

        // A package longer than packSize is refused with -103 before anything is sent.
        if (sendData.length > packSize) {
            throw new EcrProtocolException(-103);
        }

        frameNo = 0;
        int currentFrameOffset = 0;

        DebugLog.logDebug("EcrProtocolHost", "sendPack begin send data");

        // Rounded-up frame count, used only in the log: 10 bytes with frameSize 4 give 3.
        int frameNum = (sendData.length + frameSize - 1) / frameSize;
        DebugLog.logDebug("EcrProtocolHost", "sendPack this package include : " + frameNum + " frame");

        boolean lastData = false;

        // Slices are frameSize bytes long except the last, which takes the rest and ends with ETX.
        // The test is strict, so 8 bytes with frameSize 4 give 4 then 4, and the second ends with
        // ETX. Empty data sends nothing and leaves frameNo at 0.
        while (currentFrameOffset < sendData.length) {
            frameNo++;

            byte[] burstData;
            if (currentFrameOffset + frameSize < sendData.length) {
                burstData = new byte[frameSize];
                System.arraycopy(sendData, currentFrameOffset, burstData, 0, frameSize);
                currentFrameOffset += frameSize;
                lastData = false;
            } else {
                int lastByteNum = sendData.length - currentFrameOffset;
                DebugLog.logDebug("EcrProtocolHost", "sendPack last remain bytes = " + lastByteNum);
                burstData = new byte[lastByteNum];
                System.arraycopy(sendData, currentFrameOffset, burstData, 0, lastByteNum);
                currentFrameOffset += lastByteNum;
                lastData = true;
            }

            int ret = sendFrame(burstData, lastData);

            // packNo is not advanced on success, because recvPack expects the reply under the same
            // number and advances it afterwards.
            if (ret == 0) {
                if (lastData) {
                    DebugLog.logDebug("EcrProtocolHost", "sendPack send package: " + packNo + " sucess");
                    break;
                }
            } else if (ret == 1) {
                // After a resync inside sendFrame the whole package goes again from frame 1;
                // synWithSlave has already put packNo back to 1000.
                DebugLog.logDebug("EcrProtocolHost", "sendPack try resend whole package");
                currentFrameOffset = 0;
                frameNo = 0;
            }
        }


    }

    /**
     * Answers a report with one frame, package number 3 and frame number 1, always ending in ETX,
     * then waits for a confirm of frame 1. Retries and error codes follow sendFrame, except that
     * after a resync it returns without sending again and has no result. The packNo and frameNo
     * fields are only logged and stay unchanged.
     */
    private void sendReportResponseFrame(byte[] data) throws EcrProtocolException {

        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "sendReportRespFrame isConnect false");
            throw new EcrProtocolException(-100);
        }

        DebugLog.logDebug("EcrProtocolHost", "sendReportRespFrame try to send package " + packNo + " frame " + frameNo);

        byte[] currentFrame = new byte[data.length + 10];
        currentFrame[0] = stx;
        currentFrame[1] = soh;
        currentFrame[2] = 0;
        currentFrame[3] = 3;
        currentFrame[4] = 0;
        currentFrame[5] = 1;
        currentFrame[6] = (byte) (data.length >> 8);
        currentFrame[7] = (byte) data.length;

        System.arraycopy(data, 0, currentFrame, 8, data.length);
        currentFrame[currentFrame.length - 2] = computeLrc(currentFrame, 0,
                currentFrame.length - 2);
        currentFrame[currentFrame.length - 1] = etx;

        final int FRAMETIMES = 3;
        int cnt = 0;
        while (cnt++ < FRAMETIMES) {
            try {
                comm.reset();

                if (cnt > 1) {
                    DebugLog.logDebug("EcrProtocolHost", "sendReportRespFrame re-sending data... countdown:" + (cnt + 1));
                } else {
                    DebugLog.logDebug("EcrProtocolHost", "sendReportRespFrame sending data...");
                }
                comm.send(currentFrame);

                DebugLog.logDebug("EcrProtocolHost", "sendReportRespFrame waiting for resp ACK/NAK...");
                byte confirmCode = recvConfirm(1);
                if (confirmCode == ack) {
                    DebugLog.logDebug("EcrProtocolHost",
                            "sendReportRespFrame has received ACK, send package: " + packNo + " frame: " + frameNo + " " +
                                    "sucess");
                    break;
                } else if (confirmCode == nak) {
                    DebugLog.logDebug("EcrProtocolHost", "sendReportRespFrame received NAK, resend frame:" + frameNo + ", " +
                            "continue...");
                    continue;
                } else if (confirmCode == 0) {
                    synWithSlave();
                    return;
                }

            } catch (EcrProtocolException e) {

                if (e.getExceptionCode() == -110) {
                    throw new EcrProtocolException(-101);
                } else if (e.getExceptionCode() == -108) {
                    throw new EcrProtocolException(-101);
                } else {
                    DebugLog.logError("EcrProtocolHost", "sendReportRespFrame EcrProtocolException: " + e.getLocalizedMessage());
                    e.printStackTrace();

                    DebugLog.logError("EcrProtocolHost",
                            "sendReportRespFrame recvMsg error (timeout(recv nothing,not enough data), data format " +
                                    "error, lrc check error), try resend fram");
                }
            }

        }

        if (cnt > FRAMETIMES) {
            DebugLog.logError("EcrProtocolHost", "sendReportRespFrame retry recv frame fail");
            throw new EcrProtocolException(-102);
        }

    }

    /**
     * Receives the frame numbered frameNo of package packNo into dataFram, ACKs it, and sets
     * hasNext from its end marker. At most three attempts are used. A frame with a bad check byte
     * or bad markers gets a NAK and uses an attempt, any other error is rethrown, and running out
     * of attempts throws -102.
     */
    private void recvDataFrame(DataFrame dataFram) throws EcrProtocolException {

        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "recvDataFram isConnect false");
            throw new EcrProtocolException(-100);
        }

        DebugLog.logDebug("EcrProtocolHost", "recvDataFrame try to recv package: " + packNo + " frame: " + frameNo);

        Frame recvframe = new Frame();
        final int FRAMETIMES = 3;
        int cnt = 0;
        while (cnt++ < FRAMETIMES) {
            try {
                recvFrame(recvframe);
                short peerPackNo = ByteUtil.toShort(recvframe.head, 2);

                short peerFrameNo = ByteUtil.toShort(recvframe.head, 4);

                DebugLog.logDebug("EcrProtocolHost", "recvDataFrame peerPackNo = " + peerPackNo);
                DebugLog.logDebug("EcrProtocolHost", "recvDataFrame peerFrameNo = " + peerFrameNo);
                DebugLog.logDebug("EcrProtocolHost", "recvDataFrame this.packNo = " + packNo);
                DebugLog.logDebug("EcrProtocolHost", "recvDataFrame this.frameNo = " + frameNo);

                // A report frame (package number 3) is ACKed as frame 1, handed to the reporter,
                // and answered by sendReportResponseFrame. cnt-- keeps it from using an attempt,
                // so any number of reports may come before the data frame. Without a reporter such
                // a frame goes to the number check below.
                if (reporter != null && peerPackNo == 0x0003) {
                    DebugLog.logDebug("EcrProtocolHost", "recvDataFrame has received reported frame");
                    sendConfirmFrame(1, ack);
                    byte[] data = reporter.handleReport(recvframe.body);
                    sendReportResponseFrame(data);
                    cnt--;
                    continue;
                }

                // The peer must use this side's current package number, and its frame number must
                // be the expected one or the one before. Otherwise a resync is done and the receive
                // ends with -107.
                if ((peerPackNo != packNo) || (peerFrameNo != frameNo &&
                        peerFrameNo != frameNo - 1)) {
                    DebugLog.logDebug("EcrProtocolHost", "recvDataFrame outof step, request do sync, then terminate recv");
                    synWithSlave();
                    throw new EcrProtocolException(-107);
                }

                // A repeat of the previous frame means the peer did not see the ACK. It is
                // acknowledged with its own number and dropped, and this uses one attempt.
                if (peerFrameNo == frameNo - 1) {
                    DebugLog.logDebug("EcrProtocolHost", "recvDataFrame it is previous frame, discard, send ACK and continue to recv...");
                    sendConfirmFrame(peerFrameNo, ack);
                    continue;
                }

                DebugLog.logDebug("EcrProtocolHost", "recvDataFrame recv package: " + packNo + " frame: " + frameNo + " " +
                        "success");
                // The ACK goes out before the data is handed over, and dataFram.data takes the
                // received body array itself.
                sendConfirmFrame(frameNo, ack);
                dataFram.data = recvframe.body;
                if (recvframe.tail[1] == etb) {
                    DebugLog.logDebug("EcrProtocolHost", "recvDataFrame has next frame, continue to recv next frame");
                    dataFram.hasNext = true;
                } else {
                    DebugLog.logDebug("EcrProtocolHost", "recvDataFrame last frame");
                    dataFram.hasNext = false;
                }
                break;
            } catch (EcrProtocolException e) {
                // LRC error or frame format error
                if ((e.getExceptionCode() == -105) ||
                        (e.getExceptionCode() == -106)) {
                    DebugLog.logError("EcrProtocolHost", "recvDataFrame LRC error, send NAK, continue recv...");
                    // The NAK carries the expected frame number, whatever number the broken frame
                    // had.
                    sendConfirmFrame(frameNo, nak);
                } else {
                    // Other codes are rethrown as they are. These include -104 for a short read
                    // and the -107 thrown above after an out-of-step resync.
                    e.printStackTrace();
                    DebugLog.logError("EcrProtocolHost", "recvDataFrame EcrProtocolException: " + e.getMessage());
                    throw e;
                }

            }
        }

        // Reached with cnt at 4 only when all three attempts ended in a NAK or a repeated previous
        // frame, because a good frame breaks out earlier.
        if (cnt > FRAMETIMES) {
            DebugLog.logError("EcrProtocolHost", "recvDataFrame retry recv frame fail");
            throw new EcrProtocolException(-102);
        }
    }

    /**
     * receive response from slave, include merge frame into Package data
     * @return all response frame data of the package, concat together
     * @throws EcrProtocolException
     */
    private byte[] recvPack() throws EcrProtocolException {

        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "recvPack isConnect false");
            throw new EcrProtocolException(-100);
        }

        DebugLog.logDebug("EcrProtocolHost", "recvPack begin to recv data");

        // hasNext starts true so at least one frame is read. Each pass raises frameNo first, so
        // frames are expected as 1, 2, 3 and so on until one ends with ETX.
        DataFrame dataFrame = new DataFrame();
        dataFrame.hasNext = true;
        frameNo = 0;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (dataFrame.hasNext) {
            frameNo++;

            recvDataFrame(dataFrame);

            try {
                // The catch exists only because write(byte[]) is declared on OutputStream with
                // IOException.
                out.write(dataFrame.data);
            } catch (IOException e) {
                DebugLog.logError("EcrProtocolHost", "recvPack IOException\uff1a" + e);
            }
        }
        // packNo advances only after a whole package has been received. It keeps to 16 bits, as
        // the peer's number is read, and wraps back to 1000 when the increment gives 0.
        packNo = (short) (packNo + 1);
        // Example: 32767 plus 1 becomes -32768 as a short, and -1 plus 1 gives 0, which resets to
        // 1000. A negative packNo makes the next sendPack sync first.
        if (packNo == 0) {
            DebugLog.logError("EcrProtocolHost", "recvPack reset currentPageNum");
            packNo = 1000;
        }

        byte[] recvpackData = out.toByteArray();

        DebugLog.logDebug("EcrProtocolHost", "recvPack ++++++++++++++++++Received Package++++++++++++++++++++");
        DebugLog.logDebug("EcrProtocolHost", "recvPack total len: " + recvpackData.length);
        DebugLog.logDebug("EcrProtocolHost", "recvPack received data : " + ByteUtil.toHex(recvpackData));
        DebugLog.logDebug("EcrProtocolHost", "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

        return recvpackData;
    }

    /**
     * Waits for one confirm of frame 1 after a cancel frame. ACK returns normally, and so does an
     * answer that led to a resync. -110 and -108 become -101, while NAK, no usable answer and any
     * other error end with -102.
     */
    private void recvCancelAck() throws EcrProtocolException {

        boolean recvCancelAck = false;

        // This local frameNo of 1 hides the field; the NAK log reads the field through
        // this.frameNo.
        int frameNo = 1;
        try {
            byte confirmCode = recvConfirm(frameNo);
            if (confirmCode == ack) {
                DebugLog.logDebug("EcrProtocolHost",
                        "recvCancelACK has received ACK, send package: " + packNo + " frame: " + frameNo + " success");
                recvCancelAck = true;
            } else if (confirmCode == nak) {
                DebugLog.logDebug("EcrProtocolHost", "recvCancelACK received NAK, resend frame:" + this.frameNo + ", continue...");
            } else if (confirmCode == 0) {
                synWithSlave();
                return;
            }

        } catch (EcrProtocolException e) {
            DebugLog.logError("EcrProtocolHost", "recvCancelACK EcrProtocolException: " + e.getLocalizedMessage());
            e.printStackTrace();

            DebugLog.logError("EcrProtocolHost",
                    "recvCancelACK recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check " +
                            "error), try resend fram");

            if (e.getExceptionCode() == -110) {
                throw new EcrProtocolException(-101);
            } else if (e.getExceptionCode() == -108) {
                throw new EcrProtocolException(-101);
            }
        }

        if (!recvCancelAck) {
            throw new EcrProtocolException(-102);
        }
    }

    private void sendCancelFrame() throws EcrProtocolException {
        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "sendCancelFrame isConnect false");
            throw new EcrProtocolException(-100);
        }

        DebugLog.logDebug("EcrProtocolHost", "sendCancelFrame req");

        // Cancel frame: package number 4, frame number 1, no data, laid out like the sync request.
        byte[] cancelData = new byte[10];
        cancelData[0] = stx;
        cancelData[1] = soh;
        cancelData[2] = 0x00;
        cancelData[3] = 0x04;
        cancelData[4] = 0x00;
        cancelData[5] = 0x01;
        cancelData[6] = 0x00;
        cancelData[7] = 0x00;
        cancelData[8] = computeLrc(cancelData, 0, cancelData.length - 2);
        cancelData[9] = etx;

        DebugLog.logDebug("EcrProtocolHost", "sendCancelFrame cancelData = " + ByteUtil.toHex(cancelData));

        comm.reset();
        comm.send(cancelData);
    }


    private void sendCancelPack() throws EcrProtocolException {
        if (!isPortConnected()) {
            DebugLog.logWarn("EcrProtocolHost", "sendCancelPack isConnect false");
            throw new EcrProtocolException(-100);
        }

        DebugLog.logDebug("EcrProtocolHost", "sendCancelPack try to do sync");

        // Up to three rounds of cancel frame and confirm. Any error in a round starts the next
        // one, including -101 and -102 from recvCancelAck, and after three failures -108 is
        // thrown.
        final int CANCEL_RETRY_TIMES = 3;
        int cnt = 0;
        while (cnt++ < CANCEL_RETRY_TIMES) {

            try {
                sendCancelFrame();
                recvCancelAck();
                return;
            } catch (EcrProtocolException e) {
                DebugLog.logError("EcrProtocolHost", "EcrProtocolException: " + e.getMessage() + "continue do cancel...");
                e.printStackTrace();
                DebugLog.logError("EcrProtocolHost", "the " + cnt + " times to cancel");
            }
        }

        DebugLog.logWarn("EcrProtocolHost", "sendCancelPack try to do  cancel");
        throw new EcrProtocolException(-108);
    }


    /**
     * send package use ecr protocol
     * @param data
     * @throws EcrProtocolException
     */
    public synchronized void send(byte[] data) throws EcrProtocolException {
        // The public methods are synchronized on this instance, so send, recv and cancel never run
        // at the same time over the shared counters and port.
        sendPack(data);
    }

    /**
     * recv data use ecr protocol
     * @return
     * @throws EcrProtocolException
     */
    public synchronized byte[] recv() throws EcrProtocolException {
        // Meant to follow send: each reply frame must carry the package number the request used,
        // or recvDataFrame resyncs and throws -107.
        return recvPack();
    }

    /**
     * cancel currently transaction
     * @throws EcrProtocolException
     */
    public synchronized void cancel() throws EcrProtocolException{
        // Cancel leaves packNo, frameNo and the size limits alone unless the peer's answer forces
        // a resync.
        sendCancelPack();
    }

    /**
     * One received frame as recvFrame fills it: the 8-byte header, the body, and a 2-byte tail
     * holding the check byte and end marker.
     */
    private class Frame {
        private byte[] head;
        private byte[] body;
        private byte[] tail;
    }

    /**
     * Result of one recvDataFrame call: the frame body, and whether an ETB said more frames
     * follow.
     */
    private class DataFrame {
        private byte[] data;
        private boolean hasNext;
    }

}
