// Stand-in for the outside servers at http://localhost:8765/: a podcast feed, a remote audio file and a SHOUTcast-v1 live stream with its /7.html.
package com.teldeto.bharatanenenumoviesong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves /feed.xml, /episodes/*.wav, /music/track.wav, /stream and /7.html from the files in
 * stubs/server, relative to the working directory.
 */
public class StandInServer {

  public static final int PORT = 8765;

  private static final int MAX_LISTENERS = 32;

  private static StandInServer shared;

  private final File dir = new File("stubs/server");
  private final HttpServer server;
  /** WAV header claiming an endless data chunk, then the PCM that the stream repeats. */
  private final byte[] streamHeader;
  private final byte[] streamData;
  private final int byteRate;
  private final int blockAlign;

  private int currentListeners;
  private int peakListeners;
  private final Set<String> listenerAddresses = new HashSet<String>();
  private volatile String songTitle = "Stand-in Radio - Now Playing";
  private volatile File feed;

  private StandInServer() throws IOException {
    feed = new File(dir, "feed.xml");
    final byte[] wav = Files.readAllBytes(new File(dir, "stream.wav").toPath());
    final ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    byte[] fmt = null;
    byte[] data = null;
    int pos = 12;
    while (pos + 8 <= wav.length) {
      final String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
      final int size = buffer.getInt(pos + 4);
      if ("fmt ".equals(id)) {
        fmt = Arrays.copyOfRange(wav, pos + 8, pos + 8 + size);
      }
      else if ("data".equals(id)) {
        data = Arrays.copyOfRange(wav, pos + 8, Math.min(wav.length, pos + 8 + size));
      }
      pos += 8 + size + (size & 1);
    }
    if (fmt == null || data == null) {
      throw new IOException("stream.wav has no fmt or data chunk");
    }
    final ByteBuffer format = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
    byteRate = format.getInt(8);
    blockAlign = format.getShort(12);
    streamData = data;
    final int dataSize = 0x7FFFF000;
    final ByteBuffer header = ByteBuffer.allocate(20 + fmt.length + 8).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize + 20 + fmt.length);
    header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
    header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(fmt.length).put(fmt);
    header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
    streamHeader = header.array();

    server = HttpServer.create(new InetSocketAddress(PORT), 0);
    server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
      @Override
      public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable, "StandInServer");
        thread.setDaemon(true);
        return thread;
      }
    }));
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(final HttpExchange exchange) throws IOException {
        try {
          route(exchange);
        } finally {
          exchange.close();
        }
      }
    });
  }

  /** Starts the server once per JVM, on daemon threads. */
  public static synchronized StandInServer shared() {
    if (shared == null) {
      final StandInServer standIn;
      try {
        standIn = new StandInServer();
      } catch (final IOException e) {
        throw new UncheckedIOException(e);
      }
      // The dispatcher thread inherits daemon status from the thread that starts it.
      final Thread starter = new Thread(new Runnable() {
        @Override
        public void run() {
          standIn.server.start();
        }
      });
      starter.setDaemon(true);
      starter.start();
      try {
        starter.join();
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      shared = standIn;
    }
    return shared;
  }

  public static void main(final String[] args) throws IOException {
    new StandInServer().server.start();
    System.out.println("Stand-in server on http://localhost:" + PORT + "/");
  }

  public void setSongTitle(final String songTitle) {
    this.songTitle = songTitle;
  }

  /** Serves /feed.xml from file (404 if it does not exist), or from stubs/server if null. */
  public void setFeed(final File file) {
    this.feed = (file != null) ? file : new File(dir, "feed.xml");
  }

  private void route(final HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    if ("/feed.xml".equals(path) && feed.isFile()) {
      sendFile(exchange, feed, "application/rss+xml");
    }
    else if ("/music/track.wav".equals(path)) {
      sendFile(exchange, new File(dir, "music/track.wav"), "audio/wav");
    }
    else if (path.startsWith("/episodes/") && path.indexOf('/', 10) < 0 &&
        new File(dir, path.substring(1)).isFile()) {
      sendFile(exchange, new File(dir, path.substring(1)), "audio/wav");
    }
    else if ("/stream".equals(path)) {
      stream(exchange);
    }
    else if ("/7.html".equals(path)) {
      final byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
      send(exchange, body, "text/html");
    }
    else {
      exchange.sendResponseHeaders(404, -1);
    }
  }

  /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
  private synchronized String statusLine() {
    // STREAMSTATUS is fixed at 1, so the line always claims a live source, whereas a SHOUTcast
    // server reports 0 when no source is connected. The bitrate comes from the WAV byte rate in
    // kbps: for example, 176400 B/s gives 176400 * 8 / 1000 = 1411.
    return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," +
      listenerAddresses.size() + "," + (byteRate * 8 / 1000) + "," + songTitle;
  }

  private void sendFile(final HttpExchange exchange, final File file, final String type) throws IOException {
    send(exchange, Files.readAllBytes(file.toPath()), type);
  }

  private void send(final HttpExchange exchange, final byte[] body, final String type) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    final OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /** Sends the WAV header, then the PCM in a loop at its own rate until the client goes away. */
  private void stream(final HttpExchange exchange) throws IOException {
    synchronized (this) {
      currentListeners++;
      peakListeners = Math.max(peakListeners, currentListeners);
      listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      // The reply is a plain HTTP 200 with audio/wav, without the ICY status line, icy- headers or
      // in-stream title metadata a SHOUTcast v1 server sends, so a client learns the title only
      // from /7.html.
      exchange.sendResponseHeaders(200, 0);
      final OutputStream out = exchange.getResponseBody();
      out.write(streamHeader);
      final int chunk = Math.max(blockAlign, byteRate / 10 / blockAlign * blockAlign);
      int pos = 0;
      while (true) {
        final int count = Math.min(chunk, streamData.length - pos);
        out.write(streamData, pos, count);
        out.flush();
        pos = (pos + count) % streamData.length;
        Thread.sleep(1000L * count / byteRate);
      }
    } catch (final IOException e) {
      // The client closed the connection.
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      synchronized (this) {
        currentListeners--;
      }
    }
  }
}
