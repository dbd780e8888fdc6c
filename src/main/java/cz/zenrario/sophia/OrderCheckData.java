/*
 * Public holder of driverID, descr and restLines with no behavior.
 */
package cz.zenrario.sophia;

class OrderCheckData {
	public String driverID;
	public String descr;
	public int restLines;
}
