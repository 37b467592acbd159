/*
 * Carries a Thrift object as binary-protocol bytes, together with its simple class name and a gzip
 * flag, so it can be stored, sent or rebuilt. Instances come from a TBase (fromTBase,
 * streamingReturn), a Thrift Value, a stored byte array (fromDB) or a list of Chunks (assemble).
 * deserialize turns the bytes back into a TBase through instanceOf, which only knows a fixed set
 * of type names. Payloads over maxSize are cut by chunks into slices that share one stream ID and
 * are rejoined by assemble. streamingReturn wraps such payloads in a StreamRequest and reports its
 * stream ID through a callback.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.thrift.Chunk;
import com.calbetia.graph.thrift.Form;
import com.calbetia.graph.thrift.Graph;
import com.calbetia.graph.thrift.ReportViewFormats;
import com.calbetia.graph.thrift.Serialized;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.StructuredResult;
import com.calbetia.graph.thrift.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocolFactory;

public class SerializedThriftObject implements Serializable {
  
  public static TProtocolFactory protocolFactory = new TBinaryProtocol.Factory();
  /**
   * Each call builds a new serializer or deserializer on the shared binary protocol factory, so no
   * two callers share one instance.
   */
  public static TSerializer serializer() {
    return new TSerializer(protocolFactory);
  }
  public static TDeserializer deserializer() {
    return new TDeserializer(protocolFactory);
  }
  
  /** the maximum size in bytes of a single chunk; larger objects are streamed */
  public static final int maxSize = 850000;
  
  /**
   * The bytes are binary-protocol output, gzip-compressed when zipped is true, and type is the
   * simple class name that instanceOf must recognise for deserialize to work.
   */
  public final byte[] bytes;
  public final String type;
  public final boolean zipped;
  
  /**
   * Pairs an object with the account and stream ID it is to be streamed under; it is built by
   * streamRequest.
   */
  public static class StreamRequest {
    public final SerializedThriftObject object;
    public final String account;
    public final String streamID;
    
    public StreamRequest(String account, String streamID, SerializedThriftObject object) {
      this.account = account;
      this.streamID = streamID;
      this.object = object;
    }
  }
  
  public static byte[] serialize(TBase o, boolean zipped) throws TException {
    byte[] bytes = serializer().serialize(o);
    if (zipped)
      bytes = zip(bytes);
    return bytes;
  }
  
  /**
   * On any exception the error is logged and an empty array is returned, so callers get
   * zero-length output instead of an exception.
   */
  public static byte[] zip(byte[] bytes) {
    byte[] output = new byte[0];
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      try {
        GZIPOutputStream zipStream = new GZIPOutputStream(byteStream);
        try {
          zipStream.write(bytes);
        } finally {
          zipStream.close();
        }
        output = byteStream.toByteArray();
      } finally {
        byteStream.close();
      }
    } catch (Exception e) {
      ActorSystemContainer.logError("zipping serialized thrift object", e);
    }
    return output;
  }

  /**
   * Like zip, a failure is logged and yields an empty array; deserializing that empty result then
   * fails in the Thrift deserializer.
   */
  public static byte[] unzip(byte[] bytes) {
    byte[] output = new byte[0];
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
      try {
        GZIPInputStream zipStream = new GZIPInputStream(byteStream);
        try {
          output = IOUtils.toByteArray(zipStream);
        } finally {
          zipStream.close();
        }
      } finally {
        byteStream.close();
      }
    } catch (Exception e) {
      ActorSystemContainer.logError("zipping serialized thrift object", e);
    }
    return output;
  }  
  
  /**
   * The type name picks an empty instance that the bytes are read into; an unknown name throws
   * before any bytes are read.
   */
  public static TBase deserialize(String type, byte[] bytes) throws Exception {
    TBase instance = instanceOf(type);
    deserializer().deserialize(instance, bytes);
    return instance;
  }
  
  /**
   * Callers must pass every chunk of one stream, sorted by segment; the checks run in order: not
   * empty, same stream and zip flag as the first, count equal to totalSegments, then each segment
   * equal to its list index.
   */
  public static SerializedThriftObject assemble(List<Chunk> chunks) throws Exception {
    if (chunks.isEmpty())
      throw new Exception("assembly request on empty data");
    
    Chunk base = chunks.get(0);
    if (!chunks.stream().allMatch(c->c.streamID.equals(base.streamID) && c.zipped == base.zipped))
      throw new Exception("assembly request on mixed data from different streams");
    
    if (chunks.size() != base.totalSegments)
      throw new Exception("assembly request is missing values");
    
    // Sizes come from remaining(), and put advances each chunk's buffer position, so the chunks'
    // buffers are read to their limit.
    int size = chunks.stream().mapToInt(c->c.bytes.remaining()).sum();
    ByteBuffer all = ByteBuffer.allocate(size);
    for (int i = 0; i < chunks.size(); i++) {
      if (chunks.get(i).segment != i)
        throw new Exception("sequence is not ordered correctly");
      all.put(chunks.get(i).bytes);
    }
    
    // The buffer was allocated at exactly the summed size, so its backing array holds the payload
    // with no spare bytes.
    return new SerializedThriftObject(base.dataType, all.array(), base.zipped);
  }

  public static TBase instanceOf(String name) throws Exception {
    switch(name) {
    case "Structure": return new Structure();
    case "Value": return new Value();
    case "ReportViewFormats": return new ReportViewFormats();
    case "Rc": return new ReportViewFormats();
    case "StructuredQuery": return new StructuredQuery();
    case "StructuredResult": return new StructuredResult();
    case "Graph": return new Graph();
    case "ChangeSet": return new com.calbetia.graph.thrift.ChangeSet();
    case "Form": return new Form();
    default:
      throw new Exception("Unknown type for chunk: " + name);
    }
  }
  
  public static SerializedThriftObject fromTBase(TBase object, boolean zipped) throws Exception {
    String type = object.getClass().getSimpleName();
    try {
      // instanceOf is called only as a probe to log a warning; an unregistered type is still
      // serialized.
      instanceOf(type);
    } catch(Exception e) {
      ActorSystemContainer.logWarning("SerializedThriftObject", "Serializing object with unregistered type '" + type + "'. Deserialization will fail");
    }
    return new SerializedThriftObject(object.getClass().getSimpleName(), serialize(object, zipped), zipped );
  }
  
  public static SerializedThriftObject fromSerializedValue(Value v) {
    // A Value that is not serialized yields an error text as the type and empty bytes, so a later
    // deserialize throws "Unknown type".
    if (!v.isSetSerialized())
      return new SerializedThriftObject("Error: value is not of type serialized", new byte[0], false);
    
    Serialized s = v.getSerialized();
    // Copies only the remaining bytes, and get advances the Value's buffer position.
    byte[] bytes = new byte[s.bytes.remaining()];
    s.bytes.get(bytes);
    return new SerializedThriftObject(s.dataType, bytes, s.zipped);
  }
  
  public SerializedThriftObject(String type, byte[] bytes, boolean zipped) {
    this.bytes = bytes;
    this.type = type;
    this.zipped = zipped;
  }
  
  public TBase deserialize() throws Exception {
    if (zipped)
      return deserialize(type, unzip(bytes));
    else
      return deserialize(type, bytes);
  }
  
  /**
   * The layout is a '|' marker byte, a zipped flag byte, a 4-byte type length, the type bytes and
   * then the payload; for example, type "Graph" with a 100-byte payload gives 1+1+4+5+100 = 111
   * bytes.
   */
  public byte[] toDB() {
    byte[] typeb = type.getBytes();
    ByteBuffer bb = ByteBuffer.allocate(6 + typeb.length + bytes.length);
    
    bb.put((byte) '|');
    bb.put((byte) (zipped?1:0));
    bb.putInt(typeb.length);
    bb.put(typeb);
    bb.put(bytes);
    
    return bb.array();
  }
  
  public static SerializedThriftObject fromDB(byte[] bytes) throws IOException {
    ByteBuffer bb = ByteBuffer.wrap(bytes);
    
    // Arrays that do not start with the '|' marker are rejected; a truncated array makes
    // ByteBuffer throw an underflow exception.
    if (bb.get() != '|') {
      throw new IOException("Array is not a serialized thrift object storage");
    }
    boolean zipped = (bb.get() == 1);
    int typeLen = bb.getInt();
    byte[] typeb = new byte[typeLen];
    bb.get(typeb);
    // Everything after the type name is payload, which is why toDB stores no payload length.
    byte[] data = new byte[bb.remaining()];
    bb.get(data);
    
    return new SerializedThriftObject(new String(typeb), data, zipped);
  }
  
  /**
   * The test is strictly greater than, so a payload of exactly 850000 bytes is not too big.
   */
  public boolean tooBig() {
    return bytes.length > maxSize;
  }
  
  public List<Chunk> chunks(String streamID) {
    // For example, 2,000,000 bytes gives ceil(2.35) = 3 chunks covering [0,850000),
    // [850000,1700000) and [1700000,2000000); an empty payload gives no chunks.
    int n = (int) Math.ceil(bytes.length / (double) maxSize);
    ByteBuffer bb = ByteBuffer.wrap(bytes);
    
    Function<Integer, Chunk> nth =  index -> {
      int start = index * maxSize;
      int end = (start + maxSize);
      end = end > bytes.length? bytes.length : end;
      
      // The slice shares the backing array, so no bytes are copied; reusing one bb is possible
      // because the stream below runs sequentially.
      bb.position(start);
      ByteBuffer sl = bb.slice();
      sl.limit(end - start);
        
      return new Chunk(streamID, n, index, type, sl, zipped);
    };
    
    return IntStream.range(0, n).boxed().map(nth::apply).collect(Collectors.toList());
  }
  
  public StreamRequest streamRequest(String account, String streamID) {
      return new StreamRequest(account, streamID, this);
  }
  
  public StreamRequest streamRequest(String account) {
    // A random UUID becomes the stream ID.
    return new StreamRequest(account, UUID.randomUUID().toString(), this);
  }
  
  public Value asValue() {
    // wrap shares this object's array rather than copying it.
    return Value.serialized(new Serialized(type, ByteBuffer.wrap(bytes), zipped));
  }

  /** setStreamID and return a stream request if the provided object is too big
   * @param setStreamID - side effect to set the stream ID
   * @return null OR the stream request
   */
  public static StreamRequest streamingReturn(String account, TBase object, Consumer<String> setStreamID, boolean zip) throws Exception {
    // Size is tested on the unzipped bytes, and compression happens only afterwards, so a payload
    // that compresses below maxSize is still streamed; null means the object is null or fits in
    // one message.
    if (object == null)
      return null;
    
    SerializedThriftObject so = fromTBase(object, false);
    if (!so.tooBig())
      return null;
    
    if (zip) {
      so = new SerializedThriftObject(so.type, zip(so.bytes), true);
    }
    
    StreamRequest req = so.streamRequest(account);
    setStreamID.accept(req.streamID);
    return req;
  }
}
