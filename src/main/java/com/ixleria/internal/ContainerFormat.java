package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

/**
 * The shared container format: the HEADER magic and version, the section-type codes, and
 * the assembly of a header, section table and payloads into one container.
 */
public final class ContainerFormat {

  /** 'MTA6' as little-endian bytes. */
  public static final int MAGIC = 0x3641544D;
  /** Version of the container layout, written into the header. */
  public static final int ABI_VERSION = 2;

  /** HEADER size: magic u32, version u32, flags u32, sectionCount u32, totalBytes u32. */
  public static final int HEADER_BYTES = 20;
  /** Section table entry: type u32, offset u32, byteLength u32. */
  public static final int SECTION_ENTRY_BYTES = 12;

  /** Section type codes, written as the type column of the section table. */
  public enum SectionType {
    /**
     * These ids are the values written to the wire, so renumbering one changes how existing
     * containers are read.
     */
    HEADER(0),
    TOPOLOGY(1),
    LAYOUT(2),
    STYLE(3),
    RENDER_COMMAND(4),
    HIT_SEMANTIC(5),
    STATE_DEPENDENCY(6),
    RESOURCE_HANDLE(7),
    SOURCE_MAP(8),
    COST_CERTIFICATE(9),
    MATERIAL(10),
    STRING_POOL(11),
    VECTOR_PROGRAM(12),
    CLIP(13);

    public final int id;

    SectionType(final int id) { this.id = id; }
  }

  /** Payload sections in emit order; HEADER is written by the encoder itself. */
  private static final List<SectionType> PAYLOAD_SECTIONS =
      List.of(SectionType.TOPOLOGY, SectionType.LAYOUT, SectionType.STYLE,
          SectionType.RENDER_COMMAND, SectionType.HIT_SEMANTIC, SectionType.STATE_DEPENDENCY,
          SectionType.RESOURCE_HANDLE, SectionType.SOURCE_MAP, SectionType.COST_CERTIFICATE,
          SectionType.MATERIAL, SectionType.STRING_POOL, SectionType.VECTOR_PROGRAM,
          SectionType.CLIP);

  /**
   * Assembles the container: 20-byte HEADER, section table, payloads. A missing section
   * gets a table entry of length zero.
   */
  public static byte[] encodeContainer(final int flags, final Map<SectionType, byte[]> sections) {
    // The HEADER is written here; a caller-supplied one would make two headers.
    if (sections.containsKey(SectionType.HEADER)) {
      throw new AbiException("ABI_HEADER_PAYLOAD", "HEADER is the envelope and carries no payload");
    }
    // 13 entries * 12 bytes = 156, so the first payload starts at byte 20 + 156 = 176.
    final int tableBytes = PAYLOAD_SECTIONS.size() * SECTION_ENTRY_BYTES;
    int total = HEADER_BYTES + tableBytes;
    for (final SectionType type : PAYLOAD_SECTIONS) {
      final byte[] payload = sections.get(type);
      total += payload == null ? 0 : payload.length;
    }
    final ByteBuffer buf = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
    buf.putInt(MAGIC);
    buf.putInt(ABI_VERSION);
    buf.putInt(flags);
    // This counts table rows, including empty ones, not only the sections the caller supplied.
    buf.putInt(PAYLOAD_SECTIONS.size());
    buf.putInt(total);
    // Offsets are absolute from the container start. A missing section shares its offset with the
    // next payload and has length 0.
    int offset = HEADER_BYTES + tableBytes;
    for (final SectionType type : PAYLOAD_SECTIONS) {
      final byte[] payload = sections.get(type);
      final int len = payload == null ? 0 : payload.length;
      buf.putInt(type.id).putInt(offset).putInt(len);
      offset += len;
    }
    // Payloads must be written in the same order as the table rows, or the recorded offsets point
    // at the wrong bytes.
    for (final SectionType type : PAYLOAD_SECTIONS) {
      final byte[] payload = sections.get(type);
      if (payload != null) buf.put(payload);
    }
    return buf.array();
  }

  /** Thrown when section data violates the format; carries a stable error code. */
  public static final class AbiException extends RuntimeException {
    public final String code;

    /**
     * The code is the stable part for callers to match on; the message is free text.
     */
    public AbiException(final String code, final String message) {
      super(message);
      this.code = code;
    }
  }
}
