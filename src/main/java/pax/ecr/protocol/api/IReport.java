package pax.ecr.protocol.api;

/**
 * Handles a report that the terminal sends during a receive.
 */
public interface IReport {

    /**
     * @param report the body of the report frame
     * @return the body of the report response frame sent back to the terminal
     */
    byte[] handleReport(byte[] report);
}
