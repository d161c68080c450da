/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics that draws through MIDP 2.0's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                // Unlike Nokia's DirectGraphics, which accepts flips and rotations combined in one
                // manipulation value, this stub maps only a single flag or rotation, so any
                // combination falls to the default and is drawn unchanged.
                switch (manipulation) {
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                // MIDP's rotations turn clockwise.
                case ROTATE_90:
                    transform = Sprite.TRANS_ROT270;
                    break;
                case ROTATE_180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case ROTATE_270:
                    transform = Sprite.TRANS_ROT90;
                    break;
                default:
                    transform = Sprite.TRANS_NONE;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            /** Only TYPE_USHORT_4444_ARGB and no manipulation, as the game draws them. */
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                        argb[row * width + col] = a << 24 | (p >> 8 & 0xf) * 0x110000
                                | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                    }
                }
                // An image drawn with processAlpha blends over the screen; drawRGB may only copy.
                g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
