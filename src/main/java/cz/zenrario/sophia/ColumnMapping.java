/*
 * Links a database column name and value type to the string resource id used as its display name;
 * toString resolves that id to text and, if the lookup fails, shows the error and returns an empty
 * string.
 */
package cz.zenrario.sophia;

class ColumnMapping {
	public String dbName; 
	public int type;
	public int displayNameId;

	public static final int TYPE_TEXT     = 0;
	public static final int TYPE_INT      = 1;
	public static final int TYPE_REAL     = 2;
	public static final int TYPE_DATETIME = 3;
	public static final int TYPE_BOOL     = 4;

	public ColumnMapping(String _dbName, int _type, int _displayNameId) {
		dbName = _dbName;
		type = _type;
		displayNameId = _displayNameId;
	}

	public void Reset() {
		dbName = "";
		type = TYPE_TEXT;
		displayNameId = -1;
	}
	
	@Override
	public String toString() {
		String strDispName = "";
		
		try {
			strDispName = CoApp.instance.getString(displayNameId); 
		} catch (Exception ex) {
			GM.ShowError(CoApp.instance, ex, String.format("ColumnData:toString - getting string failed for id=%d", displayNameId));
		}

		return strDispName;
	}		
}
