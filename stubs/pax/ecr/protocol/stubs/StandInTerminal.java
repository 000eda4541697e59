/*
 * Plays the terminal side of the frame protocol: every frame it answers with is appended to one
 * FIFO byte queue that recv drains, so a reply exists only after the send that caused it, and
 * reset empties it. Send picks its case from the header's package number: 1 sync, 0 confirm, 3
 * report response, 4 cancel, 1000 and up request data. A response frame is queued again unless an
 * ACK carries its own number, and nothing follows once the last one is confirmed.
 */
package pax.ecr.protocol.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

import pax.ecr.protocol.api.ByteUtil;
import pax.ecr.protocol.icomm.IProtoComm;

/**
 * A plain stand-in for the payment terminal, a device that is not rebuilt here. It is the serial
 * line too: the host's frames reach it through send, and the frames it answers with are queued for
 * the host's recv. It answers a sync with its package and frame sizes, ACKs and joins the request's
 * data frames, then sends its report (if it has one) and takes the report response, and answers with
 * a response package that echoes the request. A cancel is ACKed and drops the transaction.
 */
public class StandInTerminal implements IProtoComm {

    public static final byte SOH = 0x01;
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final byte ETB = 0x17;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;

    private final int packSize;
    private final int frameSize;
    private final byte[] report;

    private final ArrayDeque<Byte> queued = new ArrayDeque<>();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private int requestPackNo;
    private boolean reportWaitsForAck;
    private byte[] reportResponse;
    private byte[] response;
    private int responseFrameNo;

    public StandInTerminal(int packSize, int frameSize, byte[] report) {
        this.packSize = packSize;
        this.frameSize = frameSize;
        this.report = report;
    }

    /**
     * The body of the host's last report response, null before one arrived.
     */
    public byte[] getReportResponse() {
        return reportResponse;
    }

    /**
     * One frame: stx, soh, package number, frame number and body length in 2 bytes each, the body,
     * the XOR of all those bytes, then the end byte (etx or etb).
     */
    public static byte[] frame(int packNo, int frameNo, byte[] body, byte end) {
        byte[] frame = new byte[body.length + 10];
        frame[0] = STX;
        frame[1] = SOH;
        frame[2] = (byte) (packNo >> 8);
        frame[3] = (byte) packNo;
        frame[4] = (byte) (frameNo >> 8);
        frame[5] = (byte) frameNo;
        frame[6] = (byte) (body.length >> 8);
        frame[7] = (byte) body.length;
        System.arraycopy(body, 0, frame, 8, body.length);
        for (int i = 0; i < frame.length - 2; i++) {
            frame[frame.length - 2] ^= frame[i];
        }
        frame[frame.length - 1] = end;
        return frame;
    }

    /**
     * The sync reply: package 1, frame 1, the package and frame sizes as 4-byte ints.
     */
    public static byte[] syncReply(int packSize, int frameSize) {
        return frame(1, 1, ByteBuffer.allocate(8).putInt(packSize).putInt(frameSize).array(), ETX);
    }

    /**
     * A confirm frame: package 0, the confirmed frame's number, a body of ack or nak.
     */
    public static byte[] confirm(int frameNo, byte code) {
        return frame(0, frameNo, new byte[] {code}, ETX);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void reset() {
        queued.clear();
    }

    @Override
    public void send(byte[] data) {
        int packNo = ByteUtil.toShort(data, 2) & 0xFFFF;
        int frameNo = ByteUtil.toShort(data, 4) & 0xFFFF;
        byte[] body = Arrays.copyOfRange(data, 8, data.length - 2);
        if (packNo == 1) {
            queue(syncReply(packSize, frameSize));
        } else if (packNo == 0 && reportWaitsForAck) {
            reportWaitsForAck = false;
        } else if (packNo == 0 && response != null) {
            if (body[0] == ACK && frameNo == responseFrameNo) {
                responseFrameNo++;
            }
            sendResponseFrame();
        } else if (packNo == 3) {
            reportResponse = body;
            queue(confirm(1, ACK));
            sendResponseFrame();
        } else if (packNo == 4) {
            queue(confirm(1, ACK));
            request.reset();
            reportWaitsForAck = false;
            response = null;
        } else if (packNo >= 1000) {
            queue(confirm(frameNo, ACK));
            request.write(body, 0, body.length);
            if (data[data.length - 1] == ETX) {
                requestPackNo = packNo;
                response = request.toByteArray();
                request.reset();
                responseFrameNo = 1;
                reportWaitsForAck = report != null;
                if (reportWaitsForAck) {
                    queue(frame(3, 1, report, ETX));
                } else {
                    sendResponseFrame();
                }
            }
        }
    }

    @Override
    public byte[] recv(int len) {
        if (len > 0 && queued.isEmpty()) {
            return null;
        }
        byte[] data = new byte[Math.min(len, queued.size())];
        for (int i = 0; i < data.length; i++) {
            data[i] = queued.poll();
        }
        return data;
    }

    /**
     * Queues response frame responseFrameNo, or ends the response once its last frame was ACKed.
     */
    private void sendResponseFrame() {
        int offset = (responseFrameNo - 1) * frameSize;
        if (response == null || offset >= response.length) {
            response = null;
            return;
        }
        int end = Math.min(offset + frameSize, response.length);
        queue(frame(requestPackNo, responseFrameNo, Arrays.copyOfRange(response, offset, end),
                end == response.length ? ETX : ETB));
    }


    private void queue(byte[] frame) {
        for (byte b : frame) {
            queued.add(b);
        }
    }
}
