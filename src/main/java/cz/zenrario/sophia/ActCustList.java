package cz.zenrario.sophia;

public class ActCustList extends HeaderActivity {
}
