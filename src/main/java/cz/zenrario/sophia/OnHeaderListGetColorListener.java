package cz.zenrario.sophia;

// callback pro ziskani barvy radku
interface OnHeaderListGetColorListener {
	int onGetColor(Object data);
}
