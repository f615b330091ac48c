/*
 * Rasterises an SVG file into an ARGB_8888 bitmap by pull-parsing its XML once. The svg start tag
 * creates the bitmap, at the asked width and height or at the viewBox size when those are not
 * positive, and maps viewBox space onto it. Each later rect, circle, ellipse, polygon, polyline or
 * path tag is turned into a Path by shape and parsePath. Then draw fills and strokes that path
 * with colours taken from the tag's attributes or inline style. Tags met before the svg tag, and
 * all other tags, are skipped. Any exception makes render return null, and so does a file with no
 * svg tag.
 */
package com.dw.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Stand-in for the native engine's SVG rasteriser (libbcap): draws the plain shapes of an SVG file
 * (rect, circle, ellipse, polygon, polyline, path with M/L/H/V/C/Q/Z) with their fill/stroke colours,
 * scaled from the viewBox to the asked size.
 */
final class SvgLite {
    private SvgLite() {
    }

    static Bitmap render(String file, int width, int height) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
            p.setInput(in, null);
            Bitmap bmp = null;
            Canvas canvas = null;
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = p.getName();
                if ("svg".equals(tag)) {
                    float[] vb = viewBox(p);
                    int w = width > 0 ? width : Math.max(1, (int) vb[2]);
                    int h = height > 0 ? height : Math.max(1, (int) vb[3]);
                    bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bmp);
                    canvas.scale(w / vb[2], h / vb[3]);
                    canvas.translate(-vb[0], -vb[1]);
                    continue;
                }
                if (canvas == null) {
                    continue;
                }
                Path path = shape(p, tag);
                if (path != null) {
                    draw(canvas, p, path);
                }
            }
            return bmp;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing
                }
            }
        }
    }

    private static float[] viewBox(XmlPullParser p) {
        String vb = p.getAttributeValue(null, "viewBox");
        if (vb != null) {
            String[] s = vb.trim().split("[\\s,]+");
            if (s.length == 4) {
                return new float[] {f(s[0]), f(s[1]), f(s[2]), f(s[3])};
            }
        }
        return new float[] {0, 0, num(p, "width", 100), num(p, "height", 100)};
    }

    private static Path shape(XmlPullParser p, String tag) {
        Path path = new Path();
        if ("rect".equals(tag)) {
            path.addRect(new RectF(num(p, "x", 0), num(p, "y", 0), num(p, "x", 0) + num(p, "width", 0),
                    num(p, "y", 0) + num(p, "height", 0)), Path.Direction.CW);
        } else if ("circle".equals(tag)) {
            path.addCircle(num(p, "cx", 0), num(p, "cy", 0), num(p, "r", 0), Path.Direction.CW);
        } else if ("ellipse".equals(tag)) {
            float cx = num(p, "cx", 0), cy = num(p, "cy", 0), rx = num(p, "rx", 0), ry = num(p, "ry", 0);
            path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
        } else if ("polygon".equals(tag) || "polyline".equals(tag)) {
            String[] s = attr(p, "points", "").trim().split("[\\s,]+");
            for (int i = 0; i + 1 < s.length; i += 2) {
                if (i == 0) {
                    path.moveTo(f(s[i]), f(s[i + 1]));
                } else {
                    path.lineTo(f(s[i]), f(s[i + 1]));
                }
            }
            if ("polygon".equals(tag)) {
                path.close();
            }
        } else if ("path".equals(tag)) {
            parsePath(attr(p, "d", ""), path);
        } else {
            return null;
        }
        return path;
    }

    private static void parsePath(String d, Path path) {
        String[] tokens = d.replaceAll("([A-Za-z])", " $1 ").replaceAll("(\\d)-", "$1 -").trim().split("[\\s,]+");
        char cmd = 'M';
        float x = 0, y = 0;
        int i = 0;
        while (i < tokens.length) {
            String t = tokens[i];
            if (t.length() == 1 && Character.isLetter(t.charAt(0))) {
                cmd = t.charAt(0);
                i++;
                if (cmd == 'Z' || cmd == 'z') {
                    path.close();
                }
                continue;
            }
            boolean rel = Character.isLowerCase(cmd);
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'M':
                    x = ox + f(tokens[i]); y = oy + f(tokens[i + 1]); i += 2;
                    path.moveTo(x, y);
                    cmd = rel ? 'l' : 'L';
                    break;
                case 'L':
                    x = ox + f(tokens[i]); y = oy + f(tokens[i + 1]); i += 2;
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + f(tokens[i++]);
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + f(tokens[i++]);
                    path.lineTo(x, y);
                    break;
                case 'C':
                    path.cubicTo(ox + f(tokens[i]), oy + f(tokens[i + 1]), ox + f(tokens[i + 2]), oy + f(tokens[i + 3]),
                            ox + f(tokens[i + 4]), oy + f(tokens[i + 5]));
                    x = ox + f(tokens[i + 4]); y = oy + f(tokens[i + 5]); i += 6;
                    break;
                case 'Q':
                    path.quadTo(ox + f(tokens[i]), oy + f(tokens[i + 1]), ox + f(tokens[i + 2]), oy + f(tokens[i + 3]));
                    x = ox + f(tokens[i + 2]); y = oy + f(tokens[i + 3]); i += 4;
                    break;
                default:
                    i++;
                    break;
            }
        }
    }

    private static void draw(Canvas canvas, XmlPullParser p, Path path) {
        String fill = attr(p, "fill", "#000000");
        String stroke = attr(p, "stroke", "none");
        String style = attr(p, "style", "");
        for (String part : style.split(";")) {
            String[] kv = part.split(":");
            if (kv.length == 2 && "fill".equals(kv[0].trim())) {
                fill = kv[1].trim();
            } else if (kv.length == 2 && "stroke".equals(kv[0].trim())) {
                stroke = kv[1].trim();
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (!"none".equals(fill)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(fill));
            canvas.drawPath(path, paint);
        }
        if (!"none".equals(stroke)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(num(p, "stroke-width", 1));
            paint.setColor(color(stroke));
            canvas.drawPath(path, paint);
        }
    }

    private static int color(String c) {
        if (c.startsWith("#") && c.length() == 4) {
            c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        }
        try {
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    private static String attr(XmlPullParser p, String name, String def) {
        String v = p.getAttributeValue(null, name);
        return v == null ? def : v;
    }

    private static float num(XmlPullParser p, String name, float def) {
        String v = p.getAttributeValue(null, name);
        return v == null ? def : f(v.replace("px", ""));
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }
}
