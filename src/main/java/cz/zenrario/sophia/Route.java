/*
 * Route record with an id, name and date, read from and written to the Route table through DBase.
 * An id of -1 marks a new, unsaved route. save inserts such a route and takes its new id;
 * otherwise it updates the row by _id.
 */
package cz.zenrario.sophia;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.GregorianCalendar;

public class Route
{
	public int 				id;
	public String 			name;
	public GregorianCalendar	dtRoute = new GregorianCalendar();
	
	public Route()
	{
		reset();
	}
	
	public Route(int id)
	{
		load(id);
	}
	
	public boolean isValid()
	{
		return id != -1;
	}
	
	public void reset()
	{
		id = -1;
		name = "";
		// A reset route is dated to the current time, so a new route defaults to now.
		dtRoute.setTimeInMillis(System.currentTimeMillis());
	}
	
	public void load(int id)
	{
		reset();
		
		Cursor set = null;
		try {
			set = DBase.db.rawQuery(String.format("SELECT * from Route WHERE _id = %d", id), null);
			if (set.moveToFirst())
				load(set);
		} finally {
			if (set != null)
				set.close();
		}
	}
	
	public void load(Cursor set)
	{
		reset();
		
		// ma navratovy set platna data?
		if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast()) 
			return;
		
	    id = DBase.getInt(set, "_id");
	    name = DBase.getString(set, "name");
	    dtRoute.setTimeInMillis(DBase.getTimeInMillis(set, "routeDT"));
	}
	
	public void save() throws Exception
	{
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("routeDT", DBase.dbTime(dtRoute));
		// Every save marks the row as edited.
		cv.put("edited", true);
				
		if (id == -1) {
			DBase.db.insertOrThrow("Route", null, cv);
			id = DBase.lastInsertID();
		} else {
			// update returns the count of changed rows; 0 means no row has this _id, and that case
			// is thrown as an exception.
			if (DBase.db.update("Route", cv, "_id=?", new String[] {Long.toString(id)}) < 1)
				throw new Exception("Inserting new record do Route failed!");
		}
	}
}
