/*
 * All callers share one instance, whose builder methods change the configuration for everyone, and
 * the static isInitialized and now read that instance's cache. The cache must be set with
 * withSharedPreferencesCache before initialize, because initialize writes the result into it.
 * requestTime checks the reply's header fields and limits, then corrects the local clock by the
 * RFC 4330 offset. The helpers at the end convert between 64-bit NTP timestamps and Java
 * milliseconds.
 */
package com.instacart.library.truetime;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * SNTP client (RFC 4330). initialize() asks the host once and caches the server time together with the
 * device uptime and boot time it was taken at, so now() needs no request until the device reboots.
 */
public class TrueTime {

  private static final String TAG = TrueTime.class.getSimpleName();

  /**
   * Keys under which a sync is cached; a stored SNTP time of 0 is read as no sync at all.
   */
  private static final String KEY_BOOT_TIME = "com.instacart.library.truetime.cached_boot_time";
  private static final String KEY_DEVICE_UPTIME = "com.instacart.library.truetime.cached_device_uptime";
  private static final String KEY_SNTP_TIME = "com.instacart.library.truetime.cached_sntp_time";

  private static final int NTP_PORT = 123;
  private static final int NTP_PACKET_SIZE = 48;
  private static final int NTP_MODE_CLIENT = 3;
  private static final int NTP_MODE_SERVER = 4;
  private static final int NTP_VERSION = 3;
  private static final int NTP_LEAP_NOSYNC = 3;
  private static final int NTP_STRATUM_MAX = 15;
  /**
   * 70 years of 365 days plus 17 leap days lie between 1900 and 1970: 25567 days times 86400 is
   * 2,208,988,800 seconds.
   */
  private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

  /**
   * Limits in milliseconds; a reply above any of them is refused.
   */
  private static final float MAX_ROOT_DELAY_MS = 100f;
  private static final float MAX_ROOT_DISPERSION_MS = 100f;
  private static final float MAX_RESPONSE_DELAY_MS = 750f;

  private static final TrueTime INSTANCE = new TrueTime();

  private String ntpHost = "1.us.pool.ntp.org";
  private int udpSocketTimeoutInMillis = 30000;
  private CacheInterface cache;

  /**
   * Always answers the same instance, so configuration set through it stays in place for later
   * callers.
   */
  public static TrueTime build() {
    return INSTANCE;
  }

  public TrueTime withNtpHost(String ntpHost) {
    this.ntpHost = ntpHost;
    return this;
  }

  public TrueTime withConnectionTimeout(int timeoutInMillis) {
    udpSocketTimeoutInMillis = timeoutInMillis;
    return this;
  }

  public TrueTime withSharedPreferencesCache(Context context) {
    cache = new SharedPreferenceCacheImpl(context);
    return this;
  }

  /**
   * Clears the cached sync, so the next initialize() asks the server again.
   */
  public static void clearCachedInfo() {
    if (INSTANCE.cache != null) {
      INSTANCE.cache.clear();
    }
  }

  /**
   * True once a sync is cached and the device has not rebooted since.
   */
  public static boolean isInitialized() {
    CacheInterface cache = INSTANCE.cache;
    // A missing cache or a cached SNTP time of 0 both mean no usable sync.
    if (cache == null || cache.get(KEY_SNTP_TIME, 0) == 0) {
      return false;
    }
    // Uptime below the cached one means the device rebooted, so the cached pair no longer holds.
    return SystemClock.elapsedRealtime() >= cache.get(KEY_DEVICE_UPTIME, 0);
  }

  /**
   * Server time at the sync plus the uptime elapsed since then.
   */
  public static Date now() {
    if (!isInitialized()) {
      throw new IllegalStateException("You need to call init() on TrueTime at least once.");
    }
    // Example: a sync stored 10,000 ms at uptime 2,000 ms, read at uptime 5,000 ms, gives 13,000
    // ms.
    long sntpTime = INSTANCE.cache.get(KEY_SNTP_TIME, 0);
    long deviceUptime = INSTANCE.cache.get(KEY_DEVICE_UPTIME, 0);
    return new Date(sntpTime + (SystemClock.elapsedRealtime() - deviceUptime));
  }

  public void initialize() throws IOException {
    // A cached sync that survived no reboot skips the network; clearCachedInfo forces a new
    // request.
    if (isInitialized()) {
      TrueLog.i(TAG, "---- TrueTime already initialized from cache");
      return;
    }
    // A failed or refused request throws before any cache write, so the cache keeps whatever it
    // held before.
    long[] response = requestTime(ntpHost, udpSocketTimeoutInMillis);
    long responseTicks = response[1];
    long sntpTime = response[0];
    // The server time at the reply minus the uptime at the reply gives the wall-clock time of the
    // boot.
    cache.put(KEY_BOOT_TIME, sntpTime - responseTicks);
    cache.put(KEY_DEVICE_UPTIME, responseTicks);
    cache.put(KEY_SNTP_TIME, sntpTime);
    TrueLog.i(TAG, "---- TrueTime synced with " + ntpHost);
  }

  /**
   * One request to the host; answers the server's time at the moment the reply came in and the
   * device uptime at that moment.
   */
  long[] requestTime(String ntpHost, int timeoutInMillis) throws IOException {
    DatagramSocket socket = null;
    try {
      byte[] buffer = new byte[NTP_PACKET_SIZE];
      InetAddress address = InetAddress.getByName(ntpHost);
      DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

      // Mode 3 in bits 0 to 2 and version 3 in bits 3 to 5 give the first byte 0x1B.
      buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
      long requestTime = System.currentTimeMillis();
      // The wall clock and uptime are taken together, so the reply time can be derived from
      // elapsed uptime alone and a wall-clock change during the request does not skew it.
      long requestTicks = SystemClock.elapsedRealtime();
      writeTimeStamp(buffer, 40, requestTime);

      socket = new DatagramSocket();
      socket.setSoTimeout(timeoutInMillis);
      socket.send(request);

      // The reply is read into the same buffer, overwriting the request bytes.
      DatagramPacket response = new DatagramPacket(buffer, buffer.length);
      socket.receive(response);
      long responseTicks = SystemClock.elapsedRealtime();
      long responseTime = requestTime + (responseTicks - requestTicks);

      // The first byte holds leap in bits 6 to 7 and mode in bits 0 to 2; a server echoes the
      // client's transmit stamp back in the originate field at 24.
      int leap = (buffer[0] >> 6) & 0x3;
      int mode = buffer[0] & 0x7;
      int stratum = buffer[1] & 0xff;
      long originateTime = readTimeStamp(buffer, 24);
      long receiveTime = readTimeStamp(buffer, 32);
      long transmitTime = readTimeStamp(buffer, 40);

      if (mode != NTP_MODE_SERVER) {
        throw new InvalidNtpServerResponseException("untrusted mode value for TrueTime: " + mode);
      }
      // Stratum 0 and anything above 15 are refused.
      if (stratum < 1 || stratum > NTP_STRATUM_MAX) {
        throw new InvalidNtpServerResponseException("untrusted stratum value for TrueTime: " + stratum);
      }
      if (leap == NTP_LEAP_NOSYNC) {
        throw new InvalidNtpServerResponseException("unsynchronized server responded for TrueTime");
      }
      // Root delay and dispersion are 16.16 fixed-point seconds; a raw 65536 becomes 1000 ms,
      // which is far above the 100 ms limit.
      float rootDelay = read32(buffer, 4) * 1000f / 65536f;
      if (rootDelay > MAX_ROOT_DELAY_MS) {
        throw new InvalidNtpServerResponseException(
            "%s (%s) > %s", "Invalid response from NTP server. Root delay violation", rootDelay, MAX_ROOT_DELAY_MS);
      }
      float rootDispersion = read32(buffer, 8) * 1000f / 65536f;
      if (rootDispersion > MAX_ROOT_DISPERSION_MS) {
        throw new InvalidNtpServerResponseException(
            "%s (%s) > %s", "Invalid response from NTP server. Root dispersion violation", rootDispersion, MAX_ROOT_DISPERSION_MS);
      }

      // RFC 4330: delay = (T4 - T1) - (T3 - T2), offset = ((T2 - T1) + (T3 - T4)) / 2
      long delay = (responseTime - originateTime) - (transmitTime - receiveTime);
      if (Math.abs(delay) > MAX_RESPONSE_DELAY_MS) {
        throw new InvalidNtpServerResponseException(
            "%s (%s) > %s", "Server response delay too large for comfort", delay, MAX_RESPONSE_DELAY_MS);
      }
      // Example: T1 1000, T2 1100, T3 1105 and T4 1020 give a delay of 20 - 5 = 15 and an offset
      // of 185 / 2 = 92, so 1112 is returned.
      long offset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
      TrueLog.d(TAG, "---- SNTP offset " + offset + " ms, delay " + delay + " ms");
      return new long[]{responseTime + offset, responseTicks};
    } catch (IOException e) {
      TrueLog.w(TAG, "---- SNTP request failed for " + ntpHost);
      throw e;
    } finally {
      // Closed in finally so the socket is released whether the request succeeds, times out or is
      // refused.
      if (socket != null) {
        socket.close();
      }
    }
  }

  /** Unsigned 32-bit big-endian value at offset. */
  private static long read32(byte[] buffer, int offset) {
    // The & 0xffL stops sign extension: byte 0xFF counts as 255, not -1.
    return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
        | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
  }

  /** NTP timestamp at offset, as Java milliseconds. */
  private static long readTimeStamp(byte[] buffer, int offset) {
    long seconds = read32(buffer, offset);
    long fraction = read32(buffer, offset + 4);
    // A fraction of 0x80000000 is half of 2^32 and becomes 500 ms.
    return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
  }

  /** Writes Java milliseconds as an NTP timestamp at offset. */
  private static void writeTimeStamp(byte[] buffer, int offset, long time) {
    // Example: 1500 ms splits into 1 second and 500 ms, and the 500 ms becomes the fraction
    // 0x80000000.
    long seconds = time / 1000L;
    long milliseconds = time - seconds * 1000L;
    seconds += OFFSET_1900_TO_1970;
    long fraction = milliseconds * 0x100000000L / 1000L;
    // Big-endian: the lowest byte goes to the highest index, and then the value shifts right by 8.
    for (int i = 3; i >= 0; i--) {
      buffer[offset + i] = (byte) (seconds & 0xff);
      seconds >>= 8;
    }
    for (int i = 7; i >= 4; i--) {
      buffer[offset + i] = (byte) (fraction & 0xff);
      fraction >>= 8;
    }
  }
}
