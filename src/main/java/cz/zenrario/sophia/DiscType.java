/*
 * Discount category codes; COUNT equals the number of codes.
 */
package cz.zenrario.sophia;

interface DiscType {
    final int Cust = 0, Prod = 1, Qty = 2, Revenue = 3, Trn = 4, COUNT = Trn + 1;
}
