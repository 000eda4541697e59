package pax.ecr.protocol.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.stubs.StandInTerminal;

@RunWith(RobolectricTestRunner.class)
public class EcrProtocolHostTest {

    private static final byte[] REQUEST = "Pay 12.50, table 4".getBytes(StandardCharsets.UTF_8);

    private static int codeOf(ThrowingRunnable call) {
        return assertThrows(EcrProtocolException.class, call).getExceptionCode();
    }

    // The jobs, through the stand-in terminal.

    @Test
    public void requestGoesOutInFramesAndTheEchoedResponseComesBackWhole() throws Exception {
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
    }

    @Test
    public void cancelIsAcknowledgedAndDropsTheResponse() throws Exception {
        EcrProtocolHost host = new EcrProtocolHost(new StandInTerminal(256, 4, null), null);
        host.send(REQUEST);
        host.cancel();
        assertEquals(-104, codeOf(host::recv));
    }
}
