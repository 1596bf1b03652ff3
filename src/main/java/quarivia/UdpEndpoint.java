/*
 * Wraps one UDP socket for a phone core: it binds, receives on its own thread, and sends, with a
 * mode number deciding what the socket carries (signaling, audio, video, RTCP, relay, tunnel
 * channels or LLCA data). bind or bindStrict opens the socket and starts run. run loops on
 * receive, unwraps any encryption or encoding, handles STUN answers and peer-to-peer path probes
 * itself, updates the reported NAT state, and hands remaining packets to the media listener,
 * signaling session, relay handler or tunnel. send, sendString and sendToPeer go through
 * sendDatagram, which may divert to the core's tunnel or apply p2p encryption, core encryption or
 * encoding before reusing one DatagramPacket. Public and local addresses, error and reachability
 * flags, and send and receive timestamps are shared with the core and read by sendStunRequest and
 * the keep-alive in run. shutdown sets stopped and closed and closes the socket, which ends the
 * receive loop.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Extends Thread so each endpoint owns one receive loop, started by bind or bindStrict after the
 * socket opens; the fields below are read and written both by that loop and by callers of the send
 * methods.
 */
public class UdpEndpoint extends Thread
{
  boolean active = false;
  public int localPort = 0;
  /**
   * Replaced rather than only reused: sendDatagram closes it and opens a new one on localPort when
   * a connected socket must send elsewhere, and run reads this field afresh on every pass.
   */
  public DatagramSocket socket = null;
  InetAddress bindAddress = null;
  /**
   * Listener for audio or video; sendDatagram replaces it with any non-null listener a caller
   * passes, and sendStunRequest and the p2p and dispatch steps of run read it.
   */
  SockListener media = null;
  SignalingSession signaling = null;
  /**
   * bound means a socket is open and run may receive; stopped ends the receive loop and stops bind
   * from retrying; closed is set only by shutdown and makes every send method return false.
   */
  boolean bound = false;
  boolean stopped = false;
  boolean closed = false;
  boolean flushPending = false;
  PhoneCore core = null;
  RelayHandler relay = null;
  SocketHelper socketHelper = null;
  /**
   * Port last requested from bind or bindStrict; the receive loop passes it back to bind when it
   * finds the endpoint unbound.
   */
  int basePort = 0;
  /**
   * Scratch output for encryption and encoding in sendDatagram; sendBufferLen is the size recorded
   * for it and is compared with length + 128 to decide when a new array is allocated.
   */
  byte[] sendBuffer = null;
  int sendBufferLen = 0;
  String connectAddress = "";
  int connectPort = 0;
  /**
   * connectOnInit connects the socket to connectAddress:connectPort in bind or bindStrict, and
   * connectOnSend connects it to the first send target instead; connectAttempted is never cleared,
   * so at most one connect is tried per endpoint object.
   */
  boolean connectOnInit = false;
  boolean connectOnSend = false;
  boolean connected = false;
  boolean connectAttempted = false;
  /**
   * Counts attempts to read the local IP from the socket; each probe site stops at
   * core.maxLocalAddrProbes or once the core already holds a local address of 3 or more
   * characters.
   */
  int localAddrProbes = 0;
  /**
   * Shared by all endpoints: bind takes this port when asked for port 0 or less and advances it by
   * 2, so consecutive automatic binds start at 19856, 19858 and 19860.
   */
  static int nextPort = 19856;
  /**
   * lastReceive is stamped just before each blocking receive and lastPacket when a non-empty
   * packet arrives; the keep-alive in run compares lastPacket with keepAliveInterval.
   */
  public long lastReceive = 0L;
  public long lastPacket = 0L;
  /**
   * Values for mode: run dispatches received packets by it, streamName labels logs by it, and in
   * tunnel mode sendDatagram routes every mode up to MODE_RELAY through the tunnel.
   */
  public static final int MODE_SIGNALING = 0;
  public static final int MODE_AUDIO = 1;
  public static final int RTCP = 2;
  public static final int MODE_VIDEO = 3;
  public static final int MODE_RELAY = 4;
  public static final int LLCA = 5;
  public static final int MODE_TUNNEL_SERVER = 6;
  public static final int TUNNEL_RTP = 7;
  public static final int MODE_TUNNEL_VIDEO_RTP = 8;
  public static final int MODE_TUNNEL_OTHER_RTP = 9;
  public static final int MODE_TUNNEL_RTCP = 10;
  public static final int MODE_TUNNEL_VIDEO_RTCP = 11;
  public static final int MODE_TUNNEL_OTHER_RTCP = 12;
  public static final int MODE_TUNNEL_CLIENT = 13;
  public static final int MODE_OTHER = 14;
  public static final int MODE_RESERVED = 15;
  int mode = MODE_SIGNALING;
  /**
   * Zero while active, otherwise the time setPaused or shutdown paused the endpoint. The receive
   * loop discards packets while paused and, after 35 seconds of pause, stops reading the socket.
   */
  long pausedSince = 0L;
  public boolean verboseLog = false;
  long startTime = 0L;
  /**
   * Peer address found by p2p path discovery in run; p2p encryption on send and decryption on
   * receive apply only to traffic that matches remoteIp and remotePort exactly. bind clears both.
   */
  public String remoteIp = "";
  public int remotePort = 0;
  /**
   * STUN results: publicIp and natPort come from the first accepted answer, stunAnswers counts
   * answers that agree with it (-100 after a disagreement), stunSentPort is the local port of the
   * last request, and stunAnswerHosts holds answering hosts as ",a,b," for exact lookups.
   */
  public String publicIp = "";
  public int natPort = 0;
  public int stunSentPort = 0;
  int stunAnswers = 0;
  public long stunRequestTime = 0L;
  public String stunAnswerHosts = "";
  /**
   * Simulated loss on send: the call to send whose running count in sendCounter is a multiple of
   * dropInterval is dropped.
   */
  private int sendCounter = 0;
  private int dropInterval = 0;
  /**
   * Time of the last outgoing datagram or tunnel send; isPathUsable, sendStunRequest and the
   * keep-alive use it to judge whether the NAT mapping is still fresh.
   */
  long lastSendTime = 0L;
  int routeMode = 1;
  /**
   * Set when the remote SDP puts audio on port 0; sendDatagram then refuses every send to an
   * invalid target until bind clears it.
   */
  boolean callHeld = false;
  /**
   * One DatagramPacket reused by every send branch of sendDatagram; lastSendAddress is the address
   * last resolved into it, so a repeated target is not resolved again.
   */
  DatagramPacket sendPacket = null;
  String lastSendAddress = "";
  /**
   * Last send target recorded by sendDatagram, used by the keep-alive in run.
   */
  String sendAddress = "";
  int sendPort = 0;
  /**
   * Source of the most recent non-STUN packet; sendToPeer and the invalid-target fallback of
   * sendDatagram send there.
   */
  String peerIp = "";
  int peerPort = 0;
  int receivedCount = 0;
  String localIp = "";
  /**
   * The same simulated loss applied on receive, with intervals of 2 to 20.
   */
  int dropCounter = 0;
  int dropLimit = 0;
  /**
   * Last state reported to the core: 1 after notifyActive, 2 after notifyIdle, 3 after notifyMedia
   * or notifyVideo, 0 before any report; comparing with it keeps a notification from repeating on
   * every packet.
   */
  int natState = 0;
  /**
   * True after a receive error until the next packet of acceptable size arrives; logEvent appends
   * err or ok from it.
   */
  boolean lastError = false;

  /**
   * Called by each constructor; socket, closed and connectAttempted are left as they are, so an
   * endpoint closed by shutdown stays closed.
   */
  public void resetState()
  {
    this.localPort = 0;
    this.bound = false;
    this.stopped = false;
    this.startTime = PhoneCore.now();
  }

  /**
   * Audio endpoint for a media listener, taking the core from that listener.
   */
  public UdpEndpoint(SockListener listener) {
    setName("UDPep");
    this.media = listener;
    this.mode = MODE_AUDIO;
    this.core = listener.core;
    resetState();
  }

  /**
   * Signaling endpoint; media stays null, so the steps in run that check for a listener skip it.
   */
  public UdpEndpoint(SignalingSession session) {
    setName("UDPmain");
    this.mode = MODE_SIGNALING;
    this.signaling = session;
    this.core = session.core;

    resetState();
  }

  /**
   * Endpoint with neither listener nor session; run logs its incoming packets as unexpected.
   */
  public UdpEndpoint(PhoneCore phoneCore)
  {
    setName("UDPmain");
    this.mode = MODE_OTHER;
    this.core = phoneCore;

    resetState();
  }

  /**
   * A non-zero stamp makes run report active once and discard incoming packets; clearing it lets
   * run report idle again on its next pass.
   */
  public void setPaused(boolean paused)
  {
    if (paused)
      this.pausedSince = PhoneCore.now();
    else
      this.pausedSince = 0L;
  }

  /**
   * Levels 0 and 1 always pass, and higher levels pass only up to core.logLevel. Except for levels
   * 0 and 1 at a log level of 5 or less, a suffix adds the local port, whole seconds since
   * startTime and err or ok; level 3 on port 19856, 12400 ms after start, gives "msg [udp
   * localport: 19856 since: 12 ok]". verboseLog picks core.logImmediate over core.log.
   */
  void logEvent(int level, String message)
  {
    if ((this.core == null) || ((level > 1) && (level > this.core.logLevel))) {
      return;
    }
    if (this.verboseLog)
    {
      if ((level < 2) && (this.core.logLevel <= 5))
        this.core.logImmediate(level, message, true);
      else
        this.core.logImmediate(level, message + " [udp localport: " + PhoneCore.intToString(this.localPort) + " since: " + PhoneCore.longToStr((PhoneCore.now() - this.startTime) / 1000L) + (this.lastError ? " err" : " ok") + "]", true);
    }
    else
    {
      if ((level < 2) && (this.core.logLevel <= 5))
        this.core.log(level, message);
      else
        this.core.log(level, message + " [udp localport: " + PhoneCore.intToString(this.localPort) + " since: " + PhoneCore.longToStr((PhoneCore.now() - this.startTime) / 1000L) + (this.lastError ? " err" : " ok") + "]");
    }
  }

  /**
   * stopped is set and pausedSince stamped before the close, so a receive loop woken by the close
   * sees stopped at its loop test and leaves; closed then makes every later send return false. run
   * calls this again on its way out, and a socket that is already null is not closed twice.
   */
  public void shutdown() { try {
      this.stopped = true;
      this.pausedSince = PhoneCore.now();
      if (this.bound)
      {
        if ((this.connected) && (this.socket != null)) {
          try
          {
            this.connected = false;
          } catch (Throwable disconnectError) {
            this.core.logException(5, "udp disconnect final", disconnectError);
          }
        }
        this.bound = false;
      }

      try
      {
        if (this.socket != null) this.socket.close();
      }
      catch (Throwable ignored) {
      }
      this.socket = null;
      this.closed = true;
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns the bound port, or -1 once 60 attempts have failed or the endpoint was stopped. An
   * endpoint that is already bound and not stopped is only unpaused and keeps its port, whatever
   * port is asked for; the peer, hold and receive-count fields above are cleared first in every
   * case.
   */
  public int bind(int port) { try {
      logEvent(5, "EVENT,udp init");
      this.remoteIp = "";
      this.remotePort = 0;
      this.callHeld = false;
      this.receivedCount = 0;
      if ((this.localPort > 0) && (this.bound) && (!this.stopped))
      {
        logEvent(3, "EVENT,udp unpausing on port " + PhoneCore.intToString(this.localPort));
        setPaused(false);
        return this.localPort;
      }

      if (port < 1) {
        port = nextPort; nextPort += 2;
      }
      this.basePort = port;
      int attempts = 0;
      int stage = 5;
      int tryPort = port;
      // Candidates step by 2 for attempts 1 to 40, by 102 for 41 to 50 and by 1102 for 51 to 59,
      // keeping the parity of the start port. From 19856 that gives 19858 first, 19936 at attempt
      // 40, 20038 at 41 and 22058 at 51. A candidate above 65530 drops by 60000, and one still
      // outside 20 to 65530 becomes a random port from 1000 to 50000.
      for (int attempt = 0; attempt < 60; attempt++) {
        try {
          attempts++;

          if (this.stopped) break;
          if (attempt > 0) tryPort += 2;
          if (attempt > 40) tryPort += 100;
          if (attempt > 50) tryPort += 1000;
          if (tryPort > 65530) tryPort -= 60000;
          if ((tryPort > 65530) || (tryPort < 20)) tryPort = this.core.random(1000, 50000);

          logEvent(3, "EVENT,udp bind to port " + PhoneCore.intToString(tryPort) + " (" + streamName() + ")");

          // stage holds the last step reached and is printed in the final error, so a failure
          // while creating the socket shows 6.
          stage = 6;

          // Binds the wildcard address on tryPort; failure goes to the catch below and the loop
          // moves on to the next candidate.
          this.socket = new DatagramSocket(new InetSocketAddress(tryPort));

          stage = 7;

          // The connect is tried only on the first successful bind with connectOnInit. A connect
          // failure is logged and the bind still succeeds, unconnected. A connected socket reports
          // a concrete local address, which the probe below uses to learn the core's local IP.
          if ((this.connectOnInit) && (!this.connectAttempted) && (this.connectPort > 0))
          {
            try {
              this.connectAttempted = true;
              stage = 8;
              this.socket.connect(InetAddress.getByName(this.connectAddress), this.connectPort);
              logEvent(5, "EVENT, udp connected on init to " + this.connectAddress + ":" + PhoneCore.intToString(this.connectPort));

              if ((this.localAddrProbes < this.core.maxLocalAddrProbes) && (this.core.localAddress.length() < 3)) {
                try
                {
                  this.localAddrProbes += 1;
                  // The local IP is read again when none is held, when it is not a valid IP, or
                  // from the second probe on; it is stored in the core only if it is longer than 3
                  // characters, does not start with 0, is not loopback and is valid.
                  if ((this.localIp.length() < 1) || (this.localAddrProbes > 1) || (!this.core.isValidIp(this.localIp)))
                    this.localIp = this.core.formatAddress(this.socket.getLocalAddress());
                  if ((this.localIp.length() > 3) && (this.localIp.charAt(0) != '0') && (!this.localIp.equals("127.0.0.1")) && (this.core.isValidIp(this.localIp)))
                  {
                    this.core.localAddress = this.localIp;
                    this.core.lastLocalAddress = this.core.localAddress;
                    this.core.addAddress(this.localIp);
                    logEvent(3, "EVENT,udplocaladdress(1) is " + this.core.localAddress);
                  }
                } catch (Throwable ignored) {
                }
              }
              this.connected = true;
            } catch (Throwable connectError) {
              this.core.logException(3, "udp set connected", connectError);
            }
          }

          this.localPort = tryPort;
          stage = 9;

          if (this.localPort < 1) this.localPort = 10000;
          this.bound = true;

          try
          {
            // A traffic class setting of 1 becomes 16 and is written back to the core, so later
            // binds see 16; values from 2 up are applied to the socket, and lower values leave the
            // default. A failure here is only logged and does not undo the bind.
            if (this.core.trafficClass == 1) {
              this.core.trafficClass = 16;
            }
            if (this.core.trafficClass >= 2)
              this.socket.setTrafficClass(this.core.trafficClass);
          } catch (Throwable parameterError) {
            this.core.logException(5, "udp set parameters", parameterError);
          }
          try
          {
            // A socket timeout makes receive in run throw periodically instead of blocking; run
            // logs those as timeouts and goes round again.
            if (this.core.socketTimeout > 0) this.socket.setSoTimeout(this.core.socketTimeout);
            this.socket.setReceiveBufferSize(this.core.receiveBufferSize());
            this.socket.setSendBufferSize(this.core.sendBufferSize()); } catch (Throwable timeoutError) {
            this.core.logException(5, "udp set timeout", timeoutError);
          }

          if (this.localPort > 0)
          {
            stage = 10;

            setPaused(false);

            // start() runs run() on this endpoint's thread, and bound is already set, so the first
            // pass of the loop finds a socket to read.
            start();
          }

          return this.localPort;
        } catch (Throwable bindError) {
          // Signaling bind failures are always logged as exceptions; in other modes an
          // address-in-use message only produces a warning, since the next candidate port is tried
          // anyway.
          if (this.mode == MODE_SIGNALING)
            this.core.logException(3, "udp signaling bind", bindError);
          else {
            String message = bindError.getMessage();
            if (message == null) message = "";
            if (message.indexOf("ddress already in us") >= 0)
              logEvent(5, "WARNING, udp port already used");
            else {
              this.core.logException(5, "udp bind", bindError);
            }
          }
          try {
            if (this.socket != null) {
              try {
                this.socket.close();
              } catch (Throwable ignored) {
              }
              this.socket = null;
            }
          }
          catch (Throwable ignored) {
          }
          // From the 21st failed attempt on, each retry yields briefly, and at the 40th it waits
          // 200 ms.
          try {
            if (this.stopped) break;
            if (attempts > 20) {
              sleep(0L, 1);
              if (attempts == 40) sleep(200L);
            } } catch (Throwable sleepError) { this.core.logException(3, "udp init sleep", sleepError);
          }
        }
      }

      // Reached only when every attempt failed or the endpoint was stopped; the core's static
      // udpRetryInterval is set to 60000 ms, and the error names the first candidate port and the
      // last stage reached.
      PhoneCore.udpRetryInterval = 60000L;

      if ((this.core != null) && (!this.core.quietMode)) {
        logEvent(0, "ERROR,udp cannot bind on " + PhoneCore.intToString(port) + " (" + PhoneCore.intToString(stage) + ")");
      }
    } catch (Throwable ignored)
    {
    }

    return -1;
  }

  /**
   * Binds exactly the given port with no search: it returns the port on success, 0 after failure,
   * and the argument itself when that is 0 or less. An already bound, unstopped endpoint is just
   * unpaused. Unlike bind, it resolves the connect address through core.resolve and applies no
   * traffic class.
   */
  public int bindStrict(int port, boolean singleAttempt)
  {
    try {
      if ((this.localPort > 0) && (this.bound) && (!this.stopped)) {
        logEvent(3, "EVENT,udp unpausing strict on port " + PhoneCore.intToString(this.localPort));
        setPaused(false);
        return this.localPort;
      }

      if (port < 1) return port;
      this.basePort = port;
      int attempts = 0;
      int stage = 4;
      // With singleAttempt the attempts <= 0 test lets only the first pass through; otherwise
      // attempt < 2 allows a second try on the same port.
      for (int attempt = 0; (attempt < 2) && ((attempts <= 0) || (!singleAttempt)); attempt++) {
        try {
          attempts++;

          if (this.stopped) break;
          logEvent(3, "EVENT,udp strict bind to port " + PhoneCore.intToString(port) + " (" + PhoneCore.intToString(attempt) + ")");

          stage = 5;
          // DatagramSocket(port) binds the wildcard address, like the InetSocketAddress form in
          // bind.
          this.socket = new DatagramSocket(port);

          stage = 6;

          if ((this.connectOnInit) && (!this.connectAttempted) && (this.connectPort > 0))
          {
            try {
              this.connectAttempted = true;
              stage = 7;
              this.socket.connect(this.core.resolve(this.connectAddress), this.connectPort);
              logEvent(5, "EVENT, udp connected on initb to " + this.connectAddress + ":" + PhoneCore.intToString(this.connectPort));

              if ((this.localAddrProbes < this.core.maxLocalAddrProbes) && (this.core.localAddress.length() < 3)) {
                try
                {
                  this.localAddrProbes += 1;
                  // The local IP is re-read from the third probe on here, not from the second as
                  // in bind.
                  if ((this.localIp.length() < 1) || (this.localAddrProbes > 2) || (!this.core.isValidIp(this.localIp)))
                    this.localIp = this.core.formatAddress(this.socket.getLocalAddress());
                  if ((this.localIp.length() > 3) && (this.localIp.charAt(0) != '0') && (!this.localIp.equals("127.0.0.1")) && (this.core.isValidIp(this.localIp)))
                  {
                    this.core.localAddress = this.localIp;
                    this.core.lastLocalAddress = this.core.localAddress;
                    this.core.addAddress(this.localIp);
                    logEvent(3, "EVENT,udplocaladdress(7) is " + this.core.localAddress);
                  }
                } catch (Throwable ignored) {
                }
              }
              this.connected = true;
            } catch (Throwable connectError) {
              this.core.logException(3, "udp set connectedb", connectError);
            }
          }

          try
          {
            if (this.core.socketTimeout > 0) this.socket.setSoTimeout(this.core.socketTimeout);
            if (!singleAttempt) {
              this.socket.setReceiveBufferSize(this.core.receiveBufferSize());
              this.socket.setSendBufferSize(this.core.sendBufferSize());
            }
          } catch (Throwable timeoutError) {
            this.core.logException(5, "udp set timeout", timeoutError);
          }

          // localPort and bound are set only after the connect and timeout steps, so a failure
          // before this point leaves the endpoint unbound. Buffer sizes above were set only in the
          // two-attempt form.
          this.localPort = port;
          this.bound = true;

          if (this.localPort > 0)
          {
            stage = 8;

            setPaused(false);

            start();
          }

          return this.localPort;
        } catch (Throwable bindError) {
          this.core.logError(3, "udp strict bind (" + PhoneCore.intToString(stage) + ")", bindError);
        }
      }
      logEvent(0, "ERROR,udp cannot strict bind on " + PhoneCore.intToString(port));
    } catch (Throwable ignored)
    {
    }
    return 0;
  }

  /**
   * A STUN path counts as usable only when at least two distinct hosts returned the same mapping
   * (stunAnswers above 1), natPort is above 7, the request left from the port the socket has now,
   * and something was sent within 59 s. Tunnel mode with a tunnel and a public port above 6 also
   * counts.
   */
  public boolean isPathUsable()
  {
    if ((this.stunAnswers > 1) && (this.natPort > 7) && (this.stunSentPort == this.localPort) && (this.publicIp.length() > 0) && (PhoneCore.now() - this.lastSendTime < 59000L))
    {
      return true;
    }
    if ((this.core.tunnelMode) && (this.core.tunnel != null) && (this.core.publicPort > 6))
    {
      return true;
    }
    return false;
  }

  /**
   * Sends the request payload to several servers so that their answers, handled in run, reveal the
   * public address and port. Nothing is sent while the endpoint is closed or unbound or when the
   * static stunLevel is below 1. A repeat is skipped while the path is usable and either the last
   * request is under 60 s old or a send happened within 50 s.
   */
  void sendStunRequest() {
    try {
      if ((this.closed) || (this.socket == null) || (!this.bound)) return;
      if (PhoneCore.stunLevel < 1) return;
      if (this.stunRequestTime != 0L) {
        if ((isPathUsable()) && (((PhoneCore.now() - this.stunRequestTime < 60000L) || (PhoneCore.now() - this.lastSendTime < 50000L))))
        {
          return;
        }
      }

      // targets is how many optional destinations to use: 2 uses all of them, 1 flips a coin for
      // each, 0 sends nothing. Outside tunnel mode it is 2; in tunnel mode it is 0 without p2p
      // discovery, 2 or 1 (random value above 65 or not) with a STUN preference, and otherwise 1
      // only when no public port is known and a coin flip allows it.
      if (this.core.isDirectMode()) {
        int targets = 2;
        if ((this.core.tunnelMode) && (this.core.tunnel != null))
        {
          if (PhoneCore.p2pDiscovery < 1) {
            targets = 0;
          } else if (this.core.stunPreference > 0)
          {
            if (this.core.random(0, 100) > 65)
              targets = 2;
            else
              targets = 1;
          } else {
            targets = 0;
            if ((this.core.publicPort < 1) && (this.core.random(0, 100) > 50))
              targets = 1;
          }
        }
        if (targets > 0) {
          int sent;
          String sentTo;
          if (this.core.debugLevel >= 5) logEvent(5, "EVENT, stun request non tunnel");
          byte[] request = PhoneCore.toBytes("GG111");
          // The answer bookkeeping is reset before sending, so run accepts only answers to this
          // round: it checks the 8 s window from stunRequestTime and skips hosts already in
          // stunAnswerHosts, and isPathUsable compares stunSentPort with the current port.
          this.stunSentPort = this.localPort;
          this.stunAnswers = 0;
          this.stunAnswerHosts = ",";
          this.stunRequestTime = PhoneCore.now();

          // The STUN server is looked up once from the core's domain and cached in the core; an
          // invalid lookup result is replaced by a fixed fallback address.
          if (this.core.stunServer.length() < 1) {
            this.core.stunServer = this.core.lookupHost("mnt." + this.core.domain);
            if (!this.core.isValidIp(this.core.stunServer)) this.core.stunServer = "203.0.113.10";
          }
          sent = 0;
          String sentList = "";

          boolean direct = this.core.isDirectMode();
          // Up to four destinations: the media server when its port is set, the address from
          // core.getStringSetting(8174) on port 44446, the STUN server on 44447 (or the fixed
          // fallback when none is set), and a second fixed address on 44446 when fewer than two
          // have gone out. The third step always sends, so with targets 2 at least two requests
          // leave each round.
          if ((direct) && (this.media.serverPort() > 0) && ((targets > 1) || (this.core.random(0, 100) > 50)))
          {
            sentList = sentList + ",rtpaddr";
            sent++;
            this.socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(this.media.serverAddress()), this.media.serverPort()));
          }

          if ((direct) && ((targets > 1) || (this.core.random(0, 100) > 50)))
          {
            sentList = sentList + ",mserver";
            sent++;
            this.socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(this.core.getStringSetting(8174)), 44446));
          }

          if ((this.core.stunServer.length() > 0) && ((targets > 1) || (this.core.random(0, 100) > 50)))
          {
            sentTo = sentList + ",mntdomain1";
            sent++;
            this.socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(this.core.stunServer), 44447));
          } else {
            sentTo = sentList + ",mntip1";
            sent++;
            this.socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("203.0.113.10"), 44447));
          }

          if (((sent < 2) && ((targets > 1) || (this.core.random(0, 100) > 50))) || (sent < 1))
          {
            sentTo = sentTo + ",mntip2";
            sent++;
            this.socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("203.0.113.11"), 44446));
          }

          this.lastSendTime = PhoneCore.now();

          if (this.core.debugLevel >= 6)
            logEvent(6, "EVENT, stun request (" + PhoneCore.intToString(sent) + "): " + sentTo.substring(1));
        }
      }
      else {
        // Outside direct mode every target is used with no random choice: the media server if it
        // has a port, the STUN server on 44446 and the second fixed address on 44447, the reverse
        // port pairing of the direct branch.
        if (this.core.debugLevel >= 5) logEvent(5, "EVENT, stun request c");

        byte[] request = PhoneCore.toBytes("GG111");

        if (this.core.stunServer.length() < 1) {
          this.core.stunServer = this.core.lookupHost("mnt." + this.core.domain);
          if (!this.core.isValidIp(this.core.stunServer)) this.core.stunServer = "203.0.113.10";
        }
        this.stunRequestTime = PhoneCore.now();
        this.stunAnswerHosts = ",";
        this.stunAnswers = 0;
        this.stunSentPort = this.localPort;
        if (this.media.serverPort() > 0)
          this.socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(this.media.serverAddress()), this.media.serverPort()));
        this.socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(this.core.stunServer), 44446));
        this.socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("203.0.113.11"), 44447));
        this.lastSendTime = PhoneCore.now();
      } } catch (Throwable stunError) { this.core.logException(3, "udp StunRequest", stunError);
    }
  }

  /**
   * Text form of sendDatagram that also applies simulated loss and lets the caller swap in its
   * media listener. An unbound endpoint is bound first on localPort, so one that never bound gets
   * an automatic port.
   */
  public boolean send(String address, int port, String text, SockListener listener)
  {
    try
    {
      if (this.closed) return false;

      if ((this.socket == null) || (!this.bound)) bind(this.localPort);

      byte[] data = PhoneCore.toBytes(text);

      // simulated packet loss
      if (this.core.simulateLoss) {
        // A dropped packet still returns true, the same result a caller would see for a loss on
        // the network. The counter is not reset, so after a drop at send 5 a new interval of 7
        // drops send 7, two sends later.
        this.sendCounter += 1;
        if (this.dropInterval < 1) this.dropInterval = this.core.random(2, 31);
        if (this.sendCounter % this.dropInterval == 0) {
          this.dropInterval = this.core.random(2, 31);
          return true;
        }
      }

      return sendDatagram(address, port, data, data.length, listener);
    } catch (Throwable sendError) {
      this.core.logError(2, "udp send buff99 " + address + ":" + PhoneCore.intToString(port), sendError);
      this.core.lastSendError = PhoneCore.now();
      this.core.onNetworkError();
    }
    return false;
  }

  /**
   * Same as send without simulated loss or a listener; run uses it to answer keep-alives.
   */
  public boolean sendString(String address, int port, String text)
  {
    try
    {
      if (this.closed) return false;

      if ((this.socket == null) || (!this.bound)) bind(this.localPort);

      byte[] data = PhoneCore.toBytes(text);

      return sendDatagram(address, port, data, data.length, null);
    } catch (Throwable sendError) {
      this.core.logError(2, "udp send buff1 " + address + ":" + PhoneCore.intToString(port), sendError);
      this.core.lastSendError = PhoneCore.now();
      this.core.onNetworkError();
    }
    return false;
  }

  /**
   * Sends back to whoever last sent a non-STUN packet here; returns false until such a packet has
   * arrived.
   */
  public boolean sendToPeer(byte[] data, int length)
  {
    if (this.peerPort > 0)
      return sendDatagram(this.peerIp, this.peerPort, data, length, null);
    return false;
  }

  /**
   * Sends length bytes of data to address:port and returns true once the datagram went out, or the
   * tunnel's result. The steps run in this order: repair an invalid target, try p2p encryption,
   * divert to the tunnel, bind if needed, drop a connection to another target, pick one of four
   * output forms, add duplicates, probe the local address. stage names the step in the error log.
   */
  public boolean sendDatagram(String address, int port, byte[] data, int length, SockListener listener)
  {
    int stage = 0;
    try {
      stage = 1;
      if (this.closed) return false;

      if ((listener != null) && (this.media != listener)) this.media = listener;

      // Ports below 2 or above 70000 and addresses null or shorter than 2 characters count as no
      // target. A held call refuses outright; port 0 with an SDP containing "audio 0 RTP" marks
      // the call held; otherwise the last peer that sent here is used. With no peer, a listener
      // state outside 12 to 14 returns false silently, and anything else is logged as an error.
      if ((address == null) || (port < 2) || (port > 70000) || (address.length() < 2)) {
        stage = 4;
        if (this.callHeld) return false;
        if ((port == 0) && (listener != null) && (listener.callInfo != null) && (listener.callInfo.sdp.indexOf("audio 0 RTP") > 0))
        {
          this.callHeld = true;
          logEvent(5, "EVENT,no RTP send because remote port is set to 0 -call hold");
          return false;
        }
        if (this.peerPort > 0)
        {
          if (this.core.debugLevel >= 5) logEvent(5, "WARNING, udp target not set (" + address + ":" + PhoneCore.intToString(port) + "). correcting to recv " + this.peerIp + ":" + PhoneCore.intToString(this.peerPort));
          port = this.peerPort;
          address = this.peerIp;
        } else { if (address == null) { logEvent(2, "ERROR,null udp send address"); return false; }

          if ((this.media != null) && ((this.media.state < 12) || (this.media.state >= 15))) return false;
          if ((listener != null) && (listener.callInfo != null)) logEvent(2, "ERROR,invalid udp send address " + address + ":" + PhoneCore.intToString(port) + " " + listener.callInfo.target); else
            logEvent(2, "ERROR,invalid udp send address " + address + ":" + PhoneCore.intToString(port));
          return false;
        } }
      if (this.core.logLevel >= 9) logEvent(9, "EVENT, udp send to " + address + ":" + PhoneCore.intToString(port) + " " + PhoneCore.intToString(length) + " bytes");

      int p2pLength = 0;

      // P2P encryption applies only to RTP-looking packets addressed exactly to the peer found by
      // discovery, and never on the core's tunnel endpoint. encryptP2p writes into media.p2pBuffer
      // and returns its length; a result below 1 leaves the packet for the branches below.
      if ((PhoneCore.p2pEncryption > 0) && (port > 9) && (this.media != null) && (port == this.remotePort) && (address.equals(this.remoteIp)) && (this.remoteIp.length() > 0) && (this.core.isRtp(data, length, false)) && (this != this.core.tunnelEndpoint))
      {
        stage = 60011;
        p2pLength = this.media.encryptP2p(data, length);
      }

      // In tunnel mode, endpoints in modes up to MODE_RELAY hand packets that were not
      // p2p-encrypted to the core's tunnel, before the bind check, so they need no bound socket;
      // p2p-encrypted packets still go out directly.
      if ((p2pLength < 1) && (this.core.tunnelMode) && (this.core.tunnel != null) && (this.mode <= MODE_RELAY) && (this != this.core.tunnelEndpoint))
      {
        stage = 60012;
        this.lastSendTime = PhoneCore.now();
        return this.core.tunnel.send(15, data, length);
      }

      if ((this.socket == null) || (!this.bound)) {
        stage = 2;
        bind(this.localPort);
      }

      if (!this.bound) return false;
      stage = 3;

      // A connected DatagramSocket can send only to its connected address, so a different target
      // closes it and opens an unconnected socket on the same localPort; run reads this.socket
      // afresh and uses the new one on its next pass.
      if ((this.connected) && ((port != this.connectPort) || (!this.connectAddress.equals(address)))) {
        try
        {
          stage = 5;
          this.connected = false;
          this.socket.close();
          this.socket = null;
          this.socket = new DatagramSocket(this.localPort);
        } catch (Throwable disconnectError) {
          this.core.logException(5, "udp disconnect on send", disconnectError);
        }
      }

      // With connectOnSend the first send connects the socket to its target; since
      // connectAttempted stays set, a later change of target disconnects as above and is not
      // connected again.
      if ((this.connectOnSend) && (!this.connected) && (!this.connectAttempted))
      {
        try {
          stage = 6;
          this.connectAttempted = true;
          this.socket.connect(this.core.resolve(address), port);
          logEvent(5, "EVENT, udp connected on send to " + address + ":" + PhoneCore.intToString(port));
          this.connected = true;
        } catch (Throwable connectError) {
          this.core.logException(3, "udp set connected on send", connectError);
        }
      }
      // sendAddress changes only together with a port change; the keep-alive in run sends to this
      // pair.
      if (this.sendPort != port) {
        this.sendPort = port;
        this.sendAddress = address;
      }

      // Every branch reuses sendPacket: setData points it at the right buffer (media.p2pBuffer,
      // sendBuffer or the caller's array, which is referenced and not copied), and the address is
      // resolved again only when it differs from lastSendAddress.
      if (p2pLength > 0) {
        stage = 6009;
        if (this.sendPacket == null) {
          this.sendPacket = new DatagramPacket(this.media.p2pBuffer, p2pLength, this.core.resolve(address), port);
        }
        else {
          if (!this.lastSendAddress.equals(address)) {
            this.lastSendAddress = address;
            this.sendPacket.setAddress(this.core.resolve(address));
          }
          this.sendPacket.setPort(port);
          this.sendPacket.setData(this.media.p2pBuffer, 0, p2pLength);
          this.sendPacket.setLength(p2pLength);
        }
        stage = 60010;
        this.socket.send(this.sendPacket);
        this.lastSendTime = PhoneCore.now();
      } else if (((this.core.encryptionEnabled) && (this.core.encryptionKey != null) && (this.core.encryptionKey.length > 8) && (length > 0) && (!this.core.isEncrypted(data, length)) && (this != this.core.tunnelEndpoint))
          || ((this.core.hostEncryption > 0) && (this.core.encryptionKey != null) && (this.core.encryptionKey.length > 8) && (length > 0) && (PhoneCore.encryptedHost.length() > 0) && (PhoneCore.encryptedHost.equals(address)) && (!this.core.isEncrypted(data, length)) && (this != this.core.tunnelEndpoint)))
      {
        // Core encryption is chosen when it is enabled with a key longer than 8 bytes, or when
        // host encryption is on and the target equals the static encryptedHost; either way the
        // data must not already look encrypted, and the tunnel endpoint is excluded. sendBuffer is
        // replaced whenever its recorded size is below length + 128.
        stage = 777;
        if ((this.sendBuffer == null) || (this.sendBufferLen < length + 128))
        {
          this.sendBuffer = new byte[length + 128];
          this.sendBufferLen = (length + 100);
        }

        int encryptedLength = this.core.encrypt(data, length, this.sendBuffer);

        if (this.sendPacket == null) {
          this.sendPacket = new DatagramPacket(this.sendBuffer, encryptedLength, this.core.resolve(address), port);
        }
        else {
          if (!this.lastSendAddress.equals(address)) {
            this.lastSendAddress = address;
            this.sendPacket.setAddress(this.core.resolve(address));
          }
          this.sendPacket.setPort(port);
          this.sendPacket.setData(this.sendBuffer, 0, encryptedLength);
          this.sendPacket.setLength(encryptedLength);
        }
        stage = 8;
        this.socket.send(this.sendPacket);
        this.lastSendTime = PhoneCore.now();
      } else if ((PhoneCore.encodePackets) && (!this.core.tunnelMode) && (length > 0) && (!this.core.isEncoded(data, length)) && (this != this.core.tunnelEndpoint) && ((data[0] != 68) || (data[1] != 97) || (data[2] != 54) || (data[3] != 65)) && (((data[0] != 46) && (data[0] != this.core.marker)) || (data[2] != (data[1] ^ this.core.key1)) || (data[3] != (data[1] ^ this.core.key2)) || (data[4] != (data[1] ^ this.core.key3)) || (data[5] != (data[1] ^ this.core.key4))))
      {
        // Encoding applies when encodePackets is set outside tunnel mode and the data is not
        // already encoded, except for packets that begin with one fixed four-byte prefix, or whose
        // first byte is 46 or the core's marker while bytes 2 to 5 equal byte 1 XORed with key1 to
        // key4; those go out unchanged.
        stage = 7;
        if ((this.sendBuffer == null) || (this.sendBufferLen < length + 128))
        {
          this.sendBuffer = new byte[length + 128];
          this.sendBufferLen = (length + 100);
        }
        int encodedLength = this.core.encode(this.sendBuffer, 0, data, length, true);

        if (this.sendPacket == null) {
          this.sendPacket = new DatagramPacket(this.sendBuffer, encodedLength, this.core.resolve(address), port);
        }
        else {
          if (!this.lastSendAddress.equals(address)) {
            this.lastSendAddress = address;
            this.sendPacket.setAddress(this.core.resolve(address));
          }
          this.sendPacket.setPort(port);
          this.sendPacket.setData(this.sendBuffer, 0, encodedLength);
          this.sendPacket.setLength(encodedLength);
        }
        stage = 8;
        this.socket.send(this.sendPacket);
        this.lastSendTime = PhoneCore.now();
      } else {
        stage = 9;
        if (this.sendPacket == null) {
          this.sendPacket = new DatagramPacket(data, length, this.core.resolve(address), port);
        }
        else {
          if (!this.lastSendAddress.equals(address)) {
            this.lastSendAddress = address;
            this.sendPacket.setAddress(this.core.resolve(address));
          }
          this.sendPacket.setPort(port);
          this.sendPacket.setData(data, 0, length);
          this.sendPacket.setLength(length);
        }
        stage = 10;
        this.socket.send(this.sendPacket);
        this.lastSendTime = PhoneCore.now();
      }

      // For audio and video, duplicateSends adds that many extra copies of the same packet unless
      // duplicates were paused less than 60 s ago; a pause time in the future also lets them
      // through. With duplicateSends 2 each packet leaves three times.
      if ((this.core.duplicateSends > 0) && ((this.mode == MODE_AUDIO) || (this.mode == MODE_VIDEO)) && ((this.core.duplicatePauseTime == 0L) || (PhoneCore.now() - this.core.duplicatePauseTime > 60000L) || (PhoneCore.now() - this.core.duplicatePauseTime < 0L)) && (this != this.core.tunnelEndpoint))
      {
        stage = 11;
        for (int copy = 0; copy < this.core.duplicateSends; copy++) {
          this.socket.send(this.sendPacket);
        }
      }

      // The same local address probe as in bindStrict, skipped on the core's tunnel endpoint.
      if ((this.localAddrProbes < this.core.maxLocalAddrProbes) && (this.core.localAddress.length() < 3) && (this != this.core.tunnelEndpoint)) {
        try
        {
          this.localAddrProbes += 1;
          if ((this.localIp.length() < 1) || (this.localAddrProbes > 2) || (!this.core.isValidIp(this.localIp)))
            this.localIp = this.core.formatAddress(this.socket.getLocalAddress());
          if ((this.localIp.length() > 3) && (this.localIp.charAt(0) != '0') && (!this.localIp.equals("127.0.0.1")) && (this.core.isValidIp(this.localIp)))
          {
            this.core.localAddress = this.localIp;
            this.core.lastLocalAddress = this.core.localAddress;
            this.core.addAddress(this.localIp);
            logEvent(3, "EVENT,udplocaladdress(2) is " + this.core.localAddress);
          }
        }
        catch (Throwable ignored) {
        }
      }
      return true;
    } catch (Throwable sendError) {
      // Every failure is logged at level 5 with its stage, but the level 2 report, the network
      // checks and onNetworkError run at most once per 2 s. An access-denied message sets
      // accessDenied. An unreachable-network message sets networkUnreachable to 1 if it was below,
      // and also logs "No network connection" when the previous report was over 30 s ago or there
      // was none.
      this.core.logError(5, "udp send buff5 (" + PhoneCore.intToString(stage) + ") " + address + ":" + PhoneCore.intToString(port), sendError);
      this.core.lastSendError = PhoneCore.now();
      if ((this.core.lastSendErrorLog == 0L) || (PhoneCore.now() - this.core.lastSendErrorLog > 2000L)) {
        this.core.logError(2, "udp send buff " + address + ":" + PhoneCore.intToString(port), sendError);

        if ((sendError != null) && (sendError.getMessage() != null) && (sendError.getMessage().indexOf("cess deni") > 0))
        {
          this.core.accessDenied = true;
        } else if (((this.core.lastSendErrorLog != 0L) && (PhoneCore.now() - this.core.lastSendErrorLog <= 30000L)) || (sendError == null) || (sendError.getMessage() == null) || (sendError.getMessage().indexOf("etwork is unreachable") <= 0))
        {
          if ((sendError != null) && (sendError.getMessage() != null) && (sendError.getMessage().indexOf("etwork is unreachable") > 0) && (this.core.networkUnreachable < 1))
          {
            this.core.networkUnreachable = 1;
          }
        }
        else {
          logEvent(1, "ERROR,No network connection");
          if (this.core.networkUnreachable < 1) this.core.networkUnreachable = 1;
        }

        this.core.lastSendErrorLog = PhoneCore.now();
        this.core.onNetworkError();
      }
    }
    return false;
  }

  /**
   * Prefers the cached localIp, then the socket's own local address, then the core's default; an
   * invalid value at either of the first two steps falls through to the next, as does any
   * exception.
   */
  String localAddress()
  {
    try
    {
      if ((this.localIp.length() > 0) && (this.core.isValidIp(this.localIp)))
        return this.localIp;
      if (this.socket != null) {
        String address = this.core.formatAddress(this.socket.getLocalAddress());
        if (this.core.isValidIp(address))
          return address;
      }
    } catch (Throwable ignored) {
    }
    return this.core.defaultLocalAddress();
  }

  /**
   * Receive loop started by bind or bindStrict. Each pass handles rebinding, keep-alive and pause,
   * receives one datagram, unwraps it, consumes STUN answers and p2p probes, updates natState, and
   * passes the rest to the handler for the mode. The loop ends when stopped or closed is set and
   * then calls shutdown; the early return for an already stopped endpoint skips that call.
   */
  @Override
  public void run()
  {
    int stage = 0;
    int errorStage = 0;
    try
    {
      stage = 1;

      if (this.stopped) return;

      this.core.registerThread("TUDP");

      this.startTime = PhoneCore.now();

      // Non-media endpoints report idle at once and start at natState 2; audio and video wait for
      // their first RTP packet.
      if ((this.mode != MODE_AUDIO) && (this.mode != MODE_VIDEO)) {
        this.natState = 2;
        this.core.notifyIdle("udp111");
      }
      NetworkInit.init();

      stage = 2;
      // Both buffers are 3800 bytes, but receives use 3600 of them, and packets longer than 2550
      // bytes are dropped after receipt.
      byte[] receiveBuffer = new byte[3800];
      byte[] decoded = new byte[3800];
      DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length - 100);
      int pauseNotified = 0;

      stage = 3;
      int errorFlag = 0;
      this.lastError = false;
      while (!this.stopped) {
        try {
          if (this.closed) break;
          // An unbound endpoint retries bind on basePort once a second instead of receiving.
          if (!this.bound) {
            stage = 4;
            PhoneCore.sleepMs(1000L);
            bind(this.basePort);
            continue;
          }

          // keep the NAT binding open
          if ((this.lastSendTime != 0L) && (!this.core.tunnelMode) && (this.core.tunnel == null) && (this.core.keepAliveInterval > 0L) && (this.sendPort > 6) && (this.stunAnswers > 1) && (this.natPort > 7))
          {
            // This runs only after STUN confirmed a mapping (two agreeing answers, natPort above
            // 7) and outside tunnel mode. A keep-alive goes out when nothing was sent for twice
            // keepAliveInterval, or nothing was sent or received for one interval: at 20 s, a send
            // 25 s ago with a packet 10 s ago waits, but a packet 22 s ago triggers it.
            if ((PhoneCore.now() - this.lastSendTime > 2L * this.core.keepAliveInterval) || ((PhoneCore.now() - this.lastSendTime > this.core.keepAliveInterval) && (PhoneCore.now() - this.lastPacket > this.core.keepAliveInterval)))
            {
              // The keep-alive is skipped when keepAliveMode is 2 or less, keep-alives are
              // optional and signaling is active. Stamping lastSendTime before sending sets the
              // next one a full interval later even if this send fails.
              if ((this.core.keepAliveMode > 2) || (!PhoneCore.keepAliveOptional()) || (!this.core.isSignalingActive()))
              {
                stage = 5;
                this.lastSendTime = PhoneCore.now();
                byte[] keepAlive = PhoneCore.toBytes("\r\n\r\n");
                this.socket.send(new DatagramPacket(keepAlive, keepAlive.length, InetAddress.getByName(this.sendAddress), this.sendPort));
              }
            }
          }

          // While paused the loop reports active once, guarded by pauseNotified, and keeps
          // receiving so packets are read and discarded below; after 35 s, or if the clock moved
          // backwards, it stops receiving and only sleeps 100 ms per pass.
          if (this.pausedSince != 0L)
          {
            stage = 6;

            if (pauseNotified == 0) {
              stage = 7;
              pauseNotified = 1;

              if (this.natState != 1) {
                this.natState = 1;
                this.core.notifyActive("udp11");
              }
            }

            if ((PhoneCore.now() - this.pausedSince > 35000L) || (PhoneCore.now() - this.pausedSince < 0L))
            {
              PhoneCore.sleepMs(100L);
              continue;
            }
          }
          else if (pauseNotified != 0) {
            // Leaving a pause reports idle, unless natState is already idle or was never reported.
            stage = 8;
            pauseNotified = 0;
            if ((this.natState != 2) && (this.natState != 0))
            {
              this.natState = 2;
              this.core.notifyIdle("udp12");
            }
          }

          stage = 9;

          // A p2p reply in an earlier pass may have pointed packet at a reply array, so the
          // receive buffer and its 3600-byte window are restored before every receive.
          packet.setData(receiveBuffer, 0, receiveBuffer.length - 200);
          packet.setLength(receiveBuffer.length - 200);

          // Marks when the wait began, not when data arrived; lastPacket below records arrival.
          this.lastReceive = PhoneCore.now();

          stage = 10;
          this.socket.receive(packet);

          stage = 11;

          if ((this.core.logLevel > 5) && (this.mode == MODE_SIGNALING) && (packet != null) && (packet.getLength() > 0)) {
            logEvent(6, "EVENT,signaling packet received " + PhoneCore.intToString(packet.getLength()));
          }

          // Packets arriving while paused are discarded; for audio, core.skippedPackets counts
          // them only when it is already above 0.
          if (this.pausedSince != 0L) {
            stage = 12;
            if (this.core.logLevel >= 6) logEvent(6, "EVENT,skipping incoming packet on pause");
            if ((this.mode == MODE_AUDIO) && (packet != null) && (this.core.skippedPackets > 0) && (packet.getLength() > 11))
            {
              this.core.skippedPackets += 1;
            }
            continue;
          }

          // simulated packet loss
          if (this.core.simulateLoss) {
            stage = 13;
            // Drops the received packet whose running count is a multiple of dropLimit, picking a
            // new limit from 2 to 20 after each drop; the count carries on, as in send.
            this.dropCounter += 1;
            if (this.dropLimit < 1) this.dropLimit = this.core.random(2, 20);
            if (this.dropCounter % this.dropLimit == 0) {
              this.dropLimit = this.core.random(2, 20);
              continue;
            }
          }

          if ((packet != null) && (packet.getLength() >= 1)) {
            this.receivedCount += 1;
            this.lastPacket = PhoneCore.now();
            this.core.bytesIn += packet.getLength();
            // The first packets are logged in detail: the first 4 at a log level above 3, the
            // first 9 from level 5, and every one from level 9. Otherwise the first packet after a
            // receive error is logged as resumed, using errorFlag set in the catch below.
            if (((this.core.logLevel > 3) && (this.receivedCount < 5)) || ((this.core.logLevel >= 5) && (this.receivedCount < 10)) || (this.core.logLevel >= 9))
            {
              errorFlag = 0;
              stage = 15;
              if (this.receivedCount == 1)
                logEvent(5, "EVENT,first udp packet received to " + streamName() + " port " + PhoneCore.intToString(this.localPort) + " from " + this.core.formatAddress(packet.getAddress()) + ":" + PhoneCore.intToString(packet.getPort()) + ". length is " + PhoneCore.intToString(packet.getLength()));
              else
                logEvent(5, "EVENT,udp packet " + PhoneCore.intToString(this.receivedCount) + " received to " + streamName() + " port " + PhoneCore.intToString(this.localPort) + " from " + this.core.formatAddress(packet.getAddress()) + ":" + PhoneCore.intToString(packet.getPort()) + ". length is " + PhoneCore.intToString(packet.getLength()));
            }
            else if ((errorFlag != 0) && (this.core.logLevel > 3)) {
              errorFlag = 0;
              logEvent(5, "EVENT,udp resumed after error " + PhoneCore.intToString(this.receivedCount) + " received to " + streamName() + " port " + PhoneCore.intToString(this.localPort) + " from " + this.core.formatAddress(packet.getAddress()) + ":" + PhoneCore.intToString(packet.getPort()) + ". length is " + PhoneCore.intToString(packet.getLength()));
            }
            if (packet.getLength() > 2550) {
              logEvent(5, "WARNING, incoming packet length is too big " + PhoneCore.intToString(packet.getLength()));
              continue;
            }

            // A packet of acceptable size clears the error marker that logEvent reports.
            this.lastError = false;

            // With recordLocalIp, the first valid local IP is stored once in
            // core.boundLocalAddress.
            if ((PhoneCore.recordLocalIp) && (this.core.boundLocalAddress.length() < 1)) {
              try {
                if ((this.localIp.length() < 1) || (!this.core.isValidIp(this.localIp)))
                  this.localIp = this.core.formatAddress(this.socket.getLocalAddress());
                if (this.core.isValidIp(this.localIp))
                  this.core.boundLocalAddress = this.localIp;
              } catch (Throwable ignored) {
              }
            }

            // The same local address probe as in bind, but re-reading from the fourth probe on and
            // leaving core.lastLocalAddress unchanged.
            if ((this.localAddrProbes < this.core.maxLocalAddrProbes) && (this.core.localAddress.length() < 3)) {
              try
              {
                this.localAddrProbes += 1;

                if ((this.localIp.length() < 1) || (this.localAddrProbes > 3) || (!this.core.isValidIp(this.localIp))) {
                  try {
                    this.localIp = this.core.formatAddress(this.socket.getLocalAddress());
                  }
                  catch (Throwable ignored) {
                  }
                }
                if ((this.localIp.length() > 3) && (this.localIp.charAt(0) != '0') && (!this.localIp.equals("127.0.0.1")) && (this.core.isValidIp(this.localIp)))
                {
                  this.core.localAddress = this.localIp;
                  this.core.addAddress(this.localIp);
                  logEvent(3, "EVENT,udplocaladdress(3) is " + this.core.localAddress);
                }
              } catch (Throwable ignored) {
              }
            }
            stage = 17;
            int length;
            // The first matching rule decides how the packet is unwrapped: p2p decryption for
            // audio from the p2p peer, with the raw bytes used when decryption yields nothing; a
            // raw copy for loopback packets in tunnel mode; core decryption when it is enabled or
            // host encryption is on and the packet looks encrypted; a raw copy for anything else
            // in tunnel mode; otherwise core.decode. Each branch leaves the result in decoded.
            if ((PhoneCore.p2pEncryption > 0) && (this.mode == MODE_AUDIO) && (this.media != null) && (packet.getPort() == this.remotePort) && (this.remotePort > 9) && (this.core.formatAddress(packet.getAddress()).equals(this.remoteIp)) && (this.remoteIp.length() > 0))
            {
              stage = 18;
              length = this.media.decryptP2p(packet.getData(), packet.getLength(), decoded);
              if (length < 1) {
                stage = 19;
                if (this.core.logLevel >= 9) logEvent(8, "WARNING,xxxxx p2p ep cannot decrypt from " + this.core.formatAddress(packet.getAddress()) + ":" + PhoneCore.intToString(packet.getPort()));

                length = packet.getLength();
                System.arraycopy(packet.getData(), 0, decoded, 0, packet.getLength());
              }
            }
            else if ((this.core.tunnelMode) && (this.core.tunnel != null) && (this.core.formatAddress(packet.getAddress()).equals("127.0.0.1")))
            {
              stage = 20;
              length = packet.getLength();
              System.arraycopy(packet.getData(), 0, decoded, 0, packet.getLength());
            } else if ((this.core.encryptionEnabled) && (this.core.encryptionKey != null) && (this.core.encryptionKey.length > 8) && (this.core.isEncrypted(packet.getData(), packet.getLength())))
            {
              stage = 21;
              length = this.core.decrypt(packet.getData(), packet.getLength(), decoded);
            } else if ((this.core.hostEncryption > 0) && (this.core.encryptionKey != null) && (this.core.encryptionKey.length > 8) && (this.core.isEncrypted(packet.getData(), packet.getLength())))
            {
              stage = 21555;
              length = this.core.decrypt(packet.getData(), packet.getLength(), decoded);
            } else if ((this.core.tunnelMode) && (this.core.tunnel != null)) {
              stage = 22;
              length = packet.getLength();
              System.arraycopy(packet.getData(), 0, decoded, 0, packet.getLength());
            } else {
              stage = 23;
              length = this.core.decode(decoded, 0, packet.getData(), packet.getLength());
            }
            // An empty result drops the packet before any counter or state changes.
            if (length < 1) {
              if (this.core.logLevel >= 5) logEvent(5, "WARNING,decoded packet is empty");
              continue;
            }
            // Any packet that unwraps resets networkUnreachable, undoing the flag that
            // sendDatagram sets on unreachable-network errors.
            PhoneCore.totalBytesReceived += length;
            this.core.lastReceiveTime = PhoneCore.now();
            this.core.networkUnreachable = 0;
            stage = 24;

            // STUN answer
            if ((length > 15) && (decoded[0] == 82) && (decoded[1] == 97) && (decoded[2] == 100) && (decoded[3] == 100) && (decoded[4] == 114) && (decoded[5] == 32) && (decoded[6] == 102))
            {
              // Answers are recognised by a fixed seven-byte prefix and a length over 15 bytes.
              // Only audio and video endpoints use them; other modes drop them here, so they never
              // reach a handler.
              if ((this.mode != MODE_AUDIO) && (this.mode != MODE_VIDEO)) {
                continue;
              }
              stage = 25;
              if (this.core.logLevel >= 6) logEvent(6, "EVENT, stun answer rec");
              String answer = PhoneCore.bytesToStr(decoded, 0, length);
              int isIndex = answer.indexOf(" is ");
              // The text after " is " must hold ip:port followed by a semicolon. It is accepted
              // only within 8 s of the last request and only from a host not yet in
              // stunAnswerHosts, so one server cannot confirm its own answer.
              if ((isIndex > 0) && (this.stunRequestTime != 0L) && (PhoneCore.now() - this.stunRequestTime < 8000L) && (this.stunAnswerHosts.indexOf("," + this.core.formatAddress(packet.getAddress()) + ",") < 0))
              {
                stage = 26;
                String mapped = answer.substring(isIndex + 4);
                String stunIp = mapped.substring(0, mapped.indexOf(":")).trim();
                int stunPort = PhoneCore.parseIntOr(mapped.substring(mapped.indexOf(":") + 1, mapped.indexOf(";")).trim(), 0);

                // The mapped address needs a positive port and must be a valid IP that is not
                // loopback, not the wildcard and does not start with 0.
                if ((stunPort > 0) && (stunIp.length() > 3) && (stunIp.charAt(0) != '0') && (!stunIp.equals("127.0.0.1")) && (!stunIp.equals("0.0.0.0")) && (this.core.isValidIp(stunIp)))
                {
                  this.stunAnswerHosts = (this.stunAnswerHosts + this.core.formatAddress(packet.getAddress()) + ",");
                  // The first answer sets the public address here and in the core; a matching
                  // answer from another host raises stunAnswers to 2 or more, enabling
                  // isPathUsable and the keep-alive. A mismatch sets -100, which keeps the count
                  // far below 2 until the next request resets it to 0, and clears core.stunState.
                  if (this.stunAnswers == 0) {
                    stage = 27;
                    if (this.core.logLevel >= 5) {
                      logEvent(5, "EVENT, rtp stun first answer " + stunIp + ":" + PhoneCore.intToString(stunPort));
                    }
                    this.publicIp = stunIp;
                    this.natPort = stunPort;
                    this.core.publicIp = stunIp;
                    this.core.publicPort = stunPort;
                    this.core.stunPublicIp = stunIp;
                    this.core.stunPublicPort = stunPort;
                    this.stunAnswers += 1;
                    this.core.addAddress(stunIp);
                  }
                  else if ((stunPort == this.natPort) && (stunIp.equals(this.publicIp))) {
                    this.stunAnswers += 1;
                    if (this.core.logLevel >= 5) {
                      logEvent(5, "EVENT, rtp stun public address found as " + stunIp + ":" + PhoneCore.intToString(stunPort));
                    }
                    this.core.addAddress(stunIp + ":" + PhoneCore.intToString(stunPort));
                  }
                  else {
                    if (this.core.logLevel >= 5) {
                      logEvent(5, "EVENT, rtp stun public address is not stable");
                    }
                    this.stunAnswers = -100;
                    this.core.stunState = 0;
                  }
                }
              }
              continue;
            }

            // Every non-STUN packet makes its source the current peer, the fallback target of
            // sendDatagram and sendToPeer; a change is logged from log level 5.
            if ((this.peerPort != packet.getPort()) || (!this.peerIp.equals(this.core.formatAddress(packet.getAddress())))) {
              stage = 24655;
              if (this.core.logLevel >= 5) {
                if (this.peerPort < 1) {
                  logEvent(5, "EVENT, udp start rec from " + this.core.formatAddress(packet.getAddress()) + ":" + PhoneCore.intToString(packet.getPort()) + " (" + PhoneCore.intToString(length) + ")");
                }
                else {
                  logEvent(5, "EVENT, udp peer changed from  " + this.peerIp + ":" + PhoneCore.intToString(this.peerPort) + " to " + this.core.formatAddress(packet.getAddress()) + ":" + PhoneCore.intToString(packet.getPort()) + " (" + PhoneCore.intToString(length) + ")");
                }
              }

              this.peerPort = packet.getPort();
              this.peerIp = this.core.formatAddress(packet.getAddress());
            }

            // p2p path discovery
            if ((PhoneCore.p2pDiscovery > 0) && (length > 6) && (this.media != null) && (this.mode == MODE_AUDIO) && (decoded[0] == 73) && (decoded[1] == 73) && (decoded[2] == 67) && (decoded[3] == 44) && ((decoded[4] == 48) || (decoded[4] == 49) || (decoded[4] == 50) || (decoded[4] == 51)) && (decoded[5] == 44))
            {
              // Probes are audio-only, need p2pDiscovery above 0, and share a fixed six-byte
              // header whose fifth byte gives the step, mapped below to 0 to 3, followed by an id.
              // Replies go back through packet, whose address and port still name the sender, and
              // bypass sendDatagram, so they are not encrypted, encoded or tunnelled.
              stage = 30;

              int p2pStep;
              if (decoded[4] == 48) p2pStep = 0;
              else if (decoded[4] == 49) p2pStep = 1;
              else if (decoded[4] == 50) p2pStep = 2;
              else if (decoded[4] == 51) p2pStep = 3; else {
                p2pStep = -1;
              }
              // The first probe received moves p2pDiscovery from 1 to 2.
              if (PhoneCore.p2pDiscovery == 1) PhoneCore.p2pDiscovery = 2;

              String idText = PhoneCore.bytesToStr(decoded, 6, length - 6);
              int p2pId = PhoneCore.stringToInt(this.core.substringBefore(idText, ",", false).trim());
              stage = 31;
              // An id below 1, a sender that is one of the core's server addresses, or a path
              // already established turns the probe into step -1, which falls through to the final
              // continue without any reply.
              if (p2pId < 1) {
                if (this.core.logLevel >= 4) logEvent(4, "EVENT, wrong id received for p2p path discovery");
                p2pStep = -1;
              } else if (this.core.isServerAddress(this.core.formatAddress(packet.getAddress()))) {
                if (this.core.logLevel >= 4) logEvent(4, "EVENT, p2p path discovery rec from server ip");
                p2pStep = -1;
              } else if (this.media.p2pEstablished) { p2pStep = -1;
              }
              // The local id is drawn once from 67000 to 999999; step 1 and step 3 must carry it
              // back, and step 1 is answered with it.
              if (this.media.localP2pId < 1) this.media.localP2pId = this.core.random(67000, 999999);

              // Step 0 carries the sender's id. It is refused when an expected id is set and
              // differs, or when it equals our own id, as when our own probe comes back; otherwise
              // it becomes remoteP2pId and is echoed to the sender as step 1.
              if (p2pStep == 0) {
                stage = 32;
                if ((this.media.expectedP2pId > 0) && (this.media.expectedP2pId != p2pId)) {
                  if (this.core.logLevel >= 4) logEvent(4, "EVENT, wrong id c for p2p path discovery " + PhoneCore.intToString(this.media.expectedP2pId) + " " + PhoneCore.intToString(this.media.localP2pId));
                  continue;
                }
                if (this.media.localP2pId == p2pId) {
                  if (this.core.logLevel >= 4) logEvent(4, "EVENT, wrong id d for p2p path discovery " + PhoneCore.intToString(p2pId) + " " + PhoneCore.intToString(this.media.localP2pId));
                  continue;
                }
                stage = 33;
                this.media.remoteP2pId = p2pId;
                byte[] reply = PhoneCore.toBytes("IIC,1," + PhoneCore.intToString(p2pId) + ",");
                packet.setData(reply, 0, reply.length);
                packet.setLength(reply.length);
                this.socket.send(packet);
                continue;
              }
              // Step 1 must carry our own id, showing the peer received our probe; step 2 with
              // that id goes back twice outside tunnel mode, and in tunnel mode the second copy
              // goes out only for a random value above 30.
              if (p2pStep == 1) {
                if (p2pId == this.media.localP2pId)
                {
                  stage = 34;
                  String replyText = "IIC,2," + PhoneCore.intToString(this.media.localP2pId) + ",";
                  byte[] reply = PhoneCore.toBytes(replyText);
                  packet.setData(reply, 0, reply.length);
                  packet.setLength(reply.length);
                  this.socket.send(packet);

                  if ((!this.core.tunnelMode) || (this.core.random(0, 100) > 30)) {
                    byte[] replyAgain = PhoneCore.toBytes(replyText);
                    packet.setData(replyAgain, 0, replyAgain.length);
                    packet.setLength(replyAgain.length);
                    this.socket.send(packet);
                  }

                  if (this.core.logLevel >= 4) logEvent(4, "EVENT, p2p rtp path found tmp a " + packet.getAddress() + " " + PhoneCore.intToString(packet.getPort()));
                }
                else if (this.core.logLevel >= 4) logEvent(4, "EVENT, wrong id a for p2p path discovery " + PhoneCore.intToString(p2pId) + " " + PhoneCore.intToString(this.media.localP2pId));
                continue;
              }
              // Step 2 completes the path on this side when its id equals the remoteP2pId stored
              // at step 0. remoteIp and remotePort then turn on p2p encryption for this address,
              // the relay target is cleared, and step 3 goes back once to three times, three times
              // outside tunnel mode.
              if (p2pStep == 2) {
                if ((this.media.expectedP2pId > 0) && (this.media.expectedP2pId != p2pId)) {
                  if (this.core.logLevel >= 4) logEvent(4, "EVENT, wrong id e for p2p path discovery " + PhoneCore.intToString(this.media.expectedP2pId) + " " + PhoneCore.intToString(this.media.localP2pId));
                }
                else if (this.media.localP2pId == p2pId) {
                  if (this.core.logLevel >= 4) logEvent(4, "EVENT, wrong id f for p2p path discovery " + PhoneCore.intToString(p2pId) + " " + PhoneCore.intToString(this.media.localP2pId));
                }
                else if (p2pId != this.media.remoteP2pId) {
                  if (this.core.logLevel >= 4) logEvent(4, "EVENT, wrong id b for p2p path discovery " + PhoneCore.intToString(p2pId) + " " + PhoneCore.intToString(this.media.remoteP2pId));
                } else {
                  stage = 35;
                  this.core.p2pFound = true;
                  this.media.p2pEstablished = true;
                  this.remoteIp = this.core.formatAddress(packet.getAddress());
                  this.remotePort = packet.getPort();
                  this.media.relayAddress = "";
                  this.media.relayPort = 0;
                  this.media.p2pAddress = this.remoteIp;
                  this.media.p2pPort = this.remotePort;

                  String replyText = "IIC,3," + PhoneCore.intToString(p2pId) + ",";
                  int copies = 1;
                  if ((!this.core.tunnelMode) || (this.core.random(0, 100) > 30)) copies++;
                  if ((!this.core.tunnelMode) || (this.core.random(0, 100) > 50)) copies++;
                  stage = 36;
                  for (int copy = 0; copy < copies; copy++) {
                    byte[] reply = PhoneCore.toBytes(replyText);
                    packet.setData(reply, 0, reply.length);
                    packet.setLength(reply.length);
                    this.socket.send(packet);
                  }

                  if (this.core.logLevel >= 4) logEvent(4, "EVENT, p2p rtp path final found b " + this.remoteIp + " " + PhoneCore.intToString(this.remotePort));
                }
                continue;
              }
              // Step 3 carrying our own id completes the path on the side whose id was exchanged,
              // with the same state changes as step 2 and no reply.
              if (p2pStep == 3) {
                if (p2pId == this.media.localP2pId) {
                  stage = 37;
                  this.core.p2pFound = true;
                  this.media.p2pEstablished = true;
                  this.remoteIp = this.core.formatAddress(packet.getAddress());
                  this.remotePort = packet.getPort();
                  this.media.relayAddress = "";
                  this.media.relayPort = 0;
                  this.media.p2pAddress = this.remoteIp;
                  this.media.p2pPort = this.remotePort;
                  if (this.core.logLevel >= 4) logEvent(4, "EVENT, p2p rtp path final found j " + this.remoteIp + " " + PhoneCore.intToString(this.remotePort));
                } else if (this.core.logLevel >= 4) {
                  logEvent(4, "EVENT, wrong id j for p2p path discovery " + PhoneCore.intToString(p2pId) + " " + PhoneCore.intToString(this.media.localP2pId));
                }
              }
              continue;
            }

            stage = 38;
            // Only the first matching branch runs. Audio and video move to 3 on an RTP packet
            // while the listener state is 12 to 14 and no hold is set; RTCP moves to 1; signaling
            // and tunnel server go to 1 while signaling is active and back to 2 without signaling,
            // call or hold; tunnel RTP, video RTP and client go to 1, 3 or 2.
            if ((this.natState < 3) && ((this.mode == MODE_AUDIO) || (this.mode == MODE_VIDEO)) && (this.media != null) && (this.media.state >= 12) && (this.media.state < 15) && (this.core.holdState == 0) && (this.core.isRtp(decoded, length, false)))
            {
              this.natState = 3;
              if (this.mode == MODE_AUDIO) this.core.notifyMedia("udp1"); else
                this.core.notifyVideo("udp111"); }
            else if ((this.natState != 1) && (this.mode == RTCP)) {
              this.natState = 1;
              this.core.notifyActive("udp81");
            } else if ((this.natState != 1) && ((this.mode == MODE_SIGNALING) || (this.mode == MODE_TUNNEL_SERVER)) && (this.core.isSignalingActive()))
            {
              this.natState = 1;
              this.core.notifyActive("udp2");
            } else if ((this.natState == 1) && ((this.mode == MODE_SIGNALING) || (this.mode == MODE_TUNNEL_SERVER)) && (!this.core.isSignalingActive()) && (!this.core.isInCall()) && (this.core.holdState == 0))
            {
              this.natState = 2;
              this.core.notifyIdle("udp3");
            }
            else if ((this.natState != 1) && ((this.mode == TUNNEL_RTP) || (this.mode == MODE_TUNNEL_VIDEO_RTP) || (this.mode == MODE_TUNNEL_CLIENT)) && (this.core.isSignalingActive()))
            {
              this.natState = 1;
              this.core.notifyActive("udp5");
            } else if ((this.natState != 3) && (length > 11) && ((this.mode == TUNNEL_RTP) || (this.mode == MODE_TUNNEL_VIDEO_RTP) || (this.mode == MODE_TUNNEL_CLIENT)) && (this.core.isInCall()))
            {
              this.natState = 3;
              this.core.notifyMedia("udp6");
            } else if ((this.natState != 2) && ((this.mode == TUNNEL_RTP) || (this.mode == MODE_TUNNEL_VIDEO_RTP) || (this.mode == MODE_TUNNEL_CLIENT)) && (!this.core.isSignalingActive()) && (!this.core.isInCall()))
            {
              this.natState = 2;
              this.core.notifyIdle("udp7");
            }

            if ((this.mode == MODE_AUDIO) && (this.media != null)) {
              // answer keep-alives and empty RTP probes
              if (((length < 5) && (length > 3) && (decoded != null) && (decoded[0] == 13) && (decoded[1] == 10) && (decoded[2] == 13) && (decoded[3] == 10)) || ((length > 20) && (this.media.rtpStartTime < 1L) && (decoded[12] == 0) && (decoded[13] == 0) && (decoded[14] == 0) && (decoded[15] == 0) && (decoded[16] == 0) && (decoded[17] == 0) && (decoded[18] == 0)))
              {
                // A keep-alive is either a four-byte pattern or, before RTP has started, a packet
                // over 20 bytes whose bytes 12 to 18 are zero. Each one gets a short reply through
                // sendString until the core's total reaches 99000, after which they are dropped
                // unanswered; neither kind reaches onAudioPacket.
                if (this.core.keepAliveReplies > 99000L) {
                  continue;
                }
                this.core.keepAliveReplies += 1L;
                sendString(this.core.formatAddress(packet.getAddress()), packet.getPort(), "\r\n");
                continue;
              }
              // decoded is overwritten on the next pass of this same thread, so the listener must
              // finish with the bytes, or copy them, before returning.
              this.media.onAudioPacket(this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length);
              continue;
            }
            if ((this.mode == MODE_VIDEO) && (this.media != null)) {
              this.media.onVideoPacket(this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length);
              continue;
            }
            // A RelayHandler is created on the first relay packet and kept for the endpoint's
            // life.
            if ((this.mode == MODE_RELAY) && (this.media != null)) {
              if (this.relay == null) {
                this.relay = new RelayHandler(this.core, this.media);
              }
              this.relay.onPacket(this, this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length);
              continue;
            }
            // RTCP packets serve only the natState update above.
            if (this.mode == RTCP) {
              continue;
            }
            // Signaling packets refresh the core's signaling and activity timestamps before the
            // session receives them with the local port.
            if ((this.mode == MODE_SIGNALING) && (this.signaling != null)) {
              this.core.signalingReceived = true;
              this.core.lastSignalingTime = PhoneCore.now();
              this.core.lastActivityTime = PhoneCore.now();
              this.signaling.onPacket(this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length, this.localPort); continue;
            }
            if ((this.mode == MODE_TUNNEL_SERVER) && (this.core.tunnel != null))
            {
              this.core.tunnel.receive(this, this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length, this.localPort, null); continue;
            }
            // Tunnel media endpoints pass a channel to receiveMedia: 1 RTP, 2 video RTP, 3 other
            // RTP, 4 RTCP, 5 video RTCP, 6 other RTCP. Channels 2 to 6 also need the static
            // tunnelMedia flag; without it their packets fall through to the unexpected-packet
            // warning.
            if ((this.mode == TUNNEL_RTP) && (this.core.tunnel != null))
            {
              this.core.tunnel.receiveMedia(this, this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length, this.localPort, null, 1); continue;
            }
            if ((this.mode == MODE_TUNNEL_VIDEO_RTP) && (this.core.tunnel != null) && (PhoneCore.tunnelMedia))
            {
              this.core.tunnel.receiveMedia(this, this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length, this.localPort, null, 2); continue;
            }
            if ((this.mode == MODE_TUNNEL_OTHER_RTP) && (this.core.tunnel != null) && (PhoneCore.tunnelMedia))
            {
              this.core.tunnel.receiveMedia(this, this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length, this.localPort, null, 3); continue;
            }
            if ((this.mode == MODE_TUNNEL_RTCP) && (this.core.tunnel != null) && (PhoneCore.tunnelMedia))
            {
              this.core.tunnel.receiveMedia(this, this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length, this.localPort, null, 4); continue;
            }
            if ((this.mode == MODE_TUNNEL_VIDEO_RTCP) && (this.core.tunnel != null) && (PhoneCore.tunnelMedia))
            {
              this.core.tunnel.receiveMedia(this, this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length, this.localPort, null, 5); continue;
            }
            if ((this.mode == MODE_TUNNEL_OTHER_RTCP) && (this.core.tunnel != null) && (PhoneCore.tunnelMedia))
            {
              this.core.tunnel.receiveMedia(this, this.core.formatAddress(packet.getAddress()), packet.getPort(), decoded, length, this.localPort, null, 6); continue;
            }
            // A tunnel client only records that signaling was received; the data is not passed on.
            if ((this.mode == MODE_TUNNEL_CLIENT) && (this.core.tunnel != null))
            {
              this.core.signalingReceived = true;
              continue;
            }
            // The text is decrypted with the static llcaKey and a comma is appended so the last
            // field ends like the others. It must start with r: and hold r, f, s and t; r must
            // equal core.llcaId and f, s and t must each be 0 to 2, or nothing is stored. For
            // example r:<llcaId>,f:1,s:0,t:2 sets the three core values to 1, 0 and 2.
            if (this.mode == LLCA) {
              stage = 39;
              String text = PhoneCore.bytesToStr(decoded, 0, length);
              String llca = this.core.decryptString(text, PhoneCore.llcaKey) + ",";
              if ((llca.length() > 1) && (llca.charAt(0) == 'r') && (llca.charAt(1) == ':')) {
                int llcaRequest = PhoneCore.parseIntOr(this.core.valueBetween(llca, "r:", ",", false), -1);
                int fValue = PhoneCore.parseIntOr(this.core.valueBetween(llca, "f:", ",", false), -1);
                int sValue = PhoneCore.parseIntOr(this.core.valueBetween(llca, "s:", ",", false), -1);
                int tValue = PhoneCore.parseIntOr(this.core.valueBetween(llca, "t:", ",", false), -1);
                if ((llcaRequest != this.core.llcaId) || (fValue < 0) || (fValue > 2) || (sValue < 0) || (sValue > 2) || (tValue < 0) || (tValue > 2))
                {
                  logEvent(6, "EVENT,invalid llca1 " + llca);
                } else {
                  logEvent(7, "EVENT,valid llca0 " + llca);
                  this.core.llcaFValue = fValue;
                  this.core.llcaSValue = sValue;
                  this.core.llcaTValue = tValue;
                }
              } else {
                logEvent(6, "EVENT,invalid llca2 " + llca);
              }
              continue;
            }
            // Reached by MODE_OTHER, MODE_RESERVED, and any mode whose listener, session or tunnel
            // is missing.
            logEvent(4, "WARNING,unexpected udp packet received");
            continue;
          }

          // A zero-length packet leads to a short sleep: 70 or 150 ms in slow poll mode depending
          // on fastPoll, otherwise 1 ns with fastPoll or 5 ms without.
          stage = 14;
          if (this.core.logLevel > 5) {
            logEvent(5, "WARNING,emtpy udp packet received");
          }
          if (this.core.isSlowPoll())
          {
            if (this.core.fastPoll)
              sleep(70L);
            else
              sleep(150L);
          }
          else if (this.core.fastPoll)
            sleep(0L, 1);
          else {
            sleep(5L);
          }
        }
        catch (Throwable receiveError) {
          // Receive failures, including timeouts and closes from shutdown or sendDatagram, set
          // errorFlag and lastError and are logged by kind: nothing while the core shuts down, an
          // event within 2 s of a core disconnect or on a socket-closed message, otherwise a
          // timeout event or a warning, and nothing on the core's ignoredPort.
          try {
            errorStage = 100;
            errorFlag = 1;
            this.lastError = true;

            if ((receiveError != null) && (receiveError.getMessage() != null) && (receiveError.getMessage().indexOf("etwork is unreachable") > 0) && (this.core.networkUnreachable < 1))
            {
              this.core.networkUnreachable = 1;
            }

            if ((this.core == null) || (this.core.shuttingDown)) {
              errorStage = 101;
            }
            else if ((this.core.lastDisconnectTime != 0L) && (PhoneCore.now() - this.core.lastDisconnectTime < 2000L)) {
              errorStage = 102;
              logEvent(5, "EVENT,udp socket disconnected (" + PhoneCore.intToString(stage) + " " + PhoneCore.intToString(this.localPort) + ")");
            } else if ((receiveError != null) && (receiveError.getMessage() != null) && (receiveError.getMessage().indexOf("socket closed") >= 0))
            {
              errorStage = 103;
              logEvent(4, "EVENT,udp rec event (" + PhoneCore.intToString(stage) + " " + PhoneCore.intToString(this.localPort) + ") " + receiveError.getMessage());
            }
            else {
              errorStage = 103;
              if ((!this.core.shuttingDown) && (this.localPort != this.core.ignoredPort)) {
                errorStage = 105;
                if ((receiveError == null) || (receiveError.getMessage() == null)) {
                  errorStage = 107;
                  logEvent(4, "WARNING,udp rec error (" + PhoneCore.intToString(stage) + " " + PhoneCore.intToString(this.localPort) + ") ");
                }
                else if (receiveError.getMessage().indexOf("timed out") > 0) {
                  errorStage = 106;
                  logEvent(5, "EVENT,udp rec timeout (" + PhoneCore.intToString(stage) + " " + PhoneCore.intToString(this.localPort) + ") " + receiveError.getMessage());
                } else { errorStage = 106;
                  logEvent(4, "WARNING,udp rec error (" + PhoneCore.intToString(stage) + " " + PhoneCore.intToString(this.localPort) + ") " + receiveError.getMessage()); }
              }
            } } catch (Throwable logError) {
            this.core.log(4, "ERROR,udp rec error error " + PhoneCore.intToString(stage) + " " + PhoneCore.intToString(errorStage));
          }

          // A connected socket is disconnected after any receive error, so the next send to
          // another target does not reopen it; connectAttempted stays set, so it is not connected
          // again.
          if ((this.connected) && (this.socket != null)) {
            try
            {
              this.socket.disconnect();
              this.connected = false;
            } catch (Throwable disconnectError) {
              if (this.core != null) this.core.logException(5, "udp disconnect final", disconnectError);
            }
          }
          // A minimal sleep between failed receives; after shutdown, stopped ends the loop at its
          // next test.
          if (!this.stopped) try {
              sleep(0L, 1); } catch (Throwable ignored) {
            }
        } }
    } catch (Throwable fatalError) {
      // Failures outside the per-packet handler end the loop; they are logged with both stage
      // values and the endpoint is shut down below.
      PhoneCore.logFatal("FATALCATCH: 8645fgsssss " + PhoneCore.intToString(stage) + " " + PhoneCore.intToString(errorStage));
    }
    shutdown();
  }

  /**
   * Log label for the mode; audio, video and signaling need their listener or session, so a
   * missing one, MODE_RELAY or MODE_RESERVED yields "unknown".
   */
  String streamName() { try { if ((this.mode == MODE_AUDIO) && (this.media != null))
        return "audio";
      if ((this.mode == MODE_VIDEO) && (this.media != null))
        return "video";
      if (this.mode == RTCP)
        return "rtcp";
      if ((this.mode == MODE_SIGNALING) && (this.signaling != null))
        return "signaling";
      if (this.mode == MODE_OTHER)
        return "udpother";
      if (this.mode == LLCA)
        return "udplll";
      if (this.mode == MODE_TUNNEL_SERVER)
        return "udptunnelserver";
      if (this.mode == TUNNEL_RTP)
        return "udptunnelserverRTP";
      if (this.mode == MODE_TUNNEL_VIDEO_RTP)
        return "udptunnelserverVideoRTP";
      if (this.mode == MODE_TUNNEL_OTHER_RTP)
        return "udptunnelserverOtherRTP";
      if (this.mode == MODE_TUNNEL_RTCP)
        return "udptunnelserverRTCP";
      if (this.mode == MODE_TUNNEL_VIDEO_RTCP)
        return "udptunnelserverVideoRTCP";
      if (this.mode == MODE_TUNNEL_OTHER_RTCP)
        return "udptunnelserverOtherRTCP";
      if (this.mode == MODE_TUNNEL_CLIENT) {
        return "udptunnelclient";
      }
      return "unknown";
    } catch (Throwable ignored) {
    }
    return "";
  }
}
