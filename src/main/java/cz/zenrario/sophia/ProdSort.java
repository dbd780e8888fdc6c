package cz.zenrario.sophia;

interface ProdSort
{
	final int SeqNo    = 0;
	final int Short    = 1;
	final int Name     = 2;
	final int Code     = 3; // Product ID
	final int Catalog  = 4; // Catalog ID
}
