import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn with glyphs cut from one image. A glyph row holds the character code, then the
 * glyph's x, y, width and height in the image; characters without a row are left out.
 */
public class BitmapFont {
    /**
     * Pixels of space between two glyphs. Glyphs are drawn at their own size.
     */
    public int scale = 1;
    private Image image;
    private int[][] glyphs;

    public BitmapFont(String path, int[][] glyphs) throws IOException {
        this.image = Image.createImage(path);
        this.glyphs = glyphs;
    }

    /**
     * Recolours every glyph pixel, keeping its transparency.
     */
    public void setColor(int r, int g, int b) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = (pixels[i] & 0xff000000) | TennisGame.rgb(r, g, b);
        }

        image = Image.createRGBImage(pixels, width, height, true);
    }

    public int textWidth(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); ++i) {
            int[] glyph = this.glyphFor(text.charAt(i));
            if (glyph != null) {
                width += (width > 0 ? scale : 0) + glyph[3];
            }
        }

        return width;
    }

    /**
     * anchor is Graphics.TOP with LEFT or HCENTER.
     */
    public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.textWidth(text) / 2;
        }

        for (int i = 0; i < text.length(); ++i) {
            int[] glyph = this.glyphFor(text.charAt(i));
            if (glyph != null) {
                graphics.drawRegion(image, glyph[1], glyph[2], glyph[3], glyph[4], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                x += glyph[3] + scale;
            }
        }
    }

    private int[] glyphFor(char c) {
        for (int i = 0; i < glyphs.length; ++i) {
            if (glyphs[i][0] == c) {
                return glyphs[i];
            }
        }

        return null;
    }
}
