package cz.zenrario.sophia;

// callback pro requery dat
interface OnHeaderListUpdateDataListener
{
	void onUpdateData();
}
