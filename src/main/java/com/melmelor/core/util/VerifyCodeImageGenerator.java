/*
 * Renders a code string onto a small translucent image, each character in a random font, colour
 * and height. paintRandomString measures all characters first so the line can be centred, then
 * draws them.
 */
package com.melmelor.core.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.Random;

public class VerifyCodeImageGenerator {
    private static final int DEF_WIDTH = 53;
    private static final int DEF_HEIGHT = 25;
    private static final int[] FUSCOUS_COLOR = { 0x3355CC, 0xCC0031, 0xCC5533, 0x22CC44, 0x000000 };

    public static final BufferedImage createImage(String verifyCode) {
        return createImage(verifyCode, DEF_WIDTH, DEF_HEIGHT);
    }

    public static final BufferedImage createImage(String verifyCode, int width, int height) {
        // Sizes outside 1..100 fall back to the defaults, e.g. width 150 becomes 53.
        width = (width < 1 || width > 100) ? DEF_WIDTH : width;
        height = (height < 1 || height > 100) ? DEF_HEIGHT : height;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D gd = image.createGraphics();
        // Replace with a translucent image compatible with the device
        image = gd.getDeviceConfiguration().createCompatibleImage(width, height,
                Transparency.TRANSLUCENT);

        // The first context only served to reach the device configuration.
        gd.dispose();
        gd = image.createGraphics();
        paintRandomString(gd, verifyCode, width, height, FUSCOUS_COLOR);

        gd.dispose();
        return image;
    }

    private static final void paintRandomString(Graphics2D g, String key, int width,
            int height, int[] colors) {
        int n = key.length();
        int[] xn = new int[n];
        int[] yn = new int[n];

        Font[] fontn = new Font[n];
        Color[] colorn = new Color[n];
        char[] cn = key.toCharArray();

        int i = 0, x = 0;
        for (i = 0; i < cn.length; i++) {
            Font[] font = new Font[] { new Font("宋体", Font.BOLD, 18), new Font("Tahoma", Font.PLAIN, 16),
                    new Font("宋体", Font.PLAIN, 20) };
            fontn[i] = font[random(font.length)];
            cn[i] = key.charAt(i);

            xn[i] = g.getFontMetrics(fontn[i]).charWidth(cn[i]) + 1;
            // With height 25 the baseline lands in 15..21; heights up to 18 keep it at 15.
            yn[i] = 15 + random(Math.max(0, height - 18));

            colorn[i] = new Color(colors[random(colors.length)]);

            x += xn[i];
        }

        // Centres the text: width 53 and a total of 40 start at 6; text wider than the image
        // starts at 0.
        x = (Math.max(0, width - x) / 2);
        for (i = 0; i < cn.length; i++) {
            g.setFont(fontn[i]);
            g.setColor(colorn[i]);
            g.drawString(String.valueOf(cn[i]), x, yn[i]);

            // Steps are capped at width/n+1, e.g. 14 for four characters in 53 pixels; an empty
            // key never reaches this division.
            x += Math.min(xn[i], width / n + 1);
        }
    }

    private static final int random(int size) {
        Random random = new Random(System.nanoTime());
        // Returns 0..size-1, or 0 when size is 0.
        return (int) (random.nextDouble() * size);
    }
}
