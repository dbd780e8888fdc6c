package cz.zenrario.sophia;

public class ActVisit extends HeaderActivity {
	public static Visit curVisit = new Visit();
}
