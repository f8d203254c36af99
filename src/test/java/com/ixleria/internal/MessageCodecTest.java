/*
 * Tests MessageCodec against a fixed schema, building each message byte by byte with Wire. Every
 * message starts with a one-byte kind, the eight-byte schema hash and a u32 revision, followed by
 * the body. The tests cover decoding of snapshot, delta and action bodies, and the refusal kind
 * each malformed message raises. They also check that SlotState and ActionDispatcher accept the
 * same bytes, and that the dispatcher's rate limit refuses a repeated call.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MessageCodecTest {

    /**
     * The fields are an INT with upper bound 10, a BOOLEAN, a STRING of at most 3 bytes, and an
     * ENUM of "a" and "b". There is one action, ping, taking an INT in -5..5.
     */
    private static final MessageSchema SCHEMA = new MessageSchema(0x0102030405060708L,
            List.of(new MessageSchema.FieldDef(MessageSchema.FieldType.INT, 0, 10, 0, List.of()),
                    new MessageSchema.FieldDef(MessageSchema.FieldType.BOOLEAN, 0, 0, 0, List.of()),
                    new MessageSchema.FieldDef(MessageSchema.FieldType.STRING, 0, 0, 3, List.of()),
                    new MessageSchema.FieldDef(MessageSchema.FieldType.ENUM, 0, 0, 0, List.of("a", "b"))),
            List.of(new MessageSchema.ActionDef("ping", List.of(
                    new MessageSchema.ArgDef(MessageSchema.FieldType.INT, -5, 5, 0, List.of())), "", 1)));
    private static final MessageCodec CODEC = new MessageCodec(SCHEMA);

    /** Little-endian u16/u32, big-endian hash, as the reader takes them. */
    private static final class Wire {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Wire u8(int v) { out.write(v); return this; }
        /**
         * Low byte first, so 3 is written as 03 00.
         */
        Wire u16(int v) { return u8(v & 0xFF).u8(v >> 8 & 0xFF); }
        /**
         * Low half first, so -5 is written as FB FF FF FF.
         */
        Wire u32(int v) { return u16(v & 0xFFFF).u16(v >>> 16); }
        Wire hash(long h) { for (int i = 7; i >= 0; i--) u8((int) (h >>> (i * 8)) & 0xFF); return this; }
        /**
         * A u16 byte count precedes the UTF-8 bytes, so "hé" is written with length 3.
         */
        Wire str(String s) { byte[] b = s.getBytes(StandardCharsets.UTF_8); u16(b.length); out.writeBytes(b); return this; }
        byte[] bytes() { return out.toByteArray(); }
    }

    private static Wire header(int kind, long hash) {
        // Every message from this helper carries revision 7, which getRevision reads back.
        return new Wire().u8(kind).hash(hash).u32(7);
    }

    @Test
    void messagesDecodeAgainstTheSchema() {
        // Values follow field order: 10, boolean 1, "hé", then enum index 1, which decodes as "b".
        byte[] snapshot = header(MessageCodec.KIND_SNAPSHOT, SCHEMA.hash()).u32(10).u8(1).str("hé").u8(1).bytes();
        assertEquals(MessageCodec.KIND_SNAPSHOT, CODEC.kindOf(snapshot));
        assertEquals(List.of(10, true, "hé", "b"), CODEC.decodeSnapshot(snapshot).getValues());
        assertEquals(7, CODEC.decodeSnapshot(snapshot).getRevision());

        // One change to field 3, the enum, with index 0, which decodes as "a".
        byte[] delta = header(MessageCodec.KIND_DELTA, SCHEMA.hash()).u16(1).u16(3).u8(0).bytes();
        assertEquals(Map.of(3, "a"), CODEC.decodeDelta(delta).getChanges());
        byte[] action = header(MessageCodec.KIND_ACTION, SCHEMA.hash()).u16(0).u32(-5).bytes();
        assertEquals(List.of(-5), CODEC.decodeAction(action).getArgs());
        // caps follow the declared bounds: 13 envelope bytes + 4 + 1 + (2 + 3) + 1
        assertEquals(24, SCHEMA.snapshotCap());
    }

    @Test
    void refusalsNameTheirKind() {
        // 9 is not a message kind.
        assertEquals("KIND", refusal(() -> CODEC.kindOf(new byte[] {9})));
        assertEquals("SCHEMA_HASH", refusal(() -> CODEC.decodeSnapshot(header(0, 42).u32(1).u8(0).str("").u8(0).bytes())));
        assertEquals("VALUE_BOUNDS", refusal(() -> CODEC.decodeSnapshot(header(0, SCHEMA.hash()).u32(11).u8(0).str("").u8(0).bytes())));
        assertEquals("VALUE_BOUNDS", refusal(() -> CODEC.decodeSnapshot(header(0, SCHEMA.hash()).u32(1).u8(2).str("").u8(0).bytes())));
        // Two changes both name field 0, and the repeat is refused.
        assertEquals("FIELD_INDEX", refusal(() -> CODEC.decodeDelta(header(1, SCHEMA.hash()).u16(2).u16(0).u32(1).u16(0).u32(2).bytes())));
        // Index 1 is past the only action.
        assertEquals("ACTION_INDEX", refusal(() -> CODEC.decodeAction(header(2, SCHEMA.hash()).u16(1).bytes())));
        // A single extra byte after the last field.
        assertEquals("TRAILING", refusal(() -> CODEC.decodeSnapshot(header(0, SCHEMA.hash()).u32(1).u8(0).str("").u8(0).u8(0).bytes())));
        // One extra byte after a complete ping is reported as SIZE_CAP, not TRAILING as in the
        // snapshot case above.
        assertEquals("SIZE_CAP", refusal(() -> CODEC.decodeAction(header(2, SCHEMA.hash()).u16(0).u32(0).u8(0).bytes())));
    }

    @Test
    void aTableAndADispatcherWorkOnceConstructed() {
        SlotState table = new SlotState(SCHEMA);
        assertEquals(SlotState.ApplyResult.APPLIED,
                table.applySnapshot(header(0, SCHEMA.hash()).u32(10).u8(1).str("h").u8(1).bytes()));
        assertEquals(SlotState.ApplyResult.APPLIED,
                table.applyDelta(new Wire().u8(1).hash(SCHEMA.hash()).u32(8).u16(1).u16(3).u8(0).bytes()));

        List<Object> handled = new ArrayList<>();
        ActionDispatcher dispatcher = new ActionDispatcher(SCHEMA, Map.of("ping", (args, caller) -> handled.addAll(args)));
        ActionDispatcher.Caller caller = new ActionDispatcher.Caller() {
            public boolean hasPermission(String permission) { return true; }
            public long nowMillis() { return 0; }
        };
        byte[] action = header(2, SCHEMA.hash()).u16(0).u32(-5).bytes();
        assertEquals(ActionDispatcher.Refusal.NONE, dispatcher.dispatch(action, caller).refusal());
        // The refused second call never reaches the handler, so -5 is recorded once.
        assertEquals(ActionDispatcher.Refusal.RATE, dispatcher.dispatch(action, caller).refusal()); // one per second
        assertEquals(List.of(-5), handled);
    }

    /**
     * Returns the kind field of the CodecException that the decode throws.
     */
    private static String refusal(Runnable decode) {
        return assertThrows(MessageCodec.CodecException.class, decode::run).kind;
    }
}
