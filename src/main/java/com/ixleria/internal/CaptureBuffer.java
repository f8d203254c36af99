package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The canonical capture buffer: one agreed byte layout for a captured RGBA8 frame and its
 * metadata.
 *
 * <p>Layout: a little-endian header (magic, version, width, height, byteLength, rowStride),
 * the length-prefixed pixel-contract strings, the sample count, the length-prefixed
 * metadata strings, the numeric metadata, then the raw top-left RGBA8 unorm premultiplied
 * sRGB pixel rows.
 */
public final class CaptureBuffer {
  /** The metadata written into every capture; all fields are required. */
  public record CaptureMetadata(
      String targetId,
      String captureStage,
      String backgroundHash,
      String documentHash,
      String programHash,
      String stateHash,
      String resourceGenerationHash,
      String exactProfileHash,
      int frameIndex,
      int tick,
      long motionTime,
      boolean overlaySuppressed) {
    /**
     * The compact constructor runs for decoded records too, so parse cannot build metadata that
     * breaks any rule below.
     */
    public CaptureMetadata {
      require(targetId != null, "targetId is required");
      // The equals call is on the constant, so a null captureStage fails here with this message
      // and never throws NullPointerException.
      require(UI_LAYER_EXACT.equals(captureStage) || FINAL_COMPOSITE_EXACT.equals(captureStage),
          "captureStage must be one of the two the schema defines, got " + captureStage);
      require(backgroundHash != null, "backgroundHash is required");
      require(documentHash != null, "documentHash is required");
      require(programHash != null, "programHash is required");
      require(stateHash != null, "stateHash is required");
      require(resourceGenerationHash != null, "resourceGenerationHash is required");
      require(exactProfileHash != null, "exactProfileHash is required");
      require(frameIndex >= 0, "frameIndex must not be negative");
      require(tick >= 0, "tick must not be negative");
      require(motionTime >= 0, "motionTime must not be negative");
      // A capture that could not suppress overlays must not be emitted at all.
      require(overlaySuppressed,
          "overlaySuppressed must be true - the schema pins it const, so a capture that"
              + " could not suppress overlays must not be emitted at all");
    }
  }

  public static final int NOT_COMPARED = -1;

  /** The container's own magic — 'M6CB' as little-endian bytes. */
  static final int MAGIC = 0x4243364D;
  public static final int FORMAT_VERSION = 1;

  // The fixed pixel contract written into every container.
  public static final String ORIGIN = "TOP_LEFT";
  public static final String CHANNEL_ORDER = "RGBA";
  public static final String COMPONENT = "UNORM8";
  public static final String ALPHA_MODE = "PREMULTIPLIED";
  public static final String TRANSFER = "SRGB";
  public static final int SAMPLE_COUNT = 1;

  // The capture stages a container may name.
  public static final String UI_LAYER_EXACT = "UI_LAYER_EXACT";
  public static final String FINAL_COMPOSITE_EXACT = "FINAL_COMPOSITE_EXACT";

  private final int width;
  private final int height;
  private final CaptureMetadata metadata;
  private final byte[] pixels;

  private CaptureBuffer(final int width, final int height,
      final CaptureMetadata metadata, final byte[] pixels) {
    this.width = width;
    this.height = height;
    this.metadata = metadata;
    this.pixels = pixels;
  }

  /**
   * Wraps an already-laid-out pixel rect; the array is not copied. Its length must be
   * exactly {@code width * height * 4}.
   */
  public static CaptureBuffer create(final int width, final int height,
      final byte[] pixels, final CaptureMetadata metadata) {
    require(width > 0 && height > 0, "a capture must have a positive size, got " + width + "x" + height);
    require(metadata != null, "metadata is required");
    // The product is computed in long so a large size cannot wrap. For example, 40000x40000x4 =
    // 6,400,000,000, which no array length can equal, so the check fails cleanly.
    final long expected = (long) width * height * 4L;
    require(pixels != null && pixels.length == expected,
        "byteLength must be width*height*4 = " + expected + ", got "
            + (pixels == null ? "null" : pixels.length));
    return new CaptureBuffer(width, height, metadata, pixels);
  }

  /**
   * This cannot overflow, because create has already tied this product to a real array length.
   */
  public int byteLength() { return width * height * 4; }

  /** The row pitch: tight, with no padding. */
  public int rowStride() { return width * 4; }

  public CaptureMetadata getMetadata() {
    return metadata;
  }

  /**
   * Strings go out in a fixed order that parse reads back: the five pixel-contract strings, then
   * sampleCount, then the eight metadata strings. Reordering the list changes the wire layout.
   */
  public byte[] serialize() {
    final List<byte[]> enums = List.of(utf8(ORIGIN), utf8(CHANNEL_ORDER), utf8(COMPONENT),
        utf8(ALPHA_MODE), utf8(TRANSFER), utf8(metadata.targetId()),
        utf8(metadata.captureStage()), utf8(metadata.backgroundHash()),
        utf8(metadata.documentHash()), utf8(metadata.programHash()),
        utf8(metadata.stateHash()), utf8(metadata.resourceGenerationHash()),
        utf8(metadata.exactProfileHash()));
    int metaBytes = 0;
    // Each string costs a 2-byte length prefix plus its UTF-8 bytes.
    for (final byte[] s : enums) metaBytes += 2 + s.length;
    // Header, strings, sampleCount, frameIndex, tick, motionTime, overlaySuppressed, pixels.
    final ByteBuffer buf = ByteBuffer
        .allocate(4 + 4 * 5 + metaBytes + 4 + 4 + 4 + 8 + 1 + pixels.length)
        .order(ByteOrder.LITTLE_ENDIAN);
    // These six ints are the 24-byte header counted as 4 + 4 * 5 in the allocation above.
    buf.putInt(MAGIC).putInt(FORMAT_VERSION)
        .putInt(width).putInt(height).putInt(byteLength()).putInt(rowStride());
    for (int i = 0; i < 5; i++) putString(buf, enums.get(i));
    buf.putInt(SAMPLE_COUNT);
    for (int i = 5; i < enums.size(); i++) putString(buf, enums.get(i));
    buf.putInt(metadata.frameIndex()).putInt(metadata.tick())
        .putLong(metadata.motionTime())
        .put((byte) (metadata.overlaySuppressed() ? 1 : 0));
    buf.put(pixels);
    // The buffer was sized exactly and filled to its end, so the backing array is the whole
    // container.
    return buf.array();
  }

  /** Strict decode: anything that does not name a valid container is rejected. */
  public static CaptureBuffer parse(final byte[] bytes) {
    // Only the first 8 bytes are length-checked up front. A container truncated later surfaces as
    // a BufferUnderflowException from the reads, not as IllegalArgumentException.
    require(bytes != null && bytes.length >= 8, "not a capture container");
    final ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    require(buf.getInt() == MAGIC, "not a capture container: bad magic");
    final int version = buf.getInt();
    require(version == FORMAT_VERSION,
        "unknown container version " + version + ", this build reads " + FORMAT_VERSION);
    final int width = buf.getInt();
    final int height = buf.getInt();
    final int byteLength = buf.getInt();
    final int rowStride = buf.getInt();
    require(width > 0 && height > 0, "a capture must have a positive size, got " + width + "x" + height);
    require(byteLength == width * height * 4, "byteLength must be width*height*4, got " + byteLength);
    require(rowStride == width * 4, "rowStride must be tight (width*4), got " + rowStride);
    // The pixel contract is fixed, not parametrized — reject any container that departs
    // from it rather than silently producing a capture of a different thing.
    expectString(buf, "origin", ORIGIN);
    expectString(buf, "channelOrder", CHANNEL_ORDER);
    expectString(buf, "component", COMPONENT);
    expectString(buf, "alphaMode", ALPHA_MODE);
    expectString(buf, "transfer", TRANSFER);
    final int sampleCount = buf.getInt();
    require(sampleCount == SAMPLE_COUNT, "sampleCount must be " + SAMPLE_COUNT + ", got " + sampleCount);
    final String targetId = getString(buf);
    final String captureStage = getString(buf);
    final String backgroundHash = getString(buf);
    final String documentHash = getString(buf);
    final String programHash = getString(buf);
    final String stateHash = getString(buf);
    final String resourceGenerationHash = getString(buf);
    final String exactProfileHash = getString(buf);
    final int frameIndex = buf.getInt();
    final int tick = buf.getInt();
    final long motionTime = buf.getLong();
    final boolean overlaySuppressed = buf.get() != 0;
    // Pixels are last and must fill the rest exactly, so trailing bytes after the pixel rows are
    // rejected.
    require(buf.remaining() == byteLength,
        "expected " + byteLength + " pixel bytes, found " + buf.remaining());
    // The pixels are copied out, so the result does not share memory with the input array.
    final byte[] pixels = new byte[byteLength];
    buf.get(pixels);
    // create repeats the size check in long arithmetic, and the constructor re-validates every
    // decoded metadata field.
    return create(width, height, pixels, new CaptureMetadata(
        targetId, captureStage, backgroundHash, documentHash, programHash, stateHash,
        resourceGenerationHash, exactProfileHash, frameIndex, tick, motionTime, overlaySuppressed));
  }

  private static void expectString(final ByteBuffer buf, final String name, final String expected) {
    final String actual = getString(buf);
    require(expected.equals(actual), name + " must be " + expected + ", got " + actual);
  }

  private static byte[] utf8(final String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static void putString(final ByteBuffer buf, final byte[] bytes) {
    // The limit counts UTF-8 bytes, not characters, because the prefix is one u16.
    require(bytes.length <= 0xFFFF, "string too long for the container");
    buf.putShort((short) bytes.length).put(bytes);
  }

  private static String getString(final ByteBuffer buf) {
    // The mask reads the prefix as unsigned, so lengths 32768..65535 do not go negative.
    final byte[] bytes = new byte[buf.getShort() & 0xFFFF];
    buf.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Every rejection from this class is an IllegalArgumentException carrying the same prefix.
   */
  static void require(final boolean predicate, final String message) {
    if (!predicate) {
      throw new IllegalArgumentException("[CanonicalCaptureBuffer] " + message);
    }
  }
}
