/**
 * Every text the game shows, indexed by GameCanvas.regionIndex in the order of the language
 * list: English, French, German, Italian, Spanish.
 */
public final class Strings {

	/** Each language's name in its own language */
	public static String[] languageNames = { "English", "Français", "Deutsch", "Italiano", "Español" };

	/** Letters of the digit keys for name entry, as GameCanvas.charGroups splits them */
	public static char[] multiTapChars = "01abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9".toCharArray();

	/** One character for each digit key */
	public static char[] keyChars = "0123456789".toCharArray();

	/**
	 * Five sentences, one per language, in the language order of the class. The left soft key
	 * reaches the game as key code -6, which KeyMapper.toGameKey turns into 7.
	 */
	public static String[] pauseText = {
			"Paused. Press the left soft key to go on.",
			"Pause. Appuyez sur la touche gauche pour continuer.",
			"Pause. Drücke die linke Softtaste, um weiterzumachen.",
			"Pausa. Premi il tasto sinistro per continuare.",
			"Pausa. Pulsa la tecla izquierda para seguir." };

	/**
	 * Each entry is one long string built with +, with no '\n' in it. So FontHelper.setText would
	 * wrap it as a single paragraph, broken only at spaces. In the French text a space comes
	 * before "!" and ":", and wrap treats that as a word break, so such a mark can start a new
	 * line on its own.
	 */
	public static String[] introText = {
			"Welcome to the rhythm stage! Play to the beat in three ways: tap the notes on three lanes, "
					+ "slide along a scrolling grid, or catch notes that fall in from three sides. "
					+ "Build a streak, fill the gauge and boost your score. "
					+ "Start a career to play three tracks in a row, or practise any of them in free play.",
			"Bienvenue sur la scène du rythme ! Jouez en mesure de trois façons : frappez les notes sur trois "
					+ "pistes, suivez une grille qui défile, ou attrapez les notes venues de trois côtés. "
					+ "Enchaînez les coups, remplissez la jauge et doublez vos points. "
					+ "Lancez une carrière de trois morceaux, ou entraînez-vous en jeu libre.",
			"Willkommen auf der Rhythmusbühne! Spiele im Takt auf drei Arten: triff die Noten auf drei "
					+ "Spuren, folge einem laufenden Raster oder fange Noten, die von drei Seiten kommen. "
					+ "Baue eine Serie auf, fülle die Leiste und verdopple deine Punkte. "
					+ "Starte eine Karriere mit drei Stücken oder übe frei.",
			"Benvenuto sul palco del ritmo! Suona a tempo in tre modi: colpisci le note su tre corsie, "
					+ "segui una griglia che scorre o prendi le note che arrivano da tre lati. "
					+ "Fai una serie, riempi la barra e raddoppia i punti. "
					+ "Inizia una carriera di tre brani o esercitati nel gioco libero.",
			"¡Bienvenido al escenario del ritmo! Juega al compás de tres formas: toca las notas en tres "
					+ "carriles, sigue una cuadrícula que avanza o atrapa notas que llegan de tres lados. "
					+ "Haz una racha, llena la barra y duplica tus puntos. "
					+ "Empieza una carrera de tres temas o practica en juego libre." };

	/**
	 * Names the same left soft key as pauseText, so both texts need to change together if that
	 * key's role changes.
	 */
	public static String[] loadedPromptText = {
			"Ready! Press the left soft key.",
			"Prêt ! Appuyez sur la touche gauche.",
			"Fertig! Drücke die linke Softtaste.",
			"Pronto! Premi il tasto sinistro.",
			"¡Listo! Pulsa la tecla izquierda." };

	/**
	 * Short enough for one line in any language. The entries end in "..." rather than a single
	 * ellipsis character.
	 */
	public static String[] loadingText = { "Loading...", "Chargement...", "Laden...", "Caricamento...",
			"Cargando..." };

	/**
	 * The question whose answers come from yesText and noText just below.
	 */
	public static String[] soundPromptText = { "Sound on?", "Activer le son ?", "Ton an?", "Attivare l'audio?",
			"¿Activar sonido?" };

	/**
	 * The same array object is also reachable as hitLabelA, so writing an entry through either
	 * name changes both.
	 */
	public static String[] yesText = { "Yes", "Oui", "Ja", "Sì", "Sí" };

	/**
	 * Shared by reference with hitLabelB. The Italian and Spanish entries are both "No", so they
	 * can't be told apart by content.
	 */
	public static String[] noText = { "No", "Non", "Nein", "No", "No" };

	/**
	 * One entry per language, with no key named, unlike the prompts that ask for the left soft
	 * key.
	 */
	public static String[] pressAnyKeyText = { "Press any key", "Appuyez sur une touche", "Drücke eine Taste",
			"Premi un tasto", "Pulsa una tecla" };

	/** Kept to three lines: the name box stands right below it */
	public static String[] careerIntroText = { "Three tracks, one total score. Type your name:",
			"Trois morceaux, un seul score. Votre nom :", "Drei Stücke, ein Punktestand. Dein Name:",
			"Tre brani, un solo punteggio. Il tuo nome:", "Tres temas, una sola puntuación. Tu nombre:" };

	/**
	 * Matches the sound entries of mainMenuItems and stageNames in every language except German,
	 * where all three read "Ton".
	 */
	public static String[] soundSettingTitle = { "Sound", "Son", "Ton", "Audio", "Sonido" };

	/**
	 * Paired with soundOffText: the two arrays must keep the same language order, so one region
	 * index picks the on and off labels of one language.
	 */
	public static String[] soundOnText = { "Sound on", "Son activé", "Ton an", "Audio attivo", "Sonido sí" };

	/**
	 * In Spanish, "Sonido sí" and "Sonido no" differ only in their last word.
	 */
	public static String[] soundOffText = { "Sound off", "Son coupé", "Ton aus", "Audio spento", "Sonido no" };

	/**
	 * The keys named here match what Bot presses. Tap notes use digit 4 + lane, fall notes use
	 * digit 2 + 2 × colour (2, 4 or 6), slide notes use FIRE, and digit 0 starts the boost once
	 * gauge reaches 100. KeyMapper reports digits as 10 to 19 and fire as 5, so "press 5 or fire"
	 * names two different game keys.
	 */
	public static String[] helpText = {
			"Tap: press 4, 5 and 6 as notes reach the three buttons, and keep holding on long notes. "
					+ "Slide: press 5 or fire as the cursor crosses a note on the grid, hold on long ones. "
					+ "Fall: notes fly to the centre from three sides; press 2, 4 or 6, the key of the "
					+ "note's colour, as it arrives. "
					+ "Hits in a streak fill the gauge. When it is full, press 0 for a boost that doubles "
					+ "your points. The left soft key pauses the game.",
			"Frappe : appuyez sur 4, 5 et 6 quand les notes touchent les trois boutons, et maintenez "
					+ "les notes longues. Glisse : appuyez sur 5 quand le curseur passe sur une note. "
					+ "Chute : les notes viennent de trois côtés ; appuyez sur 2, 4 ou 6, selon leur "
					+ "couleur, quand elles arrivent au centre. "
					+ "Les séries remplissent la jauge. Pleine, appuyez sur 0 pour doubler vos points. "
					+ "La touche gauche met le jeu en pause.",
			"Tippen: drücke 4, 5 und 6, wenn die Noten die drei Knöpfe erreichen, und halte lange Noten. "
					+ "Gleiten: drücke 5, wenn der Zeiger eine Note im Raster kreuzt. "
					+ "Fallen: Noten fliegen von drei Seiten zur Mitte; drücke 2, 4 oder 6, je nach "
					+ "Farbe, wenn sie ankommen. "
					+ "Serien füllen die Leiste. Ist sie voll, drücke 0 für doppelte Punkte. "
					+ "Die linke Softtaste hält das Spiel an.",
			"Tocco: premi 4, 5 e 6 quando le note arrivano ai tre pulsanti e tieni premuto sulle note "
					+ "lunghe. Scorri: premi 5 quando il cursore passa su una nota della griglia. "
					+ "Caduta: le note arrivano al centro da tre lati; premi 2, 4 o 6, secondo il colore, "
					+ "quando arrivano. "
					+ "Le serie riempiono la barra. Quando è piena, premi 0 per raddoppiare i punti. "
					+ "Il tasto sinistro mette in pausa.",
			"Toque: pulsa 4, 5 y 6 cuando las notas llegan a los tres botones y mantén las notas largas. "
					+ "Desliza: pulsa 5 cuando el cursor cruza una nota de la cuadrícula. "
					+ "Caída: las notas llegan al centro desde tres lados; pulsa 2, 4 o 6, según su "
					+ "color, cuando llegan. "
					+ "Las rachas llenan la barra. Llena, pulsa 0 para duplicar los puntos. "
					+ "La tecla izquierda pausa el juego." };

	/**
	 * Each entry is a single sentence pair with no '\n', so a text box shows it as one paragraph.
	 */
	public static String[] aboutText = {
			"A rhythm game in three stages for MIDP 2.0 phones. Version 1.0.",
			"Un jeu de rythme en trois épreuves pour téléphones MIDP 2.0. Version 1.0.",
			"Ein Rhythmusspiel in drei Stufen für MIDP-2.0-Telefone. Version 1.0.",
			"Un gioco di ritmo in tre prove per telefoni MIDP 2.0. Versione 1.0.",
			"Un juego de ritmo en tres pruebas para teléfonos MIDP 2.0. Versión 1.0." };

	/**
	 * A complete sentence with its own end mark. By contrast, rankMessageParts is split in two
	 * around the rank number.
	 */
	public static String[] notRankedText = { "Not ranked this time.", "Pas classé cette fois.",
			"Diesmal kein Rang.", "Nessuna posizione stavolta.", "Sin puesto esta vez." };

	/**
	 * Parallel to songUnlockedText: same five languages, same order, each entry ending in "!" or,
	 * for French, " !".
	 */
	public static String[] levelUnlockedText = { "A new difficulty is unlocked!",
			"Une nouvelle difficulté est débloquée !", "Ein neuer Schwierigkeitsgrad ist frei!",
			"Nuova difficoltà sbloccata!", "¡Nueva dificultad desbloqueada!" };

	/**
	 * The text speaks of a new character, and that is the wording shown whatever unlocks it.
	 */
	public static String[] songUnlockedText = { "A new character is unlocked!",
			"Un nouveau personnage est débloqué !", "Eine neue Figur ist frei!", "Nuovo personaggio sbloccato!",
			"¡Nuevo personaje desbloqueado!" };

	/**
	 * Name entry reads letters from Strings.multiTapChars through the digit keys, which KeyMapper
	 * reports as game keys 10 to 19.
	 */
	public static String[] nameInputHint = { "Your name:", "Votre nom :", "Dein Name:", "Il tuo nome:",
			"Tu nombre:" };

	/**
	 * A one-word question per language. The Spanish entry opens with "¿" as well as closing with
	 * "?".
	 */
	public static String[] nameInputTitle = { "Save?", "Enregistrer ?", "Speichern?", "Salvare?", "¿Guardar?" };

	/**
	 * Says the same thing as nameInputHint, but as an instruction rather than a label.
	 */
	public static String[] enterNamePrompt = { "Enter your name", "Entrez votre nom", "Gib deinen Namen ein",
			"Scrivi il tuo nome", "Escribe tu nombre" };

	/**
	 * A yes-or-no question. yesText and noText already hold those answers in the same language
	 * order.
	 */
	public static String[] exitPromptText = { "Quit the game?", "Quitter le jeu ?", "Spiel beenden?",
			"Uscire dal gioco?", "¿Salir del juego?" };

	/**
	 * The left soft key's label in the first of three sets. A, B and C are independent arrays, so
	 * each can be changed alone.
	 */
	public static String[] softKeyLeftA = { "Next", "Suite", "Weiter", "Avanti", "Seguir" };

	/**
	 * Every language reads "OK", but this is a separate array from softKeyLeftC, so changing it
	 * leaves C as it is.
	 */
	public static String[] softKeyLeftB = { "OK", "OK", "OK", "OK", "OK" };

	/**
	 * Same contents as softKeyLeftB, in a different array object.
	 */
	public static String[] softKeyLeftC = { "OK", "OK", "OK", "OK", "OK" };

	/**
	 * Same contents as softKeyRightB, in a different array object.
	 */
	public static String[] softKeyRightA = { "Menu", "Menu", "Menü", "Menu", "Menú" };

	/**
	 * Identical in every entry to softKeyRightA.
	 */
	public static String[] softKeyRightB = { "Menu", "Menu", "Menü", "Menu", "Menú" };

	/**
	 * The only right soft key label that differs from "Menu" and its translations.
	 */
	public static String[] softKeyRightC = { "Back", "Retour", "Zurück", "Indietro", "Volver" };

	/**
	 * One line per language, not an array of lines to pick from, so every language has exactly one
	 * thing to say.
	 */
	public static String[] girlLines = { "What a streak!", "Quelle série !", "Tolle Serie!", "Che serie!",
			"¡Qué racha!" };

	/**
	 * Despite the field's name, each entry is a word for being ready.
	 */
	public static String[] goText = { "Ready", "Prêt", "Achtung", "Pronti", "Listos" };

	/**
	 * The same words stand in column 1 of resultLabels for each language.
	 */
	public static String[] perfectText = { "Perfect", "Parfait", "Perfekt", "Perfetto", "Perfecto" };

	/**
	 * Matches resultLabels column 2. French and Spanish both use "Bien".
	 */
	public static String[] goodText = { "Good", "Bien", "Gut", "Bene", "Bien" };

	/**
	 * Matches resultLabels column 3 in every language.
	 */
	public static String[] missHitText = { "Miss", "Raté", "Daneben", "Mancato", "Fallo" };

	/**
	 * Each entry ends in "..." like loadingText.
	 */
	public static String[] retryText = { "Restarting...", "Redémarrage...", "Neustart...", "Si riparte...",
			"Reiniciando..." };

	/** The quit question in the pause menu */
	public static String[] menuItems = { "Quit this stage?", "Quitter l'épreuve ?", "Stufe verlassen?",
			"Lasciare la prova?", "¿Dejar la prueba?" };

	/** The quit question's yes and no */
	public static String[] hitLabelA = yesText;

	/**
	 * Declared after hitLabelA, but both only point at arrays that are already built, so the order
	 * of these static fields doesn't matter.
	 */
	public static String[] hitLabelB = noText;

	/** Shown while the gauge is full */
	public static String[] comboText = { "Boost: press 0!", "Bonus : touche 0 !", "Boost: Taste 0!",
			"Bonus: premi 0!", "¡Bonus: pulsa 0!" };

	/** Continue, new career, free play, rankings, sound, help, about, exit */
	public static String[][] mainMenuItems = {
			{ "Continue", "New career", "Free play", "Rankings", "Sound", "Help", "About", "Exit" },
			{ "Continuer", "Carrière", "Jeu libre", "Classements", "Son", "Aide", "À propos", "Quitter" },
			{ "Fortsetzen", "Karriere", "Freies Spiel", "Ranglisten", "Ton", "Hilfe", "Info", "Beenden" },
			{ "Continua", "Carriera", "Gioco libero", "Classifiche", "Audio", "Aiuto", "Info", "Esci" },
			{ "Continuar", "Carrera", "Juego libre", "Clasificación", "Sonido", "Ayuda", "Acerca de", "Salir" } };

	/**
	 * Three columns per language, in the order easy, normal, hard. Bot.enterFreePlay moves down
	 * difficulty times from the first row, so playToResult's 2 selects the third column.
	 * careerStageTexts uses the same three difficulties as its inner index.
	 */
	public static String[][] difficultyNames = {
			{ "Easy", "Normal", "Hard" },
			{ "Facile", "Normal", "Difficile" },
			{ "Leicht", "Mittel", "Schwer" },
			{ "Facile", "Normale", "Difficile" },
			{ "Fácil", "Normal", "Difícil" } };

	/**
	 * The same array object as difficultyNames, not a copy: writing an entry here also changes
	 * difficultyNames and levelNames.
	 */
	public static String[][] levelMenuItems = difficultyNames;

	/**
	 * A third name for the difficultyNames array.
	 */
	public static String[][] levelNames = difficultyNames;

	/** Career, modes */
	public static String[][] rankMenuItems = {
			{ "Career", "Modes" },
			{ "Carrière", "Modes" },
			{ "Karriere", "Modi" },
			{ "Carriera", "Modalità" },
			{ "Carrera", "Modos" } };

	/** Tap, slide, fall */
	public static String[][] modeDescriptions = {
			{ "Tap: press 4, 5 and 6 as notes reach the three buttons.",
					"Slide: press 5 as the cursor crosses a note on the grid.",
					"Fall: press 2, 4 or 6 as notes reach the centre." },
			{ "Frappe : 4, 5 et 6 quand les notes touchent les boutons.",
					"Glisse : 5 quand le curseur passe sur une note.",
					"Chute : 2, 4 ou 6 quand les notes arrivent au centre." },
			{ "Tippen: 4, 5 und 6, wenn Noten die Knöpfe erreichen.",
					"Gleiten: 5, wenn der Zeiger eine Note kreuzt.",
					"Fallen: 2, 4 oder 6, wenn Noten die Mitte erreichen." },
			{ "Tocco: 4, 5 e 6 quando le note arrivano ai pulsanti.",
					"Scorri: 5 quando il cursore passa su una nota.",
					"Caduta: 2, 4 o 6 quando le note arrivano al centro." },
			{ "Toque: 4, 5 y 6 cuando las notas llegan a los botones.",
					"Desliza: 5 cuando el cursor cruza una nota.",
					"Caída: 2, 4 o 6 cuando las notas llegan al centro." } };

	/** By stage id - 30: tap 0, slide 2, fall 5 */
	public static String[][] modeNames = {
			{ "Tap", "", "Slide", "", "", "Fall" },
			{ "Frappe", "", "Glisse", "", "", "Chute" },
			{ "Tippen", "", "Gleiten", "", "", "Fallen" },
			{ "Tocco", "", "Scorri", "", "", "Caduta" },
			{ "Toque", "", "Desliza", "", "", "Caída" } };

	/**
	 * Three songs per language. Bot.enterFreePlay presses DOWN song times from the top, so row 0
	 * is the first song.
	 */
	public static String[][] songMenuItems = {
			{ "Song 1", "Song 2", "Song 3" },
			{ "Morceau 1", "Morceau 2", "Morceau 3" },
			{ "Lied 1", "Lied 2", "Lied 3" },
			{ "Brano 1", "Brano 2", "Brano 3" },
			{ "Tema 1", "Tema 2", "Tema 3" } };

	/** The word before the track number */
	public static String[][] stageLabels = { { "Track" }, { "Morceau" }, { "Stück" }, { "Brano" }, { "Tema" } };

	/** Before and after the rank */
	public static String[][] rankMessageParts = {
			{ "You rank number ", "!" },
			{ "Vous êtes numéro ", " !" },
			{ "Du bist auf Platz ", "!" },
			{ "Sei al posto numero ", "!" },
			{ "¡Estás en el puesto ", "!" } };

	/** The rows that EffectIds.resultLabelIds name, [14] the career total */
	public static String[][] resultLabels = {
			{ "Accuracy", "Perfect", "Good", "Miss", "Best combo", "Score", "Hits", "", "", "", "", "", "", "",
					"Career" },
			{ "Précision", "Parfait", "Bien", "Raté", "Meilleure série", "Score", "Touchés", "", "", "", "", "", "",
					"", "Carrière" },
			{ "Genauigkeit", "Perfekt", "Gut", "Daneben", "Beste Serie", "Punkte", "Treffer", "", "", "", "", "", "",
					"", "Karriere" },
			{ "Precisione", "Perfetto", "Bene", "Mancato", "Serie migliore", "Punti", "Colpi", "", "", "", "", "",
					"", "", "Carriera" },
			{ "Precisión", "Perfecto", "Bien", "Fallo", "Mejor racha", "Puntos", "Aciertos", "", "", "", "", "", "",
					"", "Carrera" } };

	/** The pause menu: retry, sound, help, quit */
	public static String[][] stageNames = {
			{ "Retry", "Sound", "Help", "Quit" },
			{ "Rejouer", "Son", "Aide", "Quitter" },
			{ "Neu", "Ton", "Hilfe", "Beenden" },
			{ "Riprova", "Audio", "Aiuto", "Esci" },
			{ "Reintentar", "Sonido", "Ayuda", "Salir" } };

	/** [track][difficulty] */
	public static String[][][] careerStageTexts = {
			{ { "Track 1, tap: press 4, 5 and 6 on the beat.", "Track 1, tap: mind the long notes.",
					"Track 1, tap: keep the streak and boost with 0." },
					{ "Track 2, slide: press 5 as the cursor meets a note.", "Track 2, slide: hold on long notes.",
							"Track 2, slide: every beat counts." },
					{ "Track 3, fall: press 2, 4 or 6 at the centre.", "Track 3, fall: watch the note's colour.",
							"Track 3, fall: notes from all sides, fast." } },
			{ { "Morceau 1, frappe : 4, 5 et 6 en mesure.", "Morceau 1, frappe : attention aux notes longues.",
					"Morceau 1, frappe : gardez la série, bonus avec 0." },
					{ "Morceau 2, glisse : 5 quand le curseur touche une note.",
							"Morceau 2, glisse : maintenez les notes longues.",
							"Morceau 2, glisse : chaque temps compte." },
					{ "Morceau 3, chute : 2, 4 ou 6 au centre.", "Morceau 3, chute : regardez la couleur.",
							"Morceau 3, chute : des notes de partout, vite." } },
			{ { "Stück 1, Tippen: 4, 5 und 6 im Takt.", "Stück 1, Tippen: achte auf lange Noten.",
					"Stück 1, Tippen: halte die Serie, Boost mit 0." },
					{ "Stück 2, Gleiten: 5, wenn der Zeiger eine Note trifft.",
							"Stück 2, Gleiten: lange Noten halten.", "Stück 2, Gleiten: jeder Schlag zählt." },
					{ "Stück 3, Fallen: 2, 4 oder 6 in der Mitte.", "Stück 3, Fallen: achte auf die Farbe.",
							"Stück 3, Fallen: Noten von überall, schnell." } },
			{ { "Brano 1, tocco: 4, 5 e 6 a tempo.", "Brano 1, tocco: attento alle note lunghe.",
					"Brano 1, tocco: tieni la serie, bonus con 0." },
					{ "Brano 2, scorri: 5 quando il cursore tocca una nota.",
							"Brano 2, scorri: tieni le note lunghe.", "Brano 2, scorri: ogni battito conta." },
					{ "Brano 3, caduta: 2, 4 o 6 al centro.", "Brano 3, caduta: guarda il colore.",
							"Brano 3, caduta: note da ogni lato, veloci." } },
			{ { "Tema 1, toque: 4, 5 y 6 al compás.", "Tema 1, toque: cuidado con las notas largas.",
					"Tema 1, toque: mantén la racha, bonus con 0." },
					{ "Tema 2, desliza: 5 cuando el cursor toca una nota.",
							"Tema 2, desliza: mantén las notas largas.", "Tema 2, desliza: cada golpe cuenta." },
					{ "Tema 3, caída: 2, 4 o 6 en el centro.", "Tema 3, caída: mira el color.",
							"Tema 3, caída: notas de todos lados, rápido." } } };

	/** [difficulty][2], read only by a screen that nothing enters */
	private static String[][] noEndText = { { "", "" }, { "", "" }, { "", "" } };

	/**
	 * One outer entry per language, and all five point at the same noEndText. So each language
	 * reads the same three rows of two empty strings, and a write through any of them shows up in
	 * all.
	 */
	public static String[][][] careerEndTexts = { noEndText, noEndText, noEndText, noEndText, noEndText };
}
