/*
 * Builds closed Path outlines for regular polygons and stars centred on a given point. Vertices
 * are spaced evenly around a circle starting at angle 0, the positive x direction. Because canvas
 * y grows downward, later vertices run clockwise on screen. Each call returns a new Path.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view.viewcompass;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class PolygonPathFactory {
    private final Paint paint;
    private final Path path;


    // Function to draw a star.
    public final Path starPath(float cx, float cy, float outerRadius,
                               float innerRadius, int numberOfPoints) {
        Path path = new Path();

        // Create a numberOfPoints-pointed star.
        double rotation = 2.0D * Math.PI / numberOfPoints;
        double outerX;
        double outerY;
        double innerX;
        double innerY;
        int i;

        path.reset();
        // Compute the points on its boundaries, and draw lines to them.
        outerX = cx + outerRadius * Math.cos(0.0D);
        outerY = cy + outerRadius * Math.sin(0.0D);
        path.moveTo( (float)outerX,  (float)outerY);
        innerX = cx + innerRadius * Math.cos(0.0D + rotation / 2.0D);
        innerY = cy + innerRadius * Math.sin(0.0D + rotation / 2.0D);
        path.lineTo((float)innerX, (float)innerY);

        // Each pass adds one outer and one inner point, so the star has 2 * numberOfPoints
        // vertices in total.
        for (i = 1; i < numberOfPoints; ++i) {
            outerX = cx + outerRadius * Math.cos(i * rotation);
            outerY = cy + outerRadius * Math.sin(i * rotation);
            path.lineTo ((float)outerX, (float)outerY);
            innerX = cx + innerRadius * Math.cos(i * rotation + rotation / 2.0D);
            innerY = cy + innerRadius * Math.sin(i * rotation + rotation / 2.0D);
            path.lineTo ((float) innerX,(float)innerY);
        }

        // Closing adds the last edge, from the final inner point back to the first outer point.
        path.close();

        return path;
    }

    // Function to draw a polygon.
    public final Path polygonPath(float cx, float cy, float radius, int
            numberOfSides) {

        Path path = new Path();

        // Rotate around the circle drawing equally spaced points.
        double step = 2.0D * Math.PI / (double)numberOfSides;
        int i;
        double x;
        double y;



        path.reset();

        x = cx + radius * Math.cos(0.0D);
        y = cy + radius * Math.sin(0.0D);
        path.moveTo((float) x, (float)y);

        // Adds numberOfSides - 1 more vertices; close supplies the last edge, giving numberOfSides
        // edges.
        for (i = 1; i < numberOfSides; ++i) {
            x = cx + radius * Math.cos(i * step);
            y = cy + radius * Math.sin(i * step);
            path.lineTo((float) x,(float) y);
        }

        path.close();

        return path;
    }

    {
        // Yellow 3 px outline paint and an empty path, created for every instance before the
        // constructor body.
        paint=new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        path=new Path();
    }
}
