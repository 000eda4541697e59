/*
 * Drives EcrProtocolHost's send, recv and cancel against two lines: StandInTerminal for whole
 * exchanges, and ScriptedLine, where each host send releases the next canned reply. A test fixes
 * exactly what arrives after each step, then checks the frames the host sent and the code it
 * threw. Frames and confirms are built with the terminal's static helpers, and the static debug
 * level is put back after every test.
 */
package pax.ecr.protocol.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static pax.ecr.protocol.stubs.StandInTerminal.ACK;
import static pax.ecr.protocol.stubs.StandInTerminal.ETB;
import static pax.ecr.protocol.stubs.StandInTerminal.ETX;
import static pax.ecr.protocol.stubs.StandInTerminal.NAK;
import static pax.ecr.protocol.stubs.StandInTerminal.confirm;
import static pax.ecr.protocol.stubs.StandInTerminal.frame;
import static pax.ecr.protocol.stubs.StandInTerminal.syncReply;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.icomm.IProtoComm;
import pax.ecr.protocol.stubs.StandInTerminal;

@RunWith(RobolectricTestRunner.class)
public class EcrProtocolHostTest {

    /**
     * 18 bytes in UTF-8: one frame at frame size 256, two frames (16 and 2 bytes) at frame size
     * 16, and over a package size of 17.
     */
    private static final byte[] REQUEST = "Pay 12.50, table 4".getBytes(StandardCharsets.UTF_8);

    /**
     * A sync is package 1, frame 1 with an empty body, and a cancel is package 4; sent frames are
     * compared to these byte for byte.
     */
    private static final byte[] SYNC = frame(1, 1, new byte[0], ETX);
    private static final byte[] CANCEL = frame(4, 1, new byte[0], ETX);

    /**
     * A scripted line: each send is recorded and lets the next queued reply arrive (none when the
     * queue is empty); reset drops what was not read.
     */
    private static class ScriptedLine implements IProtoComm {
        private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        private final List<byte[]> sent = new ArrayList<>();
        /**
         * The bytes readable now; tests assign it directly to make a frame arrive before the host
         * has sent anything.
         */
        private ByteBuffer input = ByteBuffer.allocate(0);

        ScriptedLine(byte[]... replies) {
            this.replies.addAll(Arrays.asList(replies));
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void reset() {
            input = ByteBuffer.allocate(0);
        }

        @Override
        public void send(byte[] data) {
            sent.add(data);
            // Replacing the buffer rather than appending to it drops any bytes still unread when
            // the host sends.
            input = ByteBuffer.wrap(replies.isEmpty() ? new byte[0] : replies.poll());
        }

        @Override
        public byte[] recv(int len) {
            // Null only for a nonzero len with nothing left, the timeout case of IProtoComm.recv;
            // a short remainder comes back as fewer than len bytes.
            if (len > 0 && !input.hasRemaining()) {
                return null;
            }
            byte[] data = new byte[Math.min(len, input.remaining())];
            input.get(data);
            return data;
        }
    }

    private static int codeOf(ThrowingRunnable call) {
        return assertThrows(EcrProtocolException.class, call).getExceptionCode();
    }

    /**
     * The debug level is static, so a level left by the debug-level test would otherwise carry
     * into later tests.
     */
    @After
    public void restoreDebugLevel() {
        DebugLog.setDebugLevel(DebugLog.DebugLevel.DEBUG_LEVEL_ALL);
    }

    // The jobs, through the stand-in terminal.

    @Test
    public void requestGoesOutInFramesAndTheEchoedResponseComesBackWhole() throws Exception {
        // Frame size 4 makes the terminal echo the 18 bytes in five response frames (4, 4, 4, 4,
        // 2), so recv must join them to match REQUEST.
        EcrProtocolHost host = new EcrProtocolHost(new StandInTerminal(256, 4, null), null);
        host.send(REQUEST);
        assertArrayEquals(REQUEST, host.recv());
    }

    @Test
    public void reporterAnswersTheTerminalsReport() throws Exception {
        StandInTerminal terminal = new StandInTerminal(256, 4, "Insert card".getBytes(StandardCharsets.UTF_8));
        List<byte[]> reports = new ArrayList<>();
        EcrProtocolHost host = new EcrProtocolHost(terminal, report -> {
            reports.add(report);
            return "Card ready".getBytes(StandardCharsets.UTF_8);
        });
        host.send(REQUEST);
        assertArrayEquals(REQUEST, host.recv());
        assertEquals(1, reports.size());
        assertArrayEquals("Insert card".getBytes(StandardCharsets.UTF_8), reports.get(0));
        assertArrayEquals("Card ready".getBytes(StandardCharsets.UTF_8), terminal.getReportResponse());

        // A report while frame 2 is awaited: the report response is frame 1 and its ACK says so.
        byte[] ackAndFrame2 = ByteBuffer.allocate(26).put(confirm(1, ACK))
                .put(frame(1000, 2, "12.50".getBytes(StandardCharsets.UTF_8), ETX)).array();
        // Replies follow the host's sends in order: the report after its first send, nothing after
        // its second, and after its third, the report response checked below, one buffer holding
        // the 11-byte ACK and the 15-byte frame 2, 26 bytes.
        ScriptedLine line = new ScriptedLine(frame(3, 1, reports.get(0), ETX), new byte[0], ackAndFrame2);
        // Frame 1 of package 1000 is waiting before any send, and it ends with ETB, so a further
        // frame must follow.
        line.input = ByteBuffer.wrap(frame(1000, 1, "Pay ".getBytes(StandardCharsets.UTF_8), ETB));
        EcrProtocolHost mid = new EcrProtocolHost(line, report -> "Card ready".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals("Pay 12.50".getBytes(StandardCharsets.UTF_8), mid.recv());
        // The third send must be frame 1 of package 3 carrying the reporter's return value; the
        // fourth and last comes after frame 2 arrives.
        assertArrayEquals(frame(3, 1, "Card ready".getBytes(StandardCharsets.UTF_8), ETX), line.sent.get(2));
        assertEquals(4, line.sent.size());
    }

    @Test
    public void cancelIsAcknowledgedAndDropsTheResponse() throws Exception {
        EcrProtocolHost host = new EcrProtocolHost(new StandInTerminal(256, 4, null), null);
        host.send(REQUEST);
        host.cancel();
        // After the acknowledged cancel, recv must fail with -104 instead of returning the echoed
        // request.
        assertEquals(-104, codeOf(host::recv));
    }

    // Job 5: the debug level.

    @Test
    public void eachDebugLevelWritesOnlyItsOwnLinesAndNoneWritesNone() {
        DebugLog.DebugLevel[] levels = {DebugLog.DebugLevel.DEBUG_LEVEL_D, DebugLog.DebugLevel.DEBUG_LEVEL_W,
                DebugLog.DebugLevel.DEBUG_LEVEL_E, DebugLog.DebugLevel.DEBUG_LEVEL_NONE};
        // The expected Log priority for each level, in the same order; -1 is never compared,
        // because NONE must leave the list empty.
        int[] priorities = {Log.DEBUG, Log.WARN, Log.ERROR, -1};
        for (int i = 0; i < levels.length; i++) {
            DebugLog.setDebugLevel(levels[i]);
            ShadowLog.clear();
            // A cancel on a silent line writes debug, warning and error lines.
            codeOf(() -> new EcrProtocolHost(new ScriptedLine(), null).cancel());
            List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("EcrProtocolHost");
            assertEquals(levels[i] == DebugLog.DebugLevel.DEBUG_LEVEL_NONE, lines.isEmpty());
            for (ShadowLog.LogItem line : lines) {
                assertEquals(priorities[i], line.type);
            }
        }
    }

    // Send.

    @Test
    public void sendResendsAFrameOnNakAndGivesUpAfterThreeMissingConfirms() throws Exception {
        // Frame size 256 puts all 18 bytes in one frame, so the sends are the sync, frame 1, and
        // frame 1 again after the NAK, accepted on the ACK.
        ScriptedLine line = new ScriptedLine(syncReply(256, 256), confirm(1, NAK), confirm(1, ACK));
        new EcrProtocolHost(line, null).send(REQUEST);
        assertEquals(3, line.sent.size());
        assertArrayEquals(line.sent.get(1), line.sent.get(2));

        // Nothing arrives after the sync reply: frame 1 goes out three times without a confirm,
        // four sends with the sync, then -102.
        ScriptedLine silent = new ScriptedLine(syncReply(256, 16));
        assertEquals(-102, codeOf(() -> new EcrProtocolHost(silent, null).send(REQUEST)));
        assertEquals(4, silent.sent.size());
    }

    @Test
    public void confirmForAnotherFrameResyncsAndResendsTheWholePackage() throws Exception {
        // Frame 2 is answered with a confirm for frame 5, so the host syncs again and resends both
        // frames from frame 1, each ACKed this time.
        ScriptedLine line = new ScriptedLine(syncReply(256, 16), confirm(1, ACK), confirm(5, ACK),
                syncReply(256, 16), confirm(1, ACK), confirm(2, ACK));
        new EcrProtocolHost(line, null).send(REQUEST);
        assertEquals(6, line.sent.size());
        assertArrayEquals(SYNC, line.sent.get(3));
        assertArrayEquals(line.sent.get(1), line.sent.get(4));
        assertArrayEquals(line.sent.get(2), line.sent.get(5));
    }

    @Test
    public void sendRefusesDataOverThePackageSizeAndAMissingLine() {
        // Package size 17 is one byte short of the 18-byte request, giving -103; a null line gives
        // -100.
        ScriptedLine line = new ScriptedLine(syncReply(REQUEST.length - 1, 16));
        assertEquals(-103, codeOf(() -> new EcrProtocolHost(line, null).send(REQUEST)));
        assertEquals(-100, codeOf(() -> new EcrProtocolHost(null, null).send(REQUEST)));
    }

    @Test
    public void threeFailedSyncsGiveMinus108() {
        ScriptedLine line = new ScriptedLine();
        // Three syncs go unanswered, the last checked byte for byte, then -108.
        assertEquals(-108, codeOf(() -> new EcrProtocolHost(line, null).send(REQUEST)));
        assertEquals(3, line.sent.size());
        assertArrayEquals(SYNC, line.sent.get(2));
    }

    // Receive.

    @Test
    public void frameWithABadLrcIsNakedAndItsResendTaken() throws Exception {
        byte[] good = frame(1000, 1, REQUEST, ETX);
        byte[] bad = good.clone();
        // The byte before the end byte is the XOR check byte, so flipping bits in it fails the
        // check while the body stays intact.
        bad[bad.length - 2] ^= 0x55;
        ScriptedLine line = new ScriptedLine(good);
        line.input = ByteBuffer.wrap(bad);
        // The bad frame is read first and NAKed with its number; the NAK releases the good copy,
        // which is ACKed and returned.
        assertArrayEquals(REQUEST, new EcrProtocolHost(line, null).recv());
        assertArrayEquals(confirm(1, NAK), line.sent.get(0));
        assertArrayEquals(confirm(1, ACK), line.sent.get(1));
    }

    @Test
    public void repeatOfThePreviousFrameIsAckedWithItsOwnNumberAndDropped() throws Exception {
        byte[] first = frame(1000, 1, "Pay ".getBytes(StandardCharsets.UTF_8), ETB);
        ScriptedLine line = new ScriptedLine(first, frame(1000, 2, "12.50".getBytes(StandardCharsets.UTF_8), ETX));
        line.input = ByteBuffer.wrap(first);
        // The ACK of frame 1 releases that frame again; it is ACKed with number 1 but not
        // appended, or the result would read "Pay Pay 12.50".
        assertArrayEquals("Pay 12.50".getBytes(StandardCharsets.UTF_8), new EcrProtocolHost(line, null).recv());
        assertEquals(3, line.sent.size());
        assertArrayEquals(confirm(1, ACK), line.sent.get(0));
        assertArrayEquals(confirm(1, ACK), line.sent.get(1));
        assertArrayEquals(confirm(2, ACK), line.sent.get(2));
    }

    @Test
    public void frameOfAnotherPackageResyncsAndEndsTheReceive() {
        ScriptedLine line = new ScriptedLine(syncReply(256, 16));
        // A frame of package 1001 arrives first; the host answers it only with a sync, not a
        // confirm, and recv ends with -107.
        line.input = ByteBuffer.wrap(frame(1001, 1, REQUEST, ETX));
        assertEquals(-107, codeOf(new EcrProtocolHost(line, null)::recv));
        assertEquals(1, line.sent.size());
        assertArrayEquals(SYNC, line.sent.get(0));
    }

    // Cancel.

    @Test
    public void noAckToThreeCancelFramesGivesMinus108() {
        ScriptedLine line = new ScriptedLine();
        // Cancel frames go out three times with no ACK arriving, then -108, the same code as three
        // failed syncs.
        assertEquals(-108, codeOf(() -> new EcrProtocolHost(line, null).cancel()));
        assertEquals(3, line.sent.size());
        assertArrayEquals(CANCEL, line.sent.get(2));
    }
}
