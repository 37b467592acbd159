/*
 * Builds and compares colon-separated version strings of the form
 * number:hash:time:instance:dataVersion. next increments the number and chains the hash, an MD5
 * Base64 digest over the previous number and hash, the next number and a correlation id. relate
 * re-derives that hash to decide whether two versions are consecutive. Versions carry this JVM's
 * random instanceId and the API data model version. Error versions use number -1 with the
 * exception message as the hash.
 */
package com.calbetia.graph.graph;

import com.calbetia.graph.API;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;

import java.security.MessageDigest;
import java.util.Date;
import java.util.UUID;

public class Version {

  public enum Relation {
    PREVIOUS, SAME, NEXT, JUMP, BREAK
  }

  /**
   * The first eight characters of a random UUID, chosen once when the class loads. isLocal uses it
   * to recognise versions made by this process.
   */
  public static String instanceId = UUID.randomUUID().toString().substring(0, 8);

  public static class V {
    public long number;
    public long time;
    public int dataVersion;
    public String hash;
    public String instance;

    V(final long number, final String hash, final long time, final String instance, final int dataVersion) {
      this.number = number;
      this.hash = hash;
      this.time = time;
      this.instance = instance;
      this.dataVersion = dataVersion;
    }

    @Override
    public String toString() {
      // number:hash:time:instance:dataVersion
      return String.format("%d:%s:%d:%s:%d", this.number, this.hash, this.time, this.instance, this.dataVersion);
    }

    public String lastCorrelationID() {
      return this.hash;
    }
  }

  /**
   * Expects exactly the five colon-separated fields written by V.toString.
   */
  public static V parse(final String s) {
    final String[] parts = s.split(":");
    return new V(Long.parseLong(parts[0]), parts[1], Long.parseLong(parts[2]), parts[3], Integer.parseInt(parts[4]));
  }

  /**
   * Compares only number and hash; time, instance and dataVersion are ignored.
   */
  public static boolean eq(final String a, final String b) {
    V av = Version.parse(a);
    V bv = Version.parse(b);
    return av.number == bv.number && av.hash.equals(bv.hash);
  }

  /**
   * Example: n=3, old "h", add "c" digests the text "3h4c". The same inputs always give the same
   * hash, which is what relate depends on.
   */
  static String addToHash(final long n, final String old, final String add) throws Exception {
    MessageDigest md = MessageDigest.getInstance("MD5");
    final String s = String.format("%d%s%d%s", n, old, n + 1, add);
    md.update(s.getBytes());
    return Base64.encodeBase64String(md.digest());
  }

  public static String zero() {
    return Version.zero(new Date().getTime());
  }

  /**
   * Version 0 has an empty hash, so the first next() hashes "0" + "" + "1" + correlationId.
   */
  public static String zero(final Long time) {
    return compose(0, "", time);
  }

  /**
   * A null last starts from the zero version at the same time. A null correlationId is replaced by
   * a random one, so relate can confirm this step as NEXT only when given that exact id.
   */
  public static String next(String last, String correlationId, final Long time) {
    if (last == null)
      last = Version.zero(time);
    if (correlationId == null)
      correlationId = UUID.randomUUID().toString();
    V v = Version.parse(last);
    try {
      return compose(v.number + 1, addToHash(v.number, v.hash, correlationId), time);
    }
    catch (Exception e) {
      return Version.error(e);
    }
  }

  public static String next(final String last, final String correlationId) {
    return Version.next(last, correlationId, new Date().getTime());
  }

  /**
   * Example: v1 number 4, v2 number 5 whose hash equals addToHash(4, v1.hash, id) gives NEXT.
   * Number 7 with a later time gives JUMP. A lower number with an earlier time gives PREVIOUS. The
   * same number with the same hash gives SAME.
   */
  public static Relation relate(final String s1, final String s2, final String correlationId) {
    V v1 = Version.parse(s1);
    V v2 = Version.parse(s2);
    if (v2.number < v1.number) {
      if (v2.time < v1.time)
        return Relation.PREVIOUS;
      else
        return Relation.BREAK;
    }
    else if (v1.number == v2.number)
      if (v1.hash.equals(v2.hash))
        return Relation.SAME;
      else
        return Relation.BREAK;
    // v2 > v1
    else if (v2.number == (v1.number + 1)) {
      if (correlationId == null)
        return Relation.JUMP; // we dont have a correlation id so leaky
      else
        try {
          if (v2.hash.equals(Version.addToHash(v1.number, v1.hash, correlationId)))
            return Relation.NEXT;
          else
            return Relation.BREAK;
        }
        catch (Exception e) {
          return Relation.BREAK;
        }
    }
    else if (v2.time > v1.time)
      return Relation.JUMP;
    else
      return Relation.BREAK;
  }

  public static String error(final Exception e, final Long time) {
    return compose(-1, e.getMessage(), time);
  }

  public static String error(final Exception e) {
    return error(e, new Date().getTime());
  }

  public static boolean isLocal(final String v) {
    return Version.parse(v).instance.equals(Version.instanceId);
  }

  public static boolean sharesStorage(final String v) {
    // True for anything built by compose, which always writes the data model version, unless
    // setInstance changed it.
    return Version.parse(v).dataVersion == API.dataModelVersion;
  }

  private static String compose(final long n, final String hash, final long time) {
    return new V(n, hash, time, Version.instanceId, API.dataModelVersion).toString();
  }

  /**
   * Keeps number, hash and time but overwrites the instance and the data version. A result with a
   * different data version makes sharesStorage return false.
   */
  public static String setInstance(final String version, final String instanceId, final int dataVersion) {
    V v = Version.parse(version);
    v.instance = instanceId;
    v.dataVersion = dataVersion;
    return v.toString();
  }
}
