package cz.zenrario.sophia;

public class ActStockView extends HeaderActivity {
}
