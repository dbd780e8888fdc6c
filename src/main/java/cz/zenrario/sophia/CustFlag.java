package cz.zenrario.sophia;

interface CustFlag {
	int Chain         = 0x0001;
	int PaymCash      = 0x0002;  // platba: hotově
	int PaymInv       = 0x0004;  // platba: fakturou
	int Debtor        = 0x0008;
	int PrnNoDisc     = 0x0010;  // tisk ceny bez sloupce SRS
	int IsPos         = 0x0020;  // POS
	int ObjPo         = 0x0040;  // zobraz: polozky objednavek
	int ObjUt         = 0x0080;
	int ObjSt         = 0x0100;
	int ObjCt         = 0x0200;
	int ObjPa         = 0x0400;
	int ObjSo         = 0x0800;  // zobraz: podobne zbozi
	int ObjNe         = 0x1000;  // zobraz: neprodané zboží
	int SumBill       = 0x2000;  // souhrnná faktura
	int FilterProdList= 0x4000;  // filter: filtrovat bílý seznam

	int AllVendorID   = 99;      // vsichni dodavatele - vzdycky id=99
	int DefVendorID   = 0;       // defaultni dodavatel
}
