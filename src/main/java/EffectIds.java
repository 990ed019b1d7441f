/**
 * Ids and tables that tie the stages to their effects, pictures and result rows.
 */
public final class EffectIds {

	/** Picture name suffix for each language, in the order of the language list */
	public static String[] langSuffix = { "_en", "_fr", "_de", "_it", "_es" };

	/** GameCanvas.playMode values */
	public static byte careerMode = 1;
	public static byte freeMode = 2;

	/** Rows of Strings.resultLabels that the result screen fills, by stage id - 30 */
	public static byte[][] resultLabelIds = {
			{ 0, 1, 2, 3, 4, 5 }, null, { 0, 1, 2, 3, 4, 5 }, null, null, { 6, 1, 2, 3, 4, 5 }
	};

	/** Effect ids: { judgement, hold start } */
	public static byte[] tapEffects = { 1, 2 };
	public static byte[] slideEffects = { 3 };
	public static byte[] fallEffects = { 4, 5 };

	/** Each stage's effect records: { effect id, sprite index, cell width, cell height, frames, passes } */
	public static short[][] boardData30 = { { 1, 0, 40, 14, 4, 2 }, { 2, 3, 24, 24, 4, 1 } };
	public static short[][] boardData32 = { { 3, 8, 20, 20, 6, 1 } };
	public static short[][] boardData35 = { { 4, 0, 40, 14, 4, 2 }, { 5, 3, 24, 24, 4, 1 } };
	public static short[][] boardData36 = {};
}
