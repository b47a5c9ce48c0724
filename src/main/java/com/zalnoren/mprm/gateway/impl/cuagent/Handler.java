/*
 * Dispatches client control-unit messages that arrive from the server, and matches server replies
 * to requests this agent sent. processMessage reads a correlator and a one-byte type from each
 * message. Reply codes go to the Response registered under that correlator. Request codes run a
 * sync, a config change or an action, then report back through the agent's event listener using
 * the request code plus one. flushMessageSync is the sending side: it registers a Response,
 * flushes the packet and blocks until responseReceived or connectionClosed wakes it. The listeners
 * table is shared between those threads and is emptied when the connection closes.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.mbs.services.cu.async.ResultCallback;
import org.mbs.services.cu.async.spi.ResultCallbackFactory;

/**
 * Reads data coming from the server and handles the different type of messages.
 * 
 */
public class Handler extends CUProtocol implements MessageHandler, CloseListener, ResultCallbackFactory {

   /**
    * Logging category passed with every debug, warn and error call; the detailed level-4 debug
    * output is only built when isDebugOn reports it enabled for this category.
    */
   public static final String CAT = "CUAGENT.HANDLER";

   private final Agent agent;

   /**
    * Creates a message handler for the given agent.
    * 
    * @param agent the agent.
    */
   Handler(Agent agent) {
      this.agent = agent;
   }

   /**
    * Overrides the method in the MessageHandler interface.
    * 
    * @param connection the connection.
    * @param reqMsg the message.
    * @param packet the packet.
    */
   public void processMessage(final Connection connection, Message reqMsg,
         Packet packet) {
      try {
         // Any other message type throws here and ends up in the outer catch, where it is only
         // logged.
         if (!"mprm.ccu.msg".equals(reqMsg.getType()))
            throw new IllegalArgumentException(
                  "Unsupported message type! Unexpected!");

         // The raw input is wrapped by the agent's traffic monitor, and every following read goes
         // through that wrapper.
         DataInputStream dis = agent.getTrafficMonitor().monitor(
               reqMsg.getInput());

         // Every message starts with the correlator string followed by a single type byte; the
         // correlator ties a reply to the waiting request or a request to the result sent back.
         final String correlator = StringStreamer.readString(dis);
         int type = dis.read();
         if (agent.isDebugOn(CAT, 4))
            agent.debug(CAT, "[PROCESS_MSG] Message received. Correlator: "
                  + correlator + ", type: " + type);
         switch (type) {
            case SYNC_STATE_RESP :
               if (agent.isDebugOn(CAT, 4))
                  agent
                        .debug(CAT, "[SYNC_STATE_RESP] Received. Correlator: "
                              + correlator);
               // All the reply cases pass the rest of the stream to the Response waiting under
               // this correlator, which reads it on this thread.
               responseReceived(correlator, (byte) type, dis);
               break;
            case SYNC_MTP_IDS_RESP :
               if (agent.isDebugOn(CAT, 4))
                  agent
                        .debug(CAT,
                              "[SYNC_MTP_IDS_RESP] Received. Correlator: "
                                    + correlator);
               responseReceived(correlator, (byte) type, dis);
               break;
            case SYNC_MTP_INFO_RESP :
               if (agent.isDebugOn(CAT, 4))
                  agent.debug(CAT,
                        "[SYNC_MTP_INFO_RESP] Received. Correlator: "
                              + correlator);
               responseReceived(correlator, (byte) type, dis);
               break;
            case SYNC_SET_ID_RESP :
               if (agent.isDebugOn(CAT, 4))
                  agent.debug(CAT, "[SYNC_SET_ID_RESP] Received. Correlator: "
                        + correlator);
               responseReceived(correlator, (byte) type, dis);
               break;
            case EVENT_RESP :
               if (agent.isDebugOn(CAT, 4))
                  agent.debug(CAT, "[EVENT_RESP] Received. Correlator: "
                        + correlator);
               responseReceived(correlator, (byte) type, dis);
               break;
            case EVENT_CUSTOM_SERIALIZER_RESP :
               if (agent.isDebugOn(CAT, 4))
                  agent.debug(CAT,
                        "[EVENT_CUSTOM_SERIALIZER_RESP] Received. Correlator: "
                              + correlator);
               responseReceived(correlator, (byte) type, dis);
               break;
            case SYNC_REQ : {
               agent.debug(CAT, "[SYNC_REQ] Received.");
               // The sync runs on the agent's thread pool, so this method returns at once. Result
               // SYNC_RESP is reported whether the sync succeeds or fails, with the exception
               // attached on failure.
               agent.getTP().execute(new Runnable() {
                  public void run() {
                     try {
                        new Synchronizer(agent).sync(connection);
                        agent.getEventListener().result(
                              SYNC_RESP, correlator, null, null);
                     } catch (Exception e) {
                        agent.error(CAT, "[SYNC_REQ] Error on requested sync launch.", e);
                        agent.getEventListener().result(
                           SYNC_RESP, correlator, null, e);
                     }
                  }
               }, "CU Agent - Requested Sync");
               agent.debug(CAT, "[SYNC_REQ] Launched.");
            }
                  break;
            case SYNC_TYPE_REQ : {
               try {
                  String cuType = StringStreamer.readString(dis);
                  if (agent.isDebugOn(CAT, 4))
                     agent.debug(CAT, "[SYNC_TYPE_REQ] Received: cuType: " + cuType);
                  // Unlike SYNC_REQ, this type sync runs on the message thread. Its result
                  // SYNC_TYPE_RESP is sent even when reading cuType or syncing fails.
                  new Synchronizer(agent).syncType(cuType, connection);
                  agent.getEventListener().result(
                        SYNC_TYPE_RESP, correlator, null, null);
                  agent.debug(CAT, "[SYNC_TYPE_RESP] Launched.");
               } catch (Exception e) {
                  agent.getEventListener().result(
                        SYNC_TYPE_RESP, correlator, null, e);
                  agent.error(CAT, "[SYNC_TYPE_RESP] Launched.", e);
               }
               // Pushes the queued result out without waiting; the same call follows SYNC_CU_REQ
               // and SET_CONFIG_REQ.
               agent.getEventSender().flushAsync();
            }
               break;
            case SYNC_CU_REQ : {
               try {
                  String cuType = StringStreamer.readString(dis);
                  String cuId = StringStreamer.readString(dis);
                  if (agent.isDebugOn(CAT, 4))
                     agent.debug(CAT, "[SYNC_TYPE_REQ] Received: cu: " + cuType + "/" + cuId);
                  // Same pattern as SYNC_TYPE_REQ, for a single control unit identified by type
                  // and id, answered with SYNC_CU_RESP.
                  new Synchronizer(agent).syncCU(cuType, cuId, connection);
                  agent.getEventListener().result(
                        SYNC_CU_RESP, correlator, null, null);
                  agent.debug(CAT, "[SYNC_CU_RESP] Launched.");
               } catch (Exception e) {
                  agent.getEventListener().result(
                        SYNC_CU_RESP, correlator, null, e);
                  agent.error(CAT, "[SYNC_TYPE_RESP] Launched.", e);
               }
               agent.getEventSender().flushAsync();
            }
               break;
            case INVOKE_REQ : {
               // These reads sit before the inner try. If one fails, the exception reaches the
               // outer catch and is only logged, and no result INVOKE_RESP is produced.
               String cuType = StringStreamer.readString(dis);
               String cuId = StringStreamer.readString(dis);
               String actionId = StringStreamer.readString(dis);
               Object args = ObjectStreamer.readValue(dis);
               if (agent.isDebugOn(CAT, 4))
                  agent.debug(CAT, "[INVOKE_REQ] Received: " + cuType + ":" + cuId + "->" + actionId + "(" + args + ")");
               ResultCallback rc = new ResultCallbackImpl(correlator);
               try {
                 // The action id chooses the operation. A "$create." prefix creates a unit and
                 // passes the action id rather than cuId. A "$destroy" prefix destroys cuId.
                 // Anything else is an action, or a search when cuId is null.
                 if (actionId.startsWith("$create.")) {
                    agent.getCUAdmin().createControlUnit(cuType, actionId, args, rc);
                 } else if (actionId.startsWith("$destroy")) {
                    agent.getCUAdmin().destroyControlUnit(cuType, cuId, rc);
                 } else {
                    if (cuId == null) {
                       // A null cuId means a search, answered synchronously through the callback.
                       // Every other branch hands rc to the admin service, which completes it
                       // later.
                       Object result = agent.getCUAdmin().findControlUnits(cuType, actionId, args);
                       rc.setResult(result);
                       return;
                    } else {
                       agent.getCUAdmin().invokeAction(cuType, cuId, actionId, args, rc);
                    }
                 }
               } catch (Exception e) {
                  // Failures thrown while starting the operation are reported as an error result
                  // INVOKE_RESP through the same callback.
                  rc.setError(e);
               }
            }
               break;
            case SET_CONFIG_REQ: {
               try {
                  final com.zalnoren.mprm.data.clientcu.Config config = new com.zalnoren.mprm.data.clientcu.Config();
                  config.readObject(dis);
                  if (agent.isDebugOn(CAT, 4))
                     agent.debug(CAT, "[SET_CONFIG_REQ] Received: " + config);
                  // The received wire config is wrapped into the agent's own Config. When
                  // setConfig returns true, the storage's record of sent control-unit state is
                  // cleared.
                  if (agent.setConfig(new Config(config, agent.getBC()), config))
                     agent.getStorage().cleanSentCUState();
                  agent.getEventListener().result(SET_CONFIG_RESP, correlator, null, null);
                  agent.debug(CAT, "[SET_CONFIG_REQ] Launched.");
               } catch (Exception e) {
                  agent.getEventListener().result(SET_CONFIG_RESP, correlator, null, e);
                  agent.error(CAT, "[SET_CONFIG_REQ] Launch error.", e);
               }
               agent.getEventSender().flushAsync();
            }
               break;
            // read() also returns -1 at end of stream, so a message that ends right after the
            // correlator lands here as well.
            case -1 :
               agent
                     .error(CAT,
                           "Received -1 (error on the other side(?))!");
               break;
            default :
               // Caught by the outer catch below and logged; nothing is sent back for an unknown
               // type.
               throw new IOException("Unsupported message type: " + type + "!");
         }
      } catch (Exception e) {
         agent.error(CAT, e);
      }
   }

   public void openChannel(Connection connection, Channel channel) {
      //ignore
   }

   /**
    * Notifies all pending response listeners that the connection was closed
    * and forwards the event to the agent.
    * 
    * @param connection the connection.
    * @param reason the close reason.
    */
   public void connectionClosed(Connection connection, int reason) {
      // Locking the table keeps iteration and clear consistent with concurrent addListener and
      // responseReceived calls. A listener that throws is logged and the loop continues, so every
      // waiter still wakes.
      synchronized (listeners) {
         Iterator i = listeners.values().iterator();
         while (i.hasNext()) {
            try {
               Response response = (Response) i.next();
               response.connectionClosed();
            } catch (Exception e) {
               agent.error(CAT, e);
            }
         }
         listeners.clear();
      }
      // Forwarded after the lock is released, and only once all waiting senders have been failed.
      agent.connectionClosed(connection, reason);
   }

   /**
    * Reports the result of an invoke request back to the server.
    * 
    */
   private final class ResultCallbackImpl implements ResultCallback {
      
      private final String correlator;
      
      private ResultCallbackImpl(String correlator) {
         this.correlator = correlator;
      }

      public void setResult(Object result) {
         agent.getEventListener().result(INVOKE_RESP, correlator, result, null);
         if (agent.isDebugOn(CAT, 4))
            agent.debug(CAT, "Launched. Result: " + result);
      }

      public void setError(Exception error) {
         agent.getEventListener().result(INVOKE_RESP, correlator, null, error);
         agent.error(CAT, "[INVOKE_RESP] Launch error.", error);         
      }

      /**
       * The correlator doubles as the callback's identifier.
       */
      public String getId() {
         return correlator;
      }
   }

   /**
    * Implements ResultCallbackFactory.
    * 
    * @param correlator the correlator.
    * @return a newly created ResultCallbackImpl, based on the current correlator.
    */
   public ResultCallback getResultCallback(String correlator) {
      // Lets other code build an invoke-result callback for a correlator without going through
      // processMessage.
      return new ResultCallbackImpl(correlator);
   }

   /**
    * Flushes the packet and waits for the response with the given correlator.
    * 
    * @param correlator the correlator.
    * @param packet the packet to flush.
    * @return the response listener
    * @throws IOException on timeout or if the response carries an error
    */
   Response flushMessageSync(String correlator, Packet packet)
         throws IOException {
      // The listener must be registered before flushing. Otherwise a fast reply would find no
      // entry in responseReceived, be dropped with a warning, and this call would time out.
      Response listener = new Response();
      addListener(correlator, listener);
      if (agent.isDebugOn(CAT, 4))
         agent.debug(CAT, "  correlator: " + correlator);
      try {
         packet.flushMessages();
         listener.waitFor();
      } finally {
         // a reply already took the entry; after a timeout or a failed flush it goes here
         listeners.remove(correlator);
      }
      // An error string set by the reply, by a read failure or by connectionClosed becomes an
      // IOException. A timeout already threw inside waitFor.
      if (listener.getError() != null) {
         throw new IOException(listener.getError());
      }
      return listener;
   }

   /**
    * Keyed by correlator, with at most one Response per key. A second addListener with the same
    * correlator replaces the first, which then ends only by timeout or connection close.
    */
   private final Map listeners = new Hashtable();

   /**
    * Adds listeners on a specified correlator.
    * 
    * @param correlator the correlator.
    * @param listener the listener.
    */
   void addListener(String correlator, Response listener) {
      listeners.put(correlator, listener);
   }

   /**
    * Notifies if the servers returns response from a connection.
    * 
    * @param correlator the correlator.
    * @param type the type.
    * @param input the input stream.
    */
   private void responseReceived(String correlator, byte type,
         DataInputStream input) {
      // Removing the entry means each correlator is answered once; a later reply with the same
      // correlator only produces the warning.
      Response listener = (Response) listeners.remove(correlator);
      if (listener == null)
         agent
               .warn(
                     CAT,
                     "Received event reponse without listener! Correlator: "
                           + correlator + "!");
      else
         listener.response(type, input);
   }

   /**
    * Holds a response received for a correlator.
    * 
    */
   public class Response {

      /**
       * -1 marks "no reply yet". Replies set the odd code from processMessage, and
       * connectionClosed resets it to -1 but sets error, which also ends waitFor.
       */
      private byte type = -1;
      private String error;
      private byte[] rest;

      int getType() {
         return type;
      }

      synchronized void connectionClosed() {
         this.error = "Connection closed!";
         this.type = -1;
         notifyAll();
      }

      String getError() {
         return error;
      }

      /**
       * Builds a new stream over the saved bytes on each call, so the reply body can be read more
       * than once.
       */
      DataInputStream getInput() {
         return new DataInputStream(new ByteArrayInputStream(rest));
      }

      /**
       * Wait limit in milliseconds, read from a system property when each Response is created and
       * defaulting to 60000.
       */
      private final long timeout = Long.parseLong(System.getProperty("mprm.ccu.eventSenderTimeout", "60000"));

      synchronized void waitFor() throws IOException {
         final long timeoutTime = System.currentTimeMillis() + timeout;
         while (type == -1 && error == null) {
            // The 5 ms margin stops the loop from breaking early at the deadline. With a 60000 ms
            // timeout and 59990 ms elapsed, wait is 15. Interrupts are ignored, and the loop
            // recomputes the remaining time.
            long wait = timeoutTime - System.currentTimeMillis() + 5;
            if (wait <= 0)
               break;
            try {
               wait(wait);
            } catch (InterruptedException e) {
               //ignore
            }
         }
         // Reached only when the deadline passed with neither a reply nor an error.
         if (type == -1 && error == null)
            throw new IOException("Timeout!");
      }

      /**
       * Reads the response data and wakes up the waiting threads.
       * 
       * @param type the type.
       * @param in the input stream.
       */
      private synchronized void response(byte type, DataInputStream in) {
         try {
            // The error string comes first in every reply body; flushMessageSync treats a non-null
            // value as failure.
            error = StringStreamer.readString(in);
            // One byte is read ahead to tell an empty body from a non-empty one. If it exists, it
            // is written back first so rest holds the full remainder.
            int next = in.read();
            if (next == -1)
               rest = new byte[0];
            else {
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               baos.write(next);
               byte[] buff = new byte[128];
               int read;
               while ((read = in.read(buff)) != -1)
                  baos.write(buff, 0, read);
               rest = baos.toByteArray();
            }
         } catch (IOException e) {
            agent.error(CAT, e);
            // A read failure is turned into an error, so the waiting sender fails instead of
            // hanging until timeout.
            error = "Can't read! " + e.toString();
         }
         // Type is set and waiters are woken even after a read error, because waitFor stops on
         // either field.
         this.type = type;
         notifyAll();
      }
   }
}
