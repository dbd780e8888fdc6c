/*
 * Rounding group indices. LineVat equals DiscGrpCnt, so groups 0–5 lie below it, and COUNT 10 is
 * one past DocVat.
 */
package cz.zenrario.sophia;

interface RoundGrp {
	final int DiscGrpCnt     = 6;
	final int LineVat        = 6;
	final int LineTotal      = 7;
	final int DocTotal       = 8;
	final int DocVat         = 9;
	final int COUNT          = 10;
}
