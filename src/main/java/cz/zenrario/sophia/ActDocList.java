package cz.zenrario.sophia;

public class ActDocList extends HeaderActivity {
}
