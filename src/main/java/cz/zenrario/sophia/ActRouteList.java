package cz.zenrario.sophia;

public class ActRouteList extends HeaderActivity {
}
