/*
 * Stand-in for a phone maker's full-screen canvas helper that no registry serves, written from
 * MahjongCanvas's calls only. It is a plain MIDP Canvas that hands each key code to the
 * subclass's KEYPRESSED and KEYRELEASED; all else the game calls on it is Canvas's own.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

	protected abstract void KEYPRESSED(int key);

	protected abstract void KEYRELEASED(int key);

	protected void keyPressed(int key) {
		KEYPRESSED(key);
	}

	protected void keyReleased(int key) {
		KEYRELEASED(key);
	}
}
