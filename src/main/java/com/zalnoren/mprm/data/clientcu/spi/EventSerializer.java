package com.zalnoren.mprm.data.clientcu.spi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface provides methods for serialization of custom control unit
 * protocol events.
 */
public interface EventSerializer {
	
    /**
     * Returns the serializer ID.
     * 
     * @return this serializer ID
     */
    public String getId();
    
    /**
     * Writes event to the specified stream.
     * 
     * @param event the event to be serialized.
     * @param out the output stream to write to.
     * @throws IOException on errors writing to the stream.
     */
    public void write(CUEventInfo event, OutputStream out) throws IOException;
    
    /**
     * Reads event from the specified stream.
     * 
     * @param event the event to read.
     * @param in the input stream to read from.
     * @throws IOException on errors reading to the stream.
     */
    public void read(CUEventInfo event, InputStream in) throws IOException;
    
}
