/*
 * Stand-in for the management link: a Connection over a TCP socket. A packet collects messages
 * and sends them on flushMessages, each as a frame (type, length, body); a reader thread hands
 * every received message to the receiver on a thread of its own, and reports the close once.
 */
package standin;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Link implements Connection {
  /** Gets the messages of a link and its close. */
  public interface Receiver {
    void received(Link link, Message message);

    void closed(Link link);
  }

  private final Socket socket;
  private final DataOutputStream out;
  private final Receiver receiver;
  private volatile boolean closed;

  public Link(Socket socket, Receiver receiver) throws IOException {
    this.socket = socket;
    this.receiver = receiver;
    out = new DataOutputStream(socket.getOutputStream());
    DataInputStream in = new DataInputStream(socket.getInputStream());
    Thread reader = new Thread(() -> {
      try {
        while (true) {
          String type = in.readUTF();
          byte[] body = new byte[in.readInt()];
          in.readFully(body);
          MessageImpl m = new MessageImpl(type, body);
          new Thread(() -> receiver.received(this, m), "Link - message " + type).start();
        }
      } catch (IOException e) {
        close();
      }
    }, "Link - reader");
    reader.setDaemon(true);
    reader.start();
  }

  public void close() {
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
    }
    try {
      socket.close();
    } catch (IOException e) {
      // already gone
    }
    receiver.closed(this);
  }

  public boolean isClosed() {
    return closed;
  }

  public Packet createPacket(boolean channel) {
    return new PacketImpl();
  }

  /** Sends one message at once. */
  public void send(String type, byte[] body) throws IOException {
    if (closed) {
      throw new IOException("Connection closed!");
    }
    synchronized (out) {
      out.writeUTF(type);
      out.writeInt(body.length);
      out.write(body);
      out.flush();
    }
  }

  static class MessageImpl implements Message {
    private final String type;
    private final byte[] body;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final DataOutputStream dos = new DataOutputStream(output);

    MessageImpl(String type, byte[] body) {
      this.type = type;
      this.body = body;
    }

    public String getType() {
      return type;
    }

    public DataInputStream getInput() {
      return new DataInputStream(new ByteArrayInputStream(body));
    }

    public DataOutputStream getOutput() {
      return dos;
    }
  }

  private class PacketImpl implements Packet {
    private final List<MessageImpl> messages = new ArrayList<>();

    public Connection getConnection() {
      return Link.this;
    }

    public synchronized Message beginMessage(String type) {
      MessageImpl m = new MessageImpl(type, null);
      messages.add(m);
      return m;
    }

    public synchronized void flushMessages() throws IOException {
      try {
        for (MessageImpl m : messages) {
          send(m.type, m.output.toByteArray());
        }
      } finally {
        messages.clear();
      }
    }

    public synchronized void cancel() {
      messages.clear();
    }
  }
}
