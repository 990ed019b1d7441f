/**
 * Turns the phone's key codes into the numbers the game's key handlers switch on.
 */
public final class KeyMapper {

	/**
	 * @param keyCode the key code the phone reports
	 * @return up 2, down 8, left 4, right 6, fire 5, left soft key 7, right soft key 3, digits 0-9
	 *         as 10-19, clear 22, anything else -100
	 */
	public static int toGameKey(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return keyCode - 48 + 10;
		}
		switch (keyCode) {
			case -1:
				return 2;
			case -2:
				return 8;
			case -3:
				return 4;
			case -4:
				return 6;
			case -5:
				return 5;
			case -6:
				return 7;
			case -7:
				return 3;
			case -8:
				return 22;
			default:
				return -100;
		}
	}
}
