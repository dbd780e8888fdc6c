/*
 * Pairs a display name with an int value; toString returns only the name, so list adapters show
 * it.
 */
package cz.zenrario.sophia;

class SpinnerInt {
  public String name = "";
  public int value = 0;

  public SpinnerInt(String name, int id) {
    this.name = name;
    this.value = id;
  }

  @Override
  public String toString() {
    return name;
  }
}
