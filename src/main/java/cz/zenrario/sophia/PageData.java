/*
 * Public holder of an int size and a double width and height, set together by the constructor.
 */
package cz.zenrario.sophia;

class PageData
{
	public int size;
	public double width;
	public double height;

	public PageData(int size, double width, double height)
	{
		this.size = size;
		this.width = width;
		this.height = height;
	}
}
