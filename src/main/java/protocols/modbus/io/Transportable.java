/*
 * Declares objects that write themselves to and read themselves from binary data streams, and that
 * report their output length.
 */
package protocols.modbus.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Transportable {
    void writeTo(DataOutput output) throws IOException;

    void readFrom(DataInput input) throws IOException;

    int getOutputLength();
}
