/*
 * Remote logging: reads the device log by running logcat and sends each line, UTF-8 encoded, as
 * one UDP datagram to the destination given in the "logDestination" extra. The destination is
 * host:port, optionally with a scheme, user part or path (udp://host:port/dir, user@host:port);
 * without a port, the syslog port 514 is used. A new start replaces the previous reader; an empty
 * destination stops the service. onDestroy ends logcat and closes the socket.
 */
package com.mirerio.touchoneframework.log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class LogcatUdpService extends Service {

  private static final String TAG = "LogcatUdpService";
  private static final int DEFAULT_PORT = 514;

  private Process logcat;
  private DatagramSocket socket;
  private Thread reader;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String destination = intent == null ? null : intent.getStringExtra("logDestination");
    stopForwarding();
    if (TextUtils.isEmpty(destination)) {
      Log.d(TAG, "no log destination");
      stopSelf();
      return START_NOT_STICKY;
    }
    URI uri = URI.create(destination.contains("://") ? destination : "udp://" + destination);
    final String host = uri.getHost();
    final int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
    reader = new Thread(() -> forward(host, port), TAG);
    reader.start();
    return START_REDELIVER_INTENT;
  }

  private void forward(String host, int port) {
    try {
      InetAddress address = InetAddress.getByName(host);
      DatagramSocket out;
      Process process;
      synchronized (this) {
        if (reader != Thread.currentThread()) {
          return; // stopped before it began
        }
        out = socket = new DatagramSocket();
        process = logcat = new ProcessBuilder("logcat", "-v", "time").redirectErrorStream(true).start();
      }
      BufferedReader lines = new BufferedReader(
          new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
      String line;
      while ((line = lines.readLine()) != null) {
        byte[] data = line.getBytes(StandardCharsets.UTF_8);
        out.send(new DatagramPacket(data, data.length, address, port));
      }
    } catch (Exception e) {
      Log.d(TAG, "log forwarding ended: " + e);
    }
  }

  private synchronized void stopForwarding() {
    if (logcat != null) {
      logcat.destroy();
      logcat = null;
    }
    if (socket != null) {
      socket.close();
      socket = null;
    }
    if (reader != null) {
      reader.interrupt();
      reader = null;
    }
  }

  @Override
  public void onDestroy() {
    stopForwarding();
    super.onDestroy();
  }
}
