/*
 * Pairs a display name with a string value; toString returns only the name for display.
 */
package cz.zenrario.sophia;

class SpinnerString {
  public String name = "";
  public String value = "";

  public SpinnerString(String name, String addr) {
    this.name = name;
    this.value = addr;
  }

  @Override
  public String toString() {
    return name;
  }
}
