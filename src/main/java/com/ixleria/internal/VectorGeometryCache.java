package com.ixleria.internal;

import ralraren.mcss3.anim.MotionProperty;
import ralraren.mcss3.anim.MotionState;
import ralraren.mcss3.draw.VectorRenderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;

/**
 * 정적(defs/애니 없음) SVG 루트의 컬러-per-vertex 지오메트리 캐시.
 * (요소 ㆍ 크기 ㆍ 불투명도 ㆍ 색 ㆍ 스케일 버킷 ㆍ 컨텐츠 세대) 키마다 최초 1회 {@link DisplayScale} 로
 * 지오메트리({@link Geometry}, 요소-로컬 좌표)를 만들어 두고, 이후에는
 * {@link VectorRenderer#getGuiBuffer GUI 버퍼}에 위치만 평행이동해 재생한다.
 * 엔트리가 {@link #MAX_ENTRIES} 를 넘으면 가장 오래 쓰이지 않은 것부터 제거한다(LRU).
 */
public final class VectorGeometryCache {
	/** 킬스위치. false 면 {@link #drawCached} 가 항상 false 를 돌려준다. */
	public static volatile boolean ENABLED = true;
	/** 캐시 엔트리 상한. */
	static final int MAX_ENTRIES = 2048;

	private static final Matrix4f IDENTITY = new Matrix4f();
	/** XML 파싱 누계. */
	private static final AtomicLong XML_PARSES = new AtomicLong();
	private static final AtomicLong GEOMETRY_BUILDS = new AtomicLong();
	private static final AtomicLong GEOMETRY_BYTES = new AtomicLong();
	/**
	 * Access order (the true flag) makes get() move an entry to the tail, so the head is always
	 * the least recently used. The map is wrapped because get() also changes the order.
	 */
	private static final Map<CacheKey, Geometry> CACHE = Collections.synchronizedMap(
			new LinkedHashMap<CacheKey, Geometry>(64, 0.75f, true) {
				@Override protected boolean removeEldestEntry(Map.Entry<CacheKey, Geometry> eldest) {
					// This runs after each put, so the map never holds more than MAX_ENTRIES: the
					// 2049th insert drops the oldest entry.
					boolean evict = size() > MAX_ENTRIES;
					if (evict) evictions++;
					return evict;
				}
			});
	private static volatile long hits = 0L, misses = 0L;
	static volatile long evictions = 0L;
	private static volatile long replayDraws = 0L, replayVertices = 0L;

	/** 스케일 버킷 상한. */
	static final float MAX_BUCKET = 8.0f;

	/** XML 파싱 누계를 1 늘린다. */
	public static void countXmlParse() { XML_PARSES.incrementAndGet(); }

	public static long getXmlParses() { return XML_PARSES.get(); }

	/** 지오메트리 빌드(miss) 누계. */
	public static long getGeometryBuilds() { return GEOMETRY_BUILDS.get(); }
	public static long getGeometryBytes() { return GEOMETRY_BYTES.get(); }

	/**
	 * 정적 루트의 지오메트리를 빌드(또는 캐시 재사용)해 {@code (x, y)} 에 재생한다.
	 * OFF 이거나 캐시할 수 없는 루트, 또는 빌드에 실패하면 {@code false}.
	 */
	static boolean drawCached(GuiGraphics g, SvgElement.Svg root,
			float x, float y, float w, float h, float alpha, int mul) {
		if (!ENABLED || !isCacheable(root)) return false;
		float bucket = quantizeScale(DisplayScale.scaleOf(g));
		// A content change gives a new generation and therefore a new key. Stale entries are not
		// removed here; they age out through the LRU.
		CacheKey key = new CacheKey(root, w, h, alpha, mul, bucket, GenerationCounter.current());
		Geometry geo = CACHE.get(key);
		PerfCounters.Counter kind = geo == null ? PerfCounters.Counter.CACHE_MISS : PerfCounters.Counter.CACHE_HIT;
		PerfCounters.incrementCount(kind);
		if (geo == null) {
			misses++;
			geo = DisplayScale.rasterize(root, w, h, alpha, mul, bucket);
			// A failed build is not cached, so the next frame tries to build again.
			if (geo == null) return false;
			GEOMETRY_BUILDS.incrementAndGet();
			MotionState.tierWork(MotionProperty.Tier.PAINT);
			// Running estimate of 12 bytes of position plus 4 of color per vertex, e.g. 100
			// vertices add 1200 + 400 = 1600. Evictions never subtract from it.
			GEOMETRY_BYTES.addAndGet(geo.pos.length * 4L + geo.argb.length * 4L);
			CACHE.put(key, geo);
		} else {
			hits++;
		}
		// The geometry is stored at the origin, so only the (x, y) offset changes between replays.
		// The current pose is applied on top.
		replayGeometry(VectorRenderer.getGuiBuffer(g.bufferSource()), g.pose().last().pose(), geo, x, y);
		return true;
	}

	/** 캐시 가능 = defs·애니메이션이 없는 루트. */
	static boolean isCacheable(SvgElement.Svg root) {
		return root != null && root.getDefs().isEmpty() && root.getAnimations().isEmpty();
	}

	/** 0.5 단위 버킷(0.5, 1, 1.5, … 최대 MAX_BUCKET). 양수가 아니거나 유한하지 않으면 0.5. */
	static float quantizeScale(float raw) {
		// !(raw > 0) also catches NaN, which a plain raw <= 0 test would let through.
		if (!(raw > 0.0f) || !Float.isFinite(raw)) return 0.5f;
		// Rounds up to the next half step: 1.2 -> ceil(2.4)/2 = 1.5, 0.1 -> 0.5, 20 -> 8.0. Up to
		// MAX_BUCKET, geometry is never built below the display scale.
		return Math.max(0.5f, Math.min(MAX_BUCKET, (float) Math.ceil(raw * 2.0f) / 2.0f));
	}

	/** 요소-로컬(0,0 기준)로 컬러-per-vertex 지오메트리를 녹화한다.
	 *  예외가 나거나 녹화가 불완전하면 null. */
	static Geometry buildGeometry(SvgElement.Svg root, float w, float h, float alpha, int mul) {
		GeometryCollector c = new GeometryCollector();
		try {
			// 요소-로컬 녹화를 위해 행렬은 identity
			DisplayScale.emit(c, IDENTITY, root, 0, 0, w, h, alpha, mul);
		} catch (Throwable ignored) {
			// Any Throwable, Errors included, turns into a null result.
			return null;
		}
		// A recording is dropped if any vertex, including the last, never got a color.
		return c.isValid() ? c.build() : null;
	}

	/** 캐시된 지오메트리를 {@code (atX, atY)} 만큼 평행이동해 재생하고 재생·성능 카운터를 갱신한다. */
	static void replayGeometry(VertexConsumer vc, Matrix4f pose, Geometry geo, float atX, float atY) {
		replayDraws++;
		replayVertices += geo.vertexCount();
		PerfCounters.incrementCount(PerfCounters.Counter.DRAW_SUBMIT);
		PerfCounters.addCount(PerfCounters.Counter.VERTEX, geo.vertexCount());
		float[] p = geo.pos;
		int[] c = geo.argb;
		// v walks vertices and i walks xyz triples. The loop is bounded by argb, so pos must hold
		// three times as many entries.
		for (int v = 0, i = 0; v < c.length; v++, i += 3) {
			int a = c[v];
			// Alpha uses >>> so values of 128 and above stay 0..255 instead of going negative.
			vc.addVertex(pose, p[i] + atX, p[i + 1] + atY, p[i + 2])
					.setColor((a >> 16) & 0xFF, (a >> 8) & 0xFF, a & 0xFF, a >>> 24);
		}
	}

	/**
	 * 정점 4개씩을 쿼드로 보고 삼각형 2개(정점 1·2·3, 1·3·4)로 나눠 {@code (x, y)} 만큼 옮긴 뒤
	 * 쿼드마다 한 번 sink 로 넘긴다. 색은 쿼드 첫 정점의 색을 쓴다.
	 */
	static void emitQuads(CanvasSink sink, Geometry geo, float x, float y) {
		float[] p = geo.pos;
		int[] c = geo.argb;
		// Integer division drops trailing vertices that do not make a full quad, e.g. 10 vertices
		// give 2 quads.
		int quads = c.length / 4;
		// One array is reused for every quad, so the sink receives the same array each call.
		float[] t = new float[12]; // 삼각형 2개 = 6 정점 × (x,y)
		for (int i = 0; i < quads; i++) {
			int v = i * 4, b = v * 3;
			final float x1 = p[b] + x, y1 = p[b + 1] + y, x2 = p[b + 3] + x, y2 = p[b + 4] + y;
			final float x3 = p[b + 6] + x, y3 = p[b + 7] + y, x4 = p[b + 9] + x, y4 = p[b + 10] + y;
			t[0] = x1;  t[1] = y1;  t[2] = x2;  t[3] = y2;  t[4] = x3;  t[5] = y3;   // 첫 삼각형
			t[6] = x1;  t[7] = y1;  t[8] = x3;  t[9] = y3;  t[10] = x4; t[11] = y4;  // 두 번째 삼각형
			sink.fillTriangles(t, c[v]);
		}
	}

	// ── 관측 카운터들 ──
	public static int getCacheSize() { return CACHE.size(); }
	public static long getHits() { return hits; }
	public static long getMisses() { return misses; }
	public static long getEvictions() { return evictions; }
	public static long getReplayDraws() { return replayDraws; }
	public static long getReplayVertices() { return replayVertices; }

	/**
	 * 캐시 키. 루트 SVG 는 인스턴스 정체성(identity)으로 비교하고, 컨텐츠 변경은 키의 generation 으로
	 * 구별한다.
	 */
	static final class CacheKey {
		final SvgElement.Svg root;
		final float w, h, opacity, scaleBucket;
		final int color;
		final long generation;
		CacheKey(SvgElement.Svg root, float w, float h, float opacity, int color,
				float scaleBucket, long generation) {
			this.root = root; this.w = w; this.h = h; this.opacity = opacity;
			this.color = color; this.scaleBucket = scaleBucket; this.generation = generation;
		}
		@Override public boolean equals(Object o) {
			return o instanceof CacheKey k
					&& k.root == root && k.w == w && k.h == h && k.opacity == opacity
					&& k.color == color && k.scaleBucket == scaleBucket
					&& k.generation == generation;
		}
		@Override public int hashCode() {
			// identityHashCode matches the reference comparison of root in equals.
			return (((((System.identityHashCode(root) * 31 + Float.hashCode(w)) * 31
					+ Float.hashCode(h)) * 31 + Float.hashCode(opacity)) * 31 + color) * 31
					+ Float.hashCode(scaleBucket)) * 31 + Long.hashCode(generation);
		}
	}

	/** 요소-로컬 컬러-per-vertex 지오메트리: 정점 i 의 위치는 pos[3*i..3*i+2], 색은 argb[i]. */
	static final class Geometry {
		final float[] pos;
		final int[] argb;
		Geometry(float[] pos, int[] argb) { this.pos = pos; this.argb = argb; }
		int vertexCount() { return argb.length; }
	}

	/** addVertex→setColor 호출을 컬러-per-vertex 지오메트리로 녹화하는 수집기. */
	static final class GeometryCollector implements VertexConsumer {
		private final ArrayList<float[]> pos = new ArrayList<>();
		private final ArrayList<Integer> col = new ArrayList<>();
		private boolean broken = false;
		/**
		 * This starts true so the first addVertex is not flagged. An empty recording is valid and
		 * builds an empty geometry.
		 */
		private boolean lastColored = true;

		@Override public VertexConsumer addVertex(float x, float y, float z) {
			if (!lastColored) broken = true; // 지난 정점에 setColor 누락 → 무효
			pos.add(new float[] { x, y, z });
			// Placeholder until setColor overwrites it.
			col.add(0);
			lastColored = false;
			return this;
		}
		@Override public VertexConsumer setColor(int r, int g, int b, int a) {
			// A color with no vertex before it invalidates the recording.
			if (col.isEmpty()) { broken = true; return this; }
			// Packed as A,R,G,B from high byte to low, the layout replayGeometry unpacks.
			// Components are not masked, so each must already be 0..255.
			col.set(col.size() - 1, (a << 24) | (r << 16) | (g << 8) | b);
			lastColored = true;
			return this;
		}
		/**
		 * UVs and normals are discarded; only position and color are kept.
		 */
		@Override public VertexConsumer setUv(float u, float v) { return this; }
		@Override public VertexConsumer setUv1(int u, int v) { return this; }
		@Override public VertexConsumer setUv2(int u, int v) { return this; }
		@Override public VertexConsumer setNormal(float nx, float ny, float nz) { return this; }

		boolean isValid() { return !broken && lastColored; }

		Geometry build() {
			float[] p = new float[pos.size() * 3];
			int[] c = new int[col.size()];
			for (int i = 0; i < c.length; i++) {
				float[] pp = pos.get(i);
				p[i * 3] = pp[0]; p[i * 3 + 1] = pp[1]; p[i * 3 + 2] = pp[2];
				c[i] = col.get(i);
			}
			return new Geometry(p, c);
		}
	}
}
