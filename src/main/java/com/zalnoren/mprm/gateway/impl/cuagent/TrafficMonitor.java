/*
 * Counts bytes and wrapped streams for client CU traffic and exposes the counters as the "ccutm"
 * pluggable command group. While monitoring is on, monitor() wraps a data stream. Each successful
 * read or write on the wrapper adds to the shared in or out total under this object's lock and
 * then calls changed(), which prints a line when tracing is on and a total crosses a kilobyte
 * boundary. Commands switch monitoring and tracing and reset the byte totals. Switching affects
 * only streams wrapped afterwards, because streams already wrapped keep counting.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class TrafficMonitor implements PluggableCommands
{
	/**
	 * The initial state comes from either of two system properties; the flag is volatile because
	 * monitor() reads it without a lock while commands change it.
	 */
	private         volatile boolean       monitor = Boolean.getBoolean( "mprm.ccu.traffic.monitor")
	                                              || Boolean.getBoolean( "cuagent.traffic.monitor")
	                                              ;
	              /**
	               * Byte totals shared by all wrapped streams, updated and cleared under the lock
	               * on this object.
	               */
	              long                   in, 
	                                     out;
	/**
	 * Number of streams wrapped in each direction; reset() leaves these counts unchanged.
	 */
	private       int                    inPkt, 
	                                     outPkt;
	private final ServiceRegistration    sReg;

	/**
	 * The command service is registered only if monitoring is on at construction; otherwise no
	 * commands are offered and sReg stays null.
	 */
	TrafficMonitor( BundleContext bc) 
	{
		if( this.monitor ) {
			Dictionary props = new Hashtable();
			props.put( "description", this.getGroupHelpMessage());
			props.put( "group"      , this.getGroupName());
			this.sReg   = bc.registerService( PluggableCommands.class.getName(), this, props);
		} else {
			this.sReg   = null;
		}
	}
	
	/**
	 * Unregisters the command service if one was registered; streams already wrapped keep
	 * counting.
	 */
	void close()
	{
		if( this.sReg != null ) {
			this.sReg.unregister();
		}
	}

	/**
	 * Each call counts as one inbound packet; with monitoring off, the stream is returned
	 * unwrapped and nothing is counted.
	 */
	public DataInputStream monitor( final DataInputStream dis)
	{
		if( this.monitor ) {
			synchronized( this ) {
				this.inPkt++;
			}
			return new DataInputStream( new InputStream() {
				private int in;

				public int read() throws IOException {
					// The end-of-stream value -1 is not counted.
					int read = dis.read();
					if( read != -1 ) {
						synchronized( TrafficMonitor.this ) {
							TrafficMonitor.this.in++;
							this.in++;
							TrafficMonitor.this.changed();
						}
					}
					return read;
				}

				public int read(byte[] ba, int off, int len) throws IOException {
					// The count returned by the underlying read is added, so a read of 0 bytes
					// adds nothing.
					int read = dis.read( ba, off, len);
					if( read != -1 ) {
						synchronized( TrafficMonitor.this ) {
							TrafficMonitor.this.in += read;
							this.in += read;
							TrafficMonitor.this.changed();
						}
					}
					return read;
				}

				public void close() throws IOException {
					dis.close();
				}
			});
		}
		return dis;
	}

	public DataOutputStream monitor( final DataOutputStream dos)
	{
		if( this.monitor ) {
			synchronized( this ) {
				this.outPkt++;
			}
			return new DataOutputStream( new OutputStream() {
				private int out;

				public void write(int i) throws IOException {
					// The byte is counted only after the underlying write returns; a write that
					// throws is not counted.
					dos.write( i);
					synchronized( TrafficMonitor.this ) {
						TrafficMonitor.this.out++;
						this.out++;
						TrafficMonitor.this.changed();
					}
				}

				public void write(byte[] ba, int pos, int len) throws IOException {
					dos.write( ba, pos, len);
					synchronized( TrafficMonitor.this ) {
						// len is counted in full once the underlying write returns without
						// throwing.
						TrafficMonitor.this.out += len;
						this.out += len;
						TrafficMonitor.this.changed();
					}
				}

				public void flush() throws IOException {
					dos.flush();
				}

				public void close() throws IOException {
					dos.close();
				}
			});
		}
		return dos;
	}

	/**
	 * Only the byte totals are cleared; the kilobyte marks from the last trace line are kept, so
	 * with tracing on, the next change after a reset prints a line.
	 */
	public synchronized void reset() 
	{
		this.in  = 0;
		this.out = 0;
	}
	
	//
	// PluggableCommand implementation
	//

	private static final CommandInfo[]   CMD_INFOS = new CommandInfo[] {
		new CommandInfo( new String[] { "ls"      }, "Dumps traffic statistic"  , new String[] {}), 
		new CommandInfo( new String[] { "Up"      }, "Enableds statistic"        , new String[] {}), 
		new CommandInfo( new String[] { "Down", "d" }, "Enableds statistic"        , new String[] {}), 
		new CommandInfo( new String[] { "reset", "rs" }, "Resets statistic"         , new String[] {}), 
		new CommandInfo( new String[] { "traceUp", "trUp" }, "Trace statistics"        , new String[] {}), 
		new CommandInfo( new String[] { "traceDown", "trDown", "trDown" }, "Stop tracing statistics"        , new String[] {}), 
		};
	
	/**
	 * Tracing flag and the kilobyte totals at the last printed line, which changed() uses to print
	 * once per kilobyte boundary.
	 */
	private volatile boolean trace;
	private volatile int     inKB, outKB;

	public CommandInfo[] getCommandsInfo() 
	{
		return CMD_INFOS;
	}
	
	public String getGroupHelpMessage() 
	{
		return "Client CU traffic statistic";
	}
	
	public String getGroupName() 
	{
		return "ccutm";
	}
	
	/**
	 * Names are matched ignoring case, so "Up" and "up" both switch monitoring on, and "trD" is
	 * also accepted for stopping the trace.
	 */
	public void executeCommand( String cmdName, String[] arguments, PrintStream out) 
	{
		if( "ls".equalsIgnoreCase( cmdName) ) {
			if( this.monitor ) {
				out.println( "Traffic Monitoring: Up");
				out.println( "Stats data: in/out -> " + this.in  + "/" + this.out + "bytes");
				out.println( "Stats pkt: in/out -> "  + this.inPkt  + "/" + this.outPkt + "packages");
			} else {
				out.println( "Traffic Monitoring: Down");
			}
		} else if( "up".equalsIgnoreCase( cmdName) ) {
			this.monitor = true;
			out.println( "Traffic Monitoring: Up");
		} else if( "down".equalsIgnoreCase( cmdName) || "d".equalsIgnoreCase( cmdName) ) {
			this.monitor = false;
			out.println( "Traffic Monitoring: Down");
		} else if( "reset".equalsIgnoreCase( cmdName) || "rs".equalsIgnoreCase( cmdName) ) {
			this.reset();
			out.println( "Traffic Monitoring: Reset");
		} else if( "traceUp".equalsIgnoreCase( cmdName) || "trUp".equalsIgnoreCase( cmdName) ) {
			this.trace = true;
			out.println( "Traffic Monitoring: Start Tracing");
		} else if(    "traceDown".equalsIgnoreCase( cmdName) 
			       || "trDown"  .equalsIgnoreCase( cmdName)
			       || "trD"     .equalsIgnoreCase( cmdName)
			) {
			this.trace = false;
			out.println( "Traffic Monitoring: Stop Tracing");
		} else {
			out.println( "[ERROR] No such command: " + cmdName + "!");
		}
	}

	/**
	 * Runs under the lock from each counting wrapper. Example: in rising from 1000 to 1100 gives
	 * 1100 / 1024 = 1, which differs from inKB 0, so one line is printed and inKB becomes 1.
	 */
	final void changed()
	{
		if( this.trace ) {
			if( this.in / 1024 != this.inKB || this.out / 1024 != this.outKB ) {
				this.inKB  = (int)(this.in  / 1024);
				this.outKB = (int)(this.out / 1024);
				System.out.println( "Stats: in/out -> " + this.in + "/" + this.out);
			}
		}
	}
}
