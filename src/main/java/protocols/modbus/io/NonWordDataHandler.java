/*
 * Declares preparing data by reference and count, reading it from input, returning it and
 * committing the update.
 */
package protocols.modbus.io;

import java.io.DataInput;

public interface NonWordDataHandler {

    void prepareData(int ref, int count);

    byte[] getData();

    int getWordCount();

    void readData(DataInput input, int op, int count);

    int commitUpdate();
}
