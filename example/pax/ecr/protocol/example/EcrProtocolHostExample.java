/*
 * Runs one whole exchange against StandInTerminal, which is both the line and the terminal: send,
 * then recv, during which the reporter lambda answers the terminal's report, then cancel. Any
 * EcrProtocolException ends the run at whatever step threw it, and only its code is printed.
 */
package pax.ecr.protocol.example;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pax.ecr.protocol.api.DebugLog;
import pax.ecr.protocol.api.EcrProtocolHost;
import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.stubs.StandInTerminal;

/**
 * The library's caller: sends the text given with -Drequest to the stand-in terminal, answers its
 * report, receives the response and cancels. -Dlevel chooses the protocol log lines (a DebugLog
 * DebugLevel, ALL by default). Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class EcrProtocolHostExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // The property must name a DebugLevel constant exactly, as valueOf requires; any other
        // text throws IllegalArgumentException before anything is sent.
        DebugLog.setDebugLevel(DebugLog.DebugLevel.valueOf(System.getProperty("level", "DEBUG_LEVEL_ALL")));
        String request = System.getProperty("request", "Pay 12.50 EUR at table 4, please");
        // Frame size 16 makes the terminal return the 32-byte default request in two response
        // frames, and its report body is "Insert card".
        StandInTerminal terminal = new StandInTerminal(256, 16,
                "Insert card".getBytes(StandardCharsets.UTF_8));
        EcrProtocolHost host = new EcrProtocolHost(terminal, report -> {
            System.out.println("Report from the terminal: " + new String(report, StandardCharsets.UTF_8));
            return "Card ready".getBytes(StandardCharsets.UTF_8);
        });
        try {
            host.send(request.getBytes(StandardCharsets.UTF_8));
            byte[] response = host.recv();
            System.out.println("Response: " + new String(response, StandardCharsets.UTF_8));
            // The terminal keeps the body of the last report response it received, so this prints
            // what the lambda returned.
            System.out.println("Report response kept by the terminal: "
                    + new String(terminal.getReportResponse(), StandardCharsets.UTF_8));
            host.cancel();
            System.out.println("Cancel acknowledged");
        } catch (EcrProtocolException e) {
            System.out.println("EcrProtocolException, code " + e.getExceptionCode());
        }
    }
}
