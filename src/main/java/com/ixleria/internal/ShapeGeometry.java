/*
 * Turns SVG-like shape elements into flat x,y polygons and axis-aligned bounding boxes, with each
 * shape's own transform applied. toPolygons dispatches on element type: rectangles give four
 * corners, circles and ellipses a 64-point approximation, polygons and path subpaths their points,
 * and styled groups recurse into their children before applying the group transform. unionBounds
 * and shapeBounds call each other, so a group's box is the union of its children's boxes.
 * transformedBounds maps a local box's four corners to an enclosing box. Boxes are float[4] as
 * minX, minY, maxX, maxY, and null means no measurable extent.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

public final class ShapeGeometry {
    /**
     * Children without bounds are skipped; the first measured box becomes the accumulator and
     * later ones widen it in place. With none measured the result is the all-zero box.
     */
    public static float[] unionBounds(List<SvgElement> children) {
        float[] bounds = null;
        for (SvgElement child : children) {
            float[] childBounds = shapeBounds(child);
            if (childBounds == null) {
                continue;
            }
            if (bounds == null) {
                bounds = childBounds;
                continue;
            }
            bounds[0] = Math.min(bounds[0], childBounds[0]);
            bounds[1] = Math.min(bounds[1], childBounds[1]);
            bounds[2] = Math.max(bounds[2], childBounds[2]);
            bounds[3] = Math.max(bounds[3], childBounds[3]);
        }
        return bounds == null ? new float[] {0f, 0f, 0f, 0f} : bounds;
    }

    /**
     * Returns one polygon for most shapes, one per subpath of at least three points for a path,
     * and every nested polygon for a group; lines and other types yield an empty list.
     */
    public static List<float[]> toPolygons(SvgElement child) {
        List<float[]> polygons = new ArrayList<>();
        if (child instanceof SvgElement.Rect rect) {
            // Corners run (x,y), (x+w,y), (x+w,y+h), (x,y+h); with positive w and h this order has
            // positive shoelace area.
            polygons.add(transformPoints(new float[] {
                rect.getX(), rect.getY(),
                rect.getX() + rect.getW(), rect.getY(),
                rect.getX() + rect.getW(), rect.getY() + rect.getH(),
                rect.getX(), rect.getY() + rect.getH()
            }, rect.getTransform()));
        } else if (child instanceof SvgElement.Circle circle) {
            polygons.add(transformPoints(ellipsePoints(circle.getCx(), circle.getCy(), circle.getR(), circle.getR()), circle.getTransform()));
        } else if (child instanceof SvgElement.Ellipse ellipse) {
            polygons.add(transformPoints(ellipsePoints(ellipse.getCx(), ellipse.getCy(), ellipse.getRx(), ellipse.getRy()), ellipse.getTransform()));
        } else if (child instanceof SvgElement.Polygon polygon) {
            polygons.add(transformPoints(polygon.getPoints(), polygon.getTransform()));
        } else if (child instanceof SvgElement.Path path) {
            // Subpaths with fewer than three points cannot form a polygon
            for (SvgElement.Path.Subpath subpath : path.getSubpaths()) {
                if (subpath.getPoints().length >= 6) {
                    polygons.add(transformPoints(subpath.getPoints(), path.getTransform()));
                }
            }
        } else if (child instanceof SvgElement.StyledGroup group) {
            for (SvgElement nested : group.getChildren()) {
                for (float[] polygon : toPolygons(nested)) {
                    // Nested polygons already carry their own transforms, so the group matrix is
                    // applied after them, outermost last.
                    polygons.add(transformPoints(polygon, group.getTransform()));
                }
            }
        }
        return polygons;
    }

    private static float[] ellipsePoints(float cx, float cy, float rx, float ry) {
        // Points start at angle 0, that is (cx + rx, cy), and step by 2π/64; with centre 0,0 and
        // radius 10, point 16 lies at about (0, 10). The first point is not repeated at the end.
        int segments = 64;
        float[] points = new float[segments * 2];
        for (int i = 0; i < segments; i++) {
            double angle = 2.0 * Math.PI * i / segments;
            points[i * 2] = cx + (float) (Math.cos(angle) * rx);
            points[i * 2 + 1] = cy + (float) (Math.sin(angle) * ry);
        }
        return points;
    }

    private static float[] transformPoints(float[] points, SvgElement.Matrix matrix) {
        if (matrix == null) {
            // A clone is returned even without a matrix, so every result is a fresh array.
            return points.clone();
        }
        float[] transformed = new float[points.length];
        // A trailing unpaired value stays 0 in the result.
        for (int i = 0; i + 1 < points.length; i += 2) {
            transformed[i] = matrix.transformX(points[i], points[i + 1]);
            transformed[i + 1] = matrix.transformY(points[i], points[i + 1]);
        }
        return transformed;
    }

    private static float[] shapeBounds(SvgElement shape) {
        if (shape instanceof SvgElement.Rect rect) {
            return transformedBounds(new float[] {
                rect.getX(), rect.getY(), rect.getX() + rect.getW(), rect.getY() + rect.getH()
            }, rect.getTransform());
        }
        if (shape instanceof SvgElement.Circle circle) {
            return transformedBounds(new float[] {
                circle.getCx() - circle.getR(),
                circle.getCy() - circle.getR(),
                circle.getCx() + circle.getR(),
                circle.getCy() + circle.getR()
            }, circle.getTransform());
        }
        if (shape instanceof SvgElement.Ellipse ellipse) {
            return transformedBounds(new float[] {
                ellipse.getCx() - ellipse.getRx(),
                ellipse.getCy() - ellipse.getRy(),
                ellipse.getCx() + ellipse.getRx(),
                ellipse.getCy() + ellipse.getRy()
            }, ellipse.getTransform());
        }
        if (shape instanceof SvgElement.Line line) {
            // Min and max order the endpoints, since a line may run in either direction.
            float minX = Math.min(line.getX1(), line.getX2());
            float minY = Math.min(line.getY1(), line.getY2());
            float maxX = Math.max(line.getX1(), line.getX2());
            float maxY = Math.max(line.getY1(), line.getY2());
            return transformedBounds(new float[] {minX, minY, maxX, maxY}, line.getTransform());
        }
        if (shape instanceof SvgElement.Polygon polygon) {
            return transformedBounds(pointsBounds(polygon.getPoints()), polygon.getTransform());
        }
        if (shape instanceof SvgElement.Path path) {
            // Subpath boxes are merged in path coordinates first, then the merged box goes through
            // the path transform once; subpaths without points are skipped and a path with none
            // gives null.
            float[] bounds = null;
            for (SvgElement.Path.Subpath subpath : path.getSubpaths()) {
                float[] subBounds = pointsBounds(subpath.getPoints());
                if (subBounds == null) {
                    continue;
                }
                if (bounds == null) {
                    bounds = subBounds;
                } else {
                    bounds[0] = Math.min(bounds[0], subBounds[0]);
                    bounds[1] = Math.min(bounds[1], subBounds[1]);
                    bounds[2] = Math.max(bounds[2], subBounds[2]);
                    bounds[3] = Math.max(bounds[3], subBounds[3]);
                }
            }
            return bounds == null ? null : transformedBounds(bounds, path.getTransform());
        }
        if (shape instanceof SvgElement.StyledGroup group) {
            float[] bounds = unionBounds(group.getChildren());
            // An all-zero box is what unionBounds returns for a group without measurable children
            if (bounds[0] == 0f && bounds[1] == 0f && bounds[2] == 0f && bounds[3] == 0f) {
                return null;
            }
            return transformedBounds(bounds, group.getTransform());
        }
        return null;
    }

    private static float[] transformedBounds(float[] bounds, SvgElement.Matrix matrix) {
        if (bounds == null) {
            return null;
        }
        // The identity test compares references, so only the shared IDENTITY constant skips the
        // corner pass, returning the input array itself.
        if (matrix == null || matrix == SvgElement.Matrix.IDENTITY) {
            return bounds;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        // Transform all four corners and take the axis-aligned box around them
        float[] xs = new float[] {bounds[0], bounds[2], bounds[0], bounds[2]};
        float[] ys = new float[] {bounds[1], bounds[1], bounds[3], bounds[3]};
        // For a transform mapping (x, y) to (-y, x), box 0,0,2,1 has corners going to (0,0),
        // (0,2), (-1,0), (-1,2), giving -1,0,0,2.
        for (int i = 0; i < xs.length; i++) {
            float tx = matrix.transformX(xs[i], ys[i]);
            float ty = matrix.transformY(xs[i], ys[i]);
            minX = Math.min(minX, tx);
            minY = Math.min(minY, ty);
            maxX = Math.max(maxX, tx);
            maxY = Math.max(maxY, ty);
        }
        return new float[] {minX, minY, maxX, maxY};
    }

    /**
     * Reads the array as x,y pairs; fewer than two values gives null, a single point gives a
     * zero-size box, and an odd trailing value is ignored.
     */
    private static float[] pointsBounds(float[] points) {
        if (points == null || points.length < 2) {
            return null;
        }
        float minX = points[0];
        float minY = points[1];
        float maxX = points[0];
        float maxY = points[1];
        for (int i = 2; i + 1 < points.length; i += 2) {
            minX = Math.min(minX, points[i]);
            minY = Math.min(minY, points[i + 1]);
            maxX = Math.max(maxX, points[i]);
            maxY = Math.max(maxY, points[i + 1]);
        }
        return new float[] {minX, minY, maxX, maxY};
    }

    /**
     * Treats the given box as two points, so a reversed box such as 3,4,1,2 comes back ordered as
     * 1,2,3,4; null or fewer than two values falls back to the unit box 0,0,1,1.
     */
    public static float[] boundsOrDefault(float[] bounds) {
        bounds = pointsBounds(bounds);
        if (bounds == null) {
            return new float[] {0f, 0f, 1f, 1f};
        }
        return new float[] {bounds[0], bounds[1], bounds[2], bounds[3]};
    }
}
