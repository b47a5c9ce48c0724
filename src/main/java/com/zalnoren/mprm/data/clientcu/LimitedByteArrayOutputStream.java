/*
 * Forwards bytes to a ByteArrayOutputStream up to a byte cap, read once from the
 * mprm.ccu.errorStackMaxBytes system property, then appends " ..." and drops the rest. Both write
 * methods share count and keep it no higher than the cap. The marker is written only at the moment
 * count reaches the cap, and its bytes are not counted.
 */
package com.zalnoren.mprm.data.clientcu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Limits the number of bytes written to the wrapped <code>ByteArrayOutputStream</code>.
 * <p>
 * Once the number of bytes written to the stream reach the predefined limit 
 * all the invocations for writing will have no effect and silently ignored.
 */
public class LimitedByteArrayOutputStream extends OutputStream {

	/**
	 * Defines the maximum number of bytes that may be written to the output stream.
	 * If negative, then the output stream is not limited.
	 */
	public static final int ERROR_STACK_BYTES_LIMIT = Integer.getInteger("mprm.ccu.errorStackMaxBytes", -1); //$NON-NLS-1$
	
	/**
	 * The underlying byte array output stream.
	 */
	private final ByteArrayOutputStream bOut;

	/**
	 * Defines how many bytes are already written to the stream.
	 */
	private int count;
	
	/**
	 * Constructs an instance of this limited stream wrapping the specified byte array output stream.
	 * 
	 * @param bOut the underlying byte array output stream.
	 */
	public LimitedByteArrayOutputStream(ByteArrayOutputStream bOut) {
		this.bOut = bOut;
	}

	/**
	 * @see OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		// A negative cap means no limit and no counting; the cap is also negative when the
		// property is missing or is not a number.
		if (ERROR_STACK_BYTES_LIMIT < 0) {
			bOut.write(b);
			return;
		}
		
		// With a cap of 0 this test is never true, so nothing is kept and no marker appears.
		if (count < ERROR_STACK_BYTES_LIMIT) {
			bOut.write(b);
			count++;
			
			// if appending the byte caused a reaching the limit
			if (count == ERROR_STACK_BYTES_LIMIT) {
				// append an ellipsis (dots) after the last char written
				bOut.write(" ...".getBytes()); //$NON-NLS-1$
			}
		}
		
		// otherwise discard the byte !
	}
	
	/**
	 * @see OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] bytes, int off, int len) throws IOException {
		if (ERROR_STACK_BYTES_LIMIT < 0) {
			bOut.write(bytes, off, len);
			return;
		}
		
		if (count < ERROR_STACK_BYTES_LIMIT) {
			// limit the bytes to write accordingly
			int toWrite = Math.min(len, ERROR_STACK_BYTES_LIMIT - count); 
			bOut.write(bytes, off, toWrite);
			count += toWrite;
			
			// if appending the range of bytes caused a reaching the limit
			if (count == ERROR_STACK_BYTES_LIMIT) {
				// append an ellipsis (dots) after the last char written
				bOut.write(" ...".getBytes()); //$NON-NLS-1$
			}
		}
		
		// discard the bytes
	}
	
	/**
	 * @see OutputStream#flush()
	 */
	public void flush() throws IOException {
		bOut.flush();
	}
	
	/**
	 * @see OutputStream#close()
	 */
	public void close() throws IOException {
		bOut.close();
	}
}
