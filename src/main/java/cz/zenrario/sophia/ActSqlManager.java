package cz.zenrario.sophia;

public class ActSqlManager extends HeaderActivity {
}
