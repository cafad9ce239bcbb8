/*
 * Checks that VerifyCodeImageGenerator draws the code on a transparent image of the requested
 * size. It also checks that a width of 0 together with a height of 101 gives a 53 by 25 image.
 */
package com.melmelor.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class VerifyCodeImageGeneratorTest {

	@Test
	void drawsTheCodeAndFallsBackToDefaultSize() {
		BufferedImage image=VerifyCodeImageGenerator.createImage("ab12",80,40);
		assertEquals(80,image.getWidth());
		assertEquals(40,image.getHeight());
		int drawn=0;
		for(int x=0;x<image.getWidth();x++) {
			for(int y=0;y<image.getHeight();y++) {
				// An alpha value above zero marks a pixel the generator painted.
				if((image.getRGB(x,y)>>>24)!=0) {
					drawn++;
				}
			}
		}
		assertTrue(drawn>0);
		// The top-left corner must stay fully transparent.
		assertEquals(0,image.getRGB(0,0)>>>24);
		BufferedImage fallback=VerifyCodeImageGenerator.createImage("ab12",0,101);
		// Width 0 with height 101 is expected to give 53 by 25.
		assertEquals(53,fallback.getWidth());
		assertEquals(25,fallback.getHeight());
	}
}
