/*
 * Questionnaire kind codes: Questionary 0 and Pricing 1.
 */
package cz.zenrario.sophia;

interface QstType
{
	final int Questionary = 0;
	final int Pricing     = 1;
}
