/*
 * Routes Canvas key events to the KEYPRESSED, KEYRELEASED and KEYREPEATED hooks that subclasses
 * override, passing codes with seven negative values made positive. getGameAction accepts either
 * sign of those codes plus four number keys, and the canvas reports a fixed size.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn
extends Canvas
{
	// Turns the negative Motorola key codes into their positive counterparts
	private int translateMotorolaKey(int keyCode)
	{
		switch(keyCode)
		{
			case -22:
				return 22;
				
			case -21:
				return 21;
				
			case -20:
				return 20;
				
			case -5:
				return 5;
				
			case -1:
				return 1;
				
			case -2:
				return 2;
				
			case -6:
				return 6;
				
			default:
				return keyCode;
		}
	}

	public void KEYPRESSED(int keyCode)
		{}

	public void keyPressed(int keyCode)
	{
		// Subclasses see only the translated code, so a raw -5 arrives as 5.
		KEYPRESSED(translateMotorolaKey(keyCode));
	}

	public void KEYRELEASED(int keyCode)
		{}

	public void keyReleased(int keyCode)
	{
		KEYRELEASED(translateMotorolaKey(keyCode));
	}

	public void KEYREPEATED(int keyCode)
		{}

	public void keyRepeated(int keyCode)
	{
		KEYREPEATED(translateMotorolaKey(keyCode));
	}

	// Maps both raw and translated Motorola codes, plus the number keys, to game actions
	public int getGameAction(int keyCode)
	{
		switch(keyCode)
		{
			case -22:
			case 22:
				// In MIDP, 0 means no game action, so these codes trigger none.
				return 0;
				
			case -21:
			case 21:
				return 0;
				
			case -20:
			case 20:
			case Canvas.KEY_NUM5:
				return Canvas.FIRE;
				
			case -5:
			case 5:
			case Canvas.KEY_NUM6:
				return Canvas.RIGHT;
			
			case -1:
			case 1:
			case Canvas.KEY_NUM2:
				return Canvas.UP;
				
			case -2:
			case 2:
			case Canvas.KEY_NUM4:
				return Canvas.LEFT;
				
			case -6:
			case 6:
			case Canvas.KEY_NUM8:
				return Canvas.DOWN;
				
			default:
				// The platform may throw for an invalid code; any exception yields 0, meaning no
				// action.
				try{ return super.getGameAction(keyCode); }
				catch (Exception e){ return 0; }
		}
	}

	/**
	 * This size is a constant and does not depend on the device's real display.
	 */
	public int getWidth()
		{ return 186; }

	public int getHeight()
		{ return 176; }
}
