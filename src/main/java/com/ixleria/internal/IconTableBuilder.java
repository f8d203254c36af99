package com.ixleria.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the icon columns: for every icon name the tree uses, its path-op run
 * from {@link IconRegistry} is appended to one flat op stream, with its stroke
 * width and ink bounds alongside. The columns are framed by
 * {@link VectorProgramSectionEncoder}.
 */
final class IconTableBuilder {

    /**
     * Row i describes the i-th name from IconNames.namesOf, the same order as the icon rows of the
     * resource handle table.
     */
    static VectorProgramSectionEncoder.VectorProgramColumns buildIconTable(JsonObject tree) {
        List<String> names = IconNames.namesOf(tree);
        int[] opRunStarts = new int[names.size()];
        int[] opRunCounts = new int[names.size()];
        int[] strokeWidths = new int[names.size()];
        int[] inkMinXs = new int[names.size()];
        int[] inkMinYs = new int[names.size()];
        int[] inkMaxXs = new int[names.size()];
        int[] inkMaxYs = new int[names.size()];
        List<Integer> ops = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            int[] iconOps = IconRegistry.getPathOps(name);
            // One icon without a single vector program fails the whole build, including icons that
            // mix fills and strokes or stroke widths.
            if (iconOps == null) {
                // The icon has no vector path ops.
                throw new UiLowering.LoweringException("LOWER_UNKNOWN_ICON",
                        LoweringSpec.iconNotVectorError("/", name));
            }
            // Runs are contiguous: a run starts at the stream length before it is appended. Runs
            // of 10 and 7 words start at 0 and 10.
            opRunStarts[i] = ops.size();
            opRunCounts[i] = iconOps.length;
            // This width is never negative here, because getPathOps returned non-null only when
            // the width is not -1.
            strokeWidths[i] = IconRegistry.getStrokeWidth(name);
            // When getPathOps returned non-null, the ink bounds are read for the same name.
            int[] bounds = IconRegistry.getInkBounds(name);
            inkMinXs[i] = bounds[0];
            inkMinYs[i] = bounds[1];
            inkMaxXs[i] = bounds[2];
            inkMaxYs[i] = bounds[3];
            for (int op : iconOps) {
                ops.add(op);
            }
        }
        int[] opStream = new int[ops.size()];
        for (int i = 0; i < opStream.length; i++) {
            opStream[i] = ops.get(i);
        }
        return new VectorProgramSectionEncoder.VectorProgramColumns(
                opRunStarts, opRunCounts, strokeWidths,
                inkMinXs, inkMinYs, inkMaxXs, inkMaxYs, opStream);
    }

    /** Convenience: builds and frames the icon columns in one call. */
    public static byte[] encode(JsonObject tree) {
        return VectorProgramSectionEncoder.encode(buildIconTable(tree));
    }
}
