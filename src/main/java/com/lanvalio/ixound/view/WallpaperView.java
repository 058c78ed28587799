/*
 * Draws a fixed vector wallpaper. Fourteen closed paths in a design space 800 units wide are each
 * filled with their own gradient shader and drawn in a fixed order with one shared Paint. The
 * paths, shaders and paint are built on first use in onDraw and then cached in fields, so later
 * draws only replay them. onDraw scales the canvas by the view's width divided by 800, so the
 * cached geometry never depends on the view size. The last layer is a full 800 by 1280 rectangle
 * with a translucent radial overlay drawn over the thirteen shapes beneath it.
 */
package com.lanvalio.ixound.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Every coordinate here is in design units. Only the canvas transform in onDraw adapts to the real
 * view, so changing the design width means editing currentSize, getBezier14Path and all path and
 * gradient coordinates together.
 */
public class WallpaperView extends View {

    // Attributes

    private Paint wallpaperPaint;

    /**
     * Each path is created once by its getter and kept for the life of the view. Paths 1 to 13
     * tile the design area and share boundary curves, and path 14 is the full background
     * rectangle.
     */
    private Path bezierPath;
    private Path bezier2Path;
    private Path bezier3Path;
    private Path bezier4Path;
    private Path bezier5Path;
    private Path bezier6Path;
    private Path bezier7Path;
    private Path bezier8Path;
    private Path bezier9Path;
    private Path bezier10Path;
    private Path bezier11Path;
    private Path bezier12Path;
    private Path bezier13Path;
    private Path bezier14Path;

    /**
     * Each shader is paired with the path of the same number in onDraw. Shader coordinates are in
     * design units, because they are applied under the same canvas scale as the paths.
     */
    private Shader gradient1;
    private Shader gradient2;
    private Shader gradient3;
    private Shader gradient4;
    private Shader gradient5;
    private Shader gradient6;
    private Shader gradient7;
    private Shader gradient8;
    private Shader gradient9;
    private Shader gradient10;
    private Shader gradient11;
    private Shader gradient12;
    private Shader gradient13;
    private Shader gradient14;

    // Constructor

    public WallpaperView(Context context, AttributeSet attrs) {
        // Layout inflation from XML uses this two-argument constructor. No drawing objects are
        // created here; all of them are built lazily on the first onDraw.
        super(context, attrs);
    }

    // Inherited methods

    @Override
    protected void onDraw(Canvas canvas) {
        // This must stay equal to the design width used by the path and gradient coordinates,
        // otherwise the shapes no longer span the view's width.
        final float currentSize = 800;
        final float screenSize = getWidth();
        // Example: a 1080-pixel-wide view gives 1080 / 800 = 1.35, so the 1280-unit design height
        // becomes 1728 pixels. A 720-pixel view gives 0.9.
        final float scale = screenSize / currentSize;
        // The design is only ever enlarged, never shrunk. When scale is 1 or less, canvas.scale(1,
        // 1) leaves the transform unchanged, so the design is drawn at 800 units wide and whatever
        // falls beyond the view's bounds is not shown.
        if (scale > 1) {
            canvas.scale(scale, scale);
        } else {
            canvas.scale(1, 1);
        }

        // The same Paint is reused for every layer, so each layer must set its own shader right
        // before its drawPath.
        Paint paint;
        paint = getWallpaperPaint();

        // Once a shader is set, the paint's RGB is not used, but its alpha still scales the shader
        // output. An alpha of 0xff keeps each gradient at the strength encoded in its own colors.
        paint.setColor(0xff800000);
        // The draw order is significant because later paths paint over earlier ones where they
        // overlap along their shared edges.
        paint.setShader(getGradient1());
        canvas.drawPath(getBezierPath(), paint);

        paint.setShader(getGradient2());
        canvas.drawPath(getBezier2Path(), paint);

        paint.setShader(getGradient3());
        canvas.drawPath(getBezier3Path(), paint);

        paint.setShader(getGradient4());
        canvas.drawPath(getBezier4Path(), paint);

        paint.setShader(getGradient5());
        canvas.drawPath(getBezier5Path(), paint);

        paint.setShader(getGradient6());
        canvas.drawPath(getBezier6Path(), paint);

        paint.setShader(getGradient7());
        canvas.drawPath(getBezier7Path(), paint);

        paint.setShader(getGradient8());
        canvas.drawPath(getBezier8Path(), paint);

        paint.setShader(getGradient9());
        canvas.drawPath(getBezier9Path(), paint);

        paint.setShader(getGradient10());
        canvas.drawPath(getBezier10Path(), paint);

        paint.setShader(getGradient11());
        canvas.drawPath(getBezier11Path(), paint);

        paint.setShader(getGradient12());
        canvas.drawPath(getBezier12Path(), paint);

        paint.setShader(getGradient13());
        canvas.drawPath(getBezier13Path(), paint);

        // The rectangle covers the whole design area with a mostly translucent shader, so it must
        // remain the last draw to act as an overlay rather than hide the shapes.
        paint.setShader(getGradient14());
        canvas.drawPath(getBezier14Path(), paint);
    }

    // Private methods


    private Path getBezierPath() {
        // A path is built only when its field is still null. Later calls return the same object,
        // so edits to the coordinates below take effect only for a newly created view.
        if (bezierPath == null) {
            bezierPath = new Path();
            // The top region spans x 0.64 to 797.75 along y 0.87. Its lower boundary curves
            // reappear, reversed and with near-equal coordinates, as edges of paths 2, 3 and 6.
            bezierPath.moveTo(264.93f, 420.2f);
            bezierPath.cubicTo(276.9f, 397.88f, 288.87f, 376.05f, 300.82f, 355.21f);
            bezierPath.cubicTo(387.63f, 203.69f, 472.43f, 255.47f, 555.65f, 356.86f);
            bezierPath.cubicTo(561.12f, 340.71f, 566.63f, 324.04f, 572.17f, 306.73f);
            bezierPath.cubicTo(669.72f, 10.34f, 733.05f, 64.25f, 797.75f, 206.8f);
            bezierPath.lineTo(797.75f, 0.87f);
            bezierPath.lineTo(0.64f, 0.87f);
            bezierPath.lineTo(0.64f, 200.62f);
            bezierPath.cubicTo(96.79f, 257.82f, 193.55f, 330.24f, 264.93f, 420.2f);
            bezierPath.close();
        }
        return bezierPath;
    }

    private Path getBezier2Path() {
        if (bezier2Path == null) {
            bezier2Path = new Path();
            // The right-hand region begins and ends at (572.17, 306.73). Its first curve is the
            // reverse of a curve in path 1, and its curve to (696.50, 549.99) meets paths 4 and 9.
            bezier2Path.moveTo(572.17f, 306.73f);
            bezier2Path.cubicTo(566.63f, 324.04f, 561.12f, 340.71f, 555.65f, 356.86f);
            bezier2Path.cubicTo(603.08f, 414.63f, 650.01f, 488.45f, 696.50f, 549.99f);
            bezier2Path.cubicTo(731.43f, 528.12f, 765.21f, 499.48f, 797.77f, 466.11f);
            bezier2Path.lineTo(797.77f, 206.82f);
            bezier2Path.cubicTo(733.05f, 64.25f, 669.72f, 10.32f, 572.17f, 306.73f);
            bezier2Path.close();
        }
        return bezier2Path;
    }

    private Path getBezier3Path() {
        if (bezier3Path == null) {
            bezier3Path = new Path();
            // This region is bounded by the arch from path 1 and by the corner at (463.94,
            // 583.48), which paths 4, 9 and 13 also use.
            bezier3Path.moveTo(463.94f, 583.48f);
            bezier3Path.cubicTo(493.32f, 525.39f, 523.82f, 450.82f, 555.64f, 356.86f);
            bezier3Path.cubicTo(472.40f, 255.47f, 387.62f, 203.69f, 300.81f, 355.21f);
            bezier3Path.cubicTo(288.87f, 376.07f, 276.90f, 397.88f, 264.91f, 420.20f);
            bezier3Path.cubicTo(266.43f, 422.12f, 268.05f, 423.96f, 269.53f, 425.88f);
            bezier3Path.cubicTo(335.66f, 511.21f, 400.72f, 560.98f, 463.94f, 583.48f);
            bezier3Path.close();
        }
        return bezier3Path;
    }

    private Path getBezier4Path() {
        if (bezier4Path == null) {
            bezier4Path = new Path();
            // This small region between (696.48, 549.99), (555.64, 356.86) and (463.94, 583.48) is
            // closed by three curves. Each of those curves is also an edge of path 2, path 3 or
            // path 9.
            bezier4Path.moveTo(696.48f, 549.99f);
            bezier4Path.cubicTo(650.00f, 488.45f, 603.08f, 414.63f, 555.64f, 356.86f);
            bezier4Path.cubicTo(523.81f, 450.82f, 493.32f, 525.39f, 463.94f, 583.48f);
            bezier4Path.cubicTo(545.12f, 612.34f, 623.22f, 595.84f, 696.48f, 549.99f);
            bezier4Path.close();
        }
        return bezier4Path;
    }

    private Path getBezier5Path() {
        if (bezier5Path == null) {
            bezier5Path = new Path();
            // This strip on the right edge runs from y 466.09 to 653.94 and fills the gap between
            // path 2 and path 9.
            bezier5Path.moveTo(797.75f, 653.94f);
            bezier5Path.lineTo(797.75f, 466.09f);
            bezier5Path.cubicTo(765.20f, 499.46f, 731.41f, 528.12f, 696.48f, 549.97f);
            bezier5Path.cubicTo(730.47f, 594.97f, 764.22f, 633.24f, 797.75f, 653.94f);
            bezier5Path.close();
        }
        return bezier5Path;
    }

    private Path getBezier6Path() {
        if (bezier6Path == null) {
            bezier6Path = new Path();
            // The left region is bounded by x 0.64 and meets path 1 at (264.91, 420.2). Its tiny
            // first curve to (141.45, 658.43) is the joint that paths 7, 9 and 13 continue from.
            bezier6Path.moveTo(139.7f, 656.31f);
            bezier6Path.cubicTo(140.29f, 657.04f, 140.86f, 657.7f, 141.45f, 658.43f);
            bezier6Path.cubicTo(182.27f, 580.93f, 223.64f, 497.19f, 264.91f, 420.2f);
            bezier6Path.cubicTo(193.55f, 330.24f, 96.78f, 257.82f, 0.64f, 200.62f);
            bezier6Path.lineTo(0.64f, 668.47f);
            bezier6Path.cubicTo(61.47f, 631.69f, 110.84f, 621.61f, 139.7f, 656.31f);
            bezier6Path.close();
        }
        return bezier6Path;
    }

    private Path getBezier7Path() {
        if (bezier7Path == null) {
            bezier7Path = new Path();
            // This left-edge region ends at (51.84, 814.92). The two short curves through (16.68,
            // 813.34) form the seam shared with path 8.
            bezier7Path.moveTo(51.84f, 814.92f);
            bezier7Path.cubicTo(81.25f, 769.82f, 111.21f, 715.89f, 141.45f, 658.41f);
            bezier7Path.cubicTo(140.86f, 657.68f, 140.29f, 657.01f, 139.7f, 656.29f);
            bezier7Path.cubicTo(110.84f, 621.61f, 61.45f, 631.67f, 0.64f, 668.45f);
            bezier7Path.lineTo(0.64f, 814.41f);
            bezier7Path.cubicTo(5.97f, 813.91f, 11.32f, 813.48f, 16.68f, 813.34f);
            bezier7Path.cubicTo(28.71f, 813.00f, 40.43f, 813.54f, 51.84f, 814.92f);
            bezier7Path.close();
        }
        return bezier7Path;
    }

    private Path getBezier8Path() {
        if (bezier8Path == null) {
            bezier8Path = new Path();
            // This thin wedge on the left edge lies between y 813 and 884.01, under path 7.
            bezier8Path.moveTo(51.84f, 814.92f);
            bezier8Path.cubicTo(40.43f, 813.54f, 28.71f, 813.00f, 16.68f, 813.32f);
            bezier8Path.cubicTo(11.33f, 813.46f, 5.99f, 813.89f, 0.64f, 814.39f);
            bezier8Path.lineTo(0.64f, 884.01f);
            bezier8Path.cubicTo(17.49f, 864.74f, 34.56f, 841.44f, 51.84f, 814.92f);
            bezier8Path.close();
        }
        return bezier8Path;
    }

    private Path getBezier9Path() {
        if (bezier9Path == null) {
            bezier9Path = new Path();
            // This wide band starts at (696.48, 549.99) and passes through the shared corners
            // (463.94, 583.48), (141.47, 658.43) and (51.86, 814.94). Its long curve to (797.79,
            // 777.90) is the upper edge of path 11.
            bezier9Path.moveTo(696.48f, 549.99f);
            bezier9Path.cubicTo(623.21f, 595.84f, 545.10f, 612.34f, 463.94f, 583.48f);
            bezier9Path.cubicTo(399.94f, 709.95f, 341.12f, 758.04f, 285.08f, 756.83f);
            bezier9Path.cubicTo(252.10f, 756.12f, 220.08f, 738.33f, 188.52f, 709.43f);
            bezier9Path.cubicTo(185.37f, 706.54f, 182.22f, 703.53f, 179.07f, 700.42f);
            bezier9Path.cubicTo(172.78f, 694.20f, 166.49f, 687.55f, 160.23f, 680.54f);
            bezier9Path.cubicTo(153.96f, 673.54f, 147.71f, 666.14f, 141.47f, 658.43f);
            bezier9Path.cubicTo(111.21f, 715.89f, 81.25f, 769.84f, 51.86f, 814.94f);
            bezier9Path.cubicTo(115.08f, 822.49f, 169.07f, 855.33f, 216.91f, 904.43f);
            bezier9Path.cubicTo(388.85f, 713.53f, 581.25f, 577.70f, 797.79f, 777.90f);
            bezier9Path.lineTo(797.79f, 653.97f);
            bezier9Path.cubicTo(764.22f, 633.24f, 730.47f, 594.97f, 696.48f, 549.99f);
            bezier9Path.close();
        }
        return bezier9Path;
    }

    private Path getBezier10Path() {
        if (bezier10Path == null) {
            bezier10Path = new Path();
            // This left region hangs from (216.90, 904.41) and runs down the edge to y 1165.28. It
            // sits between paths 8, 9 and 12.
            bezier10Path.moveTo(216.90f, 904.41f);
            bezier10Path.cubicTo(169.07f, 855.31f, 115.07f, 822.47f, 51.84f, 814.92f);
            bezier10Path.cubicTo(34.56f, 841.42f, 17.49f, 864.72f, 0.64f, 884.01f);
            bezier10Path.lineTo(0.64f, 1165.28f);
            bezier10Path.cubicTo(68.96f, 1083.80f, 140.93f, 988.77f, 216.90f, 904.41f);
            bezier10Path.close();
        }
        return bezier10Path;
    }

    private Path getBezier11Path() {
        if (bezier11Path == null) {
            bezier11Path = new Path();
            // This bottom-right region reaches y 1274.32, close to the 1280-unit height of the
            // background rectangle. Its closing curve repeats the upper edge from path 9 in
            // reverse.
            bezier11Path.moveTo(216.90f, 904.41f);
            bezier11Path.cubicTo(301.18f, 990.88f, 366.36f, 1127.77f, 429.19f, 1266.08f);
            // The last control point equals the end point, so this cubic only nudges the curve
            // from (429.19, 1266.08) into the bottom corner shared with path 12.
            bezier11Path.cubicTo(430.44f, 1268.83f, 432.93f, 1274.30f, 432.93f, 1274.30f);
            bezier11Path.lineTo(797.77f, 1274.32f);
            bezier11Path.lineTo(797.77f, 777.88f);
            bezier11Path.cubicTo(581.21f, 577.68f, 388.81f, 713.51f, 216.90f, 904.41f);
            bezier11Path.close();
        }
        return bezier11Path;
    }

    private Path getBezier12Path() {
        if (bezier12Path == null) {
            bezier12Path = new Path();
            // The bottom-left region closes along y 1274.3 and meets path 11 through the same
            // short curve near x 430.
            bezier12Path.moveTo(429.19f, 1266.08f);
            bezier12Path.cubicTo(366.36f, 1127.77f, 301.16f, 990.88f, 216.90f, 904.41f);
            bezier12Path.cubicTo(140.93f, 988.77f, 68.96f, 1083.80f, 0.66f, 1165.30f);
            bezier12Path.lineTo(0.66f, 1274.32f);
            bezier12Path.lineTo(432.93f, 1274.30f);
            bezier12Path.cubicTo(432.92f, 1274.30f, 430.44f, 1268.81f, 429.19f, 1266.08f);
            bezier12Path.close();
        }
        return bezier12Path;
    }

    private Path getBezier13Path() {
        if (bezier13Path == null) {
            bezier13Path = new Path();
            // This central region is bounded entirely by curves taken from paths 3, 6 and 9, and
            // it closes back at (160.23, 680.54).
            bezier13Path.moveTo(160.23f, 680.54f);
            bezier13Path.cubicTo(166.51f, 687.55f, 172.78f, 694.20f, 179.07f, 700.42f);
            bezier13Path.cubicTo(182.22f, 703.53f, 185.37f, 706.54f, 188.52f, 709.43f);
            bezier13Path.cubicTo(220.08f, 738.35f, 252.10f, 756.12f, 285.08f, 756.83f);
            bezier13Path.cubicTo(341.13f, 758.04f, 399.94f, 709.95f, 463.94f, 583.48f);
            bezier13Path.cubicTo(431.40f, 571.90f, 400.06f, 554.64f, 367.00f, 527.93f);
            bezier13Path.cubicTo(335.82f, 502.75f, 303.02f, 469.08f, 270.92f, 427.68f);
            bezier13Path.cubicTo(269.43f, 425.76f, 266.43f, 422.14f, 264.91f, 420.22f);
            bezier13Path.cubicTo(223.62f, 497.21f, 182.27f, 580.95f, 141.45f, 658.45f);
            bezier13Path.cubicTo(147.71f, 666.14f, 153.96f, 673.54f, 160.23f, 680.54f);
            bezier13Path.close();
        }
        return bezier13Path;
    }

    private Path getBezier14Path() {
        if (bezier14Path == null) {
            // These dimensions are the design-space size. The width must match currentSize in
            // onDraw, and the height sets how far down the overlay reaches after scaling.
            final float width = 800;
            final float height = 1280;

            bezier14Path = new Path();
            bezier14Path.moveTo(0, 0);
            bezier14Path.lineTo(width, 0);
            bezier14Path.lineTo(width, height);
            bezier14Path.lineTo(0, height);
            bezier14Path.close();
        }
        return bezier14Path;
    }

    private Shader getGradient1() {
        if (gradient1 == null) {
            // Every LinearGradient here uses y0 = y1 = 0, so color changes only with x. With
            // CLAMP, any x outside the start and end range keeps the end color. For example, path
            // 1 spans x 0.64 to 797.75 and so uses only the middle part of this -132 to 932 blend.
            gradient1 = new LinearGradient(-132, 0, 932, 0, 0xff0091b9, 0xff0088b9, Shader.TileMode.CLAMP);
        }
        return gradient1;
    }

    private Shader getGradient2() {
        if (gradient2 == null) {
            gradient2 = new LinearGradient(555, 0, 869, 0, 0xff1878b0, 0xff167dad, Shader.TileMode.CLAMP);
        }
        return gradient2;
    }

    private Shader getGradient3() {
        if (gradient3 == null) {
            gradient3 = new LinearGradient(264, 0, 555, 0, 0xff0095d9, 0xff0092d8, Shader.TileMode.CLAMP);
        }
        return gradient3;
    }

    private Shader getGradient4() {
        if (gradient4 == null) {
            gradient4 = new LinearGradient(464, 0, 696, 0, 0xff1f8ccf, 0xff1689cd, Shader.TileMode.CLAMP);
        }
        return gradient4;
    }

    private Shader getGradient5() {
        if (gradient5 == null) {
            gradient5 = new LinearGradient(693, 0, 930, 0, 0xff1461ae, 0xff165fac, Shader.TileMode.CLAMP);
        }
        return gradient5;
    }

    private Shader getGradient6() {
        if (gradient6 == null) {
            // Start and end colors are equal, so this shader paints one flat color whatever its x
            // range. The same holds for gradients 7, 8 and 13.
            gradient6 = new LinearGradient(693, 0, 930, 0, 0xff0072b9, 0xff0072b9, Shader.TileMode.CLAMP);
        }
        return gradient6;
    }

    private Shader getGradient7() {
        if (gradient7 == null) {
            gradient7 = new LinearGradient(693, 0, 930, 0, 0xff2660b2, 0xff2660b2, Shader.TileMode.CLAMP);
        }
        return gradient7;
    }

    private Shader getGradient8() {
        if (gradient8 == null) {
            gradient8 = new LinearGradient(693, 0, 930, 0, 0xff2965b7, 0xff2965b7, Shader.TileMode.CLAMP);
        }
        return gradient8;
    }

    private Shader getGradient9() {
        if (gradient9 == null) {
            gradient9 = new LinearGradient(51, 0, 930, 0, 0xff2965d1, 0xff1e62c9, Shader.TileMode.CLAMP);
        }
        return gradient9;
    }

    private Shader getGradient10() {
        if (gradient10 == null) {
            gradient10 = new LinearGradient(-132, 0, 216, 0, 0xff2f6dd9, 0xff3074df, Shader.TileMode.CLAMP);
        }
        return gradient10;
    }

    private Shader getGradient11() {
        if (gradient11 == null) {
            gradient11 = new LinearGradient(216, 0, 930, 0, 0xff306cd6, 0xff71a2ee, Shader.TileMode.CLAMP);
        }
        return gradient11;
    }

    private Shader getGradient12() {
        if (gradient12 == null) {
            gradient12 = new LinearGradient(-100.0f, 0.0f, 432.0f, 0.0f, 0xff2d6bd5, 0xff2f7de0, Shader.TileMode.CLAMP);
        }
        return gradient12;
    }

    private Shader getGradient13() {
        if (gradient13 == null) {
            gradient13 = new LinearGradient(-100.0f, 0.0f, 432.0f, 0.0f, 0xff0079d9, 0xff0079d9, Shader.TileMode.CLAMP);
        }
        return gradient13;
    }

    private Shader getGradient14() {
        if (gradient14 == null) {
            // The colors run from fully transparent white at the center (400, 640) to white at
            // half alpha at radius 700 and beyond, because CLAMP holds the edge color. For
            // example, the corner (0, 0) lies about 755 units away, so it receives the half-alpha
            // white.
            gradient14 = new RadialGradient(400, 640, 700, 0xffffff, 0x80ffffff, Shader.TileMode.CLAMP);
        }
        return gradient14;
    }

    private Paint getWallpaperPaint() {
        if (wallpaperPaint == null) {
            // Anti-aliasing smooths the curved edges of the filled paths. The paint keeps its
            // default fill style, so each drawPath fills its closed shape.
            wallpaperPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }
        return wallpaperPaint;
    }

}
