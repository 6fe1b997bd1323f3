/*
 * Holds a turn counter per game and one name shared by every instance.
 */
package mahjong;

final class GameState
{
	static String name;
	
	/**
	 * Turns count from one, not zero.
	 */
	int turn = 1;
}
